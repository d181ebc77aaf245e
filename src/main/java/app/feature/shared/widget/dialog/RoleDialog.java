package app.feature.shared.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineria.czyydct.R;

import java.util.ArrayList;

// 选择跟读的角色（角色键为“英文名/中文名”）
public class RoleDialog {
    public final Dialog dialog;
    public final View contentView;

    public RoleDialog(Context context, String currentRole, final ArrayList<String> roleKeys, final RoleSelectListener listener) {
        dialog = new Dialog(context, R.style.DialogTools);
        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, roleKeys));
        for (int i = 0; i < roleKeys.size(); i++) {
            if (roleKeys.get(i).startsWith(currentRole + "/")) listView.setItemChecked(i, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = roleKeys.get(position);
                listener.onRoleSelected(key.substring(0, key.indexOf("/")));
                dialog.dismiss();
            }
        });
        contentView = listView;
    }
}
