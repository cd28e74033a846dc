package com.cyraria.nbiot.log;

import android.text.TextUtils;
import android.util.Log;

public class DefaultLogger implements Logger {
    private static volatile DefaultLogger instance;

    private String tag = "NBBleSDK::";

    private static boolean enabled;

    private static boolean verbose;

    private static boolean printStackEnabled;

    public DefaultLogger() {}

    public DefaultLogger(String paramString) {
        this.tag = paramString;
    }

    public static DefaultLogger getInstance() {
        if (instance == null)
            synchronized (DefaultLogger.class) {
                if (instance == null)
                    instance = new DefaultLogger("NBBleSDK::");
            }
        return instance;
    }

    public static String describeStack(StackTraceElement paramStackTraceElement) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        if (verbose) {
            String str1 = Thread.currentThread().getName();
            String str2 = paramStackTraceElement.getFileName();
            String str3 = paramStackTraceElement.getClassName();
            String str4 = paramStackTraceElement.getMethodName();
            long l = Thread.currentThread().getId();
            int i = paramStackTraceElement.getLineNumber();
            stringBuilder.append("ThreadId=");
            stringBuilder.append(l);
            stringBuilder.append(" & ");
            stringBuilder.append("ThreadName=");
            stringBuilder.append(str1);
            stringBuilder.append(" & ");
            stringBuilder.append("FileName=");
            stringBuilder.append(str2);
            stringBuilder.append(" & ");
            stringBuilder.append("ClassName=");
            stringBuilder.append(str3);
            stringBuilder.append(" & ");
            stringBuilder.append("MethodName=");
            stringBuilder.append(str4);
            stringBuilder.append(" & ");
            stringBuilder.append("LineNumber=");
            stringBuilder.append(i);
        }
        stringBuilder.append(" ] ");
        return stringBuilder.toString();
    }

    @Override
    public void setEnabled(boolean paramBoolean) {
        enabled = paramBoolean;
    }

    @Override
    public void debug(String paramString1, String paramString2) {
        if (enabled) {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            Log.d(TextUtils.isEmpty(paramString1) ? getTag() : paramString1, wrapMessage(paramString2) + describeStack(stackTraceElement));
        }
    }

    @Override
    public void info(String paramString1, String paramString2) {
        if (enabled) {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            Log.i(TextUtils.isEmpty(paramString1) ? getTag() : paramString1, wrapMessage(paramString2) + describeStack(stackTraceElement));
        }
    }

    @Override
    public void error(String paramString1, String paramString2) {
        if (enabled) {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            Log.e(TextUtils.isEmpty(paramString1) ? getTag() : paramString1, wrapMessage(paramString2) + describeStack(stackTraceElement));
        }
    }

    public String getTag() {
        return this.tag;
    }

    private String wrapMessage(String paramString) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" \n╔════\n║ ");
        stringBuilder.append(paramString);
        stringBuilder.append("\n╚═══");
        return stringBuilder.toString();
    }
}
