/*
 * Records a voice note while a popup shows elapsed time and a live level bar. startRecord creates
 * a fresh millisecond-named AMR file and recorder, then starts an 80 ms handler tick that updates
 * the clock and level. stopRecord stops and releases the recorder, computes the duration and hands
 * the file to the RecordCallback unless cancel was called. The recorder, startTime and the
 * recordError and cancelled flags are shared between these methods and the tick.
 */
package app.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.R;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meta.chat.view.AmplitudeView;
import app.image.FileCache;
import app.util.Logger;

import java.io.File;
import java.io.IOException;

public class VoiceRecordPopup extends TouchPopupWindow {
	public static final int MSG_UPDATE_AMPLITUDE = 1;
	public AmplitudeView amplitudeView;
	public VoiceRecordPopup.RecordCallback callback;
	public MediaRecorder recorder;
	public Context context;
	public Handler handler;
	public String filePath;
	public long startTime;
	public TextView timeView;
	public boolean recordError;
	public boolean cancelled;

	public VoiceRecordPopup(Context context, View contentView, int width, int height) {
		super(contentView, width, height);
		this.startTime = 0L;
		this.cancelled = false;
		this.handler = new Handler() {
			public void handleMessage(Message message) {
				if (MSG_UPDATE_AMPLITUDE == message.what) {
					// Ticks every 80 ms; 75 elapsed seconds show "01:15". Once more than 60
					// seconds have passed, the popup is dismissed and the ticks end.
					long seconds = (System.currentTimeMillis() - VoiceRecordPopup.this.startTime) / 1000L;
					if (seconds > 60L) {
						VoiceRecordPopup.this.dismiss();
						return;
					}

					VoiceRecordPopup.this.timeView.setText(
							VoiceRecordPopup.this.formatTime(seconds / 60L) + ":" + VoiceRecordPopup.this.formatTime(seconds % 60L));
					// The level is capped at the bar's maximum and skipped once stopRecord has
					// cleared the recorder.
					if (VoiceRecordPopup.this.recorder != null) {
						int amplitude = Math.min(VoiceRecordPopup.this.recorder.getMaxAmplitude(),
								VoiceRecordPopup.this.amplitudeView.getMax());
						VoiceRecordPopup.this.amplitudeView.setProgress(amplitude);
					}

					// The tick reschedules only here, so removing MSG_UPDATE_AMPLITUDE in
					// stopRecord ends the loop.
					VoiceRecordPopup.this.handler.sendEmptyMessageDelayed(MSG_UPDATE_AMPLITUDE, 80L);
				}

			}
		};
		this.context = context;
		this.timeView = (TextView) contentView.findViewById(R.id.time);
		// The level bar is built in code and appended to the amp_layout container of the content
		// view.
		this.amplitudeView = new AmplitudeView(this.context);
		LinearLayout ampLayout = (LinearLayout) contentView.findViewById(com.driftbottle.app.R.id.amp_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ampLayout.addView(this.amplitudeView, params);
	}

	/**
	 * An ordinary dismiss clears cancelled, while cancel bypasses this override, so only cancel
	 * leaves the flag set for stopRecord.
	 */
	public void dismiss() {
		this.cancelled = false;
		super.dismiss();
	}

	public void setCallback(VoiceRecordPopup.RecordCallback callback) {
		this.callback = callback;
	}

	public boolean startRecord() {
		this.recordError = false;
		// Files go under the cache directory, which is created if absent; names use the current
		// milliseconds, for example 12345.amr.
		String dirPath = FileCache.getInstance(this.context).getDirPath() + "/";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		this.filePath = dirPath + System.currentTimeMillis() + ".amr";
		File file = new File(this.filePath);

		try {
			if (file.exists()) {
				file.delete();
			}

			// An IOException here is only printed, and the recorder is still pointed at the path.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.recorder = new MediaRecorder();
		this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		this.recorder.setOutputFile(file.getAbsolutePath());

		try {
			this.recorder.prepare();
			((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
			this.recorder.start();
		} catch (Exception e) {
			this.recordError = true;
			Logger.debug("startRecord error", e.toString());
			// The microphone is let go, and no tick starts for the dismissed popup.
			this.recorder.release();
			this.recorder = null;
			this.dismiss();
			Toast.makeText(this.context, "录音时遇到错误", Toast.LENGTH_SHORT).show();
			// The return value is recordError: true on failure, false on success.
			return this.recordError;
		}

		// The clock starts only after the recorder has started, and the first tick is sent at
		// once.
		this.startTime = System.currentTimeMillis();
		this.handler.sendEmptyMessage(MSG_UPDATE_AMPLITUDE);
		return this.recordError;
	}

	public void stopRecord() {
		// Nothing is stopped or reported after a failed start or a second call, but pending ticks
		// are cleared in every case.
		if (!this.recordError && this.recorder != null) {
			this.recorder.setOnErrorListener(null);
			this.recorder.setPreviewDisplay(null);

			try {
				this.recorder.stop();
			} catch (IllegalStateException e) {
				Log.e("stopRecord", "stopRecord", e);
			} catch (RuntimeException e) {
				Log.e("stopRecord", "stopRecord", e);
			} catch (Exception e) {
				Log.e("stopRecord", "stopRecord", e);
			} finally {
				// stop throws when no sound has come yet; the microphone is let go all the same.
				this.recorder.release();
			}

			this.recorder = null;
			// startTime now holds the recording duration
			this.startTime = System.currentTimeMillis() - this.startTime;
			// A cancelled recording is still stopped and its file kept, but it is not reported.
			// The duration is in milliseconds, for example 4200 for a 4.2 second note.
			if (this.callback != null && !this.cancelled) {
				this.callback.onRecordFinished(this.filePath, this.startTime);
			}
		}

		this.handler.removeMessages(MSG_UPDATE_AMPLITUDE);
	}

	/**
	 * Pads values below 10 with one zero: 5 gives "05" and 12 gives "12".
	 */
	public String formatTime(long value) {
		String prefix;
		if (value < 10L) {
			prefix = "0";
		} else {
			prefix = "";
		}

		return prefix + value;
	}

	/**
	 * Closes through PopupWindow.dismiss, so cancelled stays true for the next stopRecord.
	 */
	public void cancel() {
		this.cancelled = true;
		super.dismiss();
	}

	/**
	 * Receives the recorded file's path and its length in milliseconds.
	 */
	public interface RecordCallback {
		void onRecordFinished(String filePath, long duration);
	}
}
