/*
 * Lists meetings of one type, first from the local store, then refreshed from the server through
 * paged GetMeets requests. Server results are saved to the store and the list is rebuilt by
 * re-querying it, so the store is the single source of rows shown. Adapter buttons send addToMeet,
 * or buyMeet after a confirmation dialog. Every request reports to onResponse, which branches on
 * the action name. setup must run before any request, since requests use the fragment and adapter.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.driftbottle.app.R;
import com.meta.chat.MeetFragment;
import com.meta.chat.app.MsApplication;

import app.adapter.MeetListAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.Preferences;
import app.model.JsonRecord;
import app.model.Room;
import app.util.DialogHelper;

import java.util.LinkedList;
import java.util.List;

public class MeetListView extends ListView implements ApiRequest.ResponseListener {
	public Context context;
	
	public MeetFragment fragment;
	
	public int pageSize = 10;
	public int pageIndex = 1;
	
	public List<Room> meets;
	public MeetListAdapter adapter;
	
	/**
	 * -1 marks the view as not yet set up; setup sets it to the given type.
	 */
	public int type = -1;
	
	public MeetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void setup(MeetFragment fragment, int type) {
		// Later setup calls are ignored, so the fragment and type are fixed after the first.
		if(this.type > -1)
			return;
		this.fragment = fragment;
		this.type = type;
		
		meets = new LinkedList<Room>();
		// Cached rows are shown at once, before the server answers.
		List<Room> list = MsApplication.getInstance().getLocalStore().queryMeets(0L, pageSize, "", type);
		meets.addAll(list);
		
		adapter = new MeetListAdapter(context, meets) {
			@Override
			public void onRequestMeet(View view, final Room room) {
				if(view.getId() == R.id.btn_request_meet){
					addToMeet(room.getField("id"));
					view.setSelected(false);
				} else if(view.getId() == R.id.Lock) {
					Preferences pref = new Preferences(MeetListView.this.context);
					String fee = pref.getString("meetfee");
					// An empty or "-1" preference falls back to a fee of 200 coins in the message.
					if(TextUtils.isEmpty(fee) || fee.equals("-1")) {
						fee = "200";
					}
					
					DialogHelper.show(MeetListView.this.context, "解锁约会对象需"+fee+"金币，或者开通VIP会员服务解锁所有约会。", new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// Buying starts only after the dialog's callback fires.
							buyMeet(room.getField("id"));
							
							return false;
						}
					});
				}
				
			}
			
		};
		setAdapter(adapter);
		
		requestMeets(type);
	}
	
	public void loadNextPage(int type){
		// pageIndex changes before the request because onResponse reads it to decide whether to
		// clear the cache and how many rows to show.
		pageIndex++;
		requestMeets(type);
	}
	
	public void reloadMeets(int type) {
		pageIndex = 1;
		requestMeets(type);
	}
	
	private void requestMeets(int type) {
		fragment.showProgress();
		ApiRequest request = new ApiRequest(context, this, "GetMeets");
		request.put("format", "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
		request.put("type", type+"");
		request.put("pageindex", pageIndex+"");
		// Page size goes as an Integer while type and page index go as strings.
		request.put("pagesize", Integer.valueOf(pageSize));
		request.setFlags(5);
		ChatApi.getInstance().dispatch(request);
	}
	
	public void prependMeet(Room meet) {
		// The room is added in memory only; the next refreshList rebuilds from the store and keeps
		// it only if the store has it.
		meets.add(0, meet);
		adapter.notifyDataSetChanged();
	}
	
	private void addToMeet(String id){
		fragment.showProgress();
		
		ApiRequest request = new ApiRequest(context, this, "addToMeet");
		request.put("format", "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
		request.put("id", id);
		request.setFlags(5);
		ChatApi.getInstance().dispatch(request);
	}
	
	private void buyMeet(String id){
		fragment.showProgress();
		
		ApiRequest request = new ApiRequest(context, this, "buyMeet");
		request.put("format", "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
		request.put("id", id);
		request.setFlags(5);
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public void onResponse(int status, Object data, String action) {
		fragment.dismissProgress();
		
		if(action.equals("GetMeets")) {
			if(status==1) {
				List<Room> meets = JsonRecord.parseList(String.valueOf(data), Room.creator());
				// On page 1 with results, stored meetings of this type are cleared first so ones
				// the server no longer returns disappear; an empty result leaves the cache as it
				// was.
				if(meets.size()>0) {
					if(pageIndex==1)
						MsApplication.getInstance().getLocalStore().clearMeets(type);
					for(int i=0;i<meets.size();i++)
						MsApplication.getInstance().getLocalStore().saveMeet(meets.get(i));
					refreshList();
				}
				
				// Type 0 loads reset the unread counter and broadcast the change even when the
				// page is empty.
				if(type==0) {
					new Preferences(context).putInt("meet_unread", 0);
					Intent intent = new Intent();
					intent.setAction("com.meta.chat.action.meet_changed");
					fragment.getActivity().sendBroadcast(intent);
				}
			} else if(pageIndex > 1) {
				// A page that failed to load is asked for again by the next load.
				pageIndex--;
			}
		} else if(action.equals("addToMeet")) {
			if(status==1) {
				fragment.showToast("求约会成功，等待Ta响应");
				MsApplication.getInstance().getLocalStore().addMeet(new Room(data.toString()));
				refreshList();
			} else if(status==2) {
				fragment.showToast("没有“约会券”哦，去海滩抽取吧！");
			}
		} else if(action.equals("buyMeet")) {
			if(status==1) {
				fragment.showToast("您已开通此次约会，快去看看有谁响应了");
				MsApplication.getInstance().getLocalStore().addMeet(new Room(data.toString()));
				refreshList();
			} else if(status==2) {
				// Status 2 for a purchase opens the payment screen.
				Intent intent = new Intent(context, MsApplication.getInstance().getPayActivityClass());
				fragment.startActivity(intent);
			}
		}
		
		// Runs for every action and status, so pull-to-refresh always ends.
		fragment.stopRefreshing();
	}
	
	private void refreshList() {
		meets.clear();
		// With pageSize 10 and pageIndex 3, up to 30 stored rows are shown, covering all loaded
		// pages.
		List<Room> list = MsApplication.getInstance().getLocalStore().queryMeets(0L, pageSize*pageIndex, "", type);
		meets.addAll(list);
		adapter.notifyDataSetChanged();
	}
	
}
