/*
 * Loads images by url through three tiers: an in-memory LRU of Bitmaps, the ImageCache disk
 * directory, and HTTP. loadImage answers at once from memory. On a miss it binds a Handler to the
 * calling thread and attaches it to the in-flight DownloadThread for that url, or it queues a new
 * one. The thread reads the disk file or downloads and saves the image, then posts progress (what
 * 1) and the bitmap (what 0) to every attached handler. Each handler rounds the corners, fills the
 * memory cache and calls its callback.
 */
package app.image;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.DateFormatter;
import app.util.ImageUtils;
import app.util.Logger;
import app.util.NumberParser;

/**
 * 从网络下载图片,保存到缓存,再将其返回到UI层
 */
@SuppressLint("NewApi")
@TargetApi(12)
public class ImageLoader {

	public static ImageLoader instance;

	public final ImageCache imageCache;
	// 手机内存缓存
	public LruCache<String, Bitmap> memoryCache;

	// 线程池最大数量
	public static final int MAX_THREADS = 2;
	// 超时时间60秒
	public static final int TIMEOUT_MS = 60000;
	// 任务队列长度
	public static final int QUEUE_SIZE = 22;

	// 下载图片任务队列
	public BlockingQueue<Runnable> taskQueue;
	// 下载图片线程池
	public ThreadPoolExecutor executor;

	// 下载中的线程
	public ConcurrentLinkedQueue<DownloadThread> threads;

	// 取缓存图片
	private Bitmap getFromMemory(String key) {
		return memoryCache.get(key);
	}

	/**
	 * The disk name depends only on the url, so rounded and unrounded requests for one url share
	 * one file.
	 */
	public static String toCacheKey(String url) {
		return DateFormatter.toFileName(url);
	}

	// 查找下载中的线程
	private DownloadThread findThread(String url) {
		// Matches on the thread name, which the DownloadThread constructor sets to the url.
		Iterator<DownloadThread> it = threads.iterator();
		while (it.hasNext()) {
			DownloadThread thread = it.next();
			if (thread.getName().equals(url)) {
				return thread;
			}
		}
		return null;
	}

	// 移除下载中的线程
	private void removeThread(DownloadThread thread) {
		threads.remove(thread);
	}

	// 取得单例
	public static ImageLoader getInstance(Context context) {
		if (instance == null)
			instance = new ImageLoader(context);
		return instance;
	}

	public ImageLoader(Context context) {
		// For example, a maxMemory of 256 MiB gives 262,144 KiB and a cache limit of 32,768 KiB.
		int MEMORY_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The limit is one eighth of maxMemory() in KiB, the unit of the sizeOf values below.
		memoryCache = new LruCache<String, Bitmap>(MEMORY_SIZE / 8) {
			@Override
			public int sizeOf(String key, Bitmap bitmap) {
				// A 100×100 ARGB_8888 bitmap has 400-byte rows, 40,000 bytes in all, and is
				// counted as 39.
				return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
			}
		};
		taskQueue = new LinkedBlockingQueue<Runnable>(QUEUE_SIZE);
		// With one core thread and a queue bounded at 22, a second thread starts only when 22
		// tasks are already waiting.
		executor = new ThreadPoolExecutor(1, MAX_THREADS, 20L, TimeUnit.SECONDS, taskQueue);
		// When both threads are busy and the queue is full, the longest-waiting queued download is
		// dropped to make room, and from lookup too, so a later request for its url starts anew.
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				removeThread((DownloadThread) e.getQueue().poll());
				e.execute(r);
			}
		});
		threads = new ConcurrentLinkedQueue<DownloadThread>();

		imageCache = ImageCache.getInstance(context);
	}

	// 加载图片回调接口
	public static interface ImageCallback {
		/**
		 * onLoaded runs on the thread that called loadImage: at once on a memory hit, or later
		 * through its Handler. onProgress gets a percentage.
		 */
		void onLoaded(Bitmap bitmap, String url);

		void onProgress(int progress);
	}

	public Bitmap loadImage(final String url, final int width, final int height, final int round, final ImageCallback callback) {
		return loadImage(url, width, height, round, callback, true);
	}

	// 下载图片 (图片URL，压缩到目标宽高，圆角大小，图片加载回调接口，是否要下载)
	@SuppressLint("HandlerLeak")
	public Bitmap loadImage(final String url, final int width, final int height, final int round, final ImageCallback callback, final boolean download) {
		// Must be called on a thread with a Looper, normally the UI thread, because the Handler
		// below binds to it. A bitmap is returned only on a memory hit; otherwise the result is
		// null and the callback fires later.
		if (url == null || url.equals("")) {
			return null;
		}

		// Rounded copies get their own key, so round 8 with url u gives "px=8&u", while round 0
		// uses the url itself.
		final String key = round != 0 ? "px=" + round + "&" + url : url;

		// 缓存中有图片
		if (getFromMemory(key) != null) {
			final Bitmap bitmap = getFromMemory(key);
			callback.onLoaded(bitmap, url);
			return bitmap;
		}

		// 缓存中没有图片
		evict(key);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						// Rounding and caching happen only while the key is still absent from
						// memory. Otherwise another caller of the same download has already
						// stored the rounded copy, and that copy is shown.
						if (getFromMemory(key) == null) {
							if (round != 0) {
								bitmap = ImageUtils.toRoundedCorners(bitmap, DateFormatter.toCornerRadius(round));
							}
							putMemory(key, bitmap);
						} else {
							bitmap = getFromMemory(key);
						}
						// view显示图片
						callback.onLoaded(bitmap, url);
					}
				} else {
					callback.onProgress(NumberParser.parseInt(msg.obj.toString(), 0));
				}
			}
		};

		// A pending download for the url gains this handler instead of a second request. With
		// download false and nothing pending, no fetch happens and the callback never fires.
		DownloadThread thread = findThread(url);
		if (thread != null) {
			thread.addHandler(handler);
		} else {
			if (download) {
				thread = new DownloadThread(url, width, height);
				thread.addHandler(handler);
				addThread(thread);
				executor.execute(thread);
			}
		}

		return null;
	}

	// 将缓存复制到本地文件
	private void saveDrawable(Drawable drawable, String url) {
		try {
			imageCache.saveDrawable(drawable, toCacheKey(url));
		} catch (Exception o) {
			Logger.debug("saveImageDrawable(Drawable drawable, String url)", o.toString());
		}
	}

	private void saveBytes(byte[] bytes, String url) {
		try {
			imageCache.saveBytes(bytes, toCacheKey(url));
		} catch (Exception o) {
			Logger.debug("saveImageDrawable(byte[] bytes, String url)", o.toString());
		}
	}

	// 将bitmap复制到缓存目录文件
	private void saveBitmap(Bitmap bitmap, String url) {
		try {
			imageCache.saveBitmap(bitmap, toCacheKey(url));
		} catch (Exception o) {
			Logger.debug("saveImageDrawable(byte[] bytes, String url)", o.toString());
		}
	}

	// 图片复制到手机缓存
	@SuppressLint("NewApi")
	private void putMemory(String key, Bitmap bitmap) {
		// An existing entry is kept, so the first copy stored for a key wins.
		if (getFromMemory(key) == null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}

	public void evict(String key) {
		memoryCache.remove(key);
	}

	// 下载线程
	public class DownloadThread extends Thread {
		// 图片URL
		public String url;
		// 压缩图片宽
		public int width;
		// 压缩图片高
		public int height;
		// 下载线程Handler,用于发送消息至UI层
		public List<Handler> handlers;
		// 失败重试次数
		public int retryCount = 0;

		public void addHandler(Handler handler) {
			handlers.add(handler);
		}

		public DownloadThread(String url, int width, int height) {
			this.url = url;
			this.width = width;
			this.height = height;
			this.setName(url);
			// A copy-on-write list lets the UI thread add handlers while the worker iterates over
			// them.
			handlers = new CopyOnWriteArrayList<Handler>();
		}

		public DownloadThread() {
		}

		/**
		 * A SocketException retries by calling run again while retryCount is below 5. Attempts one
		 * to four recurse, and a fifth failure falls through, so at most five attempts are made.
		 * The outer call returns at once, so only the innermost run removes the thread.
		 */
		@Override
		public void run() {
			// 先从本地文件取，没找到再通过http下载
			Bitmap bitmap = imageCache.loadBitmap(imageCache.getDir(), toCacheKey(url), width, height);
			if (bitmap == null) {
				Logger.info("httpTask", url);
				if (url != null && !url.trim().equals("")) {
					// http下载
					try {
						retryCount++;
						URL urls = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
						conn.setConnectTimeout(TIMEOUT_MS);
						conn.setReadTimeout(TIMEOUT_MS);
						conn.setRequestProperty("Connection", "Close");

						int fileSize = conn.getContentLength();
						InputStream is = conn.getInputStream();

						// 读取过程中的IO异常不再重试
						try {
							byte[] buf = new byte[4096];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int size = 0;
							int len = 0;
							while (-1 != (len = is.read(buf))) {
								baos.write(buf, 0, len);
								size += len;
								for (Handler handler : handlers) {
									// The percentage is the share downloaded so far: 2048 of 8192
									// bytes gives 100 × 2048 / 8192 = 25.
									handler.sendMessage(handler.obtainMessage(1, (100 * size / fileSize)));
								}
							}
							bitmap = ImageUtils.bytesToBitmap(baos.toByteArray());

							baos.close();
							is.close();
							conn.disconnect();
							saveBitmap(bitmap, url);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (SocketException se) {
						// 建立连接失败时重试
						se.printStackTrace();
						if (retryCount < 5) {
							run();
							return;
						}
					} catch (Exception e) {
					}
				}
			}
			// Only a non-null result is posted. After that the thread leaves lookup, so a later
			// request for the url starts a fresh load.
			if (!this.isInterrupted() && bitmap != null) {
				for (Handler handler : handlers) {
					handler.sendMessage(handler.obtainMessage(0, bitmap));
				}
			}
			removeThread(this);
		}
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	private void addThread(DownloadThread thread) {
		threads.add(thread);
		// Caps tracked threads at QUEUE_SIZE + 2 = 24. Adding a 25th drops the oldest from lookup
		// without cancelling its task.
		if (threads.size() > QUEUE_SIZE + 2) {
			threads.poll();
		}
	}

	public Bitmap display(final ImageView imageView, String url, final int round) {
		return display(imageView, url, round, true);
	}

	public Bitmap display(final ImageView imageView, String url, final int round, boolean download) {
		if (url == null || url.equals("")) {
			return null;
		}
		// findViewWithTag returns this view only while its tag still equals the loaded url. A view
		// retagged for another url therefore ignores the stale bitmap.
		imageView.setTag(url);
		ImageLoader.ImageCallback callback = new ImageLoader.ImageCallback() {
			public void onLoaded(Bitmap bitmap, String url) {
				ImageView iv = (ImageView) imageView.findViewWithTag(url);
				if (iv != null && bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onProgress(int progress) {
			}
		};
		return loadImage(url, imageView.getWidth(), imageView.getHeight(), round, callback);
	}
}
