/*
 * Handles the server's answer to sendBottle. A bottle id means success: the gold is charged, the
 * throw animation plays and the bottle is stored locally. "B0", "B-1" and any status other than 1
 * are treated as failures and shown as toasts.
 */
package com.meta.chat;

import android.content.Intent;

import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;

import app.model.ChatMessage;

public class SendBottleCallback
    implements ApiRequest.ResponseListener
{

    public final SendBottleDialog dialog;
    public final int gold;
    public final String content;

    public SendBottleCallback(SendBottleDialog sendBottleDialog, int gold, String content)
    {
        dialog = sendBottleDialog;
        this.gold = gold;
        this.content = content;
    }

    @Override
    public void onResponse(int status, Object result, String tag)
    {
        // Answers for any other action are ignored.
        if (!tag.equals("sendBottle"))
            return;
        if (status == 1)
        {
            String bottleId = result.toString();
            if (bottleId.equals("B0"))
            {
                // Only "B0" clears lastSentTime, allowing an immediate retry; after "B-1" the
                // 30-second guard in SendBottleDialog still holds.
                dialog.beach.lastSentTime = 0;
                dialog.beach.showToast("\u53D1\u9001\u5931\u8D25");
            } else
            if (bottleId.equals("B-1"))
            {
                dialog.beach.showToast("\u74F6\u5B50\u5305\u542B\u8FDD\u89C4\u4FE1\u606F");
            } else
            {
                if (gold > 0)
                    dialog.beach.onSigned(-gold);
                dialog.beach.throwBottleAnimation();
                // Type 3 bottles are kept by the local store; other types become a chat message
                // under the bottle id.
                if (dialog.type == 3)
                {
                    ChatMessage msg = new ChatMessage(bottleId, content, content);
                    msg.setDirection(1);
                    MsApplication.getInstance().getLocalStore().sendLocalBottle(dialog.beach, msg, gold, 0);
                } else
                {
                    MsApplication.getInstance().getMsService().createMessage(bottleId, "\u6254\u51FA\u7684\u74F6\u5B50", content, 1, 0);
                }
            }
            return;
        }
        // Not sent: the same text may be sent again at once.
        dialog.beach.lastSentTime = 0;
        if (status == 3)
        {
            dialog.beach.showToast("\u91D1\u5E01\u4E0D\u8DB3");
            // Status 3 opens the pay screen right after the toast.
            dialog.context.startActivity(new Intent(dialog.context, MsApplication.getInstance().getPayActivityClass()));
        } else
        {
            dialog.beach.showToast("\u53D1\u9001\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5");
        }
    }
}
