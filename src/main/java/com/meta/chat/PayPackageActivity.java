/*
 * Lists the gift-package goods bundles and pays for a chosen one through the IAP client.
 * registerListeners requests the type 3 goods set, and a tapped bundle goes to the pay-type screen
 * with its price and id. When a recharge reply arrives, onResponse stores merchantId, productName
 * and amount, and startPurchase turns them into a priced purchase request. On success,
 * handlePurchaseResult opens the checkout under REQUEST_PURCHASE, and onActivityResult verifies
 * the returned purchase and consumes it. Failures that leave an earlier purchase owned go through
 * queryOwnedPurchases, which verifies and consumes every purchased consumable.
 */
package com.meta.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.MvListView;

import app.base.PayHelper;
import app.base.BaseActivity;

import app.adapter.GoodsBundleAdapter;

import java.util.List;

import app.api.ChatApi;
import app.api.ApiRequest;

import app.model.GoodsBundle;
import app.model.JsonRecord;
import app.model.MessagePart;

import app.util.Logger;

import org.json.JSONException;

public class PayPackageActivity extends BaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener, ApiRequest.ResponseListener {
  /**
   * The three request codes let onActivityResult tell apart the checkout result, an error
   * resolution and an environment check.
   */
  public static final int REQUEST_RESOLUTION = 3001;

  public static final int REQUEST_PURCHASE = 3002;

  public static final int REQUEST_ENV = 3003;
	
	public MvListView goodsListView;
	public List<GoodsBundle> goods;
	public GoodsBundle selectedGood;
	public TextView titleView2;

	/**
	 * Filled from the recharge reply in onResponse and read by startPurchase. A resolution that
	 * returns code 0 runs startPurchase again with the same values, so they must stay set until
	 * then.
	 */
	public String merchantId = "";
	public String productName = "";
	public String amount = "";

	/**
	 * The purchase JSON is parsed for its token, which the consume request needs. Both outcomes
	 * are only logged, and malformed JSON skips the consume after the stack trace is printed.
	 */
	private void consumePurchase(String result) {
    ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
    try {
      InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(result);
      consumeOwnedPurchaseReq.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
      Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(this).consumeOwnedPurchase(consumeOwnedPurchaseReq);
      task.addOnSuccessListener(consumeOwnedPurchaseResult -> // Consume success
              Logger.info("createPurchaseIntentWithPrice",inAppPurchaseData.getProductId() + ": consumeOwnedPurchase success")).addOnFailureListener(e -> {
        // Consume failed
        if (e instanceof IapApiException) {
          IapApiException apiException = (IapApiException) e;
          Status status = apiException.getStatus();
          int returnCode = apiException.getStatusCode();
          Logger.info("createPurchaseIntentWithPrice",inAppPurchaseData.getProductId() + ": consumeOwnedPurchase failed: " + returnCode);
        } else {
          // Other external errors
          Logger.info("createPurchaseIntentWithPrice", inAppPurchaseData.getProductId() + ": consumeOwnedPurchase failed");
        }
      });

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

	private void requestGoodSet()
	{
		ApiRequest request = new ApiRequest(this, this, "getGoodSet");
		request.setMode(1);
		request.addParam("type", Integer.valueOf(3));
		// Same goods request as the recharge center, but with type 3 and a template that adds an
		// items block with each item's id, name, quantity, description and picture.
		request.addParam("format","{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}',items:\"<items>{'id':'{id}','name':'{name}','qty':'{qty}','des':'{description}','pic':'{pic}'},</items>\" }");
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
		
		goodsListView=(MvListView)findViewById(R.id.goodsList);
		goodsListView.setOnItemClickListener(this);
		

		setTitle2("礼包特惠");
		
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_pay_package);
		
		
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

	public void startPurchase() {
    // PayHelper builds the priced request from the three string fields set in onResponse; they
    // start empty, so this must run only after a recharge reply.
    PurchaseIntentWithPriceReq req = PayHelper.createPurchaseReq(amount, merchantId, productName);

    Task<PurchaseIntentResult> task = Iap.getIapClient(this).createPurchaseIntentWithPrice(req);
    task.addOnSuccessListener(result -> {
      // The intent result still has to pass the signature check in handlePurchaseResult before the
      // checkout opens.
      handlePurchaseResult(result,PayPackageActivity.this);
    }).addOnFailureListener(e -> {
      // result failed.
      // Judge the type of the exception.
      if (e instanceof IapApiException) {
        IapApiException iapApiException = (IapApiException) e;
        int returnCode = iapApiException.getStatusCode();
        switch (returnCode) {
          case 60051:
            Logger.info("createPurchaseIntentWithPrice", "order state code: " + returnCode);
            // Product already owned: consume the pending purchases
            queryOwnedPurchases();
            break;
          // These codes are acted on only when the status carries a resolution. It runs under
          // REQUEST_RESOLUTION, and onActivityResult restarts the purchase when it reports code 0.
          case 60050:
          case 60055:
            Status status = iapApiException.getStatus();
            if (status != null && status.hasResolution()) {
              try {
                status.startResolutionForResult(PayPackageActivity.this, REQUEST_RESOLUTION);
              } catch (IntentSender.SendIntentException exp) {
              }
            }
            break;

          // Any other code, and any exception that is not an IapApiException, ends the attempt
          // without a message.
          default:
            break;
        }
      }
    });

  }

	public void checkEnvReady() {
    Task<IsEnvReadyResult> task = Iap.getIapClient(this).isEnvReady();

    // The success result is not kept, and failures are only logged. onResponse calls startPurchase
    // right after this without waiting, so the two tasks run independently.
    task.addOnSuccessListener(isEnvReadyResult -> isEnvReadyResult.getCarrierId()).addOnFailureListener(e -> {
            if (e instanceof IapApiException) {
              IapApiException apiException = (IapApiException) e;
              Status status = apiException.getStatus();
              if (status.getStatusCode() == 60050) {
                status.hasResolution();
              } else if (status.getStatusCode() == 60054) {
                Logger.info("isEnvReady", "isEnvReady: false, order account area not supported");
              } else {
                Logger.info("isEnvReady", "isEnvReady: false, getStatusCode： " + status.getStatusCode());
              }
            } else {
              Logger.info("isEnvReady", "isEnvReady: false");

            }
          }
    );
  }

  public void queryOwnedPurchases() {
    OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
    // PriceType: 0: consumable, 1: non-consumable, 2: auto-renewing subscription
    ownedPurchasesReq.setPriceType(0);
    Task<OwnedPurchasesResult> task = Iap.getIapClient(this).obtainOwnedPurchases(ownedPurchasesReq);
    task.addOnSuccessListener(result -> { // Process the result.
      if (result == null) {
        return;
      }
      if (result.getInAppPurchaseDataList() != null) {
        // The data and signature lists are paired by index, so entry i of each must belong to the
        // same purchase. An entry is skipped if its signature is missing or fails, or if it is not
        // in the purchased state; a JSON error also skips it, silently.
        for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
          String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
          String inAppDataSignature = result.getInAppSignature().get(i);
          try {
            if (inAppPurchaseData == null || inAppDataSignature == null
                    || !PayHelper.checkSign(inAppPurchaseData, inAppDataSignature)) {
              Logger.info("createPurchaseIntentWithPrice", "check sign failed");
              continue;
            }
            InAppPurchaseData inAppPurchaseData1 = new InAppPurchaseData(inAppPurchaseData);
            if (inAppPurchaseData1.getPurchaseState() == InAppPurchaseData.PurchaseState.PURCHASED) {
              consumePurchase(inAppPurchaseData);
            }
          } catch (JSONException e) {
          }
        }
      }
    }).addOnFailureListener(e -> {
      if (e instanceof IapApiException) {
        IapApiException apiException = (IapApiException) e;
        Status status = apiException.getStatus();
        int returnCode = apiException.getStatusCode();
        Logger.info("createPurchaseIntentWithPrice", "obtainOwnedPurchases failed: " + returnCode);
      } else {  //other external error
        Logger.info("createPurchaseIntentWithPrice", "obtainOwnedPurchases failed");
      }
    });
  }

	@Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only REQUEST_PURCHASE results carry purchase data; the other codes just read a response
    // code.
    if (requestCode == REQUEST_PURCHASE) {
      if (data == null) {
        Logger.info("createPurchaseIntentWithPrice", "data is null");
        return;
      }

      PurchaseResultInfo purchaseResultInfo =
              Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
      switch (purchaseResultInfo.getReturnCode()) {
        case 0:
          Logger.info("createPurchaseIntentWithPrice", "order state success");
          String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
          String inAppPurchaseDataSignature = purchaseResultInfo.getInAppDataSignature();

          // The purchase is consumed only when the data and signature are both present and
          // PayHelper.checkSign accepts them.
          if (inAppPurchaseData == null || inAppPurchaseDataSignature == null
                  || !PayHelper.checkSign(inAppPurchaseData, inAppPurchaseDataSignature)) {
            Logger.info("createPurchaseIntentWithPrice", "check sign failed");
            break;
          }
          consumePurchase(inAppPurchaseData);
          break;
        // 60051 is also the owned-product case in startPurchase. Like -1 and 1, it looks up owned
        // consumables and consumes them instead of retrying the order.
        case 60051:
          Logger.info("createPurchaseIntentWithPrice", "order state code: " + purchaseResultInfo.getReturnCode());
          queryOwnedPurchases();
          break;
        case 60000:
          // User cancel payment.
          Logger.info("createPurchaseIntentWithPrice", "order state cancel");
          break;
        case -1:
        case 1:
          Logger.info("createPurchaseIntentWithPrice", "order state code: " + purchaseResultInfo.getReturnCode());
          queryOwnedPurchases();
          break;
        default:
          break;
      }
    } else if (requestCode == REQUEST_ENV) {
      if (data != null) {
        IapClientHelper.parseRespCodeFromIntent(data);
        String carrierId = IapClientHelper.parseCarrierIdFromIntent(data);
      }
    } else if (requestCode == REQUEST_RESOLUTION) {
      // A code of 0 from the resolution screen retries the whole purchase with the stored
      // merchantId, productName and amount.
      if (IapClientHelper.parseRespCodeFromIntent(data) == 0) {
        startPurchase();
      }
    }
  }

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this,AccountActivity.class));
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		// goods is set only when the getGoodSet reply arrives, and the list has no adapter before
		// that, so a row index maps into the parsed list.
		startPayIntent(goods.get(i));
		
	}

	@Override
	public void onResponse(int code, Object result, String method) {
		dismissProgress();
		if (code==1){
			if (method.equals("getGoodSet"))
			{
				goods = JsonRecord.parseList(result.toString(), GoodsBundle.creator());
				GoodsBundleAdapter adapter=new GoodsBundleAdapter(this,goods);
				goodsListView.setAdapter(adapter);
			}else if(method.equals("recharge")){
        // A successful recharge reply is parsed for the merchant id, product name and amount,
        // which replace the previous values before the purchase starts.
        JsonRecord mp = new MessagePart(result.toString());
        merchantId = mp.getString("merchantid");
        productName = mp.getString("productname");
        amount = mp.getString("amount");
        checkEnvReady();
        startPurchase();
      }
		}
	}

  public void handlePurchaseResult(PurchaseIntentResult result, Activity activity) {
    if (result == null) {
      Logger.info("createPurchaseIntentWithPrice", "dealSuccess, result is null");
      return;
    }
    // If the payment data or signature is missing, nothing happens; if the signature fails, the
    // result is logged and dropped. Only a verified result launches the status resolution, and its
    // outcome returns to onActivityResult as REQUEST_PURCHASE.
    if (result.getPaymentSignature() != null && result.getPaymentData() != null) {
      boolean checkSign = PayHelper.checkSign(result.getPaymentData(), result.getPaymentSignature());
      if (!checkSign) {
        // check failed
        Logger.info("createPurchaseIntentWithPrice", "check sign failed");
        return;
      }
      // Obtain the status information for the API caller to initiate a payment request.
      Status status = result.getStatus();
      if (status.hasResolution()) {
        try {
          status.startResolutionForResult(activity, REQUEST_PURCHASE);
        } catch (IntentSender.SendIntentException exp) {
        }
      }
    }
  }

}
