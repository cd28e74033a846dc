/*
 * Fetches the operator's permission scope from a regional server. queryScope runs on a new thread:
 * it picks the base URL from the operator code, POSTs the operator code, secret and a nonce as
 * encrypted JSON, decrypts the reply, checks the echoed nonce and reports to the listener. Every
 * listener callback runs on that background thread, not the caller's. readStream and encryptParams
 * are the read and wrap helpers it uses.
 */
package com.cyraria.nbiot.network;

import android.text.TextUtils;

import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;
import com.cyraria.nbiot.util.EncryptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    public static void queryScope(final String bleSdkSecret, String operatorCode, HttpRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {


                HttpURLConnection conn = null;

                try {
                    // A null operator code throws inside resolveBaseUrl and is reported by the
                    // catch below as RESULT_UNKNOWN_ERROR.
                    String serverUrl = resolveBaseUrl(operatorCode);
                    // An empty URL ends the call with RESULT_OPERATOR_CODE_ERROR before any
                    // connection is opened.
                    if (TextUtils.isEmpty(serverUrl)) {
                        listener.requestFail(CommandResultEnum.RESULT_OPERATOR_CODE_ERROR.getCode(), CommandResultEnum.RESULT_OPERATOR_CODE_ERROR.getMsg());
                        return;
                    }
                    serverUrl = serverUrl + "/api/v2/app/ble-sdk/query/scope";
                    HashMap<String, Object> paramsMap = new HashMap<>();
                    Random random = new Random();
                    // The nonce ranges over 0..9998 and is kept to compare with the server's echo.
                    int nonce = random.nextInt(9999);
                    paramsMap.put("operatorCode", operatorCode);
                    paramsMap.put("bleSdkSecret", bleSdkSecret);
                    paramsMap.put("nonce", nonce);
                    // The body sent is {"param": <encrypted JSON of the three fields>}.
                    String params = encryptParams(paramsMap);
                    byte[] data = params.getBytes();

                    URL url = new URL(serverUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Five-second limits on both connecting and reading.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setInstanceFollowRedirects(true);
                    conn.connect();

                    OutputStream out = conn.getOutputStream();

                    DataOutputStream writer = new DataOutputStream(out);
                    writer.write(data);
                    writer.flush();
                    // Closing the writer ends the request body; getResponseCode then waits for the
                    // reply.
                    writer.close();
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        String result = readStream(in);
                        // The whole response body is encrypted and must be decrypted before
                        // parsing; a missing code, msg or data field throws JSONException, which
                        // lands in the catch.
                        result = EncryptionUtil.getInstance().decrypt(result);
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        if (code == 0) {
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            JSONArray scopeArray = null;
                            // A missing scope array still succeeds, with an empty list.
                            if (dataJson.has("scope")) {
                                scopeArray = dataJson.getJSONArray("scope");
                            }
                            // The server must echo the request nonce.
                            int responseNonce = dataJson.getInt("nonce");
                            // A mismatch is reported as RESULT_PERMISSION_VERIFY_FAILED rather
                            // than with the server's message; a missing nonce throws and is
                            // reported as an unknown error.
                            if (responseNonce == nonce) {
                                List<Integer> scopeList = new ArrayList<>();
                                if (scopeArray != null) {
                                    for (int i = 0; i < scopeArray.length(); i++) {
                                        int scope = scopeArray.getInt(i);
                                        scopeList.add(scope);
                                    }
                                }
                                listener.requestSuccess(scopeList);
                            } else {
                                listener.requestFail(CommandResultEnum.RESULT_PERMISSION_VERIFY_FAILED.getCode(), CommandResultEnum.RESULT_PERMISSION_VERIFY_FAILED.getMsg());
                            }
                        } else {
                            // A non-zero server code and its msg are passed to the listener
                            // unchanged.
                            listener.requestFail(code, msg);
                        }
                    } else {
                        // Any HTTP status other than 200 is reported with the HTTP code and
                        // message, and the body is not read.
                        listener.requestFail(conn.getResponseCode(), conn.getResponseMessage());
                    }
                } catch (Exception e) {
                    // Catches every exception in the try, including one thrown from a listener
                    // callback, so that callback path can be followed by this requestFail.
                    listener.requestFail(CommandResultEnum.RESULT_UNKNOWN_ERROR.getCode(), e.toString());
                } finally {
                    if (conn != null) {
                        // Runs on every path, including the early return for an empty URL, where
                        // conn is still null.
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads until read returns -1, closes the stream, and decodes the bytes with the platform
     * default charset.
     */
    public static String readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toString();
    }

    /**
     * If encryption throws, the stack trace is printed, no "param" key is added, and the returned
     * string is "{}".
     */
    public static String encryptParams(HashMap<String, Object> map) {
        HashMap<String, Object> paramsMap = new HashMap<>();
        try {
            paramsMap.put("param", EncryptionUtil.getInstance().encrypt(new JSONObject(map).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject(paramsMap).toString();
    }

    // The server region is chosen by the first letter of a six-character operator code.
    private static String resolveBaseUrl(String operatorCode) {
        // Only the first letter is matched, in either case, and only for exactly six characters;
        // for example "e12345" takes the E branch, while "E1234" and codes with other first
        // letters reach the final else, which returns the same base as the P branch.
        if (operatorCode.length() == 6 && (operatorCode.startsWith("L") || operatorCode.startsWith("l"))) {
            return "https://203.0.113.32:8081";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("M") || operatorCode.startsWith("m"))) {
            return "https://203.0.113.37:8081";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("O") || operatorCode.startsWith("o"))) {
            return "https://172.31.48.6:8081";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("A") || operatorCode.startsWith("a"))) {
            return "https://apac-api.service.example";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("U") || operatorCode.startsWith("u"))) {
            return "https://us-api.service.example";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("E") || operatorCode.startsWith("e"))) {
            return "https://eu-api.service.example";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("C") || operatorCode.startsWith("c"))) {
            return "https://cn-api.service.example";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("P") || operatorCode.startsWith("p"))) {
            return "https://203.0.113.196:8081";
        } else if (operatorCode.length() == 6 && (operatorCode.startsWith("Q") || operatorCode.startsWith("q"))) {
            return "https://203.0.113.232:8081";
        } else {
            return "https://203.0.113.196:8081";
        }
    }
}
