/*
 * Screen for launching a meet. The user sets a subject through MeetEditActivity and picks one
 * value in each of three option rows (time, fee, plan), then the title-bar button sends a
 * "setMeet" request. selectedValues holds the text of the chosen option for each row, indexed like
 * the rows of optionIds, and the request sends those texts. The answer arrives in onResponse; on
 * success the meet is stored, a quota is used and the meet string goes back to the caller with
 * result code 1.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.base.BaseActivity;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.image.Preferences;
import app.image.Quota;

import app.model.Room;

import app.util.DialogHelper;

public class MeetLaunchActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {

	public TextView subjectView, timeView, feeView, planView;
	/**
	 * One entry per row of optionIds: 0 is time, 1 is fee, 2 is plan. Each entry holds the visible
	 * text of the picked option.
	 */
	public String[] selectedValues = new String[3];

	/**
	 * Rows of 3, 2 and 4 option views; onClick treats each row as a single-choice group.
	 */
	public int[][] optionIds = { 
			{ R.id.tv_meet_time_1, R.id.tv_meet_time_2, R.id.tv_meet_time_3 },
			{ R.id.tv_meet_pay_1, R.id.tv_meet_pay_2 }, 
			{ R.id.tv_meet_end_1, R.id.tv_meet_end_2, R.id.tv_meet_end_3, R.id.tv_meet_end_4 }, };

	public View.OnClickListener launchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MeetLaunchActivity.launchMeet(MeetLaunchActivity.this);
		}
	};

	/**
	 * Static entry that only calls sendMeetRequest on the given activity.
	 */
	public static void launchMeet(MeetLaunchActivity activity) {
		activity.sendMeetRequest();
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_meet_launch);
	}

	@Override
	public void setupViews() {
		subjectView = (TextView) findViewById(R.id.et_subject);
		subjectView.setOnClickListener(this);

		for (int i = 0; i < optionIds.length; i++) {
			for (int j = 0; j < optionIds[i].length; j++) {
				((TextView) findViewById(optionIds[i][j])).setOnClickListener(this);
			}
		}
		// Defaults are the second time option, the second fee option and the first plan option.
		// They are highlighted and their texts stored, so a request can be sent without touching
		// any option.
		timeView = (TextView) findViewById(optionIds[0][1]);
		feeView = (TextView) findViewById(optionIds[1][1]);
		planView = (TextView) findViewById(optionIds[2][0]);
		setOptionState(timeView, true);
		setOptionState(feeView, true);
		setOptionState(planView, true);
		timeView.setSelected(true);
		feeView.setSelected(true);
		planView.setSelected(true);
		selectedValues[0] = timeView.getText().toString();
		selectedValues[1] = feeView.getText().toString();
		selectedValues[2] = planView.getText().toString();

		setTitle2("发起约会");
		setRightButton("发起", launchClickListener);
	}

	@Override
	public void registerListeners() {
	}

	// Without an avatar the user is prompted and sent to the "Me" tab of the main screen
	private boolean hasAvatar() {
		Preferences prefs = new Preferences(this);
		if (!prefs.getUser().hasAvatar()) {
			DialogHelper.showDialog(this, "必须上传头像后才能发起约会哦!", new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Intent intent = new Intent();
					intent.setClass(MeetLaunchActivity.this, MsApplication.getInstance().loadActivityClass("MainActivity"));
					intent.putExtra("tag", "Me");
					startActivity(intent);
					return false;
				}
			});
			return false;
		}
		return true;
	}

	private void sendMeetRequest() {
		// The checks run in order: an empty subject stops with a toast before the avatar check,
		// which may show its own dialog.
		if (subjectView.getText().toString().equals("")) {
			showToast("约会主题不能为空");
			return;
		}
		if (!hasAvatar()) {
			return;
		}
		// Progress stays shown until onResponse dismisses it.
		this.showProgress();
		ApiRequest request = new ApiRequest(this, this, "setMeet");
		// The format template is passed to the request as given; the chosen option texts follow as
		// time, fee and plan.
		request.addParam(
			"format",
			"{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}"
		);
		request.addParam("subject", subjectView.getText().toString());
		request.addParam("time", selectedValues[0]);
		request.addParam("fee", selectedValues[1]);
		request.addParam("plan", selectedValues[2]);
		// Type 5, with this activity as listener, routes the reply to onResponse with the action
		// "setMeet".
		request.setType(5);
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1002 matches the subject editor started in onClick. The "subject" extra
		// replaces the subject text; a missing intent throws and the exception is only printed.
		if (requestCode == 1002 && resultCode == 1) {
			try {
				String subject = data.getStringExtra("subject");
				subjectView.setText(subject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.et_subject) {
			startActivityForResult(new Intent(this, MeetEditActivity.class), 1002);
			return;
		}

		// Finds the row that holds the clicked view, marks only that view selected in its row and
		// stores its text at selectedValues[row]. For example, clicking tv_meet_pay_1 sets entry 1
		// to that view's text and unselects tv_meet_pay_2. Clicks on views that are in no row do
		// nothing.
		for (int i = 0; i < optionIds.length; i++) {
			for (int j = 0; j < optionIds[i].length; j++) {
				if (v.getId() == optionIds[i][j]) {
					for (int n = 0; n < optionIds[i].length; n++) {
						if (v.getId() == optionIds[i][n]) {
							setOptionState((TextView) findViewById(optionIds[i][n]), true);
							selectedValues[i] = (((TextView) findViewById(optionIds[i][n])).getText().toString());
						} else {
							setOptionState((TextView) findViewById(optionIds[i][n]), false);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Selection and text color change together: white when chosen, grey otherwise.
	 */
	public void setOptionState(TextView textView, boolean state) {
		if (state) {
			textView.setSelected(true);
			textView.setTextColor(Color.parseColor("#ffffff"));
		} else {
			textView.setSelected(false);
			textView.setTextColor(Color.parseColor("#666666"));
		}
	}

	@Override
	public void onResponse(int status, Object data, final String action) {
		// Progress is dismissed for any reply, before the action is checked.
		dismissProgress();
		if (action.equals("setMeet")) {
			// Status 1 uses up a quota, saves the meet locally and hands its string to the caller
			// as the "meet" extra with result code 1; MeetFragment then prepends it to its own
			// list. Status 2 only shows a toast and the screen stays open. Other statuses do
			// nothing more.
			if (status == 1) {
				showToast("约会已发起!");
				Quota.consume(this);
				MsApplication.getInstance().getLocalStore().addMeet(new Room(data.toString()));
				Intent intent = new Intent();
				intent.putExtra("meet", data.toString());
				setResult(1, intent);
				finish();
			} else if (status == 2) {
				showToast("没有“约会券”哦，去海滩抽取吧！");
			}
		}
	}

}
