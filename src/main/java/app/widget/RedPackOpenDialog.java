/*
 * Shows a received red packet parsed from a chat message's redpackobj option: sender avatar, name
 * and title, plus an amount area whose look depends on the packet state. For an openable packet,
 * tapping the area sends an OpenPack request by id. The response disables the area, reports the
 * returned packet to the subclass, and shows the amount, expiry or failure.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.ImageLoader;
import app.model.ChatMessage;
import app.model.RedPacket;
import app.model.UserProfile;

//拆红包界面
public abstract class RedPackOpenDialog extends Dialog {
    public Context context;
    public TextView nameView;
    public TextView amountView;
    public TextView messageView;
    public ImageView avatarView;
    public RedPacket redPack;

    public RedPackOpenDialog(Context context, ChatMessage msg) {
        // initViews runs after setContentView, since it finds views in that layout; the window is
        // then sized to wrap its content.
        super(context, R.style.mian_dialog);
        this.context = context;
        String redPackJson = msg.getOptions().getString("redpackobj");
        redPack = new RedPacket(redPackJson);
        setCancelable(true);
        setContentView(R.layout.dialog_redpack_open);
        initViews();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.head_ta);
        ImageLoader.getInstance(context).display(avatarView, UserProfile.buildUserAvatarUrl(redPack.getUsername()), 0);
        ((TextView) findViewById(R.id.tv_name)).setText(redPack.getName() + "的红包");
        ((TextView) findViewById(R.id.tv_message)).setText(redPack.getTitle());
        amountView = (TextView) findViewById(R.id.tv_amount);

        // 1: opened, 2: expired, 0: can be opened
        int status = redPack.getState();
        if (status == 1) {
            amountView.setText(redPack.getAmount() + "金币");
            amountView.setBackgroundResource(R.color.transparent);
        } else if (status == 2) {
            amountView.setText("红包已过期");
            amountView.setBackgroundResource(R.color.transparent);
        } else if (status == 0) {
            amountView.setBackgroundResource(R.drawable.icon_open);
            amountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //打开红包
                    ApiRequest api = new ApiRequest(context, new ApiRequest.ResponseListener() {
                        @Override
                        public void onResponse(int code, Object data, String tag) {
                            // Responses are matched by the OpenPack tag; others are ignored.
                            if (tag.equals("OpenPack")) {
                                // Any OpenPack response, success or not, stops further taps and
                                // removes the open-button image.
                                amountView.setClickable(false);
                                amountView.setBackgroundResource(R.color.transparent);

                                if (code == 1) {
                                    RedPacket pack = new RedPacket(data.toString());
                                    onPackOpened(pack);
                                    // The returned packet's state picks the text, but the amount
                                    // shown is read from redPack, the packet parsed at
                                    // construction. Other states leave the text unchanged.
                                    if (pack.getState() == 1) {
                                        amountView.setText(redPack.getAmount() + "金币");
                                    } else if (pack.getState() == 2) {
                                        amountView.setText("红包已过期");
                                    }
                                } else {
                                    amountView.setText("红包领取失败");
                                }
                            }
                        }
                    }, "OpenPack");
                    api.put("id", Integer.valueOf(redPack.getId()));
                    ChatApi.getInstance().dispatch(api);
                }
            });
        } else {
            // Any state other than 0, 1 or 2 gets a fixed notice and no click handler.
            amountView.setText("未知类型");
        }
    }

    public abstract void onClosed();

    /**
     * Called only for a code 1 OpenPack response, before the amount text is updated.
     */
    public abstract void onPackOpened(RedPacket pack);
}
