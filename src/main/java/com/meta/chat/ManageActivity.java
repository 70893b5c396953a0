/*
 * Lets the user choose one of two server hosts, optionally wipe stored preferences or a storage
 * directory, then apply the choice and restart through SplashActivity. onClick keeps the picked
 * host in hostUrl and hostName and toggles the views' selection states. The confirm button reads
 * those fields and states and writes them into ApiConfig and preferences. The views come from the
 * layout that loadData sets, and preferences exists only after registerListeners has run.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.base.BaseActivity;
import app.config.ApiConfig;
import app.image.Preferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManageActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled by onClick when a host option is tapped, and read only when the confirm button is
	 * pressed.
	 */
	public String hostUrl = "";
	public String hostName = "";
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("");
	public Preferences preferences;

	@Override
	public boolean handleBack() {
		return false;
	}

	public static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	public void setupViews() {
		((TextView) findViewById(R.id.tv_meet_time_1)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_meet_time_2)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_meet_pay_1)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_meet_pay_2)).setOnClickListener(this);
		setTitle2("");
		setRightButtonRes(R.string.icon_ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If neither host option is selected, only a toast is shown and nothing is written
				// or started.
				if (! findViewById(R.id.tv_meet_time_1).isSelected() && ! findViewById(R.id.tv_meet_time_2).isSelected()) {
					Toast.makeText(ManageActivity.this, "", Toast.LENGTH_LONG).show();
				} else {
					ApiConfig.setBaseUrl(hostUrl);
					ApiConfig.HOST = hostName;
					preferences.putString("url_host", hostUrl);
					preferences.putString("", hostName);
					// The first pay option is an on/off switch set in onClick; only when it is on
					// are the preferences cleared and EMPTY_TEXT stamped with the current time.
					if (findViewById(R.id.tv_meet_pay_1).isSelected()) {
						preferences.clear();
						ApiConfig.EMPTY_TEXT = getDateFormat().format(new Date());
					}
					Intent intent1 = new Intent(ManageActivity.this, SplashActivity.class);
					startActivity(intent1);
				}
			}
		});
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_manage);
	}

	@Override
	public void registerListeners() {
		preferences = new Preferences(this);
		((TextView) findViewById(R.id.tv_service)).setText("" + preferences.getString("url_host", ""));
	}

	@Override
	public void onClick(View v) {
		// The two host options act as a pair: selecting one deselects the other and overwrites
		// both host fields.
		if (v.getId() == R.id.tv_meet_time_1) {
			findViewById(R.id.tv_meet_time_1).setSelected(true);
			findViewById(R.id.tv_meet_time_2).setSelected(false);
			hostUrl = ApiConfig.APP_ID + ".chathost.example/";
			hostName = ApiConfig.APP_ID + ".chathost.example";

		} else if (v.getId() == R.id.tv_meet_time_2) {
			findViewById(R.id.tv_meet_time_2).setSelected(true);
			findViewById(R.id.tv_meet_time_1).setSelected(false);
			hostUrl = "";
			hostName = "app.chathost.example";

		} else if (v.getId() == R.id.tv_meet_pay_1) {
			if (findViewById(R.id.tv_meet_pay_1).isSelected()) {
				findViewById(R.id.tv_meet_pay_1).setSelected(false);

			} else {
				findViewById(R.id.tv_meet_pay_1).setSelected(true);
			}

		} else if (v.getId() == R.id.tv_meet_pay_2) {
			// Runs right away on tap, independent of the confirm button.
			File targetFile = new File(MsApplication.getStoragePath());
			MsApplication.getInstance().clearDirectory(targetFile);
		}
	}
}
