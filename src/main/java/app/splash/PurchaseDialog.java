/*
 * Builds a modal prompt for the main screen. With no book selected, it asks the user to choose a
 * grade and textbook. Otherwise, unless lesson state is disabled, it offers to buy the current
 * book. The constructor inflates the view and wires both buttons to this object. onClick routes by
 * the button's label and then dismisses. show() must be called afterwards and does nothing if the
 * dialog stayed null.
 */
package app.splash;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

public class PurchaseDialog implements View.OnClickListener {
    public Context context;
    public Dialog dialog;
    public View view;

    @Override
    public void onClick(View v) {
        // Only the select button navigates; both buttons fall through to the dismiss below.
        if( v.getId() == R.id.btSelect )
        {
            Button bt = (Button) v;

            // The label set in the constructor picks the route, so these texts must match it.
            if( bt.getText().toString().equals("确认") )
            {
                // The cast requires the dialog to be built with a MainActivity as its context.
                MainActivity activity = (MainActivity)context;
                activity.uiState.navigateToSelectBook();
            }
            else
            {
                MainActivity activity = (MainActivity)context;
                activity.uiState.activity.navController.navigate(R.id.id_goBuy);
            }

        }

        if( dialog != null && dialog.isShowing() )
            dialog.dismiss();
    }

    @SuppressLint("InflateParams")
    public PurchaseDialog(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate( R.layout.dialog_beforemain, null );
        Button btPay = view.findViewById(R.id.btSelect);
        Button btClose = view.findViewById(R.id.btClose);
        TextView tvRemark = view.findViewById(R.id.tvSelectBook);
        TextView tvTitle = view.findViewById(R.id.tvTitle);

        btClose.setOnClickListener(this);
        btPay.setOnClickListener(this);

        // An id of 0 means no book has been chosen yet.
        if( MainApp.lessonState.selectedId == 0 )
        {
            btPay.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tvRemark.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");
        }
        else if (!MainApp.lessonState.disabled)
        {
            btPay.setText("购买");
            tvTitle.setText("当前课本："+ MainApp.lessonState.selectPrompt+"\r\n"+MainApp.lessonState.noSelectionText);
            tvRemark.setText("您尚未购买相应的学习内容。购买后，即可解锁本册所有内容。");
        }
        else
            return;

        // When lesson state is disabled the constructor returns before this line, leaving dialog
        // null, so show() does nothing.
        dialog = new Dialog(context, R.style.DialogTools);
    }

    public void show()
    {
        if( dialog != null && dialog.getWindow() != null )
        {
            dialog.getWindow().setContentView( view );
            // Width is 88% of the screen: 1080 px gives (int) 950.4 = 950.
            dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

}
