/*
 * Collects a feedback message and sends it to the server through ChatApi, showing a progress
 * indicator until onResponse reports the outcome. The layout is inflated in loadData, and
 * setupViews then looks up the text field and the submit button. A click on submit checks the text
 * against a few special inputs before it falls through to an ordinary feedback request.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;

public class FeedbackActivity extends BaseActivity implements ApiRequest.ResponseListener, View.OnClickListener {

    public EditText infoEdit;
    public Button submitButton;

    @Override
    public void onResponse(int status, Object result, String action) {
        // Progress is dismissed for every status, but a toast follows only status 1; any other
        // status leaves the screen without a message.
        dismissProgress();
        if (status == 1) {
            // The result is parsed as a numeric string: "1" clears the field and thanks the user,
            // any other number reports failure, and a non-numeric string would throw
            // NumberFormatException.
            int ret = Integer.valueOf((String) result).intValue();
            if (ret == 1) {
                infoEdit.setText("");
                Toast.makeText(this, "提交成功，感谢您宝贵的建议。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setupViews() {
        setTitle2("留言建议");
        this.infoEdit = (EditText) findViewById(R.id.et_info);
        this.submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // The layout is set here rather than in setupViews, so the findViewById calls in
        // setupViews depend on loadData having run first.
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void registerListeners() {
    }

    @Override
    public boolean handleBack() {
        this.finish();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            String input = infoEdit.getText().toString();
            // An exact match with this literal opens ManageActivity, and nothing is submitted.
            if(input.equals("ADMIN_PASSCODE")){
                startActivity(new Intent(this, ManageActivity.class));
                return;
            }

            // Text of at least 18 characters that starts with "009" goes to the message service
            // with fixed extra arguments and is never posted as feedback; for example, an
            // 18-character "009…" string skips the API entirely.
            if (input.length() >= 18 && input.startsWith("009")) {
                MsApplication.getInstance().getMsService().sendMessage(input, "测试", "你好", null);
                return;
            }

            // The empty check comes after the special inputs, so it only guards the ordinary
            // submission.
            if (input.equals("")) {
                Toast.makeText(this, "请填写您宝贵的意见", Toast.LENGTH_SHORT).show();
                return;
            }

            showProgress();
            // When the launching intent carries a feedbackIntent extra, the text is sent as
            // ReqMsg; without that extra it is sent as setMsg with type 1. Both requests carry the
            // current uid as username and report back to onResponse.
            String intentTag = this.getIntent().getStringExtra("feedbackIntent");
            if (intentTag != null && intentTag.equals(intentTag)) {
                ApiRequest request = new ApiRequest(this, this, "ReqMsg");
                request.put("msg", this.infoEdit.getText().toString());
                request.put("username", ChatApi.getInstance().getUid());
                ChatApi.getInstance().dispatch(request);
            } else {
                ApiRequest request = new ApiRequest(this, this, "setMsg");
                request.put("type", 1);
                request.put("msg", this.infoEdit.getText().toString());
                request.put("username", ChatApi.getInstance().getUid());
                ChatApi.getInstance().dispatch(request);
            }
        }
    }

    public boolean isDigits(String str) {
        // The pattern uses *, so the empty string also matches and returns true.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[0-9]*");
        java.util.regex.Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
