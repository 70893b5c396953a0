/*
 * Builds the shown list from three sources: pages read from the local store, notes MsService
 * pushes while this screen is registered, and the results of its own sends. messages is the one
 * list ChatAdapter shows. loadOlder inserts at the front and addMessage appends at the end, each
 * adding a time row where the gap exceeds TIME_GAP. oldestTime and lastTime track the two ends of
 * the list. registerListeners attaches the screen to MsService, and onDestroy detaches it.
 */
package com.meta.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.SeekbarView;
import com.meta.chat.view.SendExtraViewFloatingMenu;
import com.meta.chat.view.SendView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.ChatAdapter;
import app.base.BaseActivity;
import app.image.ImageLoader;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.PushMessage;

import chat.MessageCallback;
import chat.MessageListener;

/**
 * One conversation, opened with the extras "user" (the peer's username) and "name" (display name).
 * Shows the stored history (older pages load when the list is scrolled to the top), sends through
 * MsService and appends what the peer pushes while it is open.
 */
public class ChatActivity extends BaseActivity implements MessageListener, MessageCallback {
	public static final int PAGE_SIZE = 20;
	/**
	 * A time row is put before a message sent more than this long after the one before it.
	 */
	public static final long TIME_GAP = 5 * 60 * 1000;

	public String user;
	public String name;
	public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Create time of the oldest loaded message, used as the bound for the next page. It starts at
	 * Long.MAX_VALUE so the first read returns the newest page.
	 */
	public long oldestTime = Long.MAX_VALUE;
	/**
	 * Create time of the newest shown message; addMessage compares against it.
	 */
	public long lastTime = 0;
	/**
	 * Becomes false once a page comes back short, which stops all further reads.
	 */
	public boolean hasMore = true;

	public ListView listView;
	public ImageView chatBackground;
	public SeekbarView seekbarView;
	public SendView sendView;
	public View sendExtraLayout;
	public SendExtraViewFloatingMenu sendExtraView;
	public ChatAdapter adapter;

	@Override
	public void loadData() {
		setContentView(R.layout.activity_chat);
		user = getIntent().getStringExtra("user");
		name = getIntent().getStringExtra("name");
		loadOlder();
		MsApplication.getInstance().getLocalStore().markRead(user);
	}

	/**
	 * Reads the page before the oldest shown message and puts it on top, with its time rows.
	 * Returns the number of rows added.
	 */
	public int loadOlder() {
		if (!hasMore) {
			return 0;
		}
		List<ChatMessage> page = MsApplication.getInstance().getLocalStore().listBeforeByUsername(oldestTime, PAGE_SIZE, user);
		// A full page means more may exist. For example, 20 rows keeps paging and 13 stops it; a
		// store that runs out exactly on a page boundary costs one more empty read.
		hasMore = page.size() == PAGE_SIZE;
		if (page.isEmpty()) {
			return 0;
		}
		// the page comes newest first
		Collections.reverse(page);
		List<ChatMessage> rows = new ArrayList<ChatMessage>();
		// prev starts at 0, so the first message of every page gets a time row. Within a page,
		// messages at 1,000,000 and 1,400,000 ms are 400,000 ms apart, which is more than 300,000,
		// so a row goes between them.
		long prev = 0;
		for (ChatMessage m : page) {
			if (m.getCreateTime() - prev > TIME_GAP) {
				rows.add(ChatMessage.ofTime(m.getCreateTime()));
			}
			rows.add(m);
			prev = m.getCreateTime();
		}
		// Only the first page sets lastTime, to its newest message; later pages are older and must
		// not move it.
		if (messages.isEmpty()) {
			lastTime = prev;
		}
		oldestTime = page.get(0).getCreateTime();
		// The new rows go in front of everything already shown, so the list stays oldest first.
		messages.addAll(0, rows);
		return rows.size();
	}

	public void addMessage(ChatMessage m) {
		// lastTime is 0 while the conversation is empty, so the first message appended always gets
		// a time row.
		if (m.getCreateTime() - lastTime > TIME_GAP) {
			messages.add(ChatMessage.ofTime(m.getCreateTime()));
		}
		messages.add(m);
		lastTime = m.getCreateTime();
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
	}

	@Override
	public void setupViews() {
		setTitle2(name);
		listView = (ListView) findViewById(R.id.chat_list);
		chatBackground = (ImageView) findViewById(R.id.chat_bg);
		seekbarView = (SeekbarView) findViewById(R.id.seekbar);
		sendView = (SendView) findViewById(R.id.send_view);
		sendExtraLayout = findViewById(R.id.lay_sendextra);
		sendExtraView = (SendExtraViewFloatingMenu) findViewById(R.id.send_extra);

		adapter = new ChatAdapter(this, messages, user) {
			@Override
			public void onMessageClick(View msgView, ChatMessage message) {
				// Only taps on messages with direction 0 open the peer's profile; taps on other
				// messages do nothing.
				if (message.getDirection() == 0) {
					Intent intent = new Intent(ChatActivity.this, TaProfileActivity.class);
					intent.putExtra("user", user);
					intent.putExtra("name", name);
					startActivity(intent);
				}
			}

			@Override
			public void onResendClick(ChatMessage message) {
				// The failed row is removed and its text is sent again with its local id; the new
				// outcome is appended through onResult.
				messages.remove(message);
				notifyDataSetChanged();
				send(message.getContent(), message.getLocalId());
			}
		};
		listView.setAdapter(adapter);
		listView.setSelection(messages.size() - 1);

		sendView.setSendViewContext(this);
		sendExtraView.bind(this, listView, user, name);
	}

	@Override
	public void registerListeners() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when scrolling stops with the first row visible. Selecting position
				// added keeps the former top row in view: if 23 rows are added, the old row 0 is
				// now row 23.
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					int added = loadOlder();
					if (added > 0) {
						adapter.notifyDataSetChanged();
						listView.setSelection(added);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		sendView.setSendEditListener(new SendView.OnSendListener() {
			@Override
			public void onSend(MessageType type, Object content) {
				// ToMore swaps the text bar for the extras panel; any other type sends its content
				// as text, but only when it is not empty.
				if (type == MessageType.ToMore) {
					sendView.hideFaceView();
					sendView.setVisibility(View.GONE);
					sendExtraLayout.setVisibility(View.VISIBLE);
				} else if (content != null && content.toString().length() > 0) {
					send(content.toString());
				}
			}
		});
		sendView.setCallback(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg == null) {
					// book-play button: shows or hides the voice-book player bar
					if (VoiceService.hasCurrentSource()) {
						seekbarView.setVisibility(seekbarView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					}
				} else if (msg.what == 0) {
					// a chat theme was chosen: its picture becomes the background
					ImageLoader.getInstance(ChatActivity.this).display(chatBackground, (String) msg.obj, 0);
				}
				return true;
			}
		});

		sendExtraView.setSendExtraListener(new SendExtraViewFloatingMenu.SendMessageListener() {
			@Override
			public void sendMessage(MessageType type, Object file) {
				// ToText switches back from the extras panel to the text bar; any other type sends
				// the string form of its file.
				if (type == MessageType.ToText) {
					sendExtraLayout.setVisibility(View.GONE);
					sendView.setVisibility(View.VISIBLE);
				} else {
					send(file.toString());
				}
			}
		});
		// Every extras button shares the floating menu as its click handler, and the mic button
		// uses the menu's touch listener.
		findViewById(R.id.btn_edit).setOnClickListener(sendExtraView);
		findViewById(R.id.btn_append_atta).setOnClickListener(sendExtraView);
		findViewById(R.id.btn_camera).setOnClickListener(sendExtraView);
		findViewById(R.id.vibration).setOnClickListener(sendExtraView);
		findViewById(R.id.redpack).setOnClickListener(sendExtraView);
		findViewById(R.id.text_mic).setOnTouchListener(sendExtraView.touchListener);

		MsService service = getService();
		if (service != null) {
			service.addMessageListener(this);
			// Also becomes the service's fallback listener. onDestroy clears that field only if it
			// still points at this screen.
			service.fallbackListener = this;
		}
	}

	/**
	 * localId is empty for a new message and holds the earlier local id when a message is resent.
	 */
	public void send(String text, int... localId) {
		MsService service = getService();
		if (service != null) {
			service.sendChatMessage(user, name, text, this, localId);
		}
	}

	/**
	 * Send results come from an Ice thread, and also through MsService.fallbackListener for texts
	 * sent elsewhere (gift or follow notices); only this peer's are shown.
	 */
	@Override
	public void onResult(final ChatMessage message, boolean success) {
		// The list is only changed on the main thread, and results that arrive while the screen is
		// finishing are dropped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (user.equals(message.getSender()) && !isFinishing()) {
					addMessage(message);
				}
			}
		});
	}

	@Override
	public void onMessage(PushMessage note) {
		// Only type 0 notes from this peer are shown. Each one marks the conversation read again,
		// since it is on screen at once.
		if (note.getMsgType() == 0 && user.equals(note.getTaName())) {
			ChatMessage m = new ChatMessage(note);
			// A note with exactly this content is shown with direction 4.
			if ("振动了一下！".equals(m.getContent())) {
				m.setDirection(4);
			}
			addMessage(m);
			MsApplication.getInstance().getLocalStore().markRead(user);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the extras panel and the send bar receive every activity result.
		sendExtraView.handleActivityResult(requestCode, resultCode, data);
		sendView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean handleBack() {
		// Back first closes an open face panel; only when none is open is the press left
		// unhandled.
		if (sendView.getFaceViewState() == View.VISIBLE) {
			sendView.hideFaceView();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Stops any playback in the list before the screen goes away.
		adapter.stopPlayback();
		MsService service = getService();
		if (service != null) {
			service.removeMessageListener(this);
			if (service.fallbackListener == this) {
				service.fallbackListener = null;
			}
		}
		super.onDestroy();
	}
}
