/*
 * Pairs each result with an int code and a message; both cores log a refused key as "Error
 * Code:2002" followed by its message.
 */
package com.cyraria.nbiot.enumation;

/**
 * Result codes of the SDK with their messages, as passed to the listeners and written to the log.
 */
public enum CommandResultEnum {
    /**
     * 0 is success and -1 is unknown; the codes in the 1000s cover operator and permission
     * results, and the 2000s cover device and command results.
     */
    RESULT_SDK_INIT_SUCCESS(0, "SDK init success"),
    RESULT_UNKNOWN_ERROR(-1, "Unknown error"),
    RESULT_OPERATOR_CODE_ERROR(1001, "Operator code error"),
    RESULT_PERMISSION_VERIFY_FAILED(1002, "Permission verify failed"),
    RESULT_DEVICE_DISCONNECTED(2001, "Device disconnected"),
    RESULT_MATCH_KEY_FAILED(2002, "Match key failed"),
    RESULT_COMMAND_EXECUTE_FAILED(2003, "Command execute failed"),
    RESULT_DEVICE_POWER_OFF(2004, "Device power off");

    private final int code;
    private final String msg;

    CommandResultEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
