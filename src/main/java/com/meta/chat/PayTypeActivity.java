/*
 * Runs a recharge checkout screen. It reads a price and goods id from the launching intent, lets
 * the user pick a coupon and a payment method, and posts a "recharge" request to the server.
 * onResponse then routes on the reply: on a Huawei build with the matching UMENG_CHANNEL value it
 * starts Huawei in-app purchase, a reply containing "http" goes to Alipay on a worker thread, and
 * a JSON reply goes to WeChat pay. A verified Huawei purchase is reported to the server as
 * "HwPayed" and consumed once the server accepts it. The fields orderNo, purchaseData,
 * productName, payAmount and gidText carry state between these asynchronous callbacks.
 */
package com.meta.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.driftbottle.app.R;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.meta.chat.app.MsApplication;

import app.base.BaseActivity;
import app.base.PayHelper;

import java.util.Map;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.image.Preferences;

import app.model.AliPayResult;
import app.model.Coupon;
import app.model.JsonRecord;
import app.model.MessagePart;

import app.util.Logger;

import org.json.JSONException;

import app.wechat.WeixinPay;

import app.widget.MessageDialog;

public class PayTypeActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {
	public TextView nameText, moneyTipsView, couponTipsView;

	public LinearLayout payModeBar;
	public RadioGroup payModeGroup;
	public RadioButton wechatButton, alipayButton;

	/**
	 * Both stay -1 until loadData reads the "pay" and "gid" extras, and -1 is also the fallback
	 * when an extra is missing.
	 */
	public int amount = -1, gid = -1;
	/**
	 * Defaults to "weixin", so submitting without touching the radio group takes the WeChat
	 * branch.
	 */
	public String payType = "weixin";
	/**
	 * Stays null until the coupon screen returns one; while null, no "cid" parameter is sent with
	 * the recharge request.
	 */
	public Coupon coupon;

	@Override
	public void setupViews() {
		setTitle2("支付方式");
		nameText = (TextView) findViewById(R.id.tv_name);
		moneyTipsView = (TextView) findViewById(R.id.tv_moneyTips);
		couponTipsView = (TextView) findViewById(R.id.tv_couponTips);
		findViewById(R.id.layout_coupon_info).setOnClickListener(this);
		findViewById(R.id.btn_submit_orders).setOnClickListener(this);

		moneyTipsView.setText("¥" + amount);
		// On the Huawei build with this channel value the method bar is hidden and the radio group
		// is never wired, so the button fields stay null and payType is never changed;
		// submitRecharge tests the same condition first, so the Huawei branch still wins.
		if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
			findViewById(R.id.bar_pay_mode).setVisibility(View.GONE);
		}else {
		payModeGroup = (RadioGroup) findViewById(R.id.radioGroup);
		wechatButton = (RadioButton) findViewById(R.id.rb_wx);
		alipayButton = (RadioButton) findViewById(R.id.rb_ali);
		payModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (wechatButton.getId() == checkedId) {
					payType = "weixin";
				} else if (alipayButton.getId() == checkedId) {
					payType = "alipay";
				}
			}
		});
		}
	}
	@Override
	public void loadData() {
		// Sets the layout here rather than in setupViews, so the views exist before setupViews
		// looks them up.
		setContentView(R.layout.activity_pay_type);
		amount = getIntent().getIntExtra("pay", -1);
		gid = getIntent().getIntExtra("gid", -1);
	}

	@Override
	public boolean handleBack() {
		// Back always closes the screen; returning true tells the caller the event was handled.
		finish();
		return true;
	}

	public Preferences payPrefs;
	@Override
	public void registerListeners() {
		reportEvent("count2");
		// onResume and onResponse both read payPrefs on the Huawei path, so it has to be created
		// before either of them runs.
		payPrefs = new Preferences(this);
	}

	public Boolean hasExtendedBankList() {
		// Splits the comma-separated "yeebank" preference and counts the entries: 17 names give
		// true, while 16 or fewer give false.
		if (new Preferences(this).getValue("yeebank").split(",").length > 16) {
			return true;
		}
		return false;
	}

	/***
	 *  Huawei Pay 
	 */
	public String orderNo = "";
	/**
	 * All three branches send the same "recharge" request and differ only in type and bank:
	 * "2"/"huawei", "7"/"weixin" or "9"/"alipay". The reply arrives in onResponse. If payType
	 * matches no branch, nothing is sent and no progress is shown.
	 */
	private void submitRecharge() {
		if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
			showProgress();
			ApiRequest r = new ApiRequest(this, this, "recharge");
			r.addParam("type", "2");
			r.addParam("amt", amount);
			r.addParam("bank", "huawei");
			r.addParam("gid", gid);
			if (coupon != null) {
				r.addParam("cid", coupon.getId());
			}
			ChatApi.getInstance().dispatch(r);
		}else if (payType.equals("weixin")) {
			showProgress();
			ApiRequest r = new ApiRequest(this, this, "recharge");
			r.addParam("type", "7");
			r.addParam("amt", amount);
			r.addParam("bank", "weixin");
			r.addParam("gid", gid);
			if (coupon != null) {
				r.addParam("cid", coupon.getId());
			}
			ChatApi.getInstance().dispatch(r);
		}else if (payType.equals("alipay")) {
			showProgress();
			ApiRequest r = new ApiRequest(this, this, "recharge");
			r.addParam("type", "9");
			r.addParam("amt", amount);
			r.addParam("bank", "alipay");
			r.addParam("gid", gid);
			if (coupon != null) {
				r.addParam("cid", coupon.getId());
			}
			ChatApi.getInstance().dispatch(r);
		}
	}

	public String extraInfo = "";
	public String gidText = "";
	public String productName = "";
	public String payAmount = "";
	public String purchaseData = "";
	/**
	 * Reads the purchaseData field rather than taking a parameter, so callers must set it first.
	 * It sends the purchase token and ids together with the stored orderNo as "HwPayed", and
	 * onResponse consumes the purchase when the server accepts it.
	 */
	private void submitHwPayment() {
		showProgress();
		JsonRecord orderPayedReqData = new MessagePart(purchaseData);
		String productId = orderPayedReqData.getString("productId");
		String token = orderPayedReqData.getString("purchaseToken");
		String serverOrderId = orderPayedReqData.getString("orderId");
		String payOrderId = orderPayedReqData.getString("payOrderId");
		ApiRequest r = new ApiRequest(this, this, "HwPayed");
		r.addParam("productid", productId);
		r.addParam("token",  token);
		r.addParam("orderno", orderNo);
		r.addParam("orderid", serverOrderId);
		r.addParam("payorderid", payOrderId);
		ChatApi.getInstance().dispatch(r);
	}

	/**
	 * Consuming the purchase marks the consumable as used so it can be bought again. If the JSON
	 * cannot be parsed, the stack trace is printed and nothing is consumed. Success and failure
	 * are only logged.
	 */
	private void consumePurchase(String purchaseData) {
		ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();

		try {
			InAppPurchaseData data = new InAppPurchaseData(purchaseData);

			req.setPurchaseToken(data.getPurchaseToken());

			Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(this).consumeOwnedPurchase(req);


			task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
				@Override
				public void onSuccess(ConsumeOwnedPurchaseResult result) {
					Logger.info(TAG, data.getProductId() + ": consumeOwnedPurchase success");
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					if (e instanceof IapApiException) {
						IapApiException apiException = (IapApiException) e;
						apiException.getStatus();
						int returnCode = apiException.getStatusCode();
						Logger.info(TAG, data.getProductId() + ": consumeOwnedPurchase failed: " + returnCode);
					} else {
						Logger.info(TAG, data.getProductId() + ": consumeOwnedPurchase failed");
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * onActivityResult dispatches on these codes, and on 1000 for the coupon list.
	 */
	public static final int REQUEST_RESOLVE_ORDER = 3001;
	public static final int REQUEST_PURCHASE_RESULT = 3002;
	public static final int REQUEST_ENV_RESOLVE = 3003;
	private static final String TAG = "createPurchaseIntentWithPrice";
	/**
	 * Builds the request from payAmount, gidText and productName, which onResponse fills from the
	 * recharge reply, so this must run after that reply. On success, handlePurchaseIntent opens
	 * the checkout. An already-owned product triggers queryOwnedPurchases to deliver it. A
	 * not-logged-in status or 60055 launches a resolution screen, and REQUEST_RESOLVE_ORDER
	 * retries this method afterwards.
	 */
	public void createPurchaseIntent() {

		PurchaseIntentWithPriceReq req = PayHelper.createPurchaseReq(payAmount, gidText, productName);

		Task<PurchaseIntentResult> task = Iap.getIapClient(this).createPurchaseIntentWithPrice(req);

		task.addOnSuccessListener(
				(PurchaseIntentResult result) -> {

					handlePurchaseIntent(result, this);
				}).addOnFailureListener(e -> {
					if (e instanceof IapApiException) {
						IapApiException apiException = (IapApiException) e;
						int returnCode = apiException.getStatusCode();

						switch (returnCode) {
							case OrderStatusCode.ORDER_PRODUCT_OWNED:
								Logger.info(TAG, "order state code: " + returnCode);
								queryOwnedPurchases();
								break;
							case OrderStatusCode.ORDER_HWID_NOT_LOGIN:
							case 60055:
								Status status = apiException.getStatus();
								if (status != null && status.hasResolution()) {
									try {
										status.startResolutionForResult(this, REQUEST_RESOLVE_ORDER);
									} catch (IntentSender.SendIntentException exp) {
									}
								}
								break;
							default:
								break;
						}
					}
				});
	}

	/**
	 * The outcome is only logged; it does not gate createPurchaseIntent, which onResponse calls
	 * straight after this.
	 */
	public void checkEnvReady() {
		final Activity activity = this;
		Task<IsEnvReadyResult> checkEnvTask = Iap.getIapClient(activity).isEnvReady();
		checkEnvTask.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {

			@Override
			public void onSuccess(IsEnvReadyResult result) {
				result.getCarrierId();
			}
		}).addOnFailureListener(new OnFailureListener() {

			@Override
			public void onFailure(Exception e) {
				if (e instanceof IapApiException) {
					IapApiException apiException = (IapApiException) e;
					Status status = apiException.getStatus();
					if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
						status.hasResolution();
					} else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
						Logger.info("isEnvReady", "isEnvReady: false, order account area not supported");
					} else {
						Logger.info("isEnvReady", "isEnvReady: false, getStatusCode： " + status.getStatusCode());
					}
				} else {
					Logger.info("isEnvReady", "isEnvReady: false");
				}
			}
		});
	}


	/**
	 * Fetches consumable purchases that are owned but not yet consumed. The signature list is
	 * indexed in step with the data list, and entries that are null or fail verification are
	 * skipped. Each verified entry with purchase state 0 is submitted to the server.
	 */
	public void queryOwnedPurchases(){
		OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
		ownedPurchasesReq.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);

		Task<OwnedPurchasesResult> task = Iap.getIapClient(this).obtainOwnedPurchases(ownedPurchasesReq);
		task.addOnSuccessListener(
				ownedPurchasesResult -> {
					if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
						for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
							String ownedData = ownedPurchasesResult.getInAppPurchaseDataList().get(i); // purchaseData(JSON format)
							String ownedSignature = ownedPurchasesResult.getInAppSignature().get(i);
							if (ownedData == null || ownedSignature == null || !PayHelper.verifySignature(ownedData, ownedSignature)) {
								Logger.info(TAG, "check sign failed");
								continue;
							}
							// Must be assigned before submitHwPayment, because that method parses
							// this field.
							purchaseData = ownedData;
							try {
								InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
								int purchaseStateValue = inAppPurchaseData.getPurchaseState();
								if (purchaseStateValue == 0) {
									submitHwPayment();
								}
							} catch (JSONException e) {
							}
						}
					}
				}).addOnFailureListener(e ->{
					if (e instanceof IapApiException) {
						IapApiException apiException = (IapApiException) e;
						apiException.getStatus();
						int returnCode = apiException.getStatusCode();
						Logger.info(TAG, "obtainOwnedPurchases failed: " + returnCode);
					} else {
						Logger.info(TAG, "obtainOwnedPurchases failed");
					}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A coupon pick comes back with result code 1 and the coupon JSON. With amount 100 and a
		// 20 coupon, the screen shows "-20" and "¥80". The change is display only: the recharge
		// request still sends amt 100 plus the coupon id.
		if (requestCode == 1000) {
			if (resultCode == 1) {
				String couponJson = data.getStringExtra("coupon");
				coupon = new Coupon(couponJson);
				int money = coupon.getAmount();
				nameText.setText(coupon.getTitle());
				couponTipsView.setText("-" + money);
				moneyTipsView.setText("¥" + (amount - money));
			}
		} else if (requestCode == REQUEST_PURCHASE_RESULT) {
			// Without a result intent there is nothing to parse, so the purchase outcome is
			// dropped.
			if (data == null) {
				Logger.info(TAG, "data is null");
				return;
			}
			PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
			switch (purchaseResultInfo.getReturnCode()) {
				case OrderStatusCode.ORDER_STATE_CANCEL:
					// User cancel payment.
					Logger.info(TAG, "order state cancel");
					break;
				case OrderStatusCode.ORDER_STATE_FAILED:
				// Failed, code 1 and already-owned results all fall back to queryOwnedPurchases,
				// which finds any purchase that went through and reports it.
				case 1:
				case OrderStatusCode.ORDER_PRODUCT_OWNED:
					Logger.info(TAG, "order state code: " + purchaseResultInfo.getReturnCode());
					queryOwnedPurchases();
					break;
				case OrderStatusCode.ORDER_STATE_SUCCESS:
					Logger.info(TAG, "order state success");
					String resultData = purchaseResultInfo.getInAppPurchaseData();
					String resultSignature = purchaseResultInfo.getInAppDataSignature();
					// The purchase data is used only after its signature checks out; otherwise
					// nothing is sent to the server.
					if (resultData == null || resultSignature == null || !PayHelper.verifySignature(resultData, resultSignature)) {
						Logger.info(TAG, "check sign failed");
						break;
					}
					purchaseData = resultData;
					submitHwPayment();
					break;
				default:
					break;
			}
		} else if (requestCode == REQUEST_ENV_RESOLVE) {
			if (null != data) {
				IapClientHelper.parseRespCodeFromIntent(data);
				IapClientHelper.parseCarrierIdFromIntent(data);
			}
		} else if(requestCode == REQUEST_RESOLVE_ORDER){
			// A response code of 0 means the resolution (such as sign-in) finished, so the
			// purchase intent is created again.
			if (IapClientHelper.parseRespCodeFromIntent(data) == 0) {
				createPurchaseIntent();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The coupon list gets the goods id as a string and replies under request code 1000.
		if (view.getId() == R.id.layout_coupon_info) {
			Intent intent = new Intent(PayTypeActivity.this, CouponListActivity.class);
			intent.putExtra("gid", "" + gid);
			startActivityForResult(intent, 1000);
		} else if (view.getId() == R.id.btn_submit_orders) {
			submitRecharge();
		}
	}

	@Override
	public void onResume() {
		// 当Activity切换到前台，关闭已经显示的loading dialog
		dismissProgress();
		// On each resume of the Huawei build, the saved orderNo is restored and owned purchases
		// are queried again, so a purchase paid while the screen was away still gets reported.
		if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
			orderNo = payPrefs.getString("orderno", "");
			queryOwnedPurchases();
		}
		super.onResume();
	}

	public static final int MSG_ALI_PAY = 1;
	public String payUrl = "";
	/**
	 * payV2 blocks until Alipay finishes, so it runs off the main thread and hands its result map
	 * to payHandler. payUrl must be set before the thread starts.
	 */
	public Runnable payRunnable = new Runnable() {
		@Override
		public void run() {
			PayTask aliPay = new PayTask(PayTypeActivity.this);
			Map<String, String> result = aliPay.payV2(payUrl, true);
			Logger.debug("PayResultAli", "result=" + result.toString());
			Message msg = new Message();
			msg.what = MSG_ALI_PAY;
			msg.obj = result;
			payHandler.sendMessage(msg);
		}
	};
	/**
	 * 必须由其他线程发送消息标识支付结果
	 */
	public Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AliPayResult alipay = new AliPayResult((Map<String, String>) msg.obj);
			String data = alipay.getResult();
			MessagePart jsonObj = new MessagePart(data);
			String alipay_trade_app_pay_response = jsonObj.getString("alipay_trade_app_pay_response");
			MessagePart jsonObj1 = new MessagePart(alipay_trade_app_pay_response);
			String msgStr = jsonObj1.getString("msg");
			if (msgStr.equals("Success")) {
				msgStr = "支付成功";
			} else {
				msgStr = "支付失败";
			}
			Toast.makeText(PayTypeActivity.this, msgStr, Toast.LENGTH_LONG).show();
		}
	};


	@Override
	public void onResponse(int code, Object result, String action) {

		if (code == 1) {
			if (action.equals("recharge")) {
				if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
					// The Huawei reply is JSON carrying requestid, productname and amount. The
					// order number is saved to preferences before checkout so a resumed screen can
					// still report the purchase.
					JsonRecord orderNoData = new MessagePart(result.toString());
					orderNo = orderNoData.getString("requestid");
					payPrefs.putString("orderno", orderNo);
					gidText = "" + gid;
					productName = orderNoData.getString("productname");
					payAmount = orderNoData.getString("amount");
					checkEnvReady();
					createPurchaseIntent();
				}else if (result.toString().contains("http")) {
					payUrl = result.toString();
					Thread thread = new Thread(payRunnable);
					thread.start();
					MsApplication.getInstance().getMsService().refreshUser("admin");
				} else if (result.toString().startsWith("{")) {
					MessagePart jsonObj = new MessagePart(result.toString());
					WeixinPay weixinPay = new WeixinPay(this);
					// A result of -1 means WeChat is not installed and 0 means the call failed;
					// any other value refreshes the user.
					int i = weixinPay.pay(jsonObj);
					if (i == -1) {
						showToast("你还没有安装微信,请使用其他方式支付");
					} else if (i == 0) {
						showToast("支付失败");
					} else {
						MsApplication.getInstance().getMsService().refreshUser("admin");
					}
				} else {
					MessageDialog dialog1 = new MessageDialog(this).setTitleText("提示");
					dialog1.setMessage("提交失败，请检查后重试。");
					dialog1.setLeftButton("确定", null);
					dialog1.show();
				}
			} else if (action.equals("HwPayed")) {
				// Consumes only after the server accepts the purchase, so a rejected report leaves
				// it owned and onResume can retry it.
				consumePurchase(purchaseData);
				MsApplication.getInstance().getMsService().refreshUser("admin");
			}
		} else {
			showErrorCode(code);
		}
		dismissProgress();
	}

	/**
	 * The checkout launches only when the payment data and signature are both present and verify;
	 * the result returns to onActivityResult under REQUEST_PURCHASE_RESULT. If either is missing,
	 * the method does nothing.
	 */
	public void handlePurchaseIntent(PurchaseIntentResult result, Activity activity) {
		if (result == null) {
			Logger.info(TAG, "dealSuccess, result is null");
			return;
		}
		if (null != result.getPaymentSignature() && null != result.getPaymentData()) {
			boolean checkResult = PayHelper.verifySignature(result.getPaymentData(), result.getPaymentSignature());
			if (!checkResult) {
				Logger.info(TAG, "check sign failed");
				return;
			}
			Status status = result.getStatus();
			if (status.hasResolution()) {
				try {
					status.startResolutionForResult(activity, REQUEST_PURCHASE_RESULT);
				} catch (IntentSender.SendIntentException exp) {
				}
			}
		}
	}
}
