// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar, which no registry serves. It reaches no server:
// it signs in a local guest whose uid is made once on the device and kept, and it charges nothing (every order is unpaid).
package com.hongaojs.gamejar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.hongaojs.gamejar.bean.PBCertificationInfo;
import com.hongaojs.gamejar.bean.PBErrorInfo;
import com.hongaojs.gamejar.bean.PBPayOrderInfo;
import com.hongaojs.gamejar.bean.PBPayUserInfo;
import com.hongaojs.gamejar.infterf.OnInitCallback;
import com.hongaojs.gamejar.infterf.OnLoginListener;

import java.util.UUID;

public class PubuPay {
    private static final String TAG = "PubuPay";
    private static Context context;
    private static OnLoginListener loginListener;

    public static void init(String gameId, Activity activity, boolean debug, String appId, OnInitCallback callback) {
        context = activity.getApplicationContext();
        Log.i(TAG, "初始化 gameId=" + gameId + " appId=" + appId);
        callback.onInitSuccess();
    }

    public static void login(OnLoginListener listener) {
        SharedPreferences sp = context.getSharedPreferences("pubupay", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString("uid", uid).apply();
        }
        loginListener = listener;
        PBPayUserInfo user = new PBPayUserInfo();
        user.uid = uid;
        Log.i(TAG, "游客登录 uid=" + uid);
        listener.onCertification(new PBCertificationInfo(false));
        listener.onLoginSuccess(user);
    }

    public static void logOut() {
        OnLoginListener listener = loginListener;
        logOutNoCallback();
        if (listener != null) {
            listener.onLogOut(new PBErrorInfo());
        }
    }

    public static void logOutNoCallback() {
        loginListener = null;
        Log.i(TAG, "已退出登录");
    }

    public static void pay(PBPayOrderInfo order) {
        Log.w(TAG, "未支付 订单=" + order.gameOrderNumber + " 商品=" + order.itemName + " 金额=" + order.itemMoney);
    }
}
