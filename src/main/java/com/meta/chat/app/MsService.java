/*
 * Runs a background Android service that keeps one chat session to the server alive and turns its
 * pushed messages into local storage updates, listener callbacks and notifications. login stores
 * the account and calls connect, which builds the session on a worker thread; startSession then
 * installs chatListener and a repeating alarm that restarts the service, and onStart turns each
 * restart into keepAlive. The connectivity receiver, login errors and session errors all lead back
 * into keepAlive or connect, and the connecting flag, held under the service lock, stops two
 * connections starting at once. Incoming pushes and simulated room messages are processed on the
 * handler and passed to a copy of messageListeners. Sends go through the same session and report
 * their results as stored ChatMessage objects.
 */
package com.meta.chat.app;

import ChatIce.Callback_ChatSession_Send;

import Glacier2.CannotCreateSessionException;
import Glacier2.PermissionDeniedException;

import Ice.LocalException;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;

import com.driftbottle.app.R;

import app.api.ApiRequest;
import app.api.ChatApi;

import chat.ChatListener;
import chat.ChatSession;
import chat.LoginListener;
import chat.MessageCallback;
import chat.MessageListener;

import app.config.LocalStore;

import app.model.Banner;
import app.model.ChatMessage;
import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.PushMessage;
import app.model.UserProfile;

import app.image.ImageLoader;
import app.image.Preferences;

import app.util.DateFormatter;
import app.util.Logger;
import app.util.NumberParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
@TargetApi(16)
public class MsService extends Service {
	/*策略依赖于服务的状态，比如网络连接与否，这是需要实时感知的，所以它让我们先有一个service。 
	 *启动服务时，以及网络变化、屏幕点亮时重新连接服务器。 
	 *登录失败后，每30秒尝试重新建立连接。 
	 *连接上后，通过定时任务发送心跳。
	 */
	public static final int NOTIFICATION_ID = 0;
	/**
	 * Marks the alarm intent that restarts the service; cancelAlarm builds an intent with the same
	 * target so that it can find and cancel the alarm.
	 */
	public static final String REFRESH_EXTRA = "refresh";
	/**
	 * Channel id and name used for the notification channel, which exists only on API 26 and
	 * later.
	 */
	public static final String CHANNEL_ID = "chat";
	public static final String CHANNEL_NAME = "会话消息";


	/**
	 * Null whenever no session is connected; only startSession sets it and disconnect clears it,
	 * and every send checks it first.
	 */
	public ChatSession chatSession = null;
	/**
	 * Alarm interval in milliseconds, taken from the session's refresh period; nextHeartbeat is
	 * the elapsed-realtime time of the first alarm.
	 */
	public long heartbeatPeriod;
	public long nextHeartbeat;
	/**
	 * Last network state seen by the receiver, read by roomTask; it stays null until the first
	 * connectivity broadcast arrives.
	 */
	public NetworkInfo networkInfo;
	public ConnectivityManager connectivityManager;
	/**
	 * A connectivity change updates networkInfo and the API's ready flag, and reconnects or pings
	 * when a network is available; screen-on and unlock only ping or reconnect.
	 */
	public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				networkInfo = connectivityManager.getActiveNetworkInfo();
				ChatApi api = ChatApi.getInstance();
				if (networkInfo != null && networkInfo.isAvailable()){
					keepAlive();
					api.setReady(true);
				} else{
					api.setReady(false);
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT)) {
				keepAlive();
			}
		}

	};

	/**
	 * Dispatch never iterates this list directly but a copy of it, so a listener may add or remove
	 * itself inside onMessage.
	 */
	public List<MessageListener> messageListeners = new LinkedList<MessageListener>();
	/**
	 * True from connect until its worker thread finishes; it is read and written under the service
	 * lock so keepAlive does not start a second connection.
	 */
	public boolean connecting;
	public Handler handler;
	/**
	 * Account given to login; keepAlive reconnects only once this is set.
	 */
	public String account;


	@Override
	public IBinder onBind(Intent intent) {
		// Hands bound callers the service object itself through LocalBinder.getService.
		return new LocalBinder();
	}

	public LoginListener loginListener = new LoginListener() {
		@Override
		public void onLoginInProgress() {
			Logger.info("ice", "onLoginInProgress");
		}

		@Override
		public void onLoginError() {
			Logger.info("ice", "onLoginError:" );
			// Retries 30 seconds after a failed login; keepAlive connects only if there is still
			// no session and no attempt in progress.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					keepAlive();
				}
			}, 30000);
		}

		@Override
		public void onLogin() {
			Logger.info("ice", "onLogin");
		}

		@Override
		public void onConnectConfirm() {
			Logger.info("ice", "onConnectConfirm");
		}
	};

	/**
	 * Receives send results when the caller passed no callback of its own.
	 */
	public MessageCallback fallbackListener;

	public ChatListener chatListener = new ChatListener() {
		@Override
		public void onMessage(final String message) {
			Logger.info("ice", "receive：" + message);
			// All processing is posted to the handler, so store updates and listener calls run on
			// the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final PushMessage msg = new PushMessage(message);
					int msgType = msg.getMsgType();
					Preferences p = new Preferences(MsService.this);
					// Admin pushes carry account changes in their options: pay 0 grants a card,
					// pay 2 grants VIP and a card, and both refresh the account. Follow 1 drops
					// the message unless the contact B plus the bottle id already exists.
					if (msg.getTaName().equals("admin")) {
						if (msg.getOptions().getString("pay").equals("0")) {
							p.putString("hascard", "true");
							MsApplication.getInstance().getLocalStore().refreshAccount();
						} else if (msg.getOptions().getString("pay").equals("2")) {
							p.putString("isvip", "true");
							p.putString("hascard", "true");
							MsApplication.getInstance().getLocalStore().refreshAccount();
						} else if(msg.getOptions().getString("follow").equals("1")) {
							if(!MsApplication.getInstance().getLocalStore().hasContact("B" + msg.getBottleId(), 1))
								return;
						}
					}
					// Type 8 produces no stored message, listener call or notification.
					if (msg.getMsgType() != 8) {
						ChatMessage m = new ChatMessage(msg);
						// Type 0 is a chat message, stored through handleMessage with mode 1 and
						// its resulting state copied back onto the push; type 1 updates a message
						// state, type 2 replaces a stored message, and type 6 only goes into the
						// room cache.
						if (msgType == 0) {
							// The fixed vibration text is shown with direction 4 and vibrates the
							// device for one second.
							if (m.getContent().equals("振动了一下！")) {
								m.setDirection(4);
								m.setContent("振动了一下！");
								Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
								vibrator.vibrate(1000);
							}
							MsApplication.getInstance().getLocalStore().handleMessage(MsService.this, m, 1);
							msg.setState(MsApplication.getInstance().getLocalStore().getMessageState(m));
						} else if (msgType == 1) {
							MsApplication.getInstance().getLocalStore().updateMessageState(m.getSender(), m.getAttachment(), false);
						} else if (msgType == 2) {
							MsApplication.getInstance().getLocalStore().updateMessage(m);
						} else if (msgType == 6) {
							MsApplication.getInstance().getLocalStore();
							LocalStore.roomMessageCache.addMessage(m);
						}
						// The copy is taken before posting, so later changes to messageListeners
						// do not affect this dispatch.
						final List<MessageListener> listeners = new ArrayList<MessageListener>(messageListeners);
						handler.post(new Runnable() {
							@Override
							public void run() {
								for (MessageListener l : listeners) {
									l.onMessage(msg);
								}
							}
						});
						// Notifies only when tip_newmsg is 0, the app is not in the foreground and
						// the type is below 6, so room messages never notify; the notification
						// waits until the sender's avatar has loaded at 100 by 100.
						if (p.getInt("tip_newmsg", 0) == 0 && !isAppInForeground() && msgType < 6) {
							String url = UserProfile.buildUserAvatarUrl(msg.getTaName());
							ImageLoader.getInstance(MsService.this.getApplication()).loadImage(url, 100, 100, 0, new ImageLoader.ImageCallback() {
								@Override
								public void onLoaded(Bitmap img, String url) {
									showNotification(msg, img);
								}

								@Override
								public void onProgress(int percent) {
								}
							});
						}

					}
				}
			});
		}

		@Override
		public void onReady() {

		}

		@Override
		public void onError() {
			// A session error tears the session down and reconnects with the last login account.
			Logger.info("ice", "chatListener error");
			disconnect();
			connect(account);
		}
	};
	
	/**
	 * Semicolon-separated time slots that drive roomTask, read from preferences or from the
	 * getConfig response.
	 */
	public String sliceRoomMsgs;
	/**
	 * Number of room messages picked before sentCount goes back to 0 and a message's options are
	 * reset; 15 when unset.
	 */
	public int topCount = 15;
	public int sentCount = 0;
	public List<PushMessage> roomMessages = new ArrayList<PushMessage>();

	/**
	 * Sends text to a user and reports the outcome as a stored ChatMessage: direction 1 when the
	 * server responds, 2 on an exception or when there is no session. The optional trailing int is
	 * the local id kept on the created message, with 0 meaning none. The result goes to callback,
	 * or to fallbackListener when callback is null.
	 */
	public synchronized void sendChatMessage(final String user, final String name, final String msg, final MessageCallback callback, int... optionalLocalId) {
		Logger.info("ice", "user:" + user + " ｜｜name:" + name + " ｜｜msg:" + msg.toString());
		int localId = optionalLocalId.length > 0 ? optionalLocalId[0] : 0;
		if (chatSession != null) {
			Callback_ChatSession_Send l = new Callback_ChatSession_Send() {
				@Override
				public void response() {
					ChatMessage m = MsService.this.createMessage(user, name, msg, 1, localId);
					if (callback != null) {
						callback.onResult(m, true);
					} else if (fallbackListener != null) {
						fallbackListener.onResult(m, true);
					}
				}

				@Override
				public void exception(LocalException ex) {
					Logger.info("ice", "LocalException:" + ex.toString());
					ChatMessage m = MsService.this.createMessage(user, name, msg, 2, localId);
					if (callback != null) {
						callback.onResult(m, false);
					} else if (fallbackListener != null) {
						fallbackListener.onResult(m, false);
					}
				}
			};
			// Text containing both markers goes to the server as a fixed answer text, while the
			// locally stored message keeps the full text.
			if (msg.contains("hi，对于") && msg.contains("我的选择是")) {
				chatSession.send(user, "同城追爱答案", l);
			} else {
				chatSession.send(user, msg, l);
			}
		} else {
			// Without a session the failure is reported at once, on the caller's thread.
			ChatMessage m = createMessage(user, name, msg, 2, localId);
			if (callback != null) {
				callback.onResult(m, false);
			} else if (fallbackListener != null) {
				fallbackListener.onResult(m, false);
			}
		}
	}

	public class LocalBinder extends Binder {
		public LocalBinder() {

		}

		public MsService getService() {


			return MsService.this;
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public void showNotification(PushMessage msg, Bitmap avatar) {
		String content = msg.getDisplayText();
		Intent intent = new Intent();
		intent.setClass(this, MsApplication.getInstance().getHomeActivityClass());
		if (msg.getTagType() == 5) {
			intent.putExtra("user", msg.getTagFirstPart());
			intent.putExtra("name", msg.getTagSecondPart());
		} else {
			intent.putExtra("user", msg.getTaName());
			intent.putExtra("name", msg.getName());
		}
		if (msg.getMsgType() == 1) {
			intent.putExtra("to", 1);
		} else if (msg.getMsgType() == 0) {
			intent.putExtra("to", 2);
		} else if (msg.getTagType() == 5) {
			intent.putExtra("to", 1);
		}
		// A fixed request code with FLAG_CANCEL_CURRENT replaces the previous pending intent, so
		// the notification always carries the newest message's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification;
		NotificationChannel channel = null;
		// Below API 26 the channel stays null and is never used.
		if (Build.VERSION.SDK_INT >= 26) {
			channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);//用来设置开启指示灯时灯光的颜色,就是通知闪烁的灯光
			channel.setShowBadge(true);
		}

		if (Build.VERSION.SDK_INT >= 26) {
			notification = new Notification.Builder(this,CHANNEL_ID)
					.setAutoCancel(true)
					.setOnlyAlertOnce(true).setContentIntent(pendingIntent)
					.setContentTitle(("" + getString(R.string.app_name)))
					.setContentText(content)
					.setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_launcher).build();
		} else {
			notification = new Notification.Builder(this)
					.setAutoCancel(true)
					.setOnlyAlertOnce(true).setContentIntent(pendingIntent)
					.setContentTitle(("" + getString(R.string.app_name)))
					.setContentText(content)
					.setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_launcher).build();
		}

		Preferences p = new Preferences(MsService.this);
		// Plays the default sound only when tip_ring is 0; otherwise defaults stays unset and the
		// notification is silent.
		if (p.getInt("tip_ring", 0) == 0) {
			notification.defaults = Notification.DEFAULT_SOUND;
		}

		//Android8.0后需要设置NotificationChannel，否则无法显示通知
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(channel);
		}

		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}


	/**
	 * Stops the heartbeat alarm and removes the chat notification whenever a session is torn down.
	 */
	private void cancelBackgroundWork() {
		cancelAlarm();
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/**
	 * Loads up to 1000 stored room messages and the slot settings from preferences, then runs
	 * roomTask once straight away; it reschedules itself from then on.
	 */
	private void initRoom() {
		roomMessages = new ArrayList<PushMessage>();
		if(MsApplication.getInstance().getLocalStore().getRoomMessages(1000) != null) {
			roomMessages.addAll(MsApplication.getInstance().getLocalStore().getRoomMessages(1000));
		}
	    Preferences p = new Preferences(this);
	    sliceRoomMsgs = p.getString("sliceroommsgs");
	    // Falls back to 15 when topcount is missing or not a number.
	    topCount = NumberParser.parseInt(p.getString("topcount"), 15);
	    roomTask.run();
	}
	
	/**
	 * Simulates room activity. Inside a configured time slot, while online, in the foreground and
	 * with more than 10 loaded messages, it restamps a random stored message with the current
	 * time, caches it and dispatches it to listeners. It always reschedules itself on the handler.
	 */
	public Runnable roomTask = new Runnable() {
	  public void run() {
	    int delay = 60;
	    TimeSlot slot = findCurrentSlot(sliceRoomMsgs);
	    if (slot != null) {
	      if ((networkInfo != null) && (networkInfo.isAvailable()) && (isAppInForeground()) && (roomMessages.size() > 10)) {
	        Random rand = new Random();
	        int index = rand.nextInt(roomMessages.size() - 1);
	        final PushMessage msg = roomMessages.get(index);
	        msg.setSendTime(DateFormatter.format(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss"));
		        sentCount += 1;
		        // With topCount 15, the sixteenth pick sets sentCount back to 0 and resets that
		        // message's options.
		        if (sentCount > topCount) {
		          sentCount = 0;
		          msg.resetOptions();
		        }
		        ChatMessage m = new ChatMessage(msg);
		        
		        MsApplication.getInstance().getLocalStore();
		        LocalStore.roomMessageCache.addMessage(m);
		        final List<MessageListener> listeners = new ArrayList<MessageListener>(messageListeners);
		        handler.post(new Runnable() {
		          public void run() {
		            for (MessageListener l : listeners) {
		              l.onMessage(msg);
		            }
		          }
		        });
	      }
	      // The delay in seconds is drawn from the slot's range: with min 30 and max 90 it is 30
	      // plus 0 to 59, so 30 to 89. Outside any slot it stays 60.
	      delay = slot.getMinInterval() + new Random().nextInt(slot.getMaxInterval() - slot.getMinInterval());
	    }
	    // VIP users get room messages half as often because the delay is doubled, so 60 seconds
	    // becomes 120.
	    if (new Preferences(MsService.this).getUser().isVip()) {
	      delay *= 2;
	    }
	    Logger.info("chatRoomMsgsTask", "time = " + delay);
	    handler.postDelayed(roomTask, delay * 1000);
	  }
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the thread running onCreate, so posted runnables run on that thread's looper.
		handler = new Handler();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //网络信号
		filter.addAction(Intent.ACTION_SCREEN_ON);  //开屏
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// service.
		registerReceiver(connectivityReceiver, filter);
	}

	/**
	 * Posts onLoginError to the handler because this is called from the connect worker thread.
	 */
	synchronized private void notifyLoginError(final String err) {
		if (loginListener != null) {
			final LoginListener l = loginListener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.onLoginError();
				}
			});
		}
	}

	@Override
	public synchronized void onStart(Intent intent, int startId) {
		// Every start, including each heartbeat alarm, pings the live session or reconnects when
		// there is none.
		keepAlive();
	}
	
	/**
	 * Sends without storing anything and ignores both results; without a session nothing happens.
	 */
	public synchronized void sendText(final String user, final String msg) {
		if (chatSession != null) {
			Callback_ChatSession_Send l = new Callback_ChatSession_Send() {

				@Override
				public void response() {
				}

				@Override
				public void exception(LocalException ex) {
				}
			};
			chatSession.send(user, msg, l);
		}
	}

	/**
	 * Sends the visit tag as message text and ignores the results; refreshUser and refreshMessages
	 * use it.
	 */
	public synchronized void sendVisit(String user) {
		if (chatSession != null) {
			Callback_ChatSession_Send l = new Callback_ChatSession_Send() {

				@Override
				public void response() {
				}

				@Override
				public void exception(LocalException ex) {
				}
			};
			chatSession.send(user, PushMessage.VISIT_TAG, l);
		}
	}

	/**
	 * Parses one slot such as 8:30-22:00,30-90 into start hour 8.30, end hour 22.00 and an
	 * interval of 30 to 90 seconds. Colons become dots, so times compare as HH.mm numbers, the
	 * same form findCurrentSlot uses. A missing or malformed part keeps its defaults, and parse
	 * errors are swallowed.
	 */
	public class TimeSlot {
		public float startHour = 0;
		public float endHour = 0;
		public int minInterval = 10;
		public int maxInterval = 20;

		public TimeSlot(String text) {
			try {
				String[] timePeriod = text.split(",");

				String[] hour = timePeriod[0].split("-");
				String[] interval = timePeriod[1].split("-");

				if (hour.length > 1) {
					this.startHour = NumberParser.parseFloat(hour[0].replace(":", "."), 0.0F);
					this.endHour = NumberParser.parseFloat(hour[1].replace(":", "."), 24.0F);
				}
				if (interval.length > 1) {
					this.minInterval = NumberParser.parseInt(interval[0], 10);
					this.maxInterval = NumberParser.parseInt(interval[1], 20);
				}
			} catch (Exception e) {
			}
		}

		public float getEndHour() {
			return this.endHour;
		}

		public float getStartHour() {
			return this.startHour;
		}

		public int getMaxInterval() {
			return this.maxInterval;
		}

		public int getMinInterval() {
			return this.minInterval;
		}
	}

	/**
	 * Creates the session on a new thread, because building it contacts the server, then installs
	 * it through startSession. Every failure goes through notifyLoginError, which leads to a
	 * retry; connecting is cleared in finally, under the service lock, whatever the outcome.
	 */
	public synchronized void connect(final String account) {
		connecting = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startSession(new ChatSession(handler, account));
				} catch (CannotCreateSessionException e2) {
					e2.printStackTrace();
					notifyLoginError(String.format("Session creation failed: %s",
							new Object[] { e2.toString() }));
				} catch (PermissionDeniedException e1) {
					e1.printStackTrace();
					notifyLoginError(String.format("Login failed: %s", new Object[] { e1.toString() }));
				} catch (LocalException e) {
					e.printStackTrace();
					notifyLoginError(String.format("Login failed: %s",
							new Object[] { e.toString() }));
				} finally {
					synchronized (MsService.this) {
						connecting = false;
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Destroys the session and stops the alarm and notification; with no session it does nothing,
	 * so a second call is harmless.
	 */
	public synchronized void disconnect() {
		if (chatSession != null) {
			chatSession.destroy();
			chatSession = null;
			cancelBackgroundWork();
		}
	}

	/**
	 * Needs a live session, so call it only while isRunning returns true.
	 */
	public synchronized String getSessionUser() {
		return chatSession.getUser();
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before disconnecting, so no broadcast can trigger a
		// reconnect during teardown.
		unregisterReceiver(connectivityReceiver);
		disconnect();
		super.onDestroy();
	}

	/**
	 * Rebuilds the service intent with the request code 0 that startSession uses; PendingIntent
	 * matching ignores extras, so this finds and cancels that alarm.
	 */
	private void cancelAlarm() {
		Intent intent = new Intent(this, MsService.class);
		intent.putExtra(REFRESH_EXTRA, true);
		PendingIntent pending = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pending);
	}

	/**
	 * Pings the live session, or starts a connection for the last login account when there is
	 * none.
	 */
	private void keepAlive() {
		if (this.chatSession == null) {
			// A connection still being made is not started again.
			if (this.account != null && !connecting) {
				connect(this.account);
			}
		} else
			chatSession.keepAlive();
	}


	public List<Banner> ads = new ArrayList<Banner>();

	/**
	 * Returns "wifi", the lowercased extra info of a mobile network, or an empty string when there
	 * is no network, for other types, or on any exception, which is logged.
	 */
	public String getNetType() {
		ConnectivityManager connectivityManagers;
		try {
			connectivityManagers = (ConnectivityManager) MsApplication.getInstance().getMsService().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManagers == null) {
				return "";
			}
			android.net.NetworkInfo networkInfo = connectivityManagers.getActiveNetworkInfo();
			if (networkInfo == null) {
				return "";
			}
			String netType = networkInfo.getTypeName().toLowerCase();
			if (netType.equals("wifi")) {
				return "wifi";
			} else if (netType.equals("mobile")) {
				return networkInfo.getExtraInfo().toLowerCase();
			} else {
				return "";
			}

		} catch (Exception e) {
			Logger.debug("getNetType", e.toString());
			return "";
		}
	}

	public void sendMessage(String user, String name, String msg, MessageCallback callback) {
		sendChatMessage(user, name, msg, callback);
	}

	public String getNetworkType() {
		return getNetType();
	}

	// After a payment: ask the admin to push the new account state (as BeachActivity does).
	public void refreshUser(String user) {
		sendVisit(user);
	}

	public void refreshMessages(String user) {
		sendVisit(user);
	}

	/**
	 * True just while a session is installed.
	 */
	public synchronized boolean isRunning() {
		return chatSession != null;
	}

	// Members of the local store reached through MsApplication.getChatManager().
	public int getUnreadCount() {
		return MsApplication.getInstance().getLocalStore().getUnreadCount();
	}

	public void refreshCard() {
		MsApplication.getInstance().getLocalStore().refreshAccount();
	}

	public void logout() {
		MsApplication.getInstance().getLocalStore().logout();
	}

	/**
	 * Builds and stores a message for the chat with user. The vibration text forces direction 4
	 * and vibrates the device; any other text gets the given direction. A localId of 0 or less
	 * leaves the message's own id. The message is saved at once, while handleMessage with mode 0
	 * is posted to the handler.
	 */
	public ChatMessage createMessage(String user, String name,String content, int direction, int localId) {


		ChatMessage message = new ChatMessage(user, name,
				content);
		if (message.getContent().equals("振动了一下！")) {
			message.setDirection(4);
			message.setContent("振动了一下！");
			Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		} else {
			message.setDirection(direction);
		}

		if (localId > 0) {
			message.setLocalId(localId);
		}
		MsApplication.getInstance().getLocalStore().saveMessage(message);
		handler.post(new Runnable() {
			@Override
			public void run() {
				MsApplication.getInstance().getLocalStore().handleMessage(MsService.this, message, 0);
			}
		});
		return message;
	}

	/**
	 * Builds a room message from the logged-in user's id, nickname and sex and saves it to the
	 * room store.
	 */
	public ChatMessage createRoomMessage(String content, int direction, int localValue) {
		Preferences p = new Preferences(this);
		ChatMessage m = new ChatMessage(p.getUserId(), p.getUser().getNickname(), content, p.getUser().getSex(), 0, localValue);
		m.setDirection(1);
		MsApplication.getInstance().getLocalStore().saveRoomMessage(m);
		return m;
	}

	/**
	 * Duplicates are allowed, so a listener added twice is called twice, and remove drops only one
	 * copy.
	 */
	public void addMessageListener(MessageListener listener) {
		this.messageListeners.add(listener);
	}

	public void addListener(MessageListener listener) {
		addMessageListener(listener);
	}

	public void removeMessageListener(MessageListener listener) {
		this.messageListeners.remove(listener);
	}

	// Other names callers use for login.
	public void setUid(String uid) {
		login(uid);
	}

	public void saveUsername(String uid) {
		login(uid);
	}

	public void saveUser(String uid) {
		login(uid);
	}

	public void bindUid(String uid) {
		login(uid);
	}

	/**
	 * Order matters: the account is saved before connecting so keepAlive retries use it, and
	 * disconnect drops any session from a previous account before the new connect. Config and ads
	 * are fetched at the same time, without waiting for the session.
	 */
	public void login(String account) {
		this.account = account;
		MsApplication.getInstance().getLocalStore().setAccount(this.getApplicationContext(), account);
		disconnect();
		connect(account);
		fetchConfig();
		fetchAds();
	}

	private void fetchConfig() {
		ApiRequest request = new ApiRequest(MsService.this, new ApiRequest.ResponseListener() {
			@Override
			public void onResponse(int code, Object response, String action) {
				if (action.equals("getConfig")) {
					MessagePart p = new MessagePart(response.toString());
					Preferences preferences = new Preferences(MsService.this);
					sliceRoomMsgs = p.getString("sliceroommsgs");
					// A topcount of -1 falls back to 15.
					topCount = p.getInt("topcount") == -1 ? 15 : p.getInt("topcount");

					// Room messages are reloaded only when the msgs text differs from the saved
					// text; saveConfig runs after this comparison, so the next response is
					// compared against this one.
					if (!preferences.getString("msgs").equals(p.getString("msgs"))) {
						reloadRoomMessages(p.getString("msgs"));
					}
					// 缓存下来替换

					preferences.saveConfig(p);

				}
			}
		}, "getConfig");
		ChatApi.getInstance().dispatch(request);
	}

	/**
	 * Each CRLF-separated line becomes one room message. The stored list is cleared first and the
	 * in-memory list is then reloaded with up to 1000 entries, all on the handler.
	 */
	private void reloadRoomMessages(String msgs) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(msgs)) {
					String[] split = msgs.split("\r\n");
					if (split.length > 0) {
						MsApplication.getInstance().getLocalStore().clearRoomMessages();
						for (int i = 0; i < split.length; i++) {
							MsApplication.getInstance().getLocalStore().addRoomMessage(split[i]);
						}
						roomMessages.clear();
						roomMessages.addAll(MsApplication.getInstance().getLocalStore().getRoomMessages(1000));
					}
				}
			}
		});
	}

	/**
	 * Installs the session, cancels any earlier alarm and registers chatListener. The repeating
	 * wakeup alarm restarts this service once every refresh period, and onStart turns that into
	 * keepAlive; with a period of 60000 ms the first alarm fires one minute from now in elapsed
	 * realtime.
	 */
	private synchronized void startSession(ChatSession session) {
		chatSession = session;
		cancelAlarm();
		session.setListener(this.chatListener, false);
		PendingIntent alarmIntent;
		AlarmManager alarmManager;
		Intent intent = new Intent(this, MsService.class);
		intent.putExtra(REFRESH_EXTRA, true);
		alarmIntent = PendingIntent.getService(this, 0, intent, 0);
		// 按会话给出的周期定时唤醒服务以保持连接
		heartbeatPeriod = chatSession.getRefreshPeriod();
		nextHeartbeat = SystemClock.elapsedRealtime() + heartbeatPeriod;
		alarmManager = (AlarmManager) getSystemService(
				Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextHeartbeat,
				heartbeatPeriod, alarmIntent);
	}

	/**
	 * Returns the first slot whose range strictly contains the current time as an HH.mm number,
	 * for example 14:05 as 14.05 within 8.30 to 22.00. When the setting is empty, parseTimeSlots
	 * returns null, the iterator call throws, and the catch returns null, the same result as no
	 * match.
	 */
	private TimeSlot findCurrentSlot(String slot) {
		try {
			float current = NumberParser.parseFloat(DateFormatter.format(System
					.currentTimeMillis(), "HH.mm"), 0.0F);
			List<TimeSlot> l = parseTimeSlots(slot);
			Iterator<TimeSlot> iterator = l.iterator();
			TimeSlot s;
			do {
				if (!iterator.hasNext()) {
					return null;
				}
				s = iterator.next();
			} while ((current <= s.getStartHour()) || (current >= s.getEndHour()));
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits on semicolons and makes one TimeSlot from each part; an empty or null string gives
	 * null.
	 */
	public List<TimeSlot> parseTimeSlots(String slot) {
		try {
			if (TextUtils.isEmpty(slot)) {
				return null;
			}
			String[] s = slot.split(";");
			List<TimeSlot> result = new LinkedList<TimeSlot>();
			for (String t : s) {
				result.add(new TimeSlot(t));
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * On success (code 1) stores the banner list. The first banner whose location occurs in
	 * "splashactivity" is saved as splashAd and its image is preloaded at 500 by 500, and then the
	 * loop stops.
	 */
	public void fetchAds() {
		ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {

			@Override
			public void onResponse(int code, Object response, String action) {
				if (action.equals("GetAds") && code == 1) {
					ads = JsonRecord.parseList(response.toString(), Banner.creator());
					String key = "SplashActivity";
					for (Banner s : ads) {
						if (key.toLowerCase().contains(s.getLocation())) {
							Preferences p = new Preferences(MsService.this);
							p.putString("splashAd", s.toString());
							ImageLoader.getInstance(MsService.this).loadImage(s.getImageUrl(), 500, 500, 0, new ImageLoader.ImageCallback() {
								@Override
								public void onLoaded(Bitmap image, String key) {
									Logger.info("httpTask", key + "--" + DateFormatter.parse(key));
								}

								@Override
								public void onProgress(int progress) {

								}
							});
							return;
						}
					}
				}
			}
		}, "GetAds");
		// The cn parameter is sent only when the manifest meta-data value is non-empty.
		String channel = MsApplication.getInstance().getMetaData("UMENG_CHANNEL");
		if (!TextUtils.isEmpty(channel)) {
			request.addParam("cn", channel);
		}
		ChatApi.getInstance().dispatch(request);
	}

	/**
	 * True only when a process named like the package reports foreground importance; a null
	 * process list counts as background.
	 */
	public boolean isAppInForeground() {
		Context context = this.getApplicationContext();
		boolean isMainProcess = false;
		ActivityManager activityManager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcessInfos
				= activityManager.getRunningAppProcesses();
		if (appProcessInfos == null) {
			return isMainProcess;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfos) {
			if (appProcess.processName.equals(packageName) && appProcess.importance ==
					ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isMainProcess = true;
				break;
			}
		}
		return isMainProcess;
	}

}
