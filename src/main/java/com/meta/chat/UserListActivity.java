/*
 * Shows a paged list of related user profiles, or a one-shot list of visitors, chosen by the "sty"
 * extra that registerListeners reads. loadUsers picks the title and the request for that style,
 * and loadRelUsers and loadVisitors dispatch it through ChatApi. onResponse fills the shared users
 * list that userAdapter renders. pageIndex and loadMode carry paging state between calls: a
 * pull-down resets both, a pull-up asks for the next page, and each success advances pageIndex.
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

import app.base.BaseActivity;

import app.adapter.UserAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.model.Visit;
import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.UserProfile;

/**
 * 用户列表: 我的粉丝、我的关注、看过我的人、sty: 0 我的关注 1 我的粉丝 2 看过我的人
 */
public class UserListActivity extends BaseActivity implements View.OnClickListener,
		ApiRequest.ResponseListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener,
		AdapterView.OnItemClickListener, View.OnTouchListener {

	public List<UserProfile> users;
	public UserAdapter userAdapter;
	/**
	 * Next page to request, starting at 1; onResponse adds one after every successful load.
	 */
	public int pageIndex = 1;
	/**
	 * Mode passed to ApiRequest: 1 on the first load, 0 after a pull-down or reload, 2 after any
	 * success, and 3 whenever a page past the first is requested.
	 */
	public int loadMode = 1;
	public Intent intent;
	
	public ModifyListView listView;
	public PullToRefreshView refreshView;
	public LinearLayout errorView;
	public int style = 1;

	private void loadRelUsers() {
		showProgress();
		// From page 2 on, the mode is forced to 3, whatever the last response or refresh left.
		if (pageIndex > 1)
			loadMode = 3;
		ApiRequest request = new ApiRequest(this, this, "GetRelUsers");
		request.setMode(loadMode);
		request.addParam("sty", style);
		request.addParam("pageindex", pageIndex);
		request.addParam("userid", ChatApi.getInstance().getUid());
		// The format value is a row template of field placeholders; the birthday placeholder
		// carries a yyyy-MM-dd pattern.
		request.addParam(
				"format",
				"{'username':'{username}','userid':'{userid}','name':'{name}','appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public void onResponse(int statusCode, Object obj, String action) {
		if (statusCode == 1) {
			// Rows are replaced only for a first-page response whose text is longer than 10
			// characters; a shorter first-page body, or any later page, is appended to what is
			// shown.
			if (pageIndex == 1 && String.valueOf(obj).length() > 10)
				users.clear();
			errorView.setVisibility(View.GONE);
			JsonRecord data = new MessagePart(obj.toString());
			// Visitor results arrive as visits and only each one's user is kept, so users
			// always holds UserProfile rows whichever request ran.
			if (action.equals("GetVisit")) {
				List<Visit> visits = new ArrayList<Visit>();
				visits = JsonRecord.parseList(data.getString("list"), Visit.creator());
				for (Visit visit : visits) {
					users.add(visit.getUser());
				}
			}else {
				users.addAll(JsonRecord.parseList(data.getString("list"), UserProfile.parser()));
			}
			userAdapter.notifyDataSetChanged();
			pageIndex++;
			loadMode = 2;
			// If pages hold 24 rows, this scrolls to the first row just added: after page 2 loads,
			// pageIndex is 3 and the target is row (3 - 2) * 24 = 24.
			listView.smoothScrollToPosition((pageIndex - 2) * 24);
		} else {
			// On status 4, a long first-page body empties the list as well, so earlier rows don't
			// stay under the error.
			if (statusCode == 4 && pageIndex == 1 && String.valueOf(obj).length() > 10) {
				users.clear();
				userAdapter.notifyDataSetChanged();
			}
			showErrorCode(statusCode);
		}
		refreshView.onFooterRefreshComplete();
		refreshView.resetHeader();
		dismissProgress();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageIndex = 1;
		loadMode = 0;
		loadUsers();
	}

	@Override
	public void setupViews() {
		// Every view here is looked up in the layout set by loadData. users is created here and
		// shared with the adapter, so later loads must change this list, not replace it.
		refreshView = (PullToRefreshView) findViewById(R.id.freshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setLastUpdated(new Date().toLocaleString());

		listView = (ModifyListView) findViewById(R.id.wallList);

		users = new LinkedList<UserProfile>();
		userAdapter = new UserAdapter(this, users);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this);

		errorView = (LinearLayout) findViewById(R.id.ta_net_error_cry);
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_wall_list);
	}

	@Override
	public void registerListeners() {
		// The extra is read before the first load. MeFragment puts it under its own key; when
		// neither is present it defaults to 0, the followed-users list.
		style = getIntent().getIntExtra("sty", getIntent().getIntExtra("", 0));
		loadUsers();
	}

	public void loadVisitors(){
		showProgress();
		// The visitors come in one list, not in pages: each load replaces what is shown.
		pageIndex = 1;
		ApiRequest request = new ApiRequest(this, this, "GetVisit");
		ChatApi.getInstance().dispatch(request);
	}

	/**
	 * user list
	 */
	public void loadUsers() {
		if (style == 0) {
			setTitle2("我的关注");
			loadRelUsers();
		} else if (style == 1) {
			setTitle2("我的粉丝");
			loadRelUsers();
		} else if (style == 2) {
			setTitle2("看过我的人");
			loadVisitors();
		}
	}

	public void reload() {
		pageIndex = 1;
		loadMode = 0;
		loadUsers();
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
		intent = new Intent();
		// idx indexes users directly; the adapter is built on the same list, so rows and positions
		// stay aligned.
		UserProfile userProfile = users.get(idx);
		intent.putExtra("user", userProfile.getUsername());
		intent.putExtra("name", userProfile.getName());
		intent.setClass(this, TaProfileActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Unlike onHeaderRefresh, this keeps pageIndex, so the request asks for the page after the
		// last one loaded.
		loadUsers();
	}

}
