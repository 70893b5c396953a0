/*
 * Shows a wrap-content dialog with a name field prefilled from the constructor argument, plus OK
 * and Cancel buttons. OK trims the text and passes it to the subclass's onNameConfirmed when it is
 * non-empty. Both buttons then dismiss the dialog.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.driftbottle.app.R;

public abstract class ProfileNameDialog extends Dialog {
	public Button cancelButton;
	public Button okButton;
	public Context context;
	public EditText nameEdit;

	public ProfileNameDialog(Context context, String name) {
		super(context, R.style.custom_dialog);
		this.context = context;
		this.setCancelable(true);
		this.setContentView(R.layout.dialog_profile_name);
		this.initViews();
		// The prefill runs after initViews so that nameEdit is already bound.
		this.nameEdit.setText(name);
		WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
		attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(attributes);
	}

	private void initViews() {
		this.nameEdit = (EditText) this.findViewById(R.id.et_uname);
		this.okButton = (Button) this.findViewById(R.id.btn_ok);
		this.cancelButton = (Button) this.findViewById(R.id.btn_cancel);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String name = ProfileNameDialog.this.nameEdit.getText().toString().trim();
				// Whitespace-only input trims to empty, so "   " closes the dialog without calling
				// onNameConfirmed.
				if (!name.equals("")) {
					ProfileNameDialog.this.onNameConfirmed(name);
				}

				ProfileNameDialog.this.dismiss();
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ProfileNameDialog.this.dismiss();
			}
		});
	}

	public abstract void onNameConfirmed(String name);
}
