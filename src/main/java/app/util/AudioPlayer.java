/*
 * Plays local audio files through one reused MediaPlayer and mirrors playback on an optional
 * CircleProgress and frame animation. play resets the player, loads a path and prepares it; on
 * completion the progress view is filled and the animation rewinds to frame 0. A Timer ticks once
 * a second on its own thread and, while the player plays, sends an empty message to a Handler,
 * which reads position and duration and updates the view on the thread that built the instance.
 * release must come last, since it cancels the timer and frees the player.
 */
package app.util;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meta.chat.view.CircleProgress;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener{
	public MediaPlayer player;
	public boolean paused;
	public CircleProgress progress;
	public AnimationDrawable animation;
	public Timer timer = new Timer();

	/**
	 * Starts the player once prepared and, when startPosition is above zero, seeks there after
	 * starting; play installs one in place of the instance's own prepared callback.
	 */
	public class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener {
		public int startPosition;

		public SeekOnPreparedListener(int seekPosition) {
			startPosition = seekPosition;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			player.start();
			if (startPosition > 0) {
				player.seekTo(startPosition);
			}
		}
	}

	/**
	 * Field initializers run before this body, so progressTask and progressHandler already exist
	 * when the timer is scheduled; any setup failure is printed, not thrown.
	 */
	public AudioPlayer(AnimationDrawable animation) {
		this.animation = animation;
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnBufferingUpdateListener(this);
			player.setOnPreparedListener(this);
			// Runs every 1000 ms on the Timer's thread until release, and posts only while the
			// player plays, so every clip played on this instance updates the progress view.
			timer.schedule(progressTask, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AnimationDrawable getAnimation() {
		return animation;
	}

	public void setAnimation(AnimationDrawable animation) {
		this.animation = animation;
	}

	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper and
	 * handleMessage runs there, not on the Timer thread. Position is scaled to the view's maximum,
	 * e.g. max 100 with position 30000 of 120000 ms gives 25.
	 */
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int curr = player.getCurrentPosition();
			int total = player.getDuration();

			if (total > 0 && progress != null) {
				long cur = progress.getMaxProgress()*curr/total;
				progress.setMainProgress((int) cur);
			}
		}
	};

	public TimerTask progressTask = new TimerTask() {
		@Override
		public void run() {
			if (player == null)
				return;
			// Skips while progress reports itself pressed, so the tick does not overwrite the view
			// then.
			if (player.isPlaying() && progress != null && !progress.isPressed()){
				progressHandler.sendEmptyMessage(0);

			}
		}
	};

	public boolean isPlaying() {
		return player.isPlaying();
	}

	/**
	 * Pauses when playing and resumes only if this class paused it, so a stopped or finished
	 * player stays silent; returns the paused flag as it ends up.
	 */
	public boolean togglePause() {
		if (player.isPlaying()) {


			player.pause();
			paused = true;

		}
		else {
			if (paused) {


				player.start();
				paused = false;

			}
		}
		return paused;
	}

	public void play(int seekTo, String audioCachePath) {
		// Reset clears the previous source so a new path can be set on a player that already
		// played; load errors below are printed, not thrown.
		player.reset();
		try {
			player.setDataSource(audioCachePath);
			player.prepare();

			// Set after prepare; each call replaces the prepared and completion listeners from the
			// previous call.
			player.setOnPreparedListener(new SeekOnPreparedListener(seekTo));
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (progress != null) {
						progress.setMainProgress(progress.getMaxProgress());
					}
					if (animation != null) {
						Logger.info("------", "ad mediaPlayer onCompletion");
						animation.stop();
						animation.selectDrawable(0);
					}
					else {
						Logger.info("------", "ad == null");
					}

				}
			});
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public void stopPlaying() {
		stop();
	}

	public void stop() {
		if (player != null) {
			Logger.info("------", "stop");
			player.stop();
			if (animation != null) {
				animation.stop();
				animation.selectDrawable(0);
			}
			if (progress != null) {
				progress.setMainProgress(0);
			}
		}
	}

	/**
	 * Ends the timer and frees the MediaPlayer. The instance cannot play after this.
	 */
	public void release() {
		timer.cancel();
		// Drops any queued tick so handleMessage does not read the player after it is freed.
		progressHandler.removeMessages(0);
		player.release();
	}

	/**
	 * Shows MediaPlayer's buffer percentage on the progress view; the playback percentage is
	 * computed only for the log line.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		if (progress != null) {
			progress.setMainProgress(bufferingProgress);
			int currentProgress = progress.getMaxProgress() * player.getCurrentPosition() / player.getDuration();
			Log.i(currentProgress + "% play", bufferingProgress + "% buffer");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		mp.start();
		Log.i("mediaPlayer", "onPrepared");
	}
}
