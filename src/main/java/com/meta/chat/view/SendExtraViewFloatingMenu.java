/*
 * Builds the chat input's extra-actions panel and runs its media uploads from pick or record
 * through to the message sent. A floating menu with link, shake, red-packet and gift items is set
 * up, a press-and-hold listener drives a voice-record popup, and button clicks start the camera,
 * the image picker, a shake or a red packet. Picked or recorded files go through sendMediaFile and
 * uploadStream to the server. onResponse then renames the local file into a cache folder and sends
 * a markup message through SendMessageListener. pendingType and pendingPath hold the upload in
 * flight, and pendingType equal to Other_type means idle. bind and setSendExtraListener must be
 * called before any action, since host, listView, targetAccount and sendListener are read without
 * null checks except in the edit branch.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.CameraActivity;
import com.meta.chat.WebActivity;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.floating.FloatingActionMenu;

import android.support.annotation.NonNull;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity2;
import app.base.GoodsDialog;
import app.config.ApiConfig;
import app.image.FileCache;
import app.image.ImageCache;
import app.image.ImageLoader;
import app.image.Preferences;
import app.image.VoiceLoader;
import app.model.MessageType;
import app.model.Product;
import app.model.RedPacket;
import app.model.UserProfile;
import app.util.DateFormatter;
import app.util.ImageUtils;
import app.util.Logger;
import app.widget.SendRedPackDialog;
import app.widget.VoiceRecordPopup;

import permission.PermissionCallback;
import permission.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;

public class SendExtraViewFloatingMenu extends LinearLayout implements
		View.OnClickListener, FloatingActionMenu.GzhGoneListener, ApiRequest.ResponseListener {

	/**
	 * Request codes for host.startActivityForResult. handleActivityResult treats 10 and 11 the
	 * same way, as a picked image, and treats 12 as a camera result.
	 */
	public static final int REQUEST_PICK_IMAGE = 10;
	public static final int REQUEST_PICK_IMAGE_ALT = 11;
	public static final int REQUEST_CAMERA = 12;

	public static final int REQUEST_VIDEO = 13;
	public static final int REQUEST_FILE = 14;

	/**
	 * Size ceilings in bytes: 1,048,576 (1 MiB) and 5,242,880 (5 MiB). sendMediaFile compares
	 * against the ceiling only for pictures and video covers, so the value passed with audio or
	 * video has no effect.
	 */
	public static final long MAX_FILE_SIZE = 1024 * 1024;
	public static final long MAX_VIDEO_SIZE = 5 * 1024 * 1024;

	public Context context;
	public Preferences preferences;

	/**
	 * Set only by bind. It launches the picker and camera activities and shows and hides the
	 * upload progress.
	 */
	public BaseActivity2 host;
	public ListView listView;
	public String targetAccount;
	public String targetGroup;

	/**
	 * Receives each outgoing message. The payload is either plain text or a "<u
	 * opt=utype::...></u>" markup string built in this class.
	 */
	public interface SendMessageListener {
		void sendMessage(MessageType type, Object file);
	}

	public SendMessageListener sendListener;

	public TextView gzhTextView;
	/**
	 * While true, shake presses show a toast instead of sending another shake message.
	 */
	public boolean vibrating = false;

	/**
	 * Called only by the two-argument constructor, after the context field is set. initMicPopup,
	 * called at the end, reads that field.
	 */
	private void setupContentView(final Context context) {
		this.preferences = new Preferences(context);
		LayoutInflater.from(context).inflate(
				R.layout.view_floatingmenu_sendextra, this);
		FloatingActionMenu rightLowerMenu = (FloatingActionMenu) findViewById(R.id.floating_actions_menu);
		rightLowerMenu.setmExpandDirection(0);

		rightLowerMenu.setGzhGoneListener(this);

		gzhTextView = (TextView) findViewById(R.id.tv_gzh);
		gzhTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, WebActivity.class);
				i.putExtra("url", ApiConfig.SHARE_URL);
				i.putExtra("title", "学聊天");
				context.startActivity(i);
			}
		});
		// Hides the link text 10,000 ms after setup. onGzhGone can also hide it earlier when the
		// menu calls back.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getGzhTextView(SendExtraViewFloatingMenu.this)
						.setVisibility(View.GONE);
			}
		}, 10 * 1000);

		// Every menu item is inflated from the same child layout, and only its icon and click
		// handler differ.
		View hongbaoView = LayoutInflater.from(context).inflate(
				R.layout.view_floatingmenu_childview, null);
		((ImageView) hongbaoView.findViewById(R.id.iv))
				.setImageResource(R.drawable.ic_hongbao);
		hongbaoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRedPacket();
			}
		});

		View giftView = LayoutInflater.from(context).inflate(
				R.layout.view_floatingmenu_childview, null);
		((ImageView) giftView.findViewById(R.id.iv))
				.setImageResource(R.drawable.gift);
		giftView.setOnClickListener(new GiftClickListener(this, context));

		View shockView = LayoutInflater.from(context).inflate(
				R.layout.view_floatingmenu_childview, null);
		((ImageView) shockView.findViewById(R.id.iv))
				.setImageResource(R.drawable.vibration);
		// This menu item sends the shake text but makes no Vibrator call, while the R.id.vibration
		// branch of onClick sends the text and vibrates for 1000 ms.
		shockView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkVipAccess guards this action, and nothing is sent when it returns false.
				if (MsApplication.getInstance().checkVipAccess(context)) {
					if (!isVibrating(SendExtraViewFloatingMenu.this)) {
						setVibrating(SendExtraViewFloatingMenu.this, true);
						sendListener.sendMessage(MessageType.Text, "振动了一下！");
					} else {
						Toast.makeText(context, "振动频繁了受不了", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		View publicView = LayoutInflater.from(context).inflate(
				R.layout.view_floatingmenu_childview, null);
		((ImageView) publicView.findViewById(R.id.iv))
				.setImageResource(R.drawable.ic_gzh);
		publicView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, WebActivity.class);
				i.putExtra("url", ApiConfig.SHARE_URL);
				i.putExtra("title", "学聊天");
				context.startActivity(i);
			}
		});

		rightLowerMenu.addMenuItem(publicView);
		rightLowerMenu.addMenuItem(shockView);
		rightLowerMenu.addMenuItem(hongbaoView);
		rightLowerMenu.addMenuItem(giftView);

		initMicPopup();
	}

	public static TextView getGzhTextView(SendExtraViewFloatingMenu menu) {
		return menu.gzhTextView;
	}

	public SendExtraViewFloatingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The field must be assigned before setupContentView, because initMicPopup builds its
		// inflater and popup from this.context.
		this.context = context;
		setupContentView(context);
	}

	/**
	 * This constructor does not inflate the layout, so gzhTextView, micPopup and preferences stay
	 * null and the mic and menu paths cannot run.
	 */
	public SendExtraViewFloatingMenu(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The chooser's result returns to host under REQUEST_PICK_IMAGE, and handleActivityResult
	 * handles that code.
	 */
	private void openImagePicker() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);
		i.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		host.startActivityForResult(Intent.createChooser(i, "图片浏览"), REQUEST_PICK_IMAGE);
	}

	/**
	 * Names a file by the current time in milliseconds: a time of 12345 gives "12345.png". Two
	 * calls in the same millisecond give the same name.
	 */
	private String getPhotoFileName() {
		return "" + System.currentTimeMillis() + ".png";
	}

	public VoiceRecordPopup micPopup;
	public LayoutInflater inflater;

	/**
	 * Returns true only when both camera and record-audio permissions are already held. Otherwise
	 * it starts the request and returns false, so the user has to press the camera button again
	 * after granting.
	 */
	private boolean requestCameraPermission() {
		if (PermissionUtils.hasPermissions(context, new String[] { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" }))
			return true;
		PermissionUtils.Rationale r = new PermissionUtils.Rationale("注意:",
				"录制视频或拍照需要拍摄录音权限", "不发了", "打开权限");
		PermissionUtils.requestPermissions(context, new PermissionCallback() {
			@Override
			public void onGranted(@NonNull String[] permissions) {
				Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();

			}

			@Override
			public void onDenied(@NonNull String[] permissions) {
				Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();

			}
		}, new String[] { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" }, true, r);
		return false;
	}

	/**
	 * Works like requestCameraPermission but for record-audio only. When the permission is
	 * missing, the current press does not record.
	 */
	private boolean requestRecordAudioPermission() {
		if (PermissionUtils.hasPermissions(context, new String[] { "android.permission.RECORD_AUDIO" }))
			return true;
		PermissionUtils.Rationale r = new PermissionUtils.Rationale("注意:",
				"发语音需要录音权限", "不发了", "打开权限");
		PermissionUtils.requestPermissions(context, new PermissionCallback() {
			@Override
			public void onGranted(@NonNull String[] permissions) {
				Toast.makeText(context, "您可以开始发语音了", Toast.LENGTH_LONG).show();

			}

			@Override
			public void onDenied(@NonNull String[] permissions) {
				Toast.makeText(context, "您拒绝了录音权限", Toast.LENGTH_LONG).show();
			}
		}, new String[] { "android.permission.RECORD_AUDIO" }, true, r);
		return false;
	}

	/**
	 * Opens the red-packet dialog for targetAccount. On send, the packet's toString() is wrapped
	 * in redpack markup and passed to sendListener; cancelling sends nothing.
	 */
	public void sendRedPacket() {
		SendRedPackDialog d = new SendRedPackDialog(context, targetAccount) {
			@Override
			public void onSent(RedPacket redPacket) {
				String msg = "<u opt=utype::redpack;redpackobj::"
						+ redPacket.toString() + "></u>";
				Logger.info("---------", "msg = " + msg);
				sendListener.sendMessage(MessageType.Redpack, msg);
			}

			@Override
			public void onCancel() {
			}
		};
		d.show();
	}

	public void setSendExtraListener(SendMessageListener l) {
		this.sendListener = l;
	}

	public static boolean isVibrating(SendExtraViewFloatingMenu menu) {
		return menu.vibrating;
	}

	public static boolean setVibrating(SendExtraViewFloatingMenu menu, boolean vibrating) {
		menu.vibrating = vibrating;
		return vibrating;
	}

	public static VoiceRecordPopup getMicPopup(SendExtraViewFloatingMenu menu) {
		return menu.micPopup;
	}

	/**
	 * Despite the name, this also launches the permission request when the permission is missing,
	 * and it returns false in that case.
	 */
	public static boolean hasRecordAudioPermission(SendExtraViewFloatingMenu menu) {
		return menu.requestRecordAudioPermission();
	}

	public static void forwardSendMedia(SendExtraViewFloatingMenu menu, String path, MessageType type, long ceiling) {
		menu.sendMediaFile(path, type, ceiling);
	}

	/**
	 * The record callback uploads the finished clip as Audio. Dismissing the popup always stops
	 * the recording and clears the mic button's pressed background, so releasing the finger ends a
	 * take.
	 */
	private void initMicPopup() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		micPopup = new VoiceRecordPopup(context,
				inflater.inflate(R.layout.mic_layout, null),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		micPopup.setCallback(new VoiceRecordPopup.RecordCallback() {
			@SuppressLint("ShowToast")
			@Override
			public void onRecordFinished(String outPath, long duration) {
				// Recordings of 1000 or less are dropped with a "too short" toast and nothing is
				// uploaded.
				if (duration > 1000) {
					pendingPath = outPath;
					forwardSendMedia(SendExtraViewFloatingMenu.this, pendingPath, MessageType.Audio, MAX_FILE_SIZE);
				} else {
					Toast.makeText(context, "时间太短！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		micPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				getMicPopup(SendExtraViewFloatingMenu.this).stopRecord();
				findViewById(R.id.text_mic).setBackgroundResource(R.drawable.blank);
			}
		});
	}

	/**
	 * Press-and-hold to record. DOWN shows the popup centred over listView and starts recording.
	 * UP dismisses the popup, which stops the recording through the dismiss listener. Dragging
	 * above the view cancels the take.
	 */
	public OnTouchListener touchListener = new OnTouchListener() {

		@SuppressLint({ "ShowToast", "ClickableViewAccessibility" })
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				getMicPopup(SendExtraViewFloatingMenu.this).dismiss();
				return true;
			case MotionEvent.ACTION_DOWN:
				// When permission is missing, the request is launched instead and the event is
				// still consumed, so nothing is recorded on this press.
				if (hasRecordAudioPermission(SendExtraViewFloatingMenu.this)) {
					v.setBackgroundResource(R.drawable.mic_bottom_p);
					getMicPopup(SendExtraViewFloatingMenu.this).showAtLocation(
							listView, Gravity.CENTER, 0, 0);
					getMicPopup(SendExtraViewFloatingMenu.this).startRecord();
				}
				return true;
			// These are consumed without dismissing the popup, so recording continues until an UP
			// arrives or the popup is dismissed another way.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				return true;
			// getY is relative to this view, so a value below -50 means the finger moved more than
			// 50 px above its top edge. This case falls through to default and returns false.
			case MotionEvent.ACTION_MOVE:
				if (event.getY() < -50) {// 只要在view外部，就取消。
					getMicPopup(SendExtraViewFloatingMenu.this).cancel();
				}
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Local file of the upload in flight. onResponse renames this file into a cache folder after
	 * success.
	 */
	public String pendingPath = null;
	/**
	 * Acts as the busy flag: onClick refuses new actions while it is anything but Other_type. It
	 * is set once the upload stream opens, and reset on success, on failure or when a file is
	 * rejected.
	 */
	public MessageType pendingType = MessageType.Other_type;
	/**
	 * Video state gathered across two uploads: the camera result fills the frame path and
	 * duration, and each upload response fills its key id. The video message is sent once both key
	 * ids are non-empty.
	 */
	public String firstFramePath = "";
	public String videoKeyId = "";
	public String coverKeyId = "";
	public String videoDuration = "";

	/**
	 * Opens the goods dialog for the menu's current target account and group. Values are read at
	 * click time, so bind must come first.
	 */
	public class GiftClickListener implements View.OnClickListener {
		public final Context context;
		public final SendExtraViewFloatingMenu menu;

		public GiftClickListener(SendExtraViewFloatingMenu menu, Context context) {
			this.menu = menu;
			this.context = context;
		}

		class GiftConfirmDialog extends GoodsDialog {

			final GiftClickListener listener;

			public GiftConfirmDialog(final GiftClickListener listener,
					Context context, String targetAccount,
					String targetGroupId) {
				super(context, targetAccount, targetGroupId);
				this.listener = listener;
			}

			@Override
			public void onGiftResult(int result, Product product) {
				// Only result 3 acts, by starting the pay activity. Result 1 and any other value
				// do nothing.
				if (result == 1) {

				} else if (result == 3) {
					Intent i = new Intent(listener.context, MsApplication
							.getInstance().getPayActivityClass());
					listener.context.startActivity(i);
				}
			}
		}

		@Override
		public void onClick(View view) {
			GiftConfirmDialog confirmDialog = new GiftConfirmDialog(this, context,
					menu.targetAccount, menu.targetGroup);
			confirmDialog.show();
		}
	}

	/**
	 * Supplies the activity, list and target ids that the actions and uploads read. Nothing here
	 * checks for null.
	 */
	public void bind(BaseActivity2 host, ListView listView,
			String targetAccount, String targetGroup) {
		this.host = host;
		this.listView = listView;
		this.targetAccount = targetAccount;
		this.targetGroup = targetGroup;
	}

	@Override
	public void onClick(View v) {
		// Blocks every button while an upload is in flight, so that pendingPath and pendingType
		// are not overwritten mid-upload.
		if (pendingType != MessageType.Other_type) {
			Toast.makeText(context, "正在上传，稍后再试", Toast.LENGTH_LONG).show();
			return;
		}
		if (v.getId() == R.id.btn_camera) {
			// The camera opens only when permission is already held. A first press without it only
			// triggers the request.
			if (requestCameraPermission()) {
				Intent intent = new Intent(context, CameraActivity.class);
				host.startActivityForResult(intent, REQUEST_CAMERA);
			}
		} else if (v.getId() == R.id.btn_append_atta) {
			openImagePicker();
		} else if (v.getId() == R.id.vibration) {
			if (MsApplication.getInstance().checkVipAccess(context)) {
				if (!vibrating) {
					vibrating = true;
					sendListener.sendMessage(MessageType.Text, "振动了一下！");
					Vibrator vibrator = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(1000);
				} else {
					Toast.makeText(context, "振动频繁了受不了", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else if (v.getId() == R.id.btn_edit) {
			// Sends an empty ToText message, and this is the only branch that checks sendListener
			// for null.
			if (sendListener != null)
				sendListener.sendMessage(MessageType.ToText, "");
		} else if (v.getId() == R.id.redpack) {
			sendRedPacket();
		}
	}

	private String getPathFromUri(final Uri uri, final Uri _uri) {
		String path = _uri.toString();
		if (path.lastIndexOf(".") > path.lastIndexOf("/")) {
			path = path.replace("file://", "");
			return URLDecoder.decode(path);
		}
		String id = path.substring(path.lastIndexOf("/") + 1, path.length());
		String photoPath = null;
		Cursor photoCursor = MsApplication
				.getInstance()
				.getContentResolver()
				.query(uri, new String[] { MediaStore.Images.Media.DATA },
						MediaStore.Images.Media._ID + "=?",
						new String[] { id }, null);
		if (photoCursor.moveToFirst()) {
			photoPath = photoCursor.getString(0);
		}
		return photoPath;
	}

	/**
	 * Returns the _data column of the first row, or null when the query gives no cursor, no rows
	 * or no such column. The cursor is closed either way.
	 */
	private String queryDataPath(Uri uri, String selection) {
		Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
		String data = null;
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
				data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return data;
	}

	/**
	 * Resolves a picker result to a filesystem path. Document URIs are resolved by provider only
	 * above API 19, and other URIs by scheme. Returns null when no branch matches or the query
	 * finds nothing.
	 */
	@SuppressLint("NewApi")
	private String getPathFromIntent(Intent data) {
		Uri uri = data.getData();
		String path = null;

		// Media-provider documents carry ids like "image:42", whose part after the colon is the
		// MediaStore _ID. Download documents carry a numeric id that is appended to
		// public_downloads; newer releases give "raw:" and the file's path, or "msf:" and its
		// MediaStore _ID. Documents from other providers fall through and return null.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// "image:42" splits to "42", giving the selection "_id=42" against external
				// images.
				String id = docId.split(":")[1];
				String selection = MediaStore.Images.Media._ID + "=" + id;
				return queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// Drops the four-character prefix, so "raw:/storage/x.jpg" yields
				// "/storage/x.jpg".
				if (docId.startsWith("raw:"))
					return docId.substring(4);
				if (docId.startsWith("msf:"))
					return queryDataPath(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns._ID + "=" + docId.substring(4));
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
				return queryDataPath(contentUri, null);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return queryDataPath(uri, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Reached only for document URIs from other providers and for schemes other than content
		// or file, so the result is null.
		return path;
	}

	/**
	 * resultCode is not checked here; only a null data Intent makes a case do nothing. Any request
	 * code other than 10, 11 or 12 is ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PICK_IMAGE:
			case REQUEST_PICK_IMAGE_ALT:
				if (data != null) {
					// The picked file is copied under a fresh name into the image cache dir, so
					// the rename after upload moves the copy, not the user's original. A path
					// that cannot be found copies nothing, and sendMediaFile reports the file error.
					String path = getPathFromIntent(data);
					String dirPath = ImageCache.getInstance(context).getDirPath();
					pendingPath = dirPath + "/" + getPhotoFileName();
					if (path != null)
						DateFormatter.copyFile(new File(path), new File(pendingPath), true);
					if (pendingPath != null) {
						sendMediaFile(pendingPath, MessageType.Picture, MAX_FILE_SIZE);
					}
				} else {
					Logger.info("--------", "data == null");
				}
				break;
			case REQUEST_CAMERA:
				if (data != null) {
					// An empty picturePath means the camera recorded a video. Its duration and
					// first-frame path are kept for the cover upload and the final video message.
					pendingPath = data.getStringExtra("picturePath");
					if (TextUtils.isEmpty(pendingPath)) { // 录视频了
						pendingPath = data.getStringExtra("videoUrl");
						videoDuration = data.getStringExtra("duration");
						firstFramePath = data.getStringExtra("firstFrame");
						sendMediaFile(pendingPath, MessageType.Video, MAX_VIDEO_SIZE);
					} else {
						sendMediaFile(pendingPath, MessageType.Picture, MAX_FILE_SIZE);
					}
				}
				break;
		}
	}

	/**
	 * Rejects a missing file and resets pendingType. Pictures and covers larger than ceiling are
	 * rescaled first. The upload starts only when the stream opens; if it fails to open,
	 * pendingType keeps its prior value.
	 */
	private void sendMediaFile(String filePath, MessageType type, long ceiling) {
		File file = new File(filePath);
		if (!file.exists()) {
			Toast.makeText(context, "文件出错，请重试。", Toast.LENGTH_LONG).show();
			pendingType = MessageType.Other_type;
			return;
		}

		InputStream is = null;
		Logger.info("---------","sendExtraFloat type = " + type + " path" + filePath);
		// upload type code: 21 picture, 22 audio, 23 video
		int action = 0;
		if (type == MessageType.Picture || type == MessageType.VideoCover) {
			action = 21;
			long length = file.length();
			// With the 1 MiB ceiling, a 3,000,000-byte photo is rescaled within 600×800 and
			// written to a new cache file. That file's path replaces filePath and pendingPath.
			if (length > ceiling) {
				filePath = scaleImageToFile(filePath, 600, 800);
				if (filePath == null) {
					Toast.makeText(context,"图片选择失败，可能手机运行内存不足，试试清除内存，或者选择小一点的图片吧！",Toast.LENGTH_LONG).show();
					pendingType = MessageType.Other_type;
					return;
				}
				pendingPath = filePath;
				file = new File(filePath);
			}
		} else if (type == MessageType.Audio) {
			action = 22;
		} else if (type == MessageType.Video) {
			action = 23;
		}
		pendingPath = filePath;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// pendingType is set just before the request so that onResponse can tell which kind of
		// upload answered.
		if (is != null) {
			pendingType = type;
			uploadStream(action, is);
		}
	}

	/**
	 * Returns the path of a rescaled copy in the cache images folder, or null after a toast when
	 * decoding or saving fails. The source file is left untouched.
	 */
	private String scaleImageToFile(String filePath, int w, int h) {
		Bitmap bitmap = ImageUtils.scaleBitmapFile(filePath, w, h);
		String outPath = MsApplication.getCachePath() + "/images/"+ getPhotoFileName();
		if (bitmap == null || !ImageUtils.saveBitmapAsJpeg(bitmap, outPath)) {
			Toast.makeText(context, "获取图片失败!", Toast.LENGTH_LONG).show();
			return null;
		}
		// The bitmap is recycled only after it has been saved, because saveBitmapAsJpeg still
		// reads it.
		bitmap.recycle();
		return outPath;
	}

	/**
	 * Without VIP access the upload is dropped and pendingType is reset to idle. Otherwise the
	 * progress shows until onResponse dismisses it.
	 */
	private void uploadStream(int action, InputStream is) {
		if (!MsApplication.getInstance().checkVipAccess(context)) {
			pendingType = MessageType.Other_type;
			return;
		}
		host.showProgress();
		// The "upload" tag is what onResponse matches; responses with other tags only hide the
		// progress.
		ApiRequest r = new ApiRequest(context, this, "upload");
		r.setStream(is);
		r.put("type", action);
		r.put("ta", targetAccount);
		ChatApi.getInstance().dispatch(r);
	}

	@Override
	public void onGzhGone() {
		gzhTextView.setVisibility(View.GONE);
	}

	/**
	 * responseCode 1 means success, and object's string is the server key id. Each branch renames
	 * the local file into its cache folder, builds markup carrying the key, sends it and returns
	 * to idle.
	 */
	@Override
	public void onResponse(int responseCode, Object object, String tag) {
		host.dismissProgress();
		if (tag.equals("upload")) {
			if (responseCode == 1) {
				if (pendingType == MessageType.Picture) {
					try {
						// The rename runs inside try so that a failure while building the key or
						// cache path still lets the picture message go out.
						String keyUrl = UserProfile.buildKeyUrl(object.toString());
						String cacheKey = ImageLoader.toCacheKey(keyUrl);
						ImageCache imageCache = ImageCache.getInstance(context);
						moveFile(pendingPath, imageCache.getDirPath(), cacheKey);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String picMsg = "<u opt=utype::picture;keyid::" + object.toString() + "></u>";
					Logger.info("---------", "picMsg = " + picMsg);
					sendListener.sendMessage(MessageType.Picture, picMsg);
					pendingType = MessageType.Other_type;
					pendingPath = null;
				} else if (pendingType == MessageType.Audio) {
					// Audio is stored in FileCache under the voice cache key, while pictures go to
					// ImageCache.
					String voiceUrl = UserProfile.buildPhotoUrl(object.toString());
					String cacheKey = VoiceLoader.voiceCacheKey(voiceUrl);
					FileCache fileCache = FileCache.getInstance(context);
					moveFile(pendingPath, fileCache.getDirPath(), cacheKey);
					String audMsg = "<u opt=utype::audio;keyid::" + object.toString() + "></u>";
					Logger.info("---------", "audMsg = " + audMsg);
					sendListener.sendMessage(MessageType.Audio, audMsg);
					pendingType = MessageType.Other_type;
					pendingPath = null;
				} else if (pendingType == MessageType.Video || pendingType == MessageType.VideoCover) {
					if (pendingType == MessageType.Video) {
						String thumbUrl = UserProfile.buildThumbUrl(object.toString());
						String cacheKey = VoiceLoader.voiceCacheKey(thumbUrl);
						FileCache fileCache = FileCache.getInstance(context);
						moveFile(pendingPath, fileCache.getDirPath(), cacheKey);
						videoKeyId = object.toString();
						Logger.info("---------", "videoKeyId = " + videoKeyId);
						// Resetting to idle before the cover upload mirrors the other branches.
						// The cover upload started next sets pendingType to VideoCover once its
						// stream opens, or shows the file error if the first frame is missing.
						pendingType = MessageType.Other_type;
						pendingPath = null;

						// the video is uploaded, now upload its cover frame
						sendMediaFile(firstFramePath, MessageType.VideoCover, MAX_FILE_SIZE);

					} else if (pendingType == MessageType.VideoCover) {
						try {
							String keyUrl = UserProfile.buildKeyUrl(object.toString());
							String cacheKey = ImageLoader.toCacheKey(keyUrl);
							ImageCache imageCache = ImageCache.getInstance(context);
							moveFile(firstFramePath, imageCache.getDirPath(), cacheKey);
						} catch (Exception e) {
							e.printStackTrace();
						}
						coverKeyId = object.toString();
						Logger.info("---------", "coverkeyid = " + coverKeyId);
						pendingType = MessageType.Other_type;
						pendingPath = null;
					}

					// This check runs after both the video and the cover response. It sends only
					// after the second one, for example videokeyid "v1" and coverkeyid "c1" with
					// the duration extra, then clears both ids for the next video.
					if (!TextUtils.isEmpty(videoKeyId)
							&& !TextUtils.isEmpty(coverKeyId)) {
						String videoMsg = "<u opt=utype::video;videokeyid::" + videoKeyId + ";coverkeyid::" + coverKeyId + ";duration::" + videoDuration + "></u>";
						Logger.info("---------", "videoMsg = " + videoMsg);
						sendListener.sendMessage(MessageType.Video, videoMsg);
						videoKeyId = "";
						coverKeyId = "";
					}
				}
			} else {
				// On failure, pendingPath, videoKeyId and coverKeyId keep their values; only the
				// busy flag is cleared.
				Toast.makeText(context, "上传失败，请重新提交！", Toast.LENGTH_LONG).show();
				pendingType = MessageType.Other_type;
			}
		}
	}

	/**
	 * Moves path to dirPath/cacheKey by renaming. A missing source is skipped, and the rename's
	 * boolean result is not checked.
	 */
	private void moveFile(String path, String dirPath, String cacheKey) {
		File file = new File(path);
		File toFile = new File(dirPath, cacheKey);
		if (file.exists()) {
			file.renameTo(toFile);
		}
	}

}
