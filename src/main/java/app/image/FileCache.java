/*
 * Keeps a singleton directory named files under the application cache path. saveBytes writes each
 * named file once, and later saves of the same name only refresh its timestamp. clearExpired
 * deletes top-level files left untouched for 72 hours, and openStream reopens saved files for
 * reading.
 */
package app.image;

import android.content.Context;

import com.meta.chat.app.MsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util.Logger;

public class FileCache {

	public Context context;
	public File dir; // 存放文件
	public static FileCache instance;

	/**
	 * The context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static synchronized FileCache getInstance(Context context) {
		if (instance == null) {
			instance = new FileCache(context);
		}
		return instance;
	}

	/**
	 * 72 × 3,600,000 gives 259,200,000 ms, which fits in int arithmetic before widening to long.
	 */
	public static final long EXPIRE_MS = 72 * 60 * 60 * 1000; // 3天

	public FileCache(Context context) {
		this.context = context;
		File file = new File(MsApplication.getCachePath());
		dir = new File(file, "files");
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

	// 将byte[]复制到文件
	public void saveBytes(byte[] bytes, String name) {
		// An existing file is never rewritten. Its modification time is bumped instead, so
		// clearExpired treats it as fresh. Write failures are only logged.
		File cFile = new File(getDir(), name);
		if (!cFile.exists()) {
			try {
				cFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(cFile);
				fos.write(bytes);
			} catch (IOException e) {
				Logger.debug("xx", e.toString());
			}
		} else {
			cFile.setLastModified(System.currentTimeMillis());
		}
	}

	// 打开文件输入流
	public InputStream openStream(File dir, String name) {
		// Returns null for null arguments or a missing file. The caller owns the returned stream
		// and must close it.
		if (dir == null || name == null) {
			return null;
		}
		try {
			File cFile = new File(dir, name);
			return new FileInputStream(cFile);
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	// 打开文件输入流
	public InputStream openStream(String dirPath, String name) {
		if (dirPath == null || name == null) {
			return null;
		}
		try {
			File cFile = new File(dirPath, name);
			return new FileInputStream(cFile);
		} catch (Exception e) {
		}
		return null;
	}

	public void walkDirs(File dir) {
		File listFile[] = dir.listFiles();
		for (int i = 0; i < listFile.length; i++) {
			if (listFile[i].isDirectory()) {
				walkDirs(listFile[i]);
			}
		}
	}

	public void clearExpired() { // 清除文件
		new Thread() {
			public void run() {
				// Only direct children are checked, on a new thread for each call. A file last
				// touched 80 hours ago is past the 72-hour limit and is deleted.
				File[] files = getDir().listFiles();
				for (File file : files) {
					if (System.currentTimeMillis() - file.lastModified() > EXPIRE_MS) {
						file.delete();
					}
				}
			};
		}.start();
	}

}
