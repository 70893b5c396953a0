/*
 * Acts only on a successful setBottle answer for a type 3 bottle. "B0" and "B-1" each show a
 * toast. Any other id makes MsService create a chat message with the reply text for the dialog's
 * user and name.
 */
package com.meta.chat;

import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;

public class SetBottleCallback
    implements ApiRequest.ResponseListener
{

    public final PickBottleDialog dialog;
    public final String content;

    public SetBottleCallback(PickBottleDialog pickBottleDialog, String content)
    {
        dialog = pickBottleDialog;
        this.content = content;
    }

    @Override
    public void onResponse(int status, Object result, String tag)
    {
        if (tag.equals("setBottle") && status == 1 && dialog.bottle.getBottleType() == 3)
        {
            String bottleId = result.toString();
            if (bottleId.equals("B0"))
            {
                dialog.beach.showToast("\u53D1\u9001\u5931\u8D25");
            } else
            if (bottleId.equals("B-1"))
            {
                dialog.beach.showToast("\u74F6\u5B50\u5305\u542B\u8FDD\u89C4\u4FE1\u606F");
            } else
            {
                MsApplication.getInstance().getMsService().createMessage(dialog.user, dialog.name, content, 1, 0);
            }
        }
    }
}
