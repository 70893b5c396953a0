/*
 * Shows a full-screen grid of products that can be given as gifts to the user named by username.
 * The constructor builds the views, then dispatches two requests: one for the user's purchases and
 * one for the product list. Their replies arrive in onResponse and are told apart by tag. Tapping
 * a product stores it in selectedGoods and sends setGift with buy = 0. A state 2 reply asks for
 * confirmation and resends with buy = 1, while states 1 and 3 report to the subclass through
 * onGiftResult and close the dialog.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.driftbottle.app.R;

import app.adapter.GoodsAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.model.JsonRecord;
import app.model.Order;
import app.model.Product;
import app.widget.MessageDialog;

import java.util.LinkedList;
import java.util.List;

public abstract class GoodsDialog extends Dialog implements ApiRequest.ResponseListener, AdapterView.OnItemClickListener {

    public Context context;
    public String username;
    public String displayName;
    public GridView goodsGrid;
    public List<Product> goods;
    public GoodsAdapter goodsAdapter;
    public List<Order> userGoods;
    /**
     * Set on each tap and read when the setGift reply arrives, so a second tap before that reply
     * changes which product the reply is applied to.
     */
    public Product selectedGoods;

    public GoodsDialog(Context context, String username, String displayName) {
        super(context, R.style.praise_dialog);
        this.context = context;
        setCancelable(true);
        this.username = username;
        this.displayName = displayName;
        setContentView(R.layout.dialog_goods);
        // Must run before the requests below, since their replies write into the lists and adapter
        // it creates.
        initViews();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The window is sized to the full display width and height, in pixels.
        int height = display.getHeight();
        int width = display.getWidth();
        WindowManager.LayoutParams dialogParams = getWindow().getAttributes();
        dialogParams.width = width;
        dialogParams.height = height;
        getWindow().setAttributes(dialogParams);
        requestUserGoods();
        requestGoods();
    }

    /**
     * Sends one unit (qty 1) of the product. action goes out as the buy parameter: 0 on the first
     * attempt and 1 after the user confirms.
     */
    private void submitGift(String goodid, String title, int action) {
        ApiRequest request = new ApiRequest(context, this, "setGift");
        request.addParam("username", username);
        request.addParam("name", displayName);
        request.addParam("title", title);
        request.addParam("goodid", goodid);
        request.addParam("qty", 1);
        request.addParam("buy", action);
        ChatApi.getInstance().dispatch(request);
    }

    private void requestGoods() {
        ApiRequest request = new ApiRequest(context, this, "getGoods");
        request.setType(1);
        ChatApi.getInstance().dispatch(request);
    }

    private void requestUserGoods() {
        ApiRequest request = new ApiRequest(context, this, "getUserGoods");
        request.setType(5);
        ChatApi.getInstance().dispatch(request);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes goods, the same list the adapter shows.
        selectedGoods = goods.get(position);
        submitGift(selectedGoods.getGoodId(), selectedGoods.getTitle(), 0);
    }

    public abstract void onGiftResult(int result, Product goods);

    public void initViews() {
        goodsGrid = (GridView) findViewById(R.id.goodsList);
        userGoods = new LinkedList<Order>();
        goods  = new LinkedList<Product>();
        goodsAdapter = new GoodsAdapter(context, goods);
        goodsGrid.setAdapter(goodsAdapter);
        goodsGrid.setOnItemClickListener(this);
    }

    @Override
    public void onResponse(int state, Object object, String tag) {
        if (tag.equals("getGoods")) {
            if (state == 1) {
                // Appends to the list the adapter already holds instead of replacing it, so the
                // adapter sees the new items once notified.
                goods.addAll(JsonRecord.parseList(object.toString(), Product.creator()));
                goodsAdapter.notifyDataSetChanged();
            }
        } else if (tag.equals("getUserGoods")) {
            if (state == 1) {
                // This is a new list, so it must be handed to the adapter again through
                // setPurchases.
                userGoods = JsonRecord.parseList(object.toString(), Order.creator());
                goodsAdapter.setPurchases(userGoods);
                goodsAdapter.notifyDataSetChanged();
            }
        } else if (tag.equals("setGift")) {
            // Any state other than 1, 2 or 3 is ignored, and the dialog stays open.
            if (state == 1) {
                onGiftResult(1, selectedGoods);
                dismiss();
            } else if (state == 2) {
                // ask for confirmation, then send again with buy = 1
                MessageDialog messageDialog = new MessageDialog(context).setTitleText("提示");
                // The dialog has the title "Notice" and reads "confirm buying <title> and giving
                // it to <displayName>".
                messageDialog.setMessage("确认购买" + selectedGoods.getTitle() + "并送给" + displayName);
                messageDialog.setLeftButton2("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendGift(GoodsDialog.this, selectedGoods.getGoodId(), selectedGoods.getTitle(), 1);
                    }
                });
                // Cancel closes only the confirmation, so the goods dialog stays open and nothing
                // is resent.
                messageDialog.setRightButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                messageDialog.show();
            } else if (state == 3) {
                onGiftResult(state, selectedGoods);
                dismiss();
            }
        }
    }

    /**
     * Static entry point that lets the confirmation listener reach the private submitGift.
     */
    public static void sendGift(GoodsDialog goodsDialog, String goodid, String title, int action) {
        goodsDialog.submitGift(goodid, title, action);
    }
}
