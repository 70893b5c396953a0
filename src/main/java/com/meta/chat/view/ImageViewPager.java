/*
 * Shows a self-advancing image carousel with a title line and a row of dots. setDataSource builds
 * one ImageView and one dot per map entry, gives the image list to a new pager adapter and starts
 * a timer thread. The timer advances currentIndex and posts a message to the handler, which moves
 * the pager on the main thread. The pager's page-change listener then writes currentIndex back and
 * updates the title and dots. The lists are filled only by setDataSource, so the adapter and
 * listener depend on it having been called with data.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;

import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageViewPager extends LinearLayout implements View.OnClickListener {

	public Context context;

	// 每张图片的标题

	public String[] titles;

	public TextView titleView;

	public List<ImageView> imageViews;

	// 轮播图片下方的圆点

	public List<View> dotViews;

	public ViewPager viewPager;

	public ScheduledExecutorService scheduler;

	public LinearLayout dotContainer;

	/**
	 * Shared by the timer thread, which advances it, and by the main thread, where onPageSelected
	 * overwrites it after manual swipes too.
	 */
	public int currentIndex = 0;

	public ImageViewPager(Context context) {

		super(context);
		setupContentView(context);
		this.context = context;
	}

	public ImageViewPager(Context context, AttributeSet attrs) {

		super(context, attrs);
		setupContentView(context);
		this.context = context;
	}

	private void setupContentView(Context context) {

		LayoutInflater.from(context).inflate(R.layout.view_image_pager, this);
		viewPager = (ViewPager) findViewById(R.id.vp);
		dotContainer = (LinearLayout) findViewById(R.id.dotview);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			viewPager.setCurrentItem(currentIndex);

		}
	};

	public int getCurrentIndex() {

		return this.currentIndex;

	}

	@Override
	public void onClick(View view) {

		// Every image routes its taps here, and the listener receives this carousel rather than
		// the image; the tapped image's index is in its tag.
		if (null != clickListener) {

			clickListener.onClick(this);

		}

	}

	public OnClickListener clickListener;

	/**
	 * The listener is stored instead of being attached to the layout, so only image taps reach it.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {

		this.clickListener = l;

	}

	public void setDataSource(LinkedHashMap<String, String> dataSource) {

		// An empty map returns early, leaving any previous images, titles and running timer
		// untouched.
		if (dataSource.size() == 0) {

			return;

		}

		// LinkedHashMap iterates in insertion order, so keys[i] is both title i and page i.
		Object[] keys = dataSource.keySet().toArray();

		titles = new String[dataSource.size()];

		imageViews = new ArrayList<ImageView>();

		dotViews = new ArrayList<View>();

		dotContainer.removeAllViews();// 清除父视图的所有子视图

		// 循环添加图片，键为标题，值为图片地址

		for (int i = 0; i < titles.length; i++) {

			titles[i] = keys[i].toString();

			ImageView imageView = new ImageView(context);

			imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// 设置scaleType属性

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The tag carries the page index, so a click handler can tell which image was tapped.
			imageView.setTag(i);

			imageView.setOnClickListener(this);

			ImageLoader.getInstance(context).display(imageView,
					dataSource.get(titles[i]), 0);

			imageViews.add(imageView);

			// The size is in pixels; with the 2-pixel side margins each dot takes 12 pixels of row
			// width.
			LayoutParams layoutParams = new LayoutParams(8, 8);

			// 一个view轮播图片下面的圆点

			View dotView = new View(context);

			dotView.setBackgroundResource(R.drawable.dot_normal);

			// 设置圆点View的边距

			layoutParams.setMargins(2, 0, 2, 0);

			// 设置圆点View

			dotView.setLayoutParams(layoutParams);

			dotViews.add(dotView);

			dotContainer.addView(dotView);

		}

		// 拿到TextView,设置文本,默认是第一张的文本的标题

		titleView = (TextView) findViewById(R.id.tv_title);

		// titles[0] exists because the empty case returned above.
		titleView.setText(titles[0]);

		// 初始化适配器

		// A fresh listener, so no focused dot of the previous data is reset by index.
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// A new adapter makes the pager rebuild its pages from the new imageViews list.
		viewPager.setAdapter(new ImagePagerAdapter());

		// 初始化定时器，间隔时间是2秒钟

		// The previous data's timer is stopped, so only one thread moves the pages.
		if (scheduler != null)
			scheduler.shutdownNow();
		// With three images the pages move 0 to 1 after one second, then to 2 and back to 0 every
		// two seconds.
		scheduler = Executors.newSingleThreadScheduledExecutor();

		// 启动轮播定时器（延迟1秒启动，每2秒刷新一次）

		scheduler.scheduleAtFixedRate(new AutoScrollTask(), 1, 2,
				TimeUnit.SECONDS);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A removed banner stops its timer thread, which would otherwise hold the view.
		if (scheduler != null)
			scheduler.shutdownNow();
	}

	// 定时器内部类轮播图片

	public class AutoScrollTask implements Runnable {

		@Override
		public void run() {

			synchronized (viewPager) {

				// 下一张图片的索引，取余后回到第一张

				currentIndex = (currentIndex + 1) % imageViews.size();

				// 发送消息，在主线程切换图片

				handler.obtainMessage().sendToTarget();

			}

		}
	}

	// 截获滚动的图片内部类

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		// 上一次选中的位置

		public int selectedPosition = 0;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// 记录当前的position

			currentIndex = position;

			// Titles, images and dots share indexes, so one position picks all three.
			titleView.setText(titles[position]);

			// 设置状态对圆点开始变化

			dotViews.get(selectedPosition).setBackgroundResource(
					R.drawable.dot_normal);

			dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);

			selectedPosition = position;

		}
	}

	// 内部类实现PagerAdapter适配器里面的方法

	public class ImagePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView((View) object);

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {

			// Matches the size of imageViews, since setDataSource fills both from the same map.
			return titles.length;

		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(imageViews.get(position));

			return imageViews.get(position);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {

			return null;

		}

		@Override
		public void startUpdate(View container) {

		}

	}

}
