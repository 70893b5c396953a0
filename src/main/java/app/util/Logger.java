/*
 * Logging facade whose methods all have empty bodies, so every call, including those in
 * AudioPlayer, ImageUtils and SpinnerUtils, does nothing. Arguments are still evaluated at the
 * call site, so string building there still runs.
 */
package app.util;

public final class Logger
{
    /**
     * Not read anywhere in this class.
     */
    public static final int level = 8;

    public static void verbose(String tag, String msg, Throwable tr)
    {
    }

    public static void verbose(String tag, String msg)
    {
    }

    public static void verbose(String tag, Throwable tr)
    {
    }

    public static void debug(String tag, String msg, Throwable tr)
    {
    }

    public static void debug(String tag, String msg)
    {
    }

    public static void debug(String tag, Throwable tr)
    {
    }

    public static void info(String tag, String msg, Throwable tr)
    {
    }

    public static void info(String tag, String msg)
    {
    }

    public static void info(String tag, Throwable tr)
    {
    }

    public static void warn(String tag, String msg, Throwable tr)
    {
    }

    public static void warn(String tag, String msg)
    {
    }

    public static void error(String tag, String msg, Throwable tr)
    {
    }

    public static void error(String tag, String msg)
    {
    }

    public static void wtf(String tag, String msg, Throwable tr)
    {
    }

    public static void wtf(String tag, String msg)
    {
    }
}
