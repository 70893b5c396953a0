/*
 * Records microphone audio to a file and reads its loudness. start creates a recorder only when
 * none exists. stop releases the recorder and clears the field so a later start can begin again.
 * Both amplitude reads return 0 while no recorder is active.
 */
package app.widget;

import android.media.MediaRecorder;

import app.util.Logger;

public class SoundMeter {
	public static final double SMOOTHING = 0.6D;
	public MediaRecorder recorder = null;
	public double smoothedAmplitude = 0.0D;

	public void start(String dirPath, String fileName) {
		if (this.recorder == null) {
			this.recorder = new MediaRecorder();
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			this.recorder.setOutputFile(dirPath + "/" + fileName);
			Logger.info("SoundMeter", "指定录制音频输出信息的文件是" + dirPath + "/" + fileName);

			try {
				this.recorder.prepare();
				this.recorder.start();
			} catch (Exception e) {
				System.err.println(e.getMessage());
				// A recorder that failed to start is let go, so the next start makes a new one.
				this.recorder.release();
				this.recorder = null;
			}
		}

	}

	public double getSmoothedAmplitude() {
		// Exponential smoothing weighs the new reading by 0.6 and the previous smoothed value by
		// 0.4. From a start of 0, readings of 1.0 then 0.0 give 0.6 then 0.24.
		this.smoothedAmplitude = this.getAmplitude() * SMOOTHING + this.smoothedAmplitude * (1.0D - SMOOTHING);
		return this.smoothedAmplitude;
	}

	public void pause() {
		if (this.recorder != null) {
			this.recorder.pause();
		}

	}

	public void resume() {
		if (this.recorder != null) {
			this.recorder.resume();
		}

	}

	public void stop() {
		if (this.recorder != null) {
			this.recorder.stop();
			this.recorder.release();
			this.recorder = null;
		}

	}

	public double getAmplitude() {
		// getMaxAmplitude reports the peak since its previous call, so each read covers the span
		// since the last one; the result is divided by 2700.
		return this.recorder != null ? (double) this.recorder.getMaxAmplitude() / 2700.0D : 0.0D;
	}
}
