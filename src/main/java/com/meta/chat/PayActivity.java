/*
 * Shows the recharge center: a list of goods bundles fetched from the chat API, and passes the
 * chosen one to the pay-type screen. registerListeners shows a progress indicator and sends
 * getGoodSet. onResponse dismisses the indicator, parses the reply into goods and fills
 * goodsListView with an adapter over that same list. A tap on row i reads goods.get(i), so goods
 * and the adapter must stay the same list. startPayIntent passes the bundle's integer price and id
 * as the pay and gid extras.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.MvListView;
import com.meta.chat.view.UserItemView;

import app.base.BaseActivity;

import app.adapter.GoodsBundleAdapter;

import java.util.List;

import app.api.ChatApi;
import app.api.ApiRequest;

import app.model.GoodsBundle;
import app.model.JsonRecord;

import app.model.MessagePart;

public class PayActivity extends BaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener, ApiRequest.ResponseListener {
	
	public MvListView goodsListView;
	public List<GoodsBundle> goods;
	public UserItemView userSpanView;
	public GoodsBundle selectedGood;
	
	private void requestGoodSet()
	{
		ApiRequest request = new ApiRequest(this, this, "getGoodSet");
		request.setMode(1);
		request.addParam("type", Integer.valueOf(1));
		// Type 1 selects this screen's goods set; PayPackageActivity sends type 3 with a longer
		// template that also asks for each bundle's items.
		request.addParam("format","{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}'}");
		ChatApi.getInstance().dispatch(request);
	}
	
	public void startPayIntent(GoodsBundle g)
	{
		Intent intent = new Intent(this, MsApplication.getInstance().getPayTypeActivityClass());
		intent.putExtra("pay",g.getPriceInt());
		intent.putExtra("gid",g.getId());
		startActivity(intent);
	}
	
	@Override
	public void setupViews() {
		// findViewById needs the layout that loadData installs with setContentView, so loadData
		// has to run before this method.
		userSpanView=(UserItemView)findViewById(R.id.userSpan);
		userSpanView.hideRechargeButton();
		
		goodsListView=(MvListView)findViewById(R.id.goodsList);
		goodsListView.setOnItemClickListener(this);
		

		setTitle2("充值中心");
		
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_pay);
		
		
	}
	@Override
	public boolean handleBack() {
		finish();
		return true;
	}
	@Override
	public void registerListeners() {
		showProgress();
		requestGoodSet();
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this,AccountActivity.class));
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		startPayIntent(goods.get(i));
		
	}

	@Override
	public void onResponse(int code, Object result, String method) {
		dismissProgress();
		// Only code 1 counts as success; any other code just dismisses the progress indicator and
		// leaves the list without an adapter.
		if (code==1){
			if (method.equals("getGoodSet"))
			{
				goods = JsonRecord.parseList(result.toString(), GoodsBundle.creator());
				GoodsBundleAdapter adapter=new GoodsBundleAdapter(this,goods);
				goodsListView.setAdapter(adapter);
			}else if(method.equals("recharge")){
          if(MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")){
          
            new MessagePart(result.toString());
          }          
        }
		}
	}
	
}
