/*
 * Lists the question bottles kept in the application's local store, with no network request.
 * loadBottles reloads the whole list the adapter was built over and toggles the empty view. It
 * runs on start, after a row is opened and after each deletion. Tapping a row opens the answer
 * screen with the bottle's details. A long press offers to delete that bottle or all of them, and
 * then sends a ta_changed broadcast.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.adapter.MessageListAdapter;
import app.base.BaseActivity;
import app.model.Visit;
import app.model.Conversation;
import app.util.DateFormatter;
import app.widget.ListChoiceDialog;

import java.util.LinkedList;
import java.util.List;

public class AskBottleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	public ListView bottleList;
	public MessageListAdapter bottleAdapter;

	public List<Conversation> bottles;
	public LinearLayout emptyView;

	public List<Visit> pendingList;

	/**
	 * Replaces the list's contents rather than the list object, so bottleAdapter keeps pointing at
	 * the data it shows.
	 */
	private void loadBottles() {
		bottles.clear();
		bottles.addAll(MsApplication.getInstance().getLocalStore().getAskBottles());
		bottleAdapter.notifyDataSetChanged();

		if (bottles.size() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);
	}

	/**
	 * Lets the anonymous dialog listener reach the private loadBottles of the given activity.
	 */
	public static void refreshBottles(AskBottleActivity askBottle) {
		askBottle.loadBottles();
	}

	@Override
	public void setupViews() {
		setTitle2("提问瓶");

		bottleList = (ListView) findViewById(R.id.taList);
		bottles = new LinkedList<Conversation>();
		bottleAdapter = new MessageListAdapter(this, bottles);
		bottleList.setAdapter(bottleAdapter);
		bottleList.setOnItemClickListener(this);
		bottleList.setOnItemLongClickListener(this);

		emptyView = (LinearLayout) findViewById(R.id.msg_nothing_smile);
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_askbottle);
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void registerListeners() {
		loadBottles();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_right_button:
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long arg3) {
		switch (list.getId()) {
		case R.id.taList:
			Conversation c = (Conversation) list.getItemAtPosition(position);
			// These extras are the ones AnswerBottleActivity reads: gold is passed as a string,
			// and the time is formatted as yyyy-MM-dd HH:mm:ss.
			Intent intent2 = new Intent(AskBottleActivity.this, AnswerBottleActivity.class);
			intent2.putExtra("name", c.getName());
			intent2.putExtra("id", c.getId());
			intent2.putExtra("msg", c.getMessage());
			intent2.putExtra("gold", "" + c.getGold());

			intent2.putExtra("datetime", DateFormatter.format(c.getTime(), "yyyy-MM-dd HH:mm:ss"));
			startActivity(intent2);
			// Opening a bottle sets its unread count to 0 in the store, and the reload makes the
			// list show that change.
			MsApplication.getInstance().getLocalStore().setUnread(c.getId(), 0);
			loadBottles();

			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> list, View v, int position, long arg3) {
		final Conversation c = bottles.get(position);
		// c is captured as final so that the dialog listener, which runs later, deletes the row
		// that was long-pressed.
		new ListChoiceDialog(this).setItems(new String[] { "删除对话", "删除全部" }, new ListChoiceDialog.OnItemChosenListener() {

			@Override
			public void onItemChosen(int i, Object arg0) {
				switch (i) {
				case 0:
					MsApplication.getInstance().getLocalStore().deleteAskBottle(c.getId());
					AskBottleActivity.refreshBottles(AskBottleActivity.this);
					// After a delete, this screen's list is refreshed first and then other
					// receivers are told through the ta_changed broadcast.
					Intent intent1 = new Intent("com.meta.chat.action.ta_changed");
					sendBroadcast(intent1);
					break;
				case 1:
					MsApplication.getInstance().getLocalStore().deleteAllAskBottles();
					AskBottleActivity.refreshBottles(AskBottleActivity.this);
					Intent intent = new Intent("com.meta.chat.action.ta_changed");
					sendBroadcast(intent);
					break;
				}
			}
		}).show();
		// Returning true consumes the long press, so the item click handler does not also fire.
		return true;
	}
}
