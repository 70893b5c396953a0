/*
 * Shows up to four album images full-screen in a ViewPager, starting at the "index" extra; a tap
 * on the container or the back key closes it. loadData sets the layout and turns the items of the
 * "alum" extra into detail URLs for the user in the "user" extra. setupViews then builds one page
 * per URL: a circular progress ring, with an ImageView above it that fills in when ImageLoader
 * delivers the bitmap. ImagePagerAdapter only attaches and detaches these prebuilt pages.
 */
package com.meta.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.driftbottle.app.R;
import com.meta.chat.view.CircleProgress;

import app.base.BaseActivity2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.image.ImageLoader;

import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.UserProfile;

public class ViewPagerActivity extends BaseActivity2 implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	public ViewPager pager;
	public List<View> pageViews;
	public List<String> imageUrls;
	public FrameLayout container;

	@Override
	public boolean handleBack() {
		finish();
		return true;
	}

	@Override
	public void onClick(View arg0) {
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		if (arg0 >=0 && arg0 >= imageUrls.size()) {

		}
	}

	@Override
	public void setupViews() {
		pageViews = new ArrayList<View>();
		// Runs after loadData has filled imageUrls and set the layout looked up below.
		for (int i = 0; i < imageUrls.size(); i++) {
			final ImageView imageView = new ImageView(this);
			RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			final CircleProgress progressBar = new CircleProgress(this);
			// The ring is added first, so the image, drawn later, lies above it in the
			// RelativeLayout.
			relativeLayout.addView(progressBar);
			relativeLayout.addView(imageView);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(120, 120);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			progressBar.setLayoutParams(layoutParams);
			progressBar.setFill(false);
			progressBar.setPaintWidth(20);
			progressBar.setSidePaintInterval(10);
			progressBar.setPaintColor(Color.parseColor("#A40000"));

			// Bitmaps are requested at 500 by 500; onProgress moves the ring, and onLoaded fits
			// the image and hides the ring.
			ImageLoader.getInstance(this).loadImage(imageUrls.get(i), 500, 500,
					0, new ImageLoader.ImageCallback() {
						@Override
						public void onLoaded(Bitmap bitmap, String uri) {
							showBitmap(ViewPagerActivity.this, imageView, bitmap);
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onProgress(int percent) {
							progressBar.setMainProgress(percent);
						}
					});
			pageViews.add(relativeLayout);
		}
		int idx = getIntent().getIntExtra("index", 0);
		container = (FrameLayout) findViewById(R.id.layout);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(pageViews));
		pager.setOnPageChangeListener(this);
		// ViewPager clamps an index past the last page, so index 6 with four pages opens the
		// fourth.
		pager.setCurrentItem(idx);
		container.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		setContentView(R.layout.pager);
		List<MessagePart> album = JsonRecord
				.parseAttrList(getIntent().getStringExtra("alum"));
		imageUrls = new LinkedList<String>();
		String userName = getIntent().getStringExtra("user");
		for (MessagePart p : album) {
			String url = UserProfile.buildDetailUrl(userName, p.getString("item"));
			imageUrls.add(url);
			// Stops at four URLs; an album with fewer items gives fewer pages.
			if (imageUrls.size() == 4)
				break;
		}
	}

	private void fitBitmap(ImageView view, Bitmap bitmap) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scales to the screen width and carries the aspect ratio into the height: on a
		// 1080-pixel-wide screen, a 500x375 bitmap gets scale 2.16 and height 810, so FIT_XY
		// stretches it without distortion.
		float scale = ((float) metrics.widthPixels / (float) bitmap
				.getWidth());
		final int height = (int) (scale * (float) bitmap.getHeight());
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		view.setLayoutParams(params);
	}

	public static void showBitmap(ViewPagerActivity activity, ImageView view,
			Bitmap bitmap) {
		activity.fitBitmap(view, bitmap);
	}

	@Override
	public void registerListeners() {

	}

	public class ImagePagerAdapter extends PagerAdapter {
		public List<View> views;

		public ImagePagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			// Counts the built pages; returns 0 while imageUrls is unset.
			if (imageUrls != null) {
				return views.size();
			} else {
				return 0;
			}

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same prebuilt view is added and returned, which is why isViewFromObject can
			// compare by identity.
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
