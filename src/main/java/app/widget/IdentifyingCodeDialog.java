/*
 * Shows four random digits drawn as a picture and asks the user to type them. The body is built in
 * createBodyView while MessageDialog's onCreate runs, and that first drawing sets code. The
 * confirm button compares the trimmed input with code and reports the outcome to onVerified.
 * MessageDialog then closes the dialog whether the check passed or failed. Tapping the picture
 * draws a new code and clears the input.
 */
package app.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Random;

/**
 * Picture code the user must retype before an SMS code is requested. The code is made and checked
 * on the device; tapping the picture makes a new one.
 */
public abstract class IdentifyingCodeDialog extends MessageDialog {

	/**
	 * Null until createBodyView runs; each refreshCode replaces it.
	 */
	public String code;
	public ImageView codeImage;
	public EditText codeEdit;
	public Random random = new Random();

	public IdentifyingCodeDialog(Context context) {
		super(context);
		setTitleText("请输入图中的数字");
		setLeftButton2("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exact string match after trimming, so leading zeros count: "0427" does not match
				// "427".
				boolean success = codeEdit.getText().toString().trim().equals(code);
				if (!success) {
					Toast.makeText(getContext(), "验证码错误", Toast.LENGTH_SHORT).show();
				}
				// Runs on failure too, after the toast; the dialog closes either way, since every
				// button dismisses.
				onVerified(success);
			}
		});
		setRightButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
			}
		});
	}

	public abstract void onVerified(boolean success);

	public abstract void onCancelClicked();

	@Override
	public View createBodyView() {
		LinearLayout body = new LinearLayout(getContext());
		body.setOrientation(LinearLayout.VERTICAL);
		codeImage = new ImageView(getContext());
		codeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCode();
			}
		});
		codeEdit = new EditText(getContext());
		codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		body.addView(codeImage);
		body.addView(codeEdit);
		// Called after codeImage exists, which refreshCode needs; codeEdit already exists, so the
		// clear runs too.
		refreshCode();
		return body;
	}

	public void refreshCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// Each digit is 0 to 9, so a code can start with 0 and has 10,000 possible values.
			sb.append(random.nextInt(10));
		}
		code = sb.toString();
		codeImage.setImageBitmap(drawCode(code));
		// Guards a call made before the edit field exists.
		if (codeEdit != null) {
			codeEdit.setText("");
		}
	}

	// Digits at random heights and tilts over a few noise lines.
	private Bitmap drawCode(String text) {
		// Four digits 55 px apart starting at x 20 land at x 20, 75, 130 and 185, inside the 240
		// px width.
		int width = 240, height = 80;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(230, 230, 230));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(48);
		for (int i = 0; i < text.length(); i++) {
			// Channels 0 to 149 keep each digit darker than the light grey background of 230.
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			canvas.save();
			float x = 20 + i * 55;
			// The baseline varies from 50 to 69 px, under the 80 px height.
			float y = 50 + random.nextInt(20);
			// Tilts between -15 and 14 degrees around the digit's own position; save and restore
			// stop the tilt from carrying over to the next digit.
			canvas.rotate(random.nextInt(30) - 15, x, y);
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
			canvas.restore();
		}
		for (int i = 0; i < 4; i++) {
			// The lines use channels 0 to 199, so some can be nearly as light as the background.
			paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width),
					random.nextInt(height), paint);
		}
		return bitmap;
	}
}
