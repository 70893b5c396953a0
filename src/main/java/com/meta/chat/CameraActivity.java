/*
 * Shows three choices and hands photo or video capture to the system camera app, with a new file
 * in the cache directory as the output. outFile is the state carried from capture to
 * onActivityResult, and the request code decides whether a photo result or a video result is
 * built.
 */
package com.meta.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.driftbottle.app.R;

import java.io.File;

import app.image.FileCache;
import app.util.ImageUtils;
import app.util.Logger;

/**
 * Takes a photo or records a video with the system camera into the app's file cache and returns it
 * to SendExtraViewFloatingMenu: "picturePath" for a photo; "videoUrl", "duration" (ms) and
 * "firstFrame" (JPEG of the first frame) for a video. Cancelling returns no data.
 */
public class CameraActivity extends Activity implements View.OnClickListener {
	public static final int REQUEST_PHOTO = 1;
	public static final int REQUEST_VIDEO = 2;

	public File outFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		findViewById(R.id.btn_photo).setOnClickListener(this);
		findViewById(R.id.btn_video).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_photo) {
			capture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_PHOTO);
		} else if (v.getId() == R.id.btn_video) {
			capture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_VIDEO);
		} else {
			finish();
		}
	}

	private void capture(String action, String suffix, int requestCode) {
		// Each capture gets a new file named by the current time in milliseconds. mkdirs makes
		// sure the cache directory exists before the camera writes to it.
		outFile = new File(FileCache.getInstance(this).getDirPath(), System.currentTimeMillis() + suffix);
		outFile.getParentFile().mkdirs();
		Uri uri;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			uri = Uri.fromFile(outFile);
		} else {
			uri = FileProvider.getUriForFile(this, "com.driftbottle.app.fileprovider", outFile);
		}
		Intent intent = new Intent(action);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing or empty output file is treated like a cancel: the activity finishes without
		// setting any result.
		if (resultCode != RESULT_OK || outFile == null || !outFile.exists() || outFile.length() == 0) {
			finish();
			return;
		}
		Intent result = new Intent();
		if (requestCode == REQUEST_PHOTO) {
			result.putExtra("picturePath", outFile.getAbsolutePath());
		} else {
			// duration stays "0" when the video has no duration metadata or reading it fails.
			String duration = "0";
			// The frame path is the video path plus ".jpg". It is returned even when no frame
			// could be saved, so the receiver may find no file at that path.
			String framePath = outFile.getAbsolutePath() + ".jpg";
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// A failure while reading the video is only logged; the video itself is still
			// returned.
			try {
				retriever.setDataSource(outFile.getAbsolutePath());
				String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (ms != null) {
					duration = ms;
				}
				// With the default option, getFrameAtTime(0) returns the sync frame at or near the
				// start of the video.
				Bitmap frame = retriever.getFrameAtTime(0);
				if (frame != null) {
					ImageUtils.saveBitmapAsJpeg(frame, framePath);
				}
			} catch (Exception e) {
				Logger.info("CameraActivity", e.toString());
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
			result.putExtra("videoUrl", outFile.getAbsolutePath());
			result.putExtra("duration", duration);
			result.putExtra("firstFrame", framePath);
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
