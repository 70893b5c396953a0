/*
 * Sends a bottle text chosen in the template dialog. lastSentText and lastSentTime live on
 * BeachActivity, so the repeat guard outlasts a single dialog; SendBottleCallback clears
 * lastSentTime when the send fails.
 */
package com.meta.chat;

import android.content.Context;

import app.base.BottleTemplateSendDialog;

import app.api.ApiRequest;
import app.api.ChatApi;

public class SendBottleDialog extends BottleTemplateSendDialog {

    public final BeachActivity beach;
    public final int type;

    public SendBottleDialog(BeachActivity beach, Context context, int dialogType, int bottleType) {
        super(context, dialogType);
        this.beach = beach;
        this.type = bottleType;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void send(String text, int argument, final int sendFee) {
        // 30秒内不重复发送相同内容
        if (beach.lastSentText.equals(text) && System.currentTimeMillis() - beach.lastSentTime < 30000) {
            return;
        }

        // These are recorded before any reply arrives, so a second tap while the request is
        // pending is blocked too.
        beach.lastSentText = text;
        beach.lastSentTime = System.currentTimeMillis();
        ApiRequest request = new ApiRequest(beach, new SendBottleCallback(this, sendFee, text), "sendBottle");
        request.put("msg", text);
        request.put("type", type);
        request.put("args", argument);
        request.put("gold", sendFee);
        request.put("v", "2");
        ChatApi.getInstance().dispatch(request);


    }

}
