/*
 * Logs to Android Log with the message in a drawn box followed by a bracketed caller suffix.
 * getInstance lazily creates one shared instance with double-checked locking on a volatile field.
 * The enabled switch is static, so setEnabled on any instance turns logging on or off for all
 * instances; it starts false, so nothing is printed until setEnabled(true) is called.
 */
package com.cyraria.nbiot.log;

import android.text.TextUtils;
import android.util.Log;

public class DefaultLogger implements Logger {
    /**
     * Volatile so a thread that skips the lock still sees a fully constructed instance.
     */
    private static volatile DefaultLogger instance;

    private String tag = "NBBleSDK::";

    private static boolean enabled;

    private static boolean verbose;

    private static boolean printStackEnabled;

    public DefaultLogger() {}

    public DefaultLogger(String tag) {
        this.tag = tag;
    }

    public static DefaultLogger getInstance() {
        if (instance == null)
            synchronized (DefaultLogger.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if (instance == null)
                    instance = new DefaultLogger("NBBleSDK::");
            }
        return instance;
    }

    public static String describeStack(StackTraceElement element) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        // With verbose false the result is only the brackets "[ ] ".
        if (verbose) {
            stringBuilder.append("ThreadId=");
            stringBuilder.append(Thread.currentThread().getId());
            stringBuilder.append(" & ");
            stringBuilder.append("ThreadName=");
            stringBuilder.append(Thread.currentThread().getName());
            stringBuilder.append(" & ");
            stringBuilder.append("FileName=");
            stringBuilder.append(element.getFileName());
            stringBuilder.append(" & ");
            stringBuilder.append("ClassName=");
            stringBuilder.append(element.getClassName());
            stringBuilder.append(" & ");
            stringBuilder.append("MethodName=");
            stringBuilder.append(element.getMethodName());
            stringBuilder.append(" & ");
            stringBuilder.append("LineNumber=");
            stringBuilder.append(element.getLineNumber());
        }
        stringBuilder.append(" ] ");
        return stringBuilder.toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        DefaultLogger.enabled = enabled;
    }

    @Override
    public void debug(String tag, String message) {
        if (enabled) {
            // Takes a fixed depth of the current stack, so calling these methods through another
            // wrapper would shift which frame is reported.
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            // TextUtils.isEmpty is true for null as well as empty, and either falls back to this
            // instance's tag.
            Log.d(TextUtils.isEmpty(tag) ? getTag() : tag, wrapMessage(message) + describeStack(stackTraceElement));
        }
    }

    @Override
    public void info(String tag, String message) {
        if (enabled) {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            Log.i(TextUtils.isEmpty(tag) ? getTag() : tag, wrapMessage(message) + describeStack(stackTraceElement));
        }
    }

    @Override
    public void error(String tag, String message) {
        if (enabled) {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            Log.e(TextUtils.isEmpty(tag) ? getTag() : tag, wrapMessage(message) + describeStack(stackTraceElement));
        }
    }

    public String getTag() {
        return this.tag;
    }

    private String wrapMessage(String message) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" \n╔════\n║ ");
        stringBuilder.append(message);
        stringBuilder.append("\n╚═══");
        return stringBuilder.toString();
    }
}
