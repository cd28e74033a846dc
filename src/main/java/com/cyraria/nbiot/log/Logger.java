package com.cyraria.nbiot.log;

public interface Logger {
    void setEnabled(boolean paramBoolean);

    void debug(String paramString1, String paramString2);

    void error(String paramString1, String paramString2);

    void info(String paramString1, String paramString2);
}
