/*
 * Plays the local file named by the "dataPath" extra in a VideoView, with tap-to-toggle control, a
 * play button shown while stopped or paused, and a current/total time label. initPlayer wires the
 * prepare, completion, error and touch listeners. Completion and error go through stopPlayback,
 * which sets needReload, so the next tap reopens the file instead of resuming. updatePlayState
 * keeps the button and the time updates in step with whether the video is playing.
 */
package com.meta.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.driftbottle.app.R;
import com.meta.chat.view.IconView;

import java.io.File;

import app.util.DateUtils;

public class VideoViewActivity extends Activity {

	public IconView backButton;
	public TextView titleView;
	public VideoView videoView;// 视频播放器

	public ImageView playButton;// 播放按钮
	public TextView timeView;
	/**
	 * True after stopPlayback, when the view has dropped the file and start alone would not play;
	 * cleared on pause and whenever playback is seen running.
	 */
	public boolean needReload = false;

	/**
	 * Runs on the main looper, so handleMessage may touch views.
	 */
	public VideoProgressHandler progressHandler = new VideoProgressHandler(
			Looper.getMainLooper());
	public final int updateWhat = 1;
	public boolean progressEnabled = true;
	public String filePath;
	public class VideoProgressHandler extends Handler {
		public VideoProgressHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Each handled message reposts itself 200 ms later, so the label keeps refreshing
			// until stopProgressUpdates removes the pending message.
			if (msg.what == updateWhat && progressEnabled) {
				String duration = DateUtils.formatDuration(getDuration());
				String currentPos = DateUtils
						.formatDuration(getCurrentPosition());
				timeView.setText((currentPos + "/" + duration));
				progressHandler.sendEmptyMessageDelayed(updateWhat, 200);
			}
		};
	};

	public static VideoView getVideoView(VideoViewActivity videoViewActivity) {
		return videoViewActivity.videoView;
	}

	public static void stopAndCleanUp(VideoViewActivity videoViewActivity) {
		videoViewActivity.stopPlayback();
	}

	private void initPlayer() {
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				getVideoView(VideoViewActivity.this).start();

				updatePlayState();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopAndCleanUp(VideoViewActivity.this);
				updatePlayState();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopAndCleanUp(VideoViewActivity.this);
				updatePlayState();
				return true;
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap brings a down and an up event: only the down toggles playback.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return true;
				}
				if (getVideoView(VideoViewActivity.this).isPlaying()) {
					getVideoView(VideoViewActivity.this).pause();
					needReload = false;
				} else {
					// Setting the path again reopens the file; the prepared listener then starts
					// it and hides the button.
					if (needReload){
						getVideoView(VideoViewActivity.this).setVideoPath(filePath);
					}else {
						getVideoView(VideoViewActivity.this).start();
					}

				}
				updatePlayState();
				return true;
			}
		});

		try {
			// A missing extra makes new File throw NullPointerException, which the catch absorbs
			// and no video is set; a path to a file that doesn't exist is passed over by the check
			// below.
			String dataPath = getIntent().getStringExtra("dataPath");
			File file = new File(dataPath);
			if (file.exists()){
				filePath = file.getAbsolutePath();
				videoView.setVideoPath(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopPlayback() {
		try {
			videoView.stopPlayback();
			needReload = true;
			stopProgressUpdates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopProgressUpdates() {
		progressHandler.removeMessages(updateWhat);
	}

	public void startProgressUpdates() {
		progressHandler.sendEmptyMessage(updateWhat);
	}

	/**
	 * Called right after start, pause or a new path; a path set for reload is not playing yet, so
	 * the button stays until onPrepared runs this again.
	 */
	public void updatePlayState() {
		if (videoView.isPlaying()) {
			playButton.setVisibility(View.GONE);
			needReload = false;
			startProgressUpdates();
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		backButton = (IconView) findViewById(R.id.top_left_button);
		titleView = (TextView) findViewById(R.id.top_title);
		videoView = (VideoView) findViewById(R.id.video_view);
		playButton = (ImageView) findViewById(R.id.btn_play);
		timeView = (TextView) findViewById(R.id.tv_time);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		initPlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This also removes the pending time update, so the handler doesn't write to views after
		// the activity is gone.
		stopPlayback();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView.canPause()) {
			videoView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!videoView.isPlaying()) {
			videoView.resume();
		}
	}

	public int getCurrentPosition() {
		// Returns 0 until onCreate has bound videoView.
		if (videoView == null) {
			return 0;
		} else {
			return videoView.getCurrentPosition();
		}
	}

	public int getDuration() {
		if (videoView == null) {
			return 0;
		} else {
			return videoView.getDuration();
		}
	}
}
