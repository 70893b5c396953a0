/*
 * Shows the goods catalog in a full-screen grid and settles each tap either as an item already
 * owned or as a purchase request. The constructor builds the grid, then sends two requests, one
 * for the catalog and one for the user's orders. Every reply comes back through onResponse, which
 * tells them apart by the request id string given to ApiRequest. Catalog items fill goodsList, the
 * same list the adapter shows, and orders fill userGoods, which isGoodsOwned scans. Outcomes go to
 * the subclass through onResult, usually followed by dismiss. A setGift reply with code 2 first
 * asks for confirmation and then sends setGift again with buy set to 1.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import app.adapter.GoodsAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.model.JsonRecord;
import app.model.Order;
import app.model.Product;

import com.driftbottle.app.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply onResult, which receives the result code and the product that was tapped.
 */
public abstract class GoodsDialog extends Dialog implements ApiRequest.ResponseListener,AdapterView.OnItemClickListener {

    public Context context;
    public GridView goodsGrid;
    public GoodsAdapter goodsAdapter;
    /**
     * Passed to GoodsAdapter in initViews and only appended to afterwards, so a grid position
     * indexes this list directly.
     */
    public List<Product> goodsList;
    /**
     * Starts as an empty list; until the getUserGoods reply replaces it, isGoodsOwned returns
     * false for every item and each tap takes the purchase path.
     */
    public List<Order> userGoods;
    /**
     * Set on each tap and read again when buy or gift replies arrive, so a reply is reported
     * against the item tapped last.
     */
    public Product selectedGoods;
    public String username;
    public String name;

    public GoodsDialog(final Context context) {
        super(context, R.style.praise_dialog);
        this.context = context;
        setCancelable(true);
        this.username=username;
        this.name=name;
        setContentView(R.layout.dialog_goods);
        initViews();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dialog takes the full display width and height.
        lp.width = width;
        lp.height = height;
        getWindow().setAttributes(lp);
        // Both requests go out from the constructor; each reply fills its own list and redraws the
        // grid.
        requestUserGoods();
        requestGoods();
    }




    private void requestGoods() {
        ApiRequest request = new ApiRequest(this.context, this, "getGoods");
        request.setMode(1);
        request.addParam("cid", 18);
        ChatApi.getInstance().dispatch(request);
    }
    private void requestUserGoods() {

        ApiRequest request = new ApiRequest(this.context, this, "getUserGoods");
        request.setMode(5);
        ChatApi.getInstance().dispatch(request);
    }


    @Override
    public void dismiss() {
        super.dismiss();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position maps straight into goodsList because the adapter wraps that same list.
        selectedGoods=goodsList.get(position);
        if (isGoodsOwned(selectedGoods.getGoodId())) {
            // An owned item skips the purchase and reports code 1 directly, the same code a
            // successful purchase reports.
            onResult(1,selectedGoods);
            dismiss();
        } else {

            buyGoods(selectedGoods);
        }

    }
    public void initViews(){
        this.goodsGrid=findViewById(R.id.goodsList);
        this.userGoods=new LinkedList<Order>();
        this.goodsList=new LinkedList<Product>();
        goodsAdapter=new GoodsAdapter(this.context,goodsList);
        goodsGrid.setAdapter(goodsAdapter);
        goodsGrid.setOnItemClickListener(this);
    }
    @Override
    public void onResponse(int responseCode, Object responseString, String requestId) {

        // Each branch matches one request id used in this class; reply codes not handled here
        // leave the dialog open.
        if(requestId.equals("getGoods")){
                if(responseCode==1){

                    List<Product> temp=JsonRecord.parseList(responseString.toString(),Product.creator());

                    // Catalog items are appended to the existing list rather than replacing it.
                    goodsList.addAll(temp);

                    goodsAdapter.notifyDataSetChanged();

                }
            }else if(requestId.equals("getUserGoods")){
                if(responseCode==1){
                    userGoods=JsonRecord.parseList(responseString.toString(),Order.creator());
                    // The new order list goes to the adapter as well as to userGoods, then the
                    // grid is redrawn.
                    goodsAdapter.setPurchases(userGoods);
                    goodsAdapter.notifyDataSetChanged();
                }
            }else if(requestId.equals("BuyGoods")){
                if(responseCode==1){
                    Toast.makeText(context,"购买成功",Toast.LENGTH_LONG).show();
                    onResult(1,selectedGoods);
                    dismiss();
                }else if(responseCode==3){
                    // Code 3 is passed to onResult unchanged, then the dialog closes.
                    onResult(responseCode,selectedGoods);
                    dismiss();
                }
            }else if(requestId.equals("setGift")){
                if(responseCode==1){
                    onResult(1,selectedGoods);
                    dismiss();
                }else if(responseCode==2){
                    // Code 2 keeps this dialog open and asks for confirmation; confirming sends
                    // setGift again with buy 1, and that reply returns through this same method.
                    MessageDialog dialog = new MessageDialog(context).setTitleText("提示");
                    dialog.setMessage("确认购买"+selectedGoods.getTitle()+"并送给"+name);
                    dialog.setLeftButton2("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendGift(GoodsDialog.this,selectedGoods.getGoodId(),selectedGoods.getTitle(),1);
                        }
                    });
                    dialog.setRightButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }else if(responseCode==3){
                    onResult(responseCode,selectedGoods);
                    dismiss();
                }
            }

    }

    public abstract void onResult(int code, Product goods);

    /**
     * Static entry into the private requestSetGift; the confirm button in onResponse passes buy as
     * 1.
     */
    public static void sendGift(GoodsDialog dialog,String id,String title,int ispay){
        dialog.requestSetGift(id,title,ispay);
    }
    private void requestSetGift(String id,String title,int ispay){
        ApiRequest request = new ApiRequest(this.context, this, "setGift");
        // username and name are sent as the fields stand when the request is built; name also
        // appears in the confirmation text.
        request.addParam("username",username);
        request.addParam("name",name);
        request.addParam("title",title);
        request.addParam("goodid",id);
        // The quantity is always sent as 1.
        request.addParam("qty",1);
        request.addParam("buy",ispay);
        ChatApi.getInstance().dispatch(request);
    }
    public void buyGoods(Product p) {
        ApiRequest request = new ApiRequest(this.context, this, "BuyGoods");
        request.addParam("id",p.getGoodId());
        ChatApi.getInstance().dispatch(request);
    }

    /**
     * Only the first order whose goods id matches is checked: true if its quantity is above 0,
     * otherwise the loop stops and false is returned. For orders [A qty 0, A qty 2], id A gives
     * false. A null list also gives false.
     */
    public Boolean isGoodsOwned(String id) {

        if (userGoods != null) {
            for (int i = 0; i < userGoods.size(); i++) {
                if (id.equals(userGoods.get(i).getGoodId())) {
                    if (userGoods.get(i).getQty() > 0) {
                        return true;
                    } else {
                        break;
                    }
                }
            }
        }
        return false;
    }
}
