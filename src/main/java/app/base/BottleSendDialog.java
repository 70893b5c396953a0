/*
 * Shows an input dialog for writing a new bottle and reports either the trimmed text through
 * onSend or a cancel through onCancel before closing. The constructor inflates the layout, binds
 * the input and buttons, and makes the window wrap its content.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;

public abstract class BottleSendDialog extends Dialog {

    public Context context;

    public EditText input;
    public Button okButton, cancelButton;

    public BottleSendDialog(Context context) {
        super(context, R.style.mian_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_bottle_send);
        bindViews();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    public abstract void onSend(String message);

    public abstract void onCancel();

    private void bindViews() {
        input = (EditText) findViewById(R.id.et_uname);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Whitespace-only input trims to empty, so it shows a toast and keeps the dialog
                // open; input "  hi " is sent as "hi".
                if (!text.equals("")) {
                    onSend(text);
                    dismiss();
                } else {
                    Toast.makeText(context, "瓶子是空的，说点什么吧",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only this button calls onCancel; closing with back, allowed by
                // setCancelable(true), dismisses without it.
                onCancel();
                dismiss();
            }
        });

    }

}
