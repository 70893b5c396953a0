/*
 * Collects an amount and title for a red packet to targetName, checks the amount, and sends a
 * SetPack request. The response either hands the created packet to onSent and closes the dialog,
 * reports low balance by opening the pay screen, or reports failure. Cancel calls onCancel, then
 * closes.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.model.RedPacket;
import app.util.NumberParser;

//选择红包金额
public abstract class SendRedPackDialog extends Dialog {
    public Context context;
    public EditText amountInput;
    public EditText messageInput;
    public Button okButton;
    public Button cancelButton;
    public String targetName;

    public SendRedPackDialog(Context context,String taname) {
        super(context, R.style.mian_dialog);
        this.context = context;
        targetName = taname ;
        setCancelable(true);
        setContentView(R.layout.dialog_redpack_send);
        initViews();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    private void initViews() {
        amountInput = (EditText) findViewById(R.id.et_amount);
        messageInput = (EditText) findViewById(R.id.et_message);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-numeric input parses to 0 through NumberParser's default and so fails the
                // amount check.
                String amt = amountInput.getText().toString().trim();
                String tit = messageInput.getText().toString().trim();
                int amount = NumberParser.parseInt(amt, 0);
                // An empty title is replaced by the message field's hint text.
                if (tit.equals("")) {
                    tit = messageInput.getHint().toString().trim();
                }
                // The amount must be strictly above 10: "10" shows the error toast, while "11" is
                // sent.
                if (amount > 10) {
                    ApiRequest request = new ApiRequest(context, new ApiRequest.ResponseListener() {
                        @Override
                        public void onResponse(int code, Object data, String tag) {
                            if (tag.equals("SetPack")) {
                                // 1: sent, 3: balance too low
                                if (code == 1) {
                                    RedPacket pack = new RedPacket(data.toString());
                                    onSent(pack);
                                    dismiss();
                                } else if (code == 3) {
                                    Toast.makeText(context, "余额不足", Toast.LENGTH_SHORT).show();
                                    context.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
                                } else {
                                    Toast.makeText(context, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, "SetPack");
                    // Request fields: taname is the recipient, amt the amount as a string, and tit
                    // the title.
                    request.put("taname", targetName);
                    request.put("amt", "" + amount);
                    request.put("tit", tit);
                    ChatApi.getInstance().dispatch(request);
                } else {
                    Toast.makeText(context, "金额必须大于10的整数", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCancel runs before the dialog is dismissed.
                onCancel();
                dismiss();
            }
        });
    }

    /**
     * Called on a code 1 response, just before the dialog closes.
     */
    public abstract void onSent(RedPacket p);

    public abstract void onCancel();
}
