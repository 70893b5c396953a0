/*
 * Installs itself as the process-wide uncaught-exception handler and chains to the handler it
 * found there before. init must run before any crash, since it sets the context that locates the
 * log file; getInstance lazily hands out the single shared instance.
 */
package app.config;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception's stack trace into LogService's log file (as one "E" entry, at
 * once, since the process is about to end) and then hands it on to the handler that was there
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler instance;

    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Without this check a second init would save this handler as the previous one, and
        // uncaughtException would then call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File file = LogService.getLogFile(context);
            file.getParentFile().mkdirs();
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            // Opened in append mode so the entries already in the log file survive.
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(LogService.formatEntry(LogService.errorLevel, "crash", trace.toString()) + ",");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
        }
        // Reached after the log write whether it succeeded or failed with an IOException, so the
        // earlier handler still sees every crash that gets this far.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
