/*
 * Keeps one shared statistics session in a static field. init creates it once, and the logEvent
 * and logException calls forward to it. flush turns the session into a record, saves that on a new
 * thread and drops the session, so later log calls are ignored until init runs again. recordEvent
 * works apart from the shared session, building and saving a single-event record of its own.
 */
package stat;

import android.content.Context;

import app.common.Logger;

public class StatRecorder {

    public static final String RECORD_KEY = "alipay_cashier_statistic_record";
    public static StatSession session;

    public static void init(Context context) {
        // A second init keeps the existing session and the events already logged in it.
        if (session != null) {
            return;
        }
        session = new StatSession(context);
    }

    public static synchronized void flush(Context context, String data) {
        if (session == null) {
            return;
        }
        saveRecordAsync(context, session.toRecord(data));
        // Cleared after the save is started; the method is synchronized, so two concurrent flushes
        // cannot both save the same session.
        session = null;
    }

    public static void saveRecordAsync(Context context, String record) {
        new Thread(new StatSaveTask(context, record)).start();
    }

    public static void logException(String category, Throwable error) {
        // A local copy, as in logEvent, so a concurrent flush cannot null it after the check.
        StatSession statSession = session;
        if (statSession == null) {
            return;
        }
        if (error != null && error.getClass() != null) {
            statSession.logEvent(category, error.getClass().getSimpleName(), error);
        }
    }

    public static void logEvent(String category, String name, Throwable error, String message) {
        // Read once into a local so a flush on another thread cannot null it between the check and
        // the call.
        StatSession statSession = session;
        if (statSession == null) {
            return;
        }
        statSession.logEvent(category, name, error, message);
    }

    public static void logEvent(String category, String name, Throwable error) {
        StatSession statSession = session;
        if (statSession == null) {
            return;
        }
        statSession.logEvent(category, name, error);
    }

    public static void logEvent(String category, String name, String message) {
        StatSession statSession = session;
        if (statSession == null) {
            return;
        }
        statSession.logEvent(category, name, message);
    }

    public static void recordEvent(Context context, String category, String name, String message) {
        if (context == null) {
            return;
        }
        // Any failure is logged and swallowed, so the caller is not affected.
        try {
            StatSession statSession = new StatSession(context);
            statSession.logEvent(category, name, message);
            saveRecordAsync(context, statSession.toRecord(""));
        } catch (Throwable error) {
            Logger.log(error);
        }
    }
}
