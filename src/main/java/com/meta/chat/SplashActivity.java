/*
 * Runs the startup gate. registerListeners first requires privacy consent, stored as agreeprivacy,
 * and runs itself again once the user accepts. After consent it prepares the cache and applies a
 * cached splash ad. After a 3-second delay it either opens the main screen for a logged-in user or
 * checks permissions and sends a silent "login" request. onResponse routes that login result to
 * the main screen or to registration. When isHuawei() is true and the channel matches, it also
 * initialises the HMS SDK and runs its update check, whose callback may show an update dialog or
 * exit the process.
 */
package com.meta.chat;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.AnimTextView;

import app.base.BaseActivity2;
import app.base.WebDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import api.AdSdk;
import app.api.ApiRequest;
import app.api.ChatApi;

import app.config.ApiConfig;

import app.image.ImageCache;
import app.image.Preferences;

import app.model.Banner;
import app.model.UserProfile;

import app.util.DateFormatter;
import app.util.Logger;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import permission.PermissionCallback;
import permission.PermissionUtils;

public class SplashActivity extends BaseActivity2 implements ApiRequest.ResponseListener {

	public static final String hmsTag = "HMS";
	public RelativeLayout splashLayout;
	public Preferences preferences;
	public String adUrl;
	public String adTitle;
	/**
	 * Set by the splash background's click listener and read by the delayed runnable, so a click
	 * during the 3-second wait forwards adUrl and adTitle to the main screen.
	 */
	public boolean adClicked = false;
	public AnimTextView animText;
	public UpdateCheckCallback updateCheckCallback;
	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onResponse(int status, Object dataObject, String task) {
		final Intent intent = new Intent();
		switch (status) {
		case 1:
			// Status 1 parses the reply as the user's profile and uses its username as the service
			// uid before moving on. Statuses -3 and -9 open registration without finishing this
			// screen, and -9 also passes limitAccout.
			final UserProfile profile = new UserProfile(dataObject.toString());
			getService().setUid(profile.getUsername());
			intent.setClass(this, BeachActivity.class);
			startActivity(intent);
			finish();
			break;
		case -3:
			intent.setClass(this, RegistActivity.class);
			startActivity(intent);
			break;
		case -9:
			intent.setClass(this, RegistActivity.class);
			intent.putExtra("limitAccout", -9);
			startActivity(intent);
			break;
		default:
			showErrorCode(status);
			break;
		}
	}

	@Override
	public void setupViews() {
		animText = (AnimTextView) findViewById(R.id.anim);
		animText.performClick();
		splashLayout = (RelativeLayout) findViewById(R.id.lay_splash);
	}

	@Override
	public void registerListeners() {
		preferences = new Preferences(this);
		// A stored 0, or no stored value, means consent was never given.
		if (preferences.getInt("agreeprivacy", 0) == 0) {
			showPrivacyDialog();
		} else {
			MsApplication.getInstance().initCachePath();
			loadSplashAd();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (preferences.isLoggedIn()) {
						ChatApi.getInstance().bindAccount(preferences);
						getService().setUid(preferences.getUid());
							Intent intent = new Intent();
							intent.setClass(SplashActivity.this, BeachActivity.class);
							// The ad extras are forwarded only in this logged-in branch; the
							// silent-login path does not carry them.
							if (adClicked) {
								intent.putExtra("url", adUrl);
								intent.putExtra("title", adTitle);
							}
							startActivity(intent);
							finish();
					} else {
						// A false return means the permission flow has taken over and will call
						// loginSilently or re-run registerListeners itself, so logging in here as
						// well would send a second request.
						if (requestPermissions(SplashActivity.this)) {
							loginSilently();
						}
					}
				}
			}, 3000);
			//HMS
			final MsApplication mainApp = MsApplication.getInstance();
			if (mainApp.isHuawei() && mainApp.getMetaData("UMENG_CHANNEL").equals("330121")) {
				initHmsSdk();
				checkHmsUpdate();
			}
		}
	}

	/**
	 * 获取系统可用内存
	 */
	private String getAvailableMemory() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is in bytes, and shifting right by 10 gives kibibytes; for example, 2147483648
		// bytes becomes 2097152.
		return "" + (mi.availMem >> 10);
	}
	@Override
	public void loadData() {
		setContentView(R.layout.activity_splash);
	}

	private boolean requestPermissions(final Context context) {
		if (PermissionUtils.hasPermissions(context, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) == true) {
			return true;
		} else {
			// The system prompt is shown at most once, because the flag is set before asking.
			// Later launches without the permissions go straight to silent login.
			if(preferences.getInt("permissionsDenied", 0) == 0) {
				preferences.setInt("permissionsDenied", 1);
				PermissionUtils.Rationale rationale=new PermissionUtils.Rationale("提示:", "需要获取手机状态信息权限", "退出", "打开权限");
				PermissionUtils.requestPermissions(context, new PermissionCallback() {
					@Override
					public void onGranted(String[] permissions) {
						Toast.makeText(context, "权限被允许，你可以正常使用了", Toast.LENGTH_LONG).show();
						// Re-running registerListeners schedules the delay again; this time the
						// permission check returns true and login proceeds.
						registerListeners();
					}
					@Override
					public void onDenied(String[] permissions) {
						Toast.makeText(context, "您拒绝了获取手机状态信息权限，无法正常使用软件", Toast.LENGTH_LONG).show();
						// Login goes ahead even when the permissions are refused.
						loginSilently();
					}
				}, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, true,
				rationale);
			} else {
				loginSilently();
			}
		}
		return false;
	}

	public void initHmsSdk() {
		//初始化操作。
		final AppParams appParams = new AppParams(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
		JosApps.getJosAppsClient(this).init(appParams).addOnSuccessListener(new OnSuccessListener<Void>() {
			
			@Override
			public void onSuccess(Void arg0) {
				Logger.info(hmsTag, "init success");
			}
		}).addOnFailureListener(new OnFailureListener() {
			
			@Override
			public void onFailure(Exception e) {
				Logger.info(hmsTag, "init failed, " + e.getMessage());
			}
		});
	}

	public void checkHmsUpdate() {
		JosApps.getAppUpdateClient(this).checkAppUpdate(this, new UpdateCheckCallback(this));
	}

	public static class UpdateCheckCallback implements CheckUpdateCallBack {

		/**
		 * Held weakly so the pending update check does not keep the activity reachable. If the
		 * context has been collected, the dialog is skipped, but logging and the exit check still
		 * run.
		 */
		public WeakReference<Context> contextRef;

		public UpdateCheckCallback(final Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void onUpdateInfo(Intent intent) {
			if (intent != null) {
				Logger.info(hmsTag, "check update status is:" + intent.getIntExtra("status", -99));
				// -99 marks an extra that was absent from the intent.
				int rtnCode = intent.getIntExtra("failcause", -99);
				String rtnMessage = intent.getStringExtra("failreason");
				boolean isExit = intent.getBooleanExtra("compulsoryUpdateCancel", false);
				Logger.info(hmsTag, "rtnCode = " + rtnCode + "rtnMessage = " + rtnMessage);

				Serializable info = intent.getSerializableExtra("updatesdk_update_info");
				if (info instanceof ApkUpgradeInfo) {
					final Context context = contextRef.get();
					if (context != null) {
						JosApps.getAppUpdateClient(context).showUpdateDialog(context, (ApkUpgradeInfo) info, false);
					}
					Logger.info(hmsTag, "check update success and there is a new update");
				}
				Logger.info(hmsTag, "check update isExit=" + isExit);
				// When the callback reports that a compulsory update was cancelled, the whole
				// process is terminated.
				if (isExit) {
					System.exit(0);
				}
			}
		}

		@Override
		public void onMarketInstallInfo(Intent intent) {
		}

		@Override
		public void onMarketStoreError(int i) {
		}

		@Override
		public void onUpdateStoreError(int i) {
		}
	}

	public void loginSilently() {
		final ApiRequest login = new ApiRequest(this, this, "login");
		login.put("mem", getAvailableMemory());
		ChatApi.getInstance().dispatch(login);
	}

	public void loadSplashAd() {
		final String contextName = getLocalClassName();

		AdSdk.init();

		final String jsonString = new Preferences(this).getString("splashAd", "");
		// Nothing is loaded when no ad has been cached under splashAd.
		if (!jsonString.equals("")) {
			final Banner banner = new Banner(jsonString);
			final String imageUrl = banner.getImageUrl();
			adUrl = banner.getUrl();
			adTitle = banner.getTitle();

			try {
				final ImageCache loader = ImageCache.getInstance(this);
				final java.io.File cacheDirName = loader.getDir();
				// The image is read only from the local cache, under a file name derived from its
				// URL. A cache miss leaves the default background in place.
				final Drawable myDrawable = loader.loadDrawable(cacheDirName, DateFormatter.toFileName(imageUrl));
				if (myDrawable != null) {
					splashLayout.setBackground(myDrawable);
				} else {
					Logger.info("httpTask", "drawable == null");
				}
				// Only ads whose link contains an http or https scheme become clickable.
				if (adUrl.contains("http://") || adUrl.contains("https://")) {
					splashLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							adClicked = true;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showPrivacyDialog() {
		new WebDialog(this, ApiConfig.AGREEMENT_URL) {
			@Override
			public void onRightClick() {
				// Declining closes this screen and every tracked activity.
				finish();
				app.finishAllActivities();
			}
			@Override
			public void onLeftClick() {
				// Consent is saved before re-running registerListeners, so the second pass takes
				// the consented branch.
				preferences.setInt("agreeprivacy", 1);
				registerListeners();
			}
		}.show();
	}
}
