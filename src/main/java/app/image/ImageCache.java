/*
 * Stores images as files in a singleton directory named images under the application cache path,
 * forming the disk layer behind ImageLoader's memory cache. Each save method writes only when the
 * name is absent, re-encoding drawables and bitmaps as PNG. Otherwise it just refreshes the
 * modification time. clearExpired deletes direct children untouched for 72 hours on a background
 * thread. The loaders decode files back into Drawables or Bitmaps and give null when a file is
 * missing or unreadable.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meta.chat.app.MsApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {

	public Context context;
	public File dir; // 存放图片文件
	public static ImageCache instance;

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		return instance;
	}

	public static final long EXPIRE_MS = 72 * 60 * 60 * 1000; // 3天
	public AnimationDrawable animation; // 基本动画对象

	public ImageCache(Context context) {
		this.context = context;
		File file = new File(MsApplication.getCachePath());
		dir = new File(file, "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public File getDir() {
		return dir;
	}

	public String getDirPath() {
		return dir.getAbsolutePath();
	}

	/**
	 * Returns null when the file does not exist. On an exception it also requests garbage
	 * collection and finalization before returning null.
	 */
	public Drawable loadDrawable(File dir, String name) {
		Drawable drawable = null;
		try {
			File cFile = new File(dir, name);
			String bitmapName = cFile.getAbsolutePath();
			if (cFile.exists()) {
				drawable = Drawable.createFromPath(bitmapName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
			System.runFinalization();
		}
		return drawable;
	}

	public void saveDrawable(Drawable drawable, String name) {
		File cFile = new File(getDir(), name);
		if (!cFile.exists()) {
			try {
				cFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(cFile);
				// toBytes re-encodes the drawable as a lossless PNG instead of copying its source
				// bytes.
				byte[] bytes = toBytes(drawable);
				fos.write(bytes);
				fos.close();
			} catch (IOException e) {
			}
		} else {
			cFile.setLastModified(System.currentTimeMillis());
		}
	}

	public void saveBytes(byte[] bytes, String name) {
		File cFile = new File(getDir(), name);
		if (!cFile.exists()) {
			try {
				cFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(cFile);
				fos.write(bytes);
				fos.close();
			} catch (IOException e) {
			}
		} else {
			cFile.setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * Synchronized so that two download threads saving the same name cannot both pass the
	 * existence check. Parent directories are created first in case the name contains path
	 * separators.
	 */
	synchronized public void saveBitmap(Bitmap b, String name) {
		File file = new File(getDir(), name);
		file.getParentFile().mkdirs();

		if (!file.exists()) {
			try {
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// 将Bitmap压缩成PNG编码，质量为100%存储
				if (b.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
			}
		} else {
			file.setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * Only a BitmapDrawable converts. Any other type throws a ClassCastException, which is caught
	 * and gives null, as a null drawable does.
	 */
	private byte[] toBytes(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		try {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		}

	}

	// 将文件转成Bitmap
	public Bitmap loadBitmap(String dirPath, final String name) {
		// Null arguments, a missing file and any read error all give null. BitmapFactory also
		// returns null for data it cannot decode.
		if (dirPath == null || name == null) {
			return null;
		}
		try {
			File cFile = new File(dirPath, name);
			FileInputStream fis = new FileInputStream(cFile);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		} catch (Exception e) {
		}
		return null;
	}

	public Bitmap loadBitmap(File dir, String name, int width, int height) {
		Bitmap bitmap = null;
		try {
			File cFile = new File(dir, name);
			String bitmapName = cFile.getAbsolutePath();
			// An absent file gives null without opening anything, and the download thread treats
			// that as a disk-cache miss.
			if (cFile.exists()) {
				FileInputStream fis = new FileInputStream(bitmapName);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
			System.runFinalization();
		}
		return bitmap;
	}

	public void walkDirs(File dir) {
		File listFile[] = dir.listFiles();
		for (int i = 0; i < listFile.length; i++) {
			if (listFile[i].isDirectory()) {
				walkDirs(listFile[i]);
			}
		}
	}

	public void clearExpired() { // 清除图片
		new Thread() {
			public void run() {
				try {
					// The try block absorbs failures such as listFiles returning null for a
					// missing directory.
					File[] files = getDir().listFiles();
					for (File file : files) {
						if (System.currentTimeMillis() - file.lastModified() > EXPIRE_MS) {
							file.delete();
						}
					}
				} catch (Exception o) {
				}
			};
		}.start();
	}

}
