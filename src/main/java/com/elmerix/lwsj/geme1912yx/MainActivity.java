/*
 * Hosts an HTML5 game in a full-screen WebView and bridges it to the PubuPay SDK for login and
 * payment. Startup waits for two independent events, SDK init and runtime permissions, and
 * whichever finishes second builds the WebView. After each page load, the privacy and policy
 * consent dialogs are shown in turn until both are stored as accepted, and then login starts. The
 * page calls into Java through callFromJS with a tag and a value. Java answers by evaluating
 * callFromSDK in the page with a JSON string that carries a callTag field.
 */
package com.elmerix.lwsj.geme1912yx;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hongaojs.gamejar.PubuPay;
import com.hongaojs.gamejar.bean.PBCertificationInfo;
import com.hongaojs.gamejar.bean.PBErrorInfo;
import com.hongaojs.gamejar.bean.PBPayOrderInfo;
import com.hongaojs.gamejar.bean.PBPayUserInfo;
import com.hongaojs.gamejar.infterf.OnInitCallback;
import com.hongaojs.gamejar.infterf.OnLoginListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainActivity extends Activity {
    private WebView mWebView ;
    private LinearLayout layout;
    /**
     * The page address; initHtml appends a timestamp query to it on every load.
     */
    private final String url = "https://cdn.game.example/gameweb/H5_1912_43u/index_1912And43uApk.html";
    private final String cdn = "https://cdn.game.example/gameweb";
    /**
     * Directory name under the app files dir, used both as the WebView database path and as a
     * target of clearCache.
     */
    private final String cache = "xyws_cache";
    private final String TAG = "逍遥无双：";
    private Boolean iswkp = true;
    /**
     * Sent to the page as "iswk" by getEnvirParam; nothing in this class changes it.
     */
    private int wk = 0;
    /**
     * Sent to the page as "offset" by getEnvirParam; nothing in this class changes it.
     */
    private int offset = 4;
    /**
     * Which consent dialog is open: 1 means privacy, 2 means policy. The Enter button reads it to
     * choose the next step.
     */
    private int privacyType = 1;
    /**
     * This flag and isInitPermission form a two-way handshake. Each completion sets its own flag
     * and calls initView only if the other flag is already set, so the WebView is built once,
     * after both events, in either order.
     */
    private boolean isInitSDK = false;
    private boolean isInitPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any WebView exists, so WebView data left from an earlier run is removed
        // before the new page loads.
        clearCache();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        setContentView(layout,layoutparams);

        PubuPay.init("1912", this, true, getString(R.string.appId), new OnInitCallback() {
            @Override
            public void onInitSuccess() {
                Log.i(TAG,"初始化sdk成功");
                isInitSDK = true;
                // If permissions were already granted in onCreate, this is the second event and
                // builds the view. Otherwise the permission path does it later.
                if (isInitPermission){
                    initView();
                }
            }

            @Override
            public void onInitFail() {

            }
        });
        try {
            // Both permissions must already be granted to skip the request. If either one is
            // missing, both are requested under request code 1.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },1);
            }else {
                isInitPermission=true;
                if (isInitSDK){
                    initView();
                }
            }
        } catch (Exception e) {
            ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            },1);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts false for an empty result array, which happens when the request is interrupted,
        // so that case counts as a denial. Any single denial also clears the flag.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PERMISSION_GRANTED;
        }
        if (granted) {
            isInitPermission=true;
            if (isInitSDK){
                initView();
            }
        } else {
            // When permission is denied, the request is asked again after 2000 ms on the timer's
            // thread. This repeats until the user grants both permissions; the timer cancels
            // itself after its one run.
            final Timer timer= new Timer( );
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(MainActivity.this,new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },1);
                    timer.cancel();
                }
            }, 2000);

        }

    }

    private void initView(){
        Log.i(TAG,"进来了");
        // Clears both handshake flags so a later SDK or permission callback cannot call initView
        // again and add a second WebView.
        isInitPermission=false;
        isInitSDK=false;
        mWebView = new WebView(getApplicationContext());
        // The settings, including enabling JavaScript, must be in place before the bridge is added
        // and the page loads.
        initViewCache();
        // The page reaches the JavaScriptInterface methods under this global name; onDestroy
        // removes it under the same name.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "SDK1912And43u");
        LinearLayout.LayoutParams webviewparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        webviewparams.weight =1.0f;
        layout.addView(mWebView,webviewparams);
        mWebView.setVisibility(View.VISIBLE);
        initHtml();
    }

    private void initHtml(){
        // The millisecond timestamp makes every load URL distinct, for example
        // index...html?v=1700000000000, so the page is fetched again rather than reused by URL.
        final long time =  new Date().getTime();
        mWebView.loadUrl(url+"?v="+time);
        // A new client is installed on every call, including the reload from onLogOut. After a
        // logout, the finished page therefore logs in again at once, because both consent flags
        // are already "1".
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG,url);
                // Both flags default to "0" when nothing is stored, so a first run shows the
                // privacy dialog. Only the stored value "1" counts as accepted.
                String privacy = EzwanUtils.get(MainActivity.this,"privacy","0").toString();
                String policy = EzwanUtils.get(MainActivity.this,"policy","0").toString();
                if (privacy.equals("1")&&policy.equals("1")){
                    txLogin();
                }else {
                    // Privacy "1" with policy "0" opens only the policy dialog, so a user who quit
                    // between the two dialogs resumes at the second one.
                    if (privacy.equals("0")){
                        privacyType=1;
                        showPrivacy("privacy.txt",getString(R.string.privacyTitle));
                    }else if (privacy.equals("1")&&policy.equals("0")){
                        privacyType = 2;
                        showPrivacy("policy.txt",getString(R.string.policyTitle));
                    }
                }
                Log.d(TAG,"页面加载完成");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    public void showPrivacy(String txt,String title){
        String data=initAssets(txt);
        View customView = LayoutInflater.from(this).inflate(R.layout.activity_privacy_policy, null);
        TextView tvTitle = customView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvContent = customView.findViewById(R.id.tv_content);
        // Line breaks in the asset are dropped by getString, so only literal <br/> markers in the
        // text become new lines here.
        tvContent.setText(data.replace("<br/>","\n"));
        TextView btnEnter = customView.findViewById(R.id.btn_enter);
        TextView btnExit = customView.findViewById(R.id.btn_exit);
        final Dialog dialog = new AlertDialog.Builder(this).setView(customView).show();
        // Not cancelable, so Back or an outside tap cannot dismiss the dialog; the only ways out
        // are Enter and Exit.
        dialog.setCancelable(false);
        Display d = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The dialog is 90% of the screen width, for example 1080 px gives 972 px.
        p.width = (int) (d.getWidth() * 0.9);
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Declining either document closes the activity, so the game is never reached
                // without both consents.
                finish();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Consent is stored before moving on. Privacy acceptance chains to the policy
                // dialog, and policy acceptance starts login.
                if (privacyType==1){
                    privacyType = 2;
                    EzwanUtils.put(MainActivity.this,"privacy","1");
                    showPrivacy("policy.txt",getString(R.string.policyTitle));
                }else if (privacyType==2){
                    EzwanUtils.put(MainActivity.this,"policy","1");
                    txLogin();
                }
            }
        });
    }

    //initAssets初始化接口协议
    public String initAssets(String str){
        // Stays null when the asset cannot be opened or read; the try-with-resources closes the
        // stream in both the success and failure cases.
        String content=null;
        try (InputStream is=getAssets().open(str)) {
            content = getString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            // Lines are joined with no separator, so the result has no newline characters.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private void txLogin(){
        PubuPay.login(new OnLoginListener() {
            @Override
            public void onLoginSuccess(PBPayUserInfo info) {
                // Each successful login sends the game and channel identifiers from resources plus
                // the SDK uid to the page under the tag "Logined".
                Map<String,String> map = new HashMap<>();
                map.put("gameName", getString(R.string.app_name));
                map.put("gameId", getString(R.string.appId));
                map.put("platName", getString(R.string.platName));
                map.put("gameKey", getString(R.string.appkey));
                map.put("userid", info.uid);
                map.put("syChannelId", getString(R.string.syChannelId));
                callJS("Logined",map);
            }

            @Override
            public void onLoginCancel(PBErrorInfo errorInfo) {

            }

            @Override
            public void onLoginFailed(PBErrorInfo errorInfo) {

            }

            @Override
            public void onLogOut(PBErrorInfo errorInfo) {
                initHtml();
            }

            @Override
            public void onCertification(PBCertificationInfo cInfo) {
                Log.i(TAG,"是否实名:"+cInfo.isPreventAddiction());
            }
        });
    }

    // 只检查数据能否解析为 JSON
    private void reportData(String pathParam, String value) {
        try {
            new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

   /**
    * Every key must be present with the right type, for example "itemNum" as an int. A missing or
    * mistyped key throws JSONException, which is only logged, and then no order reaches
    * PubuPay.pay.
    */
   public void pay(String param) {
       try {
           JSONObject  jsonObject = new JSONObject(param);
           PBPayOrderInfo payOrderInfo = new PBPayOrderInfo();
           payOrderInfo.gameName = jsonObject.getString("game_name");
           payOrderInfo.serverId = jsonObject.getString("server_id");
           payOrderInfo.itemName = jsonObject.getString("item_name");
           payOrderInfo.itemNum = jsonObject.getInt("itemNum");
           payOrderInfo.itemMoney = jsonObject.getInt("item_money");
           payOrderInfo.itemDescription = jsonObject.getString("item_description");
           payOrderInfo.time = jsonObject.getString("time");
           payOrderInfo.gameOrderNumber = jsonObject.getString("game_order_number");
           payOrderInfo.platformName = jsonObject.getString("platform_name");
           PubuPay.pay(payOrderInfo);
       } catch (JSONException e) {
           e.printStackTrace();
       }
   }
    //javascript interface
    final class JavaScriptInterface {
        /**
         * 画面事件
         */
        @JavascriptInterface
        public void callFromJS(final String tag, final String value) {
            // Runs on a WebView background thread rather than the UI thread. Tags not listed in
            // the switch do nothing.
            Log.d("tmldft", "callFromJS:" + tag + " " + value);
            switch (tag) {
                case "Logout":
                    PubuPay.logOut();
                    break;
                case "getEnvirParam":
                    getEnvirParam(value);
                    break;
                case "levelUp":  //玩家升级
                case "createRole": //创建角色
                case "enterServer": //游戏开始
                case "exitServer": //游戏退出
                    reportData(tag, value);
                    break;
                case "Pay":
                    pay(value);
                    break;
			}
        }
    }

    private void callJS(String tag, Map<String,String> map) {
        if (map==null){
            map = new HashMap<>();
        }
        // Writes into the caller's map, and a "callTag" key passed in by the caller is
        // overwritten.
        map.put("callTag",tag);
        JSONObject obj = new JSONObject(map);
        final String value = obj.toString();
        Log.d("tmldft", "callJS  tag=" + tag + "  value=" + value);
        // WebView calls must run on its UI thread, and this method is reached from SDK callbacks
        // and from callFromJS. Posting to the WebView moves the load there. The JSON is placed
        // inside single quotes as the argument of callFromSDK.
        mWebView.post(() -> mWebView.loadUrl("javascript:callFromSDK('" + value + "')"));
    }

    /**
     * The value from the page is not read; the reply is built only from fixed values, fields and
     * device memory.
     */
    private void getEnvirParam(String value) {
        try {
            String isMic = "0";
            String isIos = "0";
            Map<String,String> map = new HashMap<>();
            map.put("isIos",isIos);
            map.put("isMic",isMic);
            String memery = getSystemTotalMemorySize();
            map.put("memery",memery);
            map.put("iswk",wk + "");
            map.put("offset",offset + "");
            map.put("syChannelId", getString(R.string.syChannelId));
            callJS("getEnvirParam", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //cache webview

    /**
     * 初始化 webview
     */
    public void initViewCache() {
        WebSettings wSet = mWebView.getSettings();
        wSet.setJavaScriptEnabled(true);
        wSet.setRenderPriority(WebSettings.RenderPriority.HIGH);// 设置渲染的优先级 高
        wSet.setBuiltInZoomControls(false); //是否使用内置缩放控件
        wSet.setDisplayZoomControls(false); //是否显示缩放按钮
        wSet.setSupportZoom(false);//是否可以缩放
        wSet.setAllowFileAccess(true);
        wSet.setAllowFileAccessFromFileURLs(false);
        wSet.setAllowUniversalAccessFromFileURLs(false);
        wSet.setAllowContentAccess(true);
        // Connectivity is checked once, when the WebView is set up. Offline at that moment, cached
        // content is preferred over the network for the life of this WebView.
        if (InternetUtil.isNetworkConnected(getApplicationContext())) {
            wSet.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓存模式
        } else {
            wSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        wSet.setDomStorageEnabled(true);
        wSet.setDatabaseEnabled(true);
        // Points database storage at files/xyws_cache, the same name that clearCache removes on
        // the next start.
        wSet.setDatabasePath(getFilesDir().getPath() + "/" + cache);

    }

    // 获取系统总内存
    private String getSystemTotalMemorySize() {
        long totalMemorySize = 0;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes, so 4 GB of RAM is sent as a decimal string such as "4294967296".
        totalMemorySize = info.totalMem;
        return String.valueOf(totalMemorySize);
    }

    private void clearCache() {
        try {
            // Each delete is attempted in turn; an exception from either is logged and does not
            // stop the file cleanup below.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both paths are direct children of getFilesDir(), so deleteFile can address them by bare
        // name.
        File file = new File(getFilesDir(), cache);
        File appCacheDir = new File(getFilesDir(), "webviewCache");
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir.getName());
        }
        if (file.exists()) {

            deleteFile(file.getName());
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        try {
            // Navigates back through page history first, and asks to quit only when there is
            // nowhere to go back to.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                exitGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exitGame();
        }
    }

    private void exitGame() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.titleTxt))
                .setMessage(getString(R.string.wanrtxt))
                .setPositiveButton(getString(R.string.suretxt), (dialog, which) -> System.exit(0))
                .setNegativeButton(getString(R.string.canceltxt), null)
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logs out of the SDK without the onLogOut callback, which would otherwise call initHtml
        // on a WebView being torn down.
        PubuPay.logOutNoCallback();
        // Null when the activity ends before both handshake events complete.
        if (mWebView != null) {
            // The bridge and the view are detached before destroy, so the WebView is no longer
            // attached to the layout when it is released.
            mWebView.removeJavascriptInterface("SDK1912And43u");
            layout.removeView(mWebView);
            mWebView.destroy();
        }
    }

}
