/*
 * Shows two pull-to-refresh meet lists, the city meets and the user's own, under a tab row with a
 * sliding cursor, and lets the user launch a new meet. initViews wires both refresh views and both
 * tabs to this fragment. The selected tab decides whether a pull reloads or pages the city list
 * (argument 1) or the own list (argument 0). A meet launched in MeetLaunchActivity comes back
 * through onActivityResult and is put at the top of the own list.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.MeetListView;
import com.meta.chat.view.PullToRefreshView;

import app.config.ApiConfig;

import app.model.ClickableItem;
import app.model.Room;

public class MeetFragment extends BaseFragment implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	public TextView cityTab, myTab;
	public View cursor;
	public MeetListView myListView, cityListView;
	public PullToRefreshView myRefreshView, cityRefreshView;
	public Animation animation;
	public String meetData;
	public int cursorOffset = 0;
	public long openedTime = System.currentTimeMillis();
	public int selectedTab = 0;

	@Override
	public void initData() {
		// Starts on the city tab; switchTab uses the views found in initViews, so initViews must
		// have run first.
		switchTab(0);
		cityListView.setup(this, 1);
	}
	
	/**
	 * Request code 1001 pairs with the check in onActivityResult; MeetLaunchActivity answers with
	 * result code 1 and the new meet in the "meet" extra.
	 */
	public View.OnClickListener launchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(appContext, MeetLaunchActivity.class);
			startActivityForResult(intent, 1001);
		}
	};
	
	@Override
	public ClickableItem[] getExtraItems() {
		// Gives the host one extra item, the meet icon, which opens the same launch screen as the
		// launchMeet button.
		return new ClickableItem[] {
				new ClickableItem(R.string.icon_meet, launchClickListener)
				};
	}

	/**
	 * Ends the header and footer refresh on both refresh views, whichever one is visible.
	 */
	public void stopRefreshing() {
		myRefreshView.resetHeader();
		myRefreshView.onFooterRefreshComplete();
		cityRefreshView.resetHeader();
		cityRefreshView.onFooterRefreshComplete();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.activity_meet_room, container, false);
	}

	@Override
	public void initViews() {
		cityTab = (TextView) findView(R.id.cityMeet);
		myTab = (TextView) findView(R.id.myMeet);
		// The launch button gets its listener only when ApiConfig.APP_ID is not "4"; the extra
		// item from getExtraItems opens the launch screen either way.
		if(!ApiConfig.APP_ID.equals("4")){
			findView(R.id.launchMeet).setOnClickListener(launchClickListener);
		}
		cursor = findView(R.id.cursor);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams para = cursor.getLayoutParams();
		int w = dm.widthPixels;
		// The cursor is one sixth of the screen wide and starts one sixth in. On a 1080-pixel
		// screen both values are 180, and switchTab slides it by three times that, 540 pixels.
		para.width = w / 6;
		cursorOffset = w / 6;
		((RelativeLayout.LayoutParams) cursor.getLayoutParams()).setMargins(cursorOffset, 0, 0, 0);

		myListView = (MeetListView) findView(R.id.meetMyListView);
		cityListView = (MeetListView) findView(R.id.meetCityListView);
		cityRefreshView = (PullToRefreshView) findView(R.id.meetCityfreshView);

		myRefreshView = (PullToRefreshView) findView(R.id.meetMyfreshView);
		myRefreshView.setOnHeaderRefreshListener(this);
		myRefreshView.setOnFooterRefreshListener(this);
		cityRefreshView.setOnHeaderRefreshListener(this);
		cityRefreshView.setOnFooterRefreshListener(this);

		cityTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
		// onHeaderRefresh and onFooterRefresh read this selection state to pick a list, so one tab
		// starts selected.
		cityTab.setSelected(true);
		myTab.setSelected(false);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull-down reloads only the list of the selected tab; if neither tab is selected
		// nothing happens.
		if (cityTab.isSelected()) {
			cityListView.reloadMeets(1);
		} else if (myTab.isSelected()) {
			myListView.reloadMeets(0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the launch screen counts. The meet string is turned into a Room,
		// given flag 0 and prepended to the own list. A missing intent or an unparsable string
		// throws; the exception is printed and the list stays unchanged.
		if (requestCode == 1001 && resultCode == 1) {
			try {
				Room room = new Room(data.getStringExtra("meet"));
				room.put("flag", 0);
				myListView.prependMeet(room);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cityMeet) {
			switchTab(0);
		}else if (v.getId() == R.id.myMeet) {
			switchTab(1);
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (cityTab.isSelected()) {
			// Pulling up loads the next page of the selected list, with the same 1/0 argument as
			// the reload.
			cityListView.loadNextPage(1);
		} else if (myTab.isSelected()) {
			myListView.loadNextPage(0);
		}
	}

	// 0 shows the city meets, any other value shows the user's own meets
	public void switchTab(int tabIndex) {
		if (tabIndex == 0) {
			// Both animations run between 0 and cursorOffset * 3 relative to the cursor's laid-out
			// spot. setFillAfter keeps the cursor at the end, so it rests under the city tab or
			// three cursor widths to the right under the own tab.
			animation = new TranslateAnimation(cursorOffset * 3, 0, 0, 0);
			cityTab.setSelected(true);
			cityTab.setTextColor(Color.parseColor("#ffffff"));
			cityTab.setTextSize(20);
			myTab.setSelected(false);
			myTab.setTextColor(Color.parseColor("#dddddd"));
			myTab.setTextSize(16);
			
			// The list is set up again each time its tab is shown, and only the shown list's
			// refresh view is visible.
			cityListView.setup(this, 1);
			cityRefreshView.setVisibility(View.VISIBLE);
			myRefreshView.setVisibility(View.GONE);

		} else {
			animation = new TranslateAnimation(0, cursorOffset * 3, 0, 0);
			cityTab.setSelected(false);
			cityTab.setTextColor(Color.parseColor("#dddddd"));
			cityTab.setTextSize(16);
			myTab.setSelected(true);
			myTab.setTextColor(Color.parseColor("#ffffff"));
			myTab.setTextSize(20);
			
			myListView.setup(this, 0);
			cityRefreshView.setVisibility(View.GONE);
			myRefreshView.setVisibility(View.VISIBLE);
		}

		animation.setDuration(300);
		animation.setFillAfter(true);
		cursor.startAnimation(animation);
	}

}
