package app.feature.shared.widget.dialog;

import com.brineria.czyydct.columns.diandu.DianduMain;

// 选定跟读角色：该角色的句子标为我方角色（itemKind 1），其余为其它角色
public class RoleSelectListener {
    public final DianduMain main;

    public RoleSelectListener(DianduMain main) {
        this.main = main;
    }

    public void onRoleSelected(String role) {
        main.roleFilter = role;
        for (DianduMain.DialogItem item : main.section.dialogdatalist) {
            item.itemKind = item.roleName.equals(role) ? 1 : 0;
        }
        main.adapter.notifyDataSetChanged();
    }
}
