/*
 * Hosts the settings menu: setupViews routes twelve clickable rows to onClick, which opens other
 * screens, shows dialogs or starts a server flow. The update check sends "getUpdate" with this
 * activity as the listener, and onResponse compares the returned version code against the
 * installed one. Account logoff sends "logoff" with its own listener and, on success, wipes stored
 * data and ends the app's tasks. Switching account clears preferences and jumps to registration.
 * The two notification toggles read and write integer preferences through the Preferences instance
 * created in setupViews, which every handler here shares.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;

import java.util.List;

import app.base.BaseActivity;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.api.SettingsReader;

import app.config.ApiConfig;

import app.image.Preferences;

import app.model.VersionInfo;

import app.util.AppUtils;
import app.util.DialogHelper;

import app.widget.MessageDialog;

/**
 * 设置
 * 
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {

	/**
	 * Created in setupViews. The dialogs and logoff callbacks all read it, so they depend on
	 * setupViews having run first.
	 */
	public Preferences settingsStore;

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onResponse(int status, Object dataObject, String task) {
		// Dismissed before branching, so the indicator shown in checkForUpdate closes on success
		// and error alike.
		dismissProgress();
		if (status == 1) {
			final VersionInfo versionInfo = new VersionInfo(dataObject.toString());
			final int currVersion = versionInfo.getVersionCode();

			// Shows the update dialog only when the installed build is below the server's version
			// code. For example, installed 40 against server 41 shows the dialog, while an equal
			// or higher build gives the no-update toast.
			if (!UpdateService.isInstalledVersionAtLeast(this, currVersion)) {
				showUpdateDialog(versionInfo);
			} else {
				showToast("没有检查到更新版本");
			}
		} else {
			showErrorCode(status);
		}
	}

	@Override
	public void setupViews() {
		setTitle2("设置");
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.update).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		findViewById(R.id.switchAccount).setOnClickListener(this);
		findViewById(R.id.settingsAccount).setOnClickListener(this);
		findViewById(R.id.tipNotifyMode).setOnClickListener(this);
		findViewById(R.id.tipVoiceMode).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.used_policy).setOnClickListener(this);
		findViewById(R.id.privacy_policy).setOnClickListener(this);
		findViewById(R.id.onlineService).setOnClickListener(this);
		findViewById(R.id.logoutAccount).setOnClickListener(this);
		settingsStore = new Preferences(this);
	}

	@Override
	public void registerListeners() {
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_settings);
	}

	public void launchDebugApp() {
		Intent intent = getPackageManager().getLaunchIntentForPackage("dlm.jxt.app.debug");
		// getLaunchIntentForPackage returns null when that package is not installed, and the
		// method then does nothing.
		if (intent != null) {
			intent.putExtra("KEY", "");//传递的参数
			// NEW_TASK starts the other app in its own task rather than on top of this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@SuppressWarnings("deprecation")
	public void onClick(View view) {
		// A fresh Intent is built on each click; only the cases that call setClass use it.
		final Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.about:
			new MessageDialog(this).setTitleText("关于").setMessage(getString(R.string.app_name) + "\n版本 V" + AppUtils.getVersionName(this))
					.setLeftButton("确定", null).show();
			break;
		case R.id.feedback:
			//用户反馈
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.update:
			handleUpdateClick();
			break;
		case R.id.switchAccount:
			final MessageDialog dialog = new MessageDialog(this).setTitleText("提示");
			dialog.setMessage("是否退出？");
			dialog.setLeftButton2("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					jumpToRegister();
				}
			});
			dialog.setRightButton("返回", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
			break;
		case R.id.settingsAccount:
			intent.setClass(this, SettingsAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.tipVoiceMode:
			showRingtoneDialog();
			break;
		case R.id.tipNotifyMode:
			showNewMessageDialog();
			break;
		case R.id.help:
			intent.setClass(this, WebActivity.class);
			// Help is served from the API base URL, while the two policy pages use their own
			// configured URLs.
			intent.putExtra("url", ApiConfig.BASE_URL + "web/help.html");
			intent.putExtra("title", "帮助");
			startActivity(intent);
			break;
		//用户协议
		case R.id.used_policy:
			intent.setClass(this, WebActivity.class);
			intent.putExtra("url", ApiConfig.USER_PAGE_URL);
			intent.putExtra("title", "用户协议");
			startActivity(intent);
			break;
		//隐私政策
		case R.id.privacy_policy:
			intent.setClass(this, WebActivity.class);
			intent.putExtra("url", ApiConfig.PRIVACY_URL);
			intent.putExtra("title", "隐私政策");
			startActivity(intent);
			break;
		case R.id.onlineService:
			intent.setClass(this, ChatActivity.class);
			intent.putExtra("name", "恋爱漂流瓶");
			intent.putExtra("user", "admin");
			startActivity(intent);
			break;
		case R.id.logoutAccount:
			showLogoffConfirm();
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void finishAllTasks() {
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// getAppTasks needs API 21, which matches the TargetApi annotation. Every task of this app
		// is finished and removed from recents, which closes the app's UI.
		List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
		for (android.app.ActivityManager.AppTask appTask : appTaskList) {
			appTask.finishAndRemoveTask();
		}
	}

	private void showLogoffConfirm() {
		final String message = "确定注销账号吗？\n注销后将清除所有用户数据。";
		DialogHelper.show(this, message, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// VIP users get a second confirmation before logoff; everyone else goes straight
				// to the request.
				if (settingsStore.getUserProfile().isVip()) {
					showVipLogoutDialog();
				} else {
					performLogoff();
				}
				return false;
			}
		});
	}

	private void showVipLogoutDialog() {
		final String message = "您是付费VIP用户，注销后VIP权限将被清除不能恢复。\n确定注销账号吗？";
		DialogHelper.show(this, message, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				performLogoff();
				return false;
			}
		});
	}

	private void performLogoff() {
		showProgress();
		final ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {

			@Override
			public void onResponse(int status, Object dataObject, String task) {
				// Replies for other tasks are ignored. On success, local preferences and the
				// application's local store are cleared before the tasks are finished. On failure
				// the screen stays open and the error is shown.
				if (task.equals("logoff")) {
					dismissProgress();
					if (status == 1) {
						settingsStore.clearUserData();
						MsApplication.getInstance().getLocalStore().logout();

						finishAllTasks();

					} else {
						showErrorCode(status);
					}
				}
			}
		}, "logoff");
		ChatApi.getInstance().dispatch(request);
	}

	private void showNewMessageDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新信息通知");
		// Index 0 means on and index 1 off, and the index is stored directly as the tip_newmsg
		// value. A missing key defaults to 0, so notifications start as on.
		builder.setSingleChoiceItems(new String[] { "开启", "关闭" }, settingsStore.getInt("tip_newmsg", 0),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							settingsStore.setInt("tip_newmsg", 0);
						} else {
							settingsStore.setInt("tip_newmsg", 1);
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void showRingtoneDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新信息提示音");
		// Uses the same index-to-value mapping as the message dialog, under the tip_ring key.
		builder.setSingleChoiceItems(new String[] { "开启", "关闭" }, settingsStore.getInt("tip_ring", 0),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							settingsStore.setInt("tip_ring", 0);
						} else {
							settingsStore.setInt("tip_ring", 1);
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@SuppressLint("ShowToast")
	private void checkForUpdate() {
		final SettingsReader reader = SettingsReader.getInstance(this);
		// Without a network the check stops here, and no progress indicator is shown.
		if (!reader.isNetworkAvailable()) {
			Toast.makeText(this, "未检测到可用网络,请检查网络设置", Toast.LENGTH_SHORT).show();
			return;
		}
		final ApiRequest updateRequest = new ApiRequest(this, this, "getUpdate");
		ChatApi.getInstance().dispatch(updateRequest);
		// The indicator is dismissed in onResponse.
		showProgress();
	}
	
	private void jumpToRegister() {
		// Registration is started first; then preferences are cleared and the application finishes
		// its tracked activities.
		startActivity(new Intent(SettingsActivity.this, RegistActivity.class));
		settingsStore.clear();
		app.finishAllActivities();
	}

	@SuppressLint("ShowToast")
	private void handleUpdateClick() {
		// Blocks a second check while the update service is already running.
		if (app.isUpdateServiceRunning()) {
			Toast.makeText(this, "正在进行更新", Toast.LENGTH_SHORT).show();
		} else {
			checkForUpdate();
		}
	}

	public void showUpdateDialog(final VersionInfo versionInfo) {
		final MessageDialog dialog = new MessageDialog(this).setTitleText("更新提示");
		dialog.setMessage("发现新版本！" + versionInfo.getDescription());
		dialog.setLeftButton2("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UpdateService.startUpdate(SettingsActivity.this, versionInfo);
			}
		});
		dialog.setRightButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
