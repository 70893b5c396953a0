/*
 * Account row showing the user's remaining gold with a recharge button. Construction inflates the
 * layout and at once requests the balance with a fee ApiRequest sent through ChatApi, and the
 * response fills goldRemainsView.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;

import app.image.Preferences;

import app.util.NumberParser;

import app.api.ChatApi;

public class UserItemView extends LinearLayout {
	
	public Context context;
	public Preferences preferences;

	public TextView goldRemainsView;
	public TextView rechargeButton;

	/**
	 * This constructor leaves preferences null.
	 */
	public UserItemView(Context context) {
		super(context);
		init(context);
	}

	public UserItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		preferences = new Preferences( context);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.item_userspan, this);
		bindViews();
		getFee();
	}

	private void bindViews(){
		goldRemainsView = (TextView) findViewById(R.id.goldRemains);
		rechargeButton = (TextView) findViewById(R.id.recharge);
		rechargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pay screen class comes from the application object rather than being fixed
				// here.
				Intent intent = new Intent(UserItemView.this.context, MsApplication.getInstance().getPayActivityClass());
				UserItemView.this.context.startActivity(intent);
			}
		});
	}

	/**
	 * Can be called again to refresh the balance, and each call sends a new request.
	 */
	public void getFee() {
		ApiRequest request = new ApiRequest(context,new app.api.ApiRequest.ResponseListener() {

			@Override
			public void onResponse(int status, Object data,String action) {
				// A null payload leaves the current text, and any non-numeric payload is shown as
				// 0; for example, 25 is shown as 25 but an error message becomes 0.
				if(data==null){
					return;
				}
				String strFee = NumberParser.isNumber(data.toString())?data.toString():"0";
				goldRemainsView.setText(strFee);
			}
		}, "fee");
		ChatApi.getInstance().dispatch(request);
	}

	public void hideRechargeButton(){
		rechargeButton.setVisibility(GONE);
	}

}
