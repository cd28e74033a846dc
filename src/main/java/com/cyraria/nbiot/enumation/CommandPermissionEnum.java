/*
 * An enum with no constants, so values() is empty and its constructor never runs; every constant
 * added later must pass one int code.
 */
package com.cyraria.nbiot.enumation;

/**
 * A command permission the operator server can grant; NBIotBle.hasPermission compares its code
 * with the codes the server returned. No caller asks for a permission yet, so none is listed.
 */
public enum CommandPermissionEnum {
    ;

    private final int code;

    CommandPermissionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
