/*
 * Collects log entries as JSON text in one append-only file under the cache log directory, and can
 * upload a file. The static level helpers format an entry and call write on the shared instance,
 * so init must run before any of them. write lazily opens the file and a static writer, then
 * queues the text on a single-thread executor, which keeps entries in call order. When an upload
 * answers with code 1, onResponse deletes the file and close clears the writer, so the next write
 * starts a fresh file.
 */
package app.config;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import com.meta.chat.app.MsApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 日志收集器
 */
public class LogService implements ApiRequest.ResponseListener {

	/**
	 * Set by init, and null until init runs.
	 */
	public static LogService instance;

	/**
	 * Static, so every instance shares this one writer; prepareLogFile opens it and close sets it
	 * back to null.
	 */
	public static BufferedWriter bw;

	public static String verboseLevel = "V";
	public static String debugLevel = "D";
	public static String infoLevel = "I";
	public static String warnLevel = "W";
	public static String errorLevel = "E";
	public static final String logFileName = "log.qs";
	/**
	 * Computed once when the class loads.
	 */
	public static final String logDir = MsApplication.getCachePath() + "/log/";

	/**
	 * SimpleDateFormat is not thread-safe; formatEntry is static synchronized, which serialises
	 * its use of this field.
	 */
	@SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	public Context context;

	/**
	 * Runs queued writes one at a time in submission order, so entries from different callers do
	 * not interleave.
	 */
	public ExecutorService executor;
	public File logFile = null;

	public LogService(Context context) {
		super();
		this.context = context;

		executor = Executors.newSingleThreadExecutor();
	}

	public static void init(Context application) {
		instance = new LogService(application);

		
		CrashHandler.getInstance().init(application);
	}

	public static LogService getInstance() {
		return instance;
	}

	/**
	 * Errors while closing are ignored; the finally block still clears both fields, so the next
	 * write reopens them.
	 */
	public void close() {
		try {
			if (bw != null) {
				bw.close();
			}
		} catch (Exception e) {

		} finally {
			logFile = null;
			bw = null;
		}
	}

	public void release() {

	}

	/**
	 * Does work only when logFile is unset or no longer on disk, and keeps any writer that is
	 * already open. Creation errors are only logged, and write then drops the entry.
	 */
	private void prepareLogFile() {
		if (logFile == null || !logFile.exists()) {
			File dir = new File(logDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			logFile = new File(dir, logFileName);
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					Logger.debug("uploadLogfile", "preLogService (!logFile.exists())catch e="+e);
				}
			}
			if (bw == null) {
				try {
					bw = new BufferedWriter(new FileWriter(logFile, true));
				} catch (IOException e) {
					Logger.debug("uploadLogfile", "preLogService (bw == null)catch e="+e);
			
				}

			}
		}
	}

    /**
     * Example: level E, tag Net and text timeout give an object with date set to the current time,
     * grade E, tag Net and event timeout. A JSONException is swallowed and the partly filled
     * object is returned.
     */
    public synchronized static String formatEntry(String level, String tag, String s) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("date", dateFormat.format(new Date()));
			msg.put("grade", level);
			msg.put("tag", tag);
			msg.put("event", s);
		} catch (JSONException e) {
		  
		}
		return msg.toString();
	}

    /**
     * Uses the writer it was given at submit time and flushes after each append, so each entry
     * reaches the file before the next task runs.
     */
    public static class LogWriteTask implements Runnable {
        public String message;
        public BufferedWriter bufferedWriter;

        public LogWriteTask(String message, BufferedWriter bufferedWriter) {
            super();
            this.message = message;
            this.bufferedWriter = bufferedWriter;
        }

        @Override
        public void run() {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.append(message);
                    bufferedWriter.flush();
                } catch (IOException e) {
					Logger.debug("uploadLogfile", "LogTask run() catch"+e);
				}
            }
        }
    }
	/**
	 * Two calls leave {...},{...}, in the file. Without a file, a writer or a running executor,
	 * the message is dropped silently.
	 */
	public void write(String message) {
		prepareLogFile();
		if (logFile == null || !logFile.exists() || bw == null) {
			Logger.debug("TaLoggerService", "logfile not found");
			return;
		}
		// 限制所有请求在单个线程上串行完成
		if (executor != null && !executor.isShutdown()) {
			executor.submit(new LogWriteTask(message+",", bw));
		}
	}


    /**
     * Each level helper formats the entry with its own level code and writes it through the shared
     * instance.
     */
    public static void error(String tag, String msg) {
        String str = LogService.formatEntry(LogService.errorLevel, tag, msg);
        LogService.getInstance().write(str);

    }

    public static void warn(String tag, String msg) {
        String str = LogService.formatEntry(LogService.warnLevel, tag, msg);
        LogService.getInstance().write(str);
    }

    public static void info(String tag, String msg) {
        String str = LogService.formatEntry(LogService.infoLevel, tag, msg);
        LogService.getInstance().write(str);
    }

    public static void debug(String tag, String msg) {
        String str = LogService.formatEntry(LogService.debugLevel, tag, msg);
        LogService.getInstance().write(str);
    }

    public static void verbose(String tag, String msg) {
        String str = LogService.formatEntry(LogService.verboseLevel, tag, msg);
        LogService.getInstance().write(str);
    }

	/**
	 * Reads the top activity of the top task and logs it through Logger, not to the log file.
	 */
	public static void logPauseActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// 获取正在运行的任务列表
		List<ActivityManager.RunningTaskInfo> run = am.getRunningTasks(1);
		Logger.debug("current onPauseActivity is ", run.get(0).topActivity.getClassName());
	}

	public static void logResumeActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// 获取正在运行的任务列表
		List<ActivityManager.RunningTaskInfo> run = am.getRunningTasks(1);
		Logger.debug("current onResumeActivity is ", run.get(0).topActivity.getClassName());
	}

    /**
     * The context is not used. The path is logDir plus logFileName.
     */
    public static File getLogFile(Context context) {
        File dir = new File(logDir);
        return new File(dir, logFileName);
    }

    /**
     * Code 1 deletes the file last set by uploadFile and closes the writer; any other code leaves
     * the file in place.
     */
    @Override
    public void onResponse(int retCode, Object data, String errorMessage) {
        if (retCode == 1) {
            logFile.delete();
            close();
        }
    }

	/**
	 * reserve is sent as the type parameter; the opened stream is handed to the request and is not
	 * closed here.
	 */
	private void uploadFile(File file, int reserve) {
		FileInputStream fis;
		try {
            // logFile is pointed at the uploaded file so that onResponse deletes that same
            // file.
            logFile = file;
            if (logFile == null||!logFile.exists()) {
                return;
            }
			fis = new FileInputStream(file);
			ApiRequest request = new ApiRequest(context, this,
                    "track");
			request.addParam("filename", file.getName());
			request.addParam("type", Integer.valueOf(reserve));
			request.setInputStream(fis);
            ChatApi.getInstance().dispatch(request);
		} catch (FileNotFoundException e) {
		  
			e.printStackTrace();
		}
	}

}
