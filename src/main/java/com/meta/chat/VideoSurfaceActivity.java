/*
 * Plays the file named by the "dataPath" extra on a SurfaceView, through a MediaPlayer that this
 * activity listens to. onCreate sets the data source, surfaceCreated attaches the surface and
 * starts asynchronous preparation, and onPrepared shrinks the view to fit the screen before
 * starting playback. The end of playback finishes the activity, and onDestroy releases the player.
 */
package com.meta.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.driftbottle.app.R;

import java.io.IOException;

import app.util.Logger;

public class VideoSurfaceActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	public SurfaceView surfaceView;
	public SurfaceHolder holder;

	public MediaPlayer player;

	public Display display;

	public int videoWidth;
	public int videoHeight;
	/**
	 * Set on the first surfaceCreated; calling prepareAsync on a player that is already preparing
	 * or prepared throws IllegalStateException.
	 */
	public boolean prepareStarted;

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.warn("Play Over:::", "onComletion called");
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_surface);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		// Push buffers were needed for video on older Android versions; newer versions set the
		// type themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnVideoSizeChangedListener(this);
		Logger.warn("Begin:::", "surfaceDestroyed called");
		String path = getIntent().getStringExtra("dataPath");
		try {
			Logger.info("dataPath", path);
			player.setDataSource(path);
			Logger.warn("Next:::", "surfaceDestroyed called");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			finish();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
		display = getWindowManager().getDefaultDisplay();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.warn("Play Error:::", "onError called");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Logger.warn("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Logger.warn("Play Error:::", "MEDIA_ERROR_UNKNOWN");
			break;
		default:
			break;
		}
		// Returning false leaves the error unhandled, so MediaPlayer calls onCompletion, which
		// finishes the activity.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		// Only a video larger than the screen in either direction is scaled; a smaller one keeps
		// the layout's own size.
		if (videoWidth > display.getWidth() || videoHeight > display.getHeight()) {
			float widthRatio = (float) videoWidth / (float) display.getWidth();
			float heightRatio = (float) videoHeight / (float) display.getHeight();
			// The larger ratio keeps both sides within the screen and the aspect intact: a
			// 1280x720 video on a 640x960 display gives ratios 2.0 and 0.75, so the view becomes
			// 640x360.
			float ratio = Math.max(widthRatio, heightRatio);
			videoWidth = (int) Math.ceil(videoWidth / ratio);
			videoHeight = (int) Math.ceil(videoHeight / ratio);
			surfaceView.setLayoutParams(new LinearLayout.LayoutParams(
					videoWidth, videoHeight));
		}
		player.start();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.warn("Seek Completion", "onSeekComplete called");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.warn("Video Size Change", "onVideoSizeChanged called");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.warn("Surface Change:::", "surfaceChanged called");

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The player gets its display only once the surface exists. onPrepared then starts
		// playback. The surface is created again when the screen comes back; the player is
		// prepared only the first time.
		player.setDisplay(holder);
		if (!prepareStarted) {
			prepareStarted = true;
			player.prepareAsync();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.warn("Surface Destory:::", "surfaceDestroyed called");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the native player; it cannot be used after this.
		player.release();
	}
}
