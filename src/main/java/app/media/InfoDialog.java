/*
 * Builds a message dialog from one layout, where an integer type decides which views are shown and
 * how the buttons are labelled, and reports the pressed button to a ResultListener. The
 * constructor wires all three buttons to this object and applies the type. show must then be
 * called to attach the view, size the window and display it. onClick maps the button to a code,
 * passes that code with the type and the input text to the listener, and then dismisses the
 * dialog.
 */
package app.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

public class InfoDialog implements View.OnClickListener {
    public Dialog dialog;
    public TextView messageView;
    public View view;
    public ResultListener listener;
    /**
     * Types with special layouts are 3 (text input), 11 (image prompt) and 12 (scrollable link
     * message). Any other value gets the default two-button layout.
     */
    public int type;
    public EditText inputField;

    @SuppressLint("InflateParams")
    public InfoDialog(Context context, String content, String title, Bitmap alternative,
                      int type, ResultListener listener) {
        this.listener = listener;
        this.type = type;

        // Configure dialog & layout
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_infor, null);
        messageView = (TextView) view.findViewById(R.id.tvDetail);
        TextView msgTitle = (TextView) view.findViewById(R.id.tvTitle);
        inputField = (EditText) view.findViewById(R.id.edText);
        Button ok = (Button) view.findViewById(R.id.btOK);
        Button cancel = (Button) view.findViewById(R.id.btCancel);
        Button close = (Button) view.findViewById(R.id.btClose);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        close.setOnClickListener(this);
        close.setText("关闭");

        // The content is parsed as HTML, so tags in it are rendered rather than shown as text.
        messageView.setText(Html.fromHtml(content));
        msgTitle.setText(title);

        //* Apply different configurations based on dialog type
        if (type == 3) {
            // Type 3 swaps the message for the text input. Every other type hides the input, yet
            // onClick still reads its text.
            messageView.setVisibility(View.GONE);
            inputField.setHint("请填写文本");
        } else inputField.setVisibility(View.GONE);

        if (type == 11) {
            Resources res = context.getResources();
            Drawable bit = res.getDrawable(R.drawable.ic_text);
            // The bounds must be set before setCompoundDrawables, which draws using them. Here the
            // image is fixed at 300 by 400 pixels above the title.
            bit.setBounds(0, 0, 300, 400);
            msgTitle.setCompoundDrawables(null, bit, null, null);
            messageView.setVisibility(View.GONE);
            ok.setText("拍照");
            cancel.setText("相册");
        } else if(type == 12) {
            close.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the OK button's space in the layout while hiding
            // it.
            ok.setVisibility(View.INVISIBLE);
            cancel.setText("返回");
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the height cap is applied once, after
                    // the first layout pass. For example, with screenHeight 2000 the cap is 1600,
                    // so a message measuring 1800 is clamped to 1600 and scrolls.
                    messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int measuredHeight = messageView.getMeasuredHeight();
                    int maxH = (int) (MainApp.screenHeight * 0.8);
                    if (measuredHeight > maxH) {
                        messageView.setHeight(maxH);
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        } else {
            ok.setText("确认");
            cancel.setText("取消");
        }
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            if (type == 12) {
                // Type 12 gets 95% of the screen width and all other types get 88%. With
                // screenWidth 1080 that is 1026 versus 950 pixels after truncation.
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        //* Determine which button triggered the event
        int id = v.getId();
        int buttonClicked;
        if (id == R.id.btOK) {
            buttonClicked = 1;
        } else if (id == R.id.btCancel) {
            buttonClicked = 0;
        } else {
            // The result codes are 1 for OK, 0 for cancel, and 2 for the close button or any other
            // view.
            buttonClicked = 2;
        }

        //* Notify the listener if exists
        if (listener != null)
            listener.onResult(buttonClicked, type, inputField.getText().toString());

        //* Close the dialog if possible
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public interface ResultListener {
        void onResult(int result, int type, String input);
    }
}
