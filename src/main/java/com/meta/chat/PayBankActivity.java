/*
 * Collects bank card, credit card or phone card details for one recharge and submits them to the
 * chat API as a recharge request. loadData reads the price, good id and starting mode from the
 * intent, and registerListeners shows the matching form through showPayType, which swaps the
 * single child of contentContainer. Picking a bank in the list either charges it directly or opens
 * the card form, and back steps from that form to the list. onResponse sends the server reply to a
 * web page, a result dialog or nowhere.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.base.BaseActivity;

import app.api.ChatApi;
import app.api.ApiRequest;

import app.util.Logger;

import app.widget.BankCardPayView;
import app.widget.BankCardListView;
import app.widget.MessageDialog;
import app.widget.CreditCardPayView;
import app.widget.PhoneCardView;

import app.image.Preferences;

public class PayBankActivity extends BaseActivity implements View.OnClickListener , ApiRequest.ResponseListener{
	
	public BankCardListView bankView;
	public String mode;
	public ViewGroup contentContainer;
	/**
	 * Both stay -1 (PAY_ID_UNSET) when the intent lacks the pay or gid extra, and are then sent as
	 * -1 in every recharge request.
	 */
	public int payAmount=-1,goodId=-1;
	/**
	 * Set from the tag of the tapped bank view in onClick, and sent as the bank field by the bank
	 * grid form and by the direct charge.
	 */
	public String selectedBank;
	
	public final static int PAY_MODE_DEFAULT=0;
	public final static int PAY_MODE_PHONE=2;
	public final static int PAY_ID_UNSET=-1;
	
	public String statusCode="00";
	
	private View createBankView()
	{
		bankView = new BankCardListView(this);
		bankView.setPay(payAmount);
		bankView.setOnClickListenerBank(this);
		return bankView;
	}
	
	private View createBankGridView()
	{
		// submitPayment shows progress and posts a recharge with the typed card and identity
		// fields plus selectedBank and goodId; the reply arrives in onResponse.
		BankCardPayView v=new BankCardPayView(this) {
			
			@Override
			public void submitPayment(String type, String card, String cardNo, String cardPass, String amt, String mobile, String idNo,
					String idName, String validDate, String verifyCode) {
				showProgress();
				ApiRequest  request = new ApiRequest(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.addParam("type",type);
				request.addParam("card",card);
				request.addParam("cardno",cardNo);
				request.addParam("amt",amt);
				request.addParam("idno",idNo);
				request.addParam("mobnum",mobile);
				request.addParam("idname",idName);
				request.addParam("bank",selectedBank);
				request.addParam("gid", Integer.valueOf(goodId));
				ChatApi.getInstance().dispatch(request);
				
			}
		};
		
		v.setPay(payAmount);
		return v;
	}
	
	private View createCreditView()
	{
		CreditCardPayView cv=new CreditCardPayView(this) {
			
			@Override
			public void submitPayment(String type, String card, String cardNo, String cardPass, String amt, String mobile, String idNo,
					String idName, String validDate, String verifyCode) {
				showProgress();
				ApiRequest  request = new ApiRequest(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.addParam("type",type);
				request.addParam("card",card);
				request.addParam("cardno",cardNo);
				request.addParam("amt",amt);
				request.addParam("idno",idNo);
				request.addParam("mobnum",mobile);
				request.addParam("idname",idName);
				// Unlike the bank grid form, this sends a fixed bank value rather than
				// selectedBank.
				request.addParam("bank","999");
				request.addParam("gid", Integer.valueOf(goodId));
				ChatApi.getInstance().dispatch(request);
				
			}
		};
		
		cv.setPay(payAmount);
		return cv;
	}
	
	private View createPhoneCardView()
	{
		PhoneCardView p = new PhoneCardView(this){
			@Override
			public void submitPayment(String type, String card, String cardNo, String cardPass, String amt, String mobile, String idNo,
					String idName, String validDate, String verifyCode) {
				showProgress();
				ApiRequest  request = new ApiRequest(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.addParam("type",type);
				request.addParam("card",card);
				request.addParam("cardno",cardNo);
				// Phone cards add the card password and send no identity, mobile or bank fields.
				request.addParam("cardpw",cardPass);
				request.addParam("amt",amt);
				request.addParam("gid", Integer.valueOf(goodId));
				ChatApi.getInstance().dispatch(request);
				
			}
		};
		p.setPay(payAmount);
		
		return p;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results without an intent are dropped; requestCode and resultCode are not checked, so
	    // any returning activity that sends data reaches the pay_result lookup, and an unlisted
	    // value shows the dialog with an empty message.
	    if (data == null) {
	        return;
	    }
	    /* 
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String str = data.getExtras().getString("pay_result");
		String msg="";
		if(str.equalsIgnoreCase("success")){
			msg="支付成功！";
		}else if(str.equalsIgnoreCase("fail")){
			msg="支付失败！";
		}else if(str.equalsIgnoreCase("cancel")){
			msg="用户取消了支付";
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("支付结果通知");
		alert.setMessage(msg);
		alert.setInverseBackgroundForced(true);
		alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}   
	
	public void showPayType(String what)
	{
		// Only one form is shown at a time; an unknown mode string leaves the container empty and
		// the title unchanged.
		contentContainer.removeAllViews();
		if (what.equals("paytype_bank"))
		{
			setTitle2("银行卡");
			contentContainer.addView(createBankView());
		}else if(what.equals("paytype_credit"))
		{
			setTitle2("信用卡");
			contentContainer.addView(createCreditView());
		}else if(what.equals("paytype_phone"))
		{
			setTitle2("话费充值卡");
			contentContainer.addView(createPhoneCardView());
		}else if(what.equals("bankGrid"))
		{
			setTitle2("银行卡");
			contentContainer.addView(createBankGridView());
		}
	}
	
	@Override
	public void setupViews() {
		contentContainer=(ViewGroup)findViewById(R.id.contentSpan);
		leftButton.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_pay_bank);
		mode=getIntent().getStringExtra("curMode");
		payAmount=getIntent().getIntExtra("pay", PAY_ID_UNSET);
		goodId=getIntent().getIntExtra("gid", PAY_ID_UNSET);
	}

	@Override
	public boolean handleBack() {
		Logger.info("PayBankActivity", "curMode="+mode);
		// Only the card form that was opened from the bank list goes back to the list; every other
		// mode closes the screen. mode comes from the curMode extra and must be non-null here.
		if (mode.equals("bankGrid"))
		{
			mode="paytype_bank";
			showPayType(mode);
			
		}else{
			finish();
		}
		return true;
	}

	@Override
	public void registerListeners() {
		showPayType(mode);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.top_left_button)
		{
			handleBack();
		}else if(v.getId()==R.id.bankGrid){
			String s = new Preferences(this).getString("yeebank");
			// The commas on both sides make the lookup match whole entries only. With a preference
			// of "13,2" and tag 1, s is ",13,2,", and ",1," is not found, so the form opens; a
			// bare "1" would have matched inside 13.
			s=","+s+",";
			selectedBank=""+v.getTag();

			// banks listed under "yeebank" are charged directly, others open the card form
			if(s.indexOf(","+v.getTag()+",") > -1){
				showProgress();
				ApiRequest  request = new ApiRequest(this, this, "recharge");
				// A direct charge sends only type 6, the amount, the bank and the good id; no card
				// data is collected.
				request.addParam("type","6");
				request.addParam("amt",Integer.valueOf(payAmount));
				request.addParam("bank",selectedBank);
				request.addParam("gid", Integer.valueOf(goodId));
				ChatApi.getInstance().dispatch(request);
			} else{
				mode="bankGrid";
				showPayType(mode);
			}
		}
	}

	@Override
	public void onResponse(int code, Object result, String method) {
	
		dismissProgress();
		// Any successful recharge asks the service to refresh the admin messages before the reply
		// is shown.
		if(code == 1){
			MsApplication.getInstance().getMsService().refreshMessages("admin");
		}
		// a refused order (code other than 1) gets the failure message below
		if(code == 1 && result.toString().contains("://")){
			Intent itt=new Intent(this,WebActivity.class);
			itt.putExtra("url", result.toString());
			itt.putExtra("title", "充值中心");
			startActivity(itt);
		} else if (code != 1 || !result.toString().startsWith("uppay=")){
			MessageDialog md=new MessageDialog(this).setTitleText("提示");
			if (code==1){
				md.setMessage("提交成功，充值结果请注意稍后小秘书通知,或者进入“我的账户”查看“购买的商品”。");
				md.setLeftButton("确定", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After a successful submit, the dialog's button also closes this screen;
						// on failure it only dismisses the dialog so the user can try again.
						finish();
					}
					
				});
			} else {
				md.setMessage("提交失败，请检查后重试。");
				md.setLeftButton("确定", null);
			}
			md.show();
		}
	}
	
}
