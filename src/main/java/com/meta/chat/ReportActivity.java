/*
 * Lets the user report another user: the target name comes from the "user" intent extra and the
 * text from the feedback layout's field. Submitting sends a "setMsg" request, and the reply
 * decides between a success toast that closes the screen and a failure toast.
 */
package com.meta.chat;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;

public class ReportActivity extends BaseActivity implements ApiRequest.ResponseListener, View.OnClickListener {
	
	public String targetUser = "";
	public EditText infoEdit;
	public Button submitButton;

	@Override
	public void setupViews() {
		targetUser = getIntent().getStringExtra("user");
		
		setTitle2("举报TA");
		infoEdit = (EditText)findViewById(R.id.et_info);
		submitButton = (Button)findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_feedback);
	}

	@Override
	public void registerListeners() {
	}

	@Override
	public boolean handleBack() {
		finish();
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			// Empty text sends nothing and shows no message.
			if (!infoEdit.getText().toString().equals("")) {
			showProgress();
			
			ApiRequest request = new ApiRequest(ReportActivity.this, this, "setMsg");
			// Type 0 plus the target's username; the server's reply comes back in onResponse.
			request.put("type", 0);
			request.put("msg", infoEdit.getText().toString());
			request.put("username", targetUser);
			ChatApi.getInstance().dispatch(request);
			}
		}
	}

	@Override
	public void onResponse(int errorCode, Object result, String command) {
		dismissProgress();
		Toast toast;
		if (errorCode == 1) {
			// Success needs both error code 1 and a result string equal to 1; a non-numeric result
			// makes Integer.valueOf throw, and other error codes only dismiss the progress dialog.
			if (Integer.valueOf((String) result).intValue() == 1) {
				toast = Toast.makeText(this, "举报成功", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {
				toast = Toast.makeText(this, "举报失败", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
}
