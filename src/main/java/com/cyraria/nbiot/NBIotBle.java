/*
 * A process-wide singleton that fetches a list of permission codes through ApiClient.queryScope
 * and answers hasPermission checks against that list. init validates its two strings before making
 * the request. The list is filled asynchronously by the listener callbacks, so hasPermission
 * returns false until a success arrives. A failure empties the list again.
 */
package com.cyraria.nbiot;

import android.text.TextUtils;

import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;
import com.cyraria.nbiot.log.DefaultLogger;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class NBIotBle {

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly built instance.
     */
    private volatile static NBIotBle instance;
    /**
     * Written only by the queryScope callbacks; it is empty before the first success and after any
     * failure.
     */
    private final List<Integer> permissionList = new ArrayList<>();
    private final Logger logger = DefaultLogger.getInstance();

    public static NBIotBle getInstance() {
        if (instance == null) {
            synchronized (NBIotBle.class) {
                if (null == instance) {
                    instance = new NBIotBle();
                }
            }
        }
        return instance;
    }

    public void init(String secretKey, String operatorCode, boolean isDebug) {
        // Set before the checks so that even the validation errors below obey the debug flag.
        logger.setEnabled(isDebug);
        if (TextUtils.isEmpty(secretKey)) {
            logger.error("NBBleSDK::", "secretKey can't be empty");
            return;
        }

        if (TextUtils.isEmpty(operatorCode)){
            logger.error("NBBleSDK::", "operatorCode can't be empty");
            return;
        }

        ApiClient.queryScope(secretKey, operatorCode, new HttpRequestListener() {
            @Override
            public void requestSuccess(List<Integer> permissionCodes) {
                // Clearing first makes a repeated init replace the codes rather than append to
                // them; a null response leaves the list empty.
                permissionList.clear();
                if (null != permissionCodes) {
                    permissionList.addAll(permissionCodes);
                }

                logger.info("NBBleSDK::", "Code:" + CommandResultEnum.RESULT_SDK_INIT_SUCCESS.getCode() + "  Msg:" + CommandResultEnum.RESULT_SDK_INIT_SUCCESS.getMsg());
            }

            @Override
            public void requestFail(int code, String errorMessage) {
                permissionList.clear();
                logger.error("NBBleSDK::", "Error Code:" + code + "  Error Msg:" + errorMessage);
            }
        });
    }

    /**
     * Linear scan over the stored codes, e.g. with a list of [1, 4] and a permission whose code is
     * 4, the second element matches and the method returns true.
     */
    public boolean hasPermission(CommandPermissionEnum permission) {
        for (Integer value : permissionList) {
            if (value.intValue() == permission.getCode()) {
                return true;
            }
        }
        return false;
    }

}
