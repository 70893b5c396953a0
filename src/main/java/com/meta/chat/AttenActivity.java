/*
 * Shows a paged list of user profiles fetched with getUsers, 24 per page, filtered to an age range
 * around the stored age. pageIndex names the next page to fetch and fetchMode sets the request
 * mode. A pull on the header resets both and reloads page 1; a pull on the footer fetches the next
 * page. onResponse appends each page to the profiles list the adapter holds and then advances
 * pageIndex. Tapping a row opens that user's profile.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.driftbottle.app.R;
import com.meta.chat.view.ModifyListView;
import com.meta.chat.view.PullToRefreshView;

import app.adapter.UserAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;
import app.image.Preferences;
import app.model.JsonRecord;
import app.model.UserProfile;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AttenActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,
		AdapterView.OnItemClickListener, View.OnTouchListener {

	public PullToRefreshView refreshView;
	public ModifyListView wallList;
	public UserAdapter wallAdapter;
	public List<UserProfile> profiles;

	public LinearLayout errorView;

	/**
	 * Next page to request; it starts at 1 and only a successful reply advances it.
	 */
	public int pageIndex = 1;
	/**
	 * Request mode: 1 on the first load, 0 after a reset, 2 after any success, and set to 3 for
	 * any request past page 1.
	 */
	public int fetchMode = 1;
	public int style = 3;

	public Intent intent;

	private void requestUsers() {
		showProgress();
		
		if (pageIndex > 1) {
			fetchMode = 3;
		}

		Preferences pref = new Preferences(this);
		int age = pref.getInt("age", 22);
		// For a stored age of 22 the range is 17 to 27; for 19 the lower bound of 14 is raised to
		// 16, giving 16 to 24. The upper bound has no cap.
		int age1 = age - 5;
		if (age1 < 16)
			age1 = 16;
		int age2 = age + 5;
		ApiRequest request = new ApiRequest(this, this, "getUsers");
		request.setMode(fetchMode);
		request.addParam("pageindex", pageIndex);
		request.addParam("pagesize", 24);
		request.addParam("sty", style);
		request.addParam("age1", age1);
		request.addParam("age2", age2);
		request.addParam("format",
				"{'username':'{username}','userid':'{userid}','name':'{name}','appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public void onResponse(int status, Object data, String action) {
		if (status == 1) {
			// Only a page 1 reply longer than 10 characters replaces the list; a shorter one is
			// appended to what is already there.
			if (pageIndex == 1 && String.valueOf(data).length() > 10) {
				profiles.clear();
			}
			errorView.setVisibility(View.GONE);
			profiles.addAll(JsonRecord.parseList(String.valueOf(data), UserProfile.parser()));
			wallAdapter.notifyDataSetChanged();
			// Scrolls to the first row of the page just added; when page 3 arrives that is
			// position (3 - 1) * 24 = 48.
			wallList.smoothScrollToPosition((pageIndex - 1) * 24);
			pageIndex++;
			fetchMode = 2;
		} else {
			// A status 4 reply to page 1 with a body longer than 10 characters also clears the
			// list before the error is shown.
			if (status == 4 && pageIndex == 1 && String.valueOf(data).length() > 10) {
				profiles.clear();
				wallAdapter.notifyDataSetChanged();
			}
			showErrorCode(status);
		}
		// Both refresh indicators are reset and the progress is dismissed on success and failure
		// alike.
		refreshView.onFooterRefreshComplete();
		refreshView.resetHeader();
		dismissProgress();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageIndex = 1;
		fetchMode = 0;
		requestUsers();
	}

	@Override
	public void setupViews() {
		setTitle2("我的关注");
		refreshView = (PullToRefreshView) findViewById(R.id.freshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setLastUpdated(new Date().toLocaleString());
		// 设置ListView
		wallList = (ModifyListView) findViewById(R.id.wallList);
		profiles = new LinkedList<UserProfile>();
		wallAdapter = new UserAdapter(this, profiles);
		wallList.setAdapter(wallAdapter);

		wallList.setOnItemClickListener(this);
		wallList.setOnTouchListener(this);
		errorView = (LinearLayout) findViewById(R.id.ta_net_error_cry);
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_wall_list);
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void registerListeners() {
		requestUsers();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Does the same as a header pull, for callers outside the pull-to-refresh view.
	 */
	public void resetAndLoad() {
		pageIndex = 1;
		fetchMode = 0;
		requestUsers();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		intent = new Intent();
		UserProfile profile = profiles.get(position);
		intent.putExtra("user", profile.getUsername());
		intent.putExtra("name", profile.getName());
		// The profile screen opens with the username and display name of the tapped row.
		intent.setClass(this, TaProfileActivity.class);
		startActivity(intent);

	}

	@Override
	public void onFooterRefresh(PullToRefreshView v) {
		requestUsers();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
}
