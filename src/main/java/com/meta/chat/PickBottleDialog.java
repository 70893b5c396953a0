/*
 * Handles a reply to a picked bottle. The bottle is stored as picked and read. Then either the
 * throw animation plays (type 3) or the chat with the sender opens. Last, a setBottle request
 * reports the reply, and SetBottleCallback handles the answer.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meta.chat.app.MsApplication;

import app.base.BottleReceiveDialog;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.model.ChatMessage;

public class PickBottleDialog extends BottleReceiveDialog {

    public final BeachActivity beach;
    public final String name;
    public final String user;

    public PickBottleDialog(BeachActivity beach, Context context, ChatMessage msg, String name, String user) {
        super(context, msg);
        this.beach = beach;
        this.name = name;
        this.user = user;
    }

    @Override
    public void onCancelled() {
        beach.throwBottleAnimation();
    }

    @Override
    public void onReply(String txt) {
        MsApplication.getInstance().getLocalStore().pickBottle(beach, bottle, 1);
        MsApplication.getInstance().getLocalStore().markRead(bottle);
        if (bottle.getBottleType() == 3) {
            beach.throwBottleAnimation();
        } else {
            Intent intent = new Intent(beach, ChatActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("user", user);
            beach.startActivity(intent);
        }

        String id = bottle.getId();
        // A bottle without an id is never reported to the server.
        if (!TextUtils.isEmpty(id)) {
            ApiRequest request = new ApiRequest(beach, new SetBottleCallback(this, txt), "setBottle");
            // The server expects the id without the B prefix: "B123" is sent as "123".
            request.put("id", id.startsWith("B") ? id.substring(1) : id);
            // Only type 3 bottles send the reply text along.
            if (bottle.getBottleType() == 3) {
                request.put("msg", txt);
            }
            ChatApi.getInstance().dispatch(request);
        }

    }

}
