/*
 * Shows one question bottle and the answers to it. The question text, time and coin amount come
 * from the launching intent's extras (id, msg, datetime, gold). registerListeners asks the server
 * for the answers with a GetFollows request keyed by the bottle id. Replies refill the follows
 * list the adapter holds, and tapping an answer opens a chat with the person who sent it.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;

import app.adapter.BottleAnswerAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;
import app.model.Bottle;
import app.model.JsonRecord;

import java.util.LinkedList;
import java.util.List;

public class AnswerBottleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public ListView answerList;
	public BottleAnswerAdapter followAdapter;

	public List<Bottle> follows;
	public LinearLayout emptyView;

	/**
	 * Filled from the "id" extra; a leading "B" is removed before the id is sent, and the stripped
	 * value is written back to this field.
	 */
	public String bottleId = "";
	public String message = "";

	private void requestFollows() {
		ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {

			@Override
			public void onResponse(int status, Object data, String action) {
				// Responses with any other action are ignored.
				if (action.equals("GetFollows")) {
					if (status == 1) {
						data.toString();
						follows.clear();
						// The empty view is hidden on every successful reply, even one that parses
						// to no answers.
						emptyView.setVisibility(View.GONE);
						// The adapter was built over this list, so the list is refilled in place
						// rather than replaced.
						follows.addAll(JsonRecord.parseList(data + "", Bottle.creator()));
						// If any answer has fetch tag 1, accepting is turned off in the adapter;
						// the scan stops at the first match.
						for (Bottle msg : follows) {
							if (msg.fetchTag() == 1) {
								followAdapter.disableAccept();
								break;
							}
						}
						followAdapter.notifyDataSetChanged();
					} else {
						showToast("获取数据失败，请重试");
					}
				}
			}
		}, "GetFollows");
		if (bottleId.startsWith("B"))
			bottleId = bottleId.substring(1);
		request.addParam("id", bottleId);
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public void setupViews() {
		Intent intent = getIntent();
		bottleId = intent.getStringExtra("id");
		message = intent.getStringExtra("msg");
		setTitle2("我的提问瓶");
		TextView tv_datetime = (TextView) findViewById(R.id.tv_datetime);
		tv_datetime.setText(intent.getStringExtra("datetime"));
		TextView tv_gold = (TextView) findViewById(R.id.tv_gold);
		tv_gold.setText(intent.getStringExtra("gold") + "币");
		TextView tv_ask = (TextView) findViewById(R.id.tv_ask);
		tv_ask.setText(message);

		answerList = (ListView) findViewById(R.id.taList);
		follows = new LinkedList<Bottle>();
		followAdapter = new BottleAnswerAdapter(this, follows);
		answerList.setAdapter(followAdapter);
		answerList.setOnItemClickListener(this);

		emptyView = (LinearLayout) findViewById(R.id.msg_nothing_smile);
		// The list is new and empty at this point, so the empty view shows until a reply arrives.
		if (answerList.getCount() <= 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);

	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_bottle_answer);
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void registerListeners() {
		requestFollows();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_right_button:
			startActivity(new Intent(this, AttenActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long arg3) {
		switch (list.getId()) {
		case R.id.taList:
			Bottle bottle = (Bottle) list.getItemAtPosition(position);
			Intent intent2 = new Intent(AnswerBottleActivity.this, ChatActivity.class);
			// The chat opens with the display name and username of the answer's sender, read from
			// the tapped row.
			intent2.putExtra("name", bottle.getName());
			intent2.putExtra("user", bottle.getUsername());
			startActivity(intent2);
			break;
		default:
			break;
		}
	}
}
