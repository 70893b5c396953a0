/*
 * registerListeners shows progress and dispatches a GetCoupons request for the gid extra,
 * defaulting to "0". onResponse parses the reply into coupons and fills a plain text adapter in
 * the same order, so a tapped row's position indexes coupons directly.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.driftbottle.app.R;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;
import app.model.Coupon;
import app.model.JsonRecord;

/**
 * The user's coupons for goods gid ("0" = all). Tapping a coupon returns result 1 with the
 * coupon's JSON in the "coupon" extra.
 */
public class CouponListActivity extends BaseActivity implements ApiRequest.ResponseListener,
		AdapterView.OnItemClickListener {

	public List<Coupon> coupons = new ArrayList<Coupon>();
	public ArrayAdapter<String> adapter;
	public ListView listView;
	public LinearLayout errorView;

	@Override
	public void loadData() {
		setContentView(R.layout.activity_wall_list);
	}

	@Override
	public void setupViews() {
		setTitle2("我的优惠券");
		listView = (ListView) findViewById(R.id.wallList);
		errorView = (LinearLayout) findViewById(R.id.ta_net_error_cry);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void registerListeners() {
		showProgress();
		ApiRequest request = new ApiRequest(this, this, "GetCoupons");
		String gid = getIntent().getStringExtra("gid");
		request.addParam("gid", gid == null ? "0" : gid);
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onResponse(int status, Object data, String action) {
		dismissProgress();
		// Status 1 is the only success. In that case the error view also serves as the empty-list
		// view.
		if (status == 1) {
			coupons = JsonRecord.parseList(data.toString(), Coupon.creator());
			adapter.clear();
			for (Coupon coupon : coupons) {
				adapter.add(coupon.getTitle() + "  -¥" + coupon.getAmount() + "\n" + coupon.getLimits()
						+ "  有效期至" + coupon.getExpiryDate());
			}
			errorView.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
		} else {
			// On any other status the previous rows stay, and both the error view and the message
			// for that status are shown.
			errorView.setVisibility(View.VISIBLE);
			showErrorCode(status);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Coupon coupon = coupons.get(position);
		Intent data = new Intent();
		data.putExtra("coupon", coupon.toString());
		// The result code is 1, not RESULT_OK (-1), so the caller has to check for 1.
		setResult(1, data);
		finish();
	}
}
