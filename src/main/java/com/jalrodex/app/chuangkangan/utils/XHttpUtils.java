/*
 * Wraps xUtils GET and POST calls for an activity. Each call checks connectivity, copies the map
 * into query or form-body parameters, may show a progress dialog, and sends with the platform's
 * default SSL socket factory. The reply is parsed as JSON, and its "code" field decides whether
 * the caller's onSuccess runs, a toast appears, or both. Error, cancel and finish events go to the
 * caller, and onFinished closes the dialog first. onSuccess is dropped once the activity is
 * finishing or gone.
 */
package com.jalrodex.app.chuangkangan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求
 */
public class XHttpUtils {
    public static final String NO_INTERNET = "网络不给力";
    public static final String STATUS = "code";
    public static final String MESSAGE = "msg";
    public static final String OK = "0";
    public static final String JSON_ERROR = "JSon解析异常\n";
    private static final String XIANG_YING_CHAO_SHI = "响应超时或服务器为访问失败";
    private static final String JSON_EMPTY = "json为空";

    /**
     * A null context counts as finishing, so its reply is dropped. A context that is not an
     * Activity always counts as live.
     */
    public static boolean isActivityFinishing(Context context) {
        return (context == null || context instanceof Activity && ((Activity) context).isFinishing());
    }

    /**
     * @param context         界面
     * @param url             链接url
     * @param tag             请求标识
     * @param hashMap         请求参数
     * @param isShowDialog    是否开启进度条
     * @param callback        回调
     */
    public static void XGet(final Activity context, final String url, final String tag, HashMap<String, Object> hashMap,
                            final boolean isShowDialog,
                            final Callback.CommonCallback<String> callback) {
        // With no network this returns at once, with no toast and no callback, so the caller's
        // onFinished never runs.
        if (!Tools.isNetWorkConnected(context))
            return;
        RequestParams params = new RequestParams(url);
        Dialog dialog = null;
        if (hashMap != null) {
            Iterator<Map.Entry<String, Object>> iter = hashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                // Each value must be non-null because toString is called on it, and its text form
                // is sent: an Integer 5 goes out as "5".
                params.addQueryStringParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        Log.d("XHttpUtils", params.toString());
        if (isShowDialog) {
            // The dialog opens before the request is sent and is closed only in onFinished.
            dialog = Tools.showProgress(context);
            dialog.show();
        }
        // The anonymous callback can only capture an effectively final local, and dialog is
        // reassigned above.
        final Dialog finalDialog = dialog;

        //连接超时
        params.setConnectTimeout(30000);
        // The platform's certificate checks; xUtils' own default trusts any certificate.
        params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Once the screen is finishing, the caller gets neither onSuccess nor a toast, but
                // onFinished still follows.
                if (!isActivityFinishing(context)) {
                    // An empty body is only logged, and the caller's onSuccess is not called.
                    if (Tools.isEmpty(result)) {
                        Log.e(tag, JSON_EMPTY);
                    } else {
                        try {

                            JSONObject obj = new JSONObject(result);
                            // getInt throws JSONException when "code" is missing or not numeric,
                            // which sends the raw body to the catch below.
                            int status = obj.getInt(STATUS);
                            // Only 200 and 503 reach the caller's onSuccess. A 500 only shows a
                            // toast, and any other code, e.g. 401, leaves the caller with just
                            // onFinished.
                            switch (status) {
                                //成功
                                case 200:
                                    callback.onSuccess(result);
                                    break;
                                //服务器异常
                                case 500:
                                    Log.d("XHttpUtils", result);
                                    Tools.showToast(context, "业务逻辑错误");
                                    break;
                                // 503 服务不可用
                                case 503:
                                    callback.onSuccess(result);
                                    Log.d("XHttpUtils", result);
                                    Tools.showToast(context, "未知错误");
                                    break;

                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or has no usable code, is still passed to
                            // onSuccess, so callers must handle unparsed text.
                            e.printStackTrace();
                            callback.onSuccess(result);
                            Log.e(tag, JSON_ERROR + result);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(tag, NO_INTERNET);
                // Every failure, whatever its cause, is logged as no network and then forwarded
                // unchanged.
                callback.onError(ex, isOnCallback);
                Log.d("XHttpUtils", ex.toString());


            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.i(tag, "中断请求");
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                // The dialog is closed before the caller's onFinished runs, so the caller sees it
                // gone.
                if (finalDialog != null) {
                    finalDialog.dismiss();
                }
                Log.i(tag, "请求完成");
                callback.onFinished();
            }
        });
    }

    /**
     * @param context
     * @param url             请求路径
     * @param hashMap         请求参数
     * @param tag             日志
     * @param isShowDialog    是否显示请求进度条
     * @param callback
     */
    public static void XPost(final Activity context, final String url, final String tag, HashMap<String, Object> hashMap,
                             final boolean isShowDialog,
                             final Callback.CommonCallback<String> callback) {
        // Unlike XGet, a missing network shows a toast, but no callback runs here either.
        if (!Tools.isNetWorkConnected(context)) {
            Tools.showToast(context,"当前没有网络");
            return;
        }
        RequestParams params = new RequestParams(url);
        if (hashMap != null) {
            Iterator<Map.Entry<String, Object>> iter = hashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                // These are sent as form body fields, and the same non-null rule for values
                // applies.
                params.addBodyParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        Dialog dialog = null;
        if (isShowDialog) {
            dialog = Tools.showProgress(context);
            dialog.show();
        }
        final Dialog finalDialog = dialog;
        params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());

        Log.d("XHttpUtils", params.toString());
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                // Returning false rejects any cached response, so the result comes from the
                // network request.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.d("XHttpUtils", "_____utils_____" + result);
                if (!isActivityFinishing(context)) {
                    if (Tools.isEmpty(result)) {
                        Log.e(tag, JSON_EMPTY);
                    } else {
                        try {
                            JSONObject obj = new JSONObject(result);
                            int status = obj.getInt(STATUS);
                            // In POST only code 200 reaches the caller's onSuccess; 503 only shows
                            // the server's "message" text as a toast.
                            switch (status) {
                                //成功
                                case 200:
                                    callback.onSuccess(result);
                                    break;
                                //定制异常处理
                                case 500:
                                    Log.e("eeee", result);
                                    Tools.showToast(context, "系统异常");
                                    break;
                                //服务不可用
                                case 503:
                                    Log.d("XHttpUtils", result);
                                    // getString throws if "message" is absent, so {"code":503}
                                    // with no message goes to the catch and reaches the caller's
                                    // onSuccess as the raw body.
                                    Tools.showToast(context, obj.getString("message"));
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // As in XGet, a reply that cannot be parsed still reaches onSuccess
                            // with its raw text.
                            callback.onSuccess(result);
                            Log.e(tag, JSON_ERROR + result);
                        }
                    }
                }
            }


            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d("XHttpUtils", ex.toString());
                Log.e(tag, NO_INTERNET);
                // The error goes to the caller after logging, and onFinished follows from the
                // library.
                callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.i(tag, "中断请求");
                callback.onCancelled(cex);

            }

            @Override
            public void onFinished() {
                // The dialog is closed before the caller's onFinished, the same order as in XGet.
                if (finalDialog != null) {
                    finalDialog.dismiss();
                }
                Log.i(tag, "请求完成");
                callback.onFinished();
            }
        });
    }
}
