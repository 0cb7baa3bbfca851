/*
 * Robolectric tests that launch MainActivity and check what it builds and how it answers: the
 * permission requests, the game WebView and its cache mode, and the SDK1912And43u bridge in both
 * directions. They also cover the consent dialogs stored through EzwanUtils, and sign-in, payment
 * and sign-out as seen in the PubuPay log. Helpers reach the WebView through the content layout,
 * call the bridge object directly, and read replies from the last loaded javascript: URL.
 * Robolectric loads no page, so tests that need the page ready call pageFinished first. Each step
 * idles the main looper so that posted work runs before the asserts.
 */
package com.elmerix.lwsj.geme1912yx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only matched as a prefix, so whatever follows v= is not pinned by the tests.
     */
    private static final String GAME_URL = "https://cdn.game.example/gameweb/H5_1912_43u/index_1912And43uApk.html?v=";
    /**
     * Order matters: requests are compared element by element, and answerPermissions reports
     * results in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * When permitted is false nothing is granted, so MainActivity must ask for the permissions
     * itself; setup drives the activity through create, start and resume before returning.
     */
    private ActivityController<MainActivity> launch(boolean permitted) {
        if (permitted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Assumes the content view's first child is a layout holding the WebView first; an empty
     * layout means no WebView yet, as before permissions are granted.
     */
    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        return layout.getChildCount() == 0 ? null : (WebView) layout.getChildAt(0);
    }

    /**
     * Fires the WebView client's page-finished callback by hand with the last loaded URL, then
     * idles the main looper so whatever it triggers, dialogs or sign-in, has run.
     */
    private static void pageFinished(Activity activity) {
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the bridge object as the page would, then idles the main looper so any reply posted
     * back to the WebView is loaded before asserting.
     */
    private static void fromPage(Activity activity, String tag, String value) {
        ((MainActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("SDK1912And43u")).callFromJS(tag, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // what MainActivity handed back through javascript:callFromSDK('…')
    private static JSONObject toPage(Activity activity) throws Exception {
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        // Fails with the URL itself as message when the last load was not a reply.
        assertTrue(url, url.startsWith("javascript:callFromSDK('") && url.endsWith("')"));
        // Trims the prefix and the two closing characters "')", so
        // javascript:callFromSDK('{"callTag":"Logined"}') yields {"callTag":"Logined"}.
        return new JSONObject(url.substring("javascript:callFromSDK('".length(), url.length() - 2));
    }

    /**
     * Writes both consent keys as the dialogs would, so MainActivity skips the dialogs on launch.
     */
    private void consentStored() {
        EzwanUtils.put(app, "privacy", "1");
        EzwanUtils.put(app, "policy", "1");
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Activity asks for permissions by starting a request for a result, so answering that request
     * with the names and one result per name reaches the activity as a permission result; both
     * permissions get the same answer.
     */
    private static void answerPermissions(MainActivity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        shadow.receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void startShowsGameWithBridge() throws Exception {
        // A webview.db put in the databases folder before launch must be deleted by the time setup
        // returns.
        File oldCache = app.getDatabasePath("webview.db");
        oldCache.getParentFile().mkdirs();
        assertTrue(oldCache.createNewFile());
        MainActivity activity = launch(true).get();

        assertFalse(oldCache.exists());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WebView view = webView(activity);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Robolectric reports a connected network by default, so the online cache mode is
        // expected.
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
        assertNotNull(shadowOf(view).getJavascriptInterface("SDK1912And43u"));
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(GAME_URL));
        System.out.println("MainActivity WebView loaded: " + shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void offlineUsesCacheFirst() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline, which must switch the WebView
        // to cache first.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView(launch(true).get()).getSettings().getCacheMode());
    }

    @Test
    public void asksForPermissionsAndShowsGameWhenGranted() {
        MainActivity activity = launch(false).get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(webView(activity));

        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith(GAME_URL));
    }

    @Test
    public void asksAgainTwoSecondsAfterDenial() throws Exception {
        MainActivity activity = launch(false).get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertNull(webView(activity));
        // Waits for the retry in wall-clock time, polling every 100 ms for up to 5 s until a
        // request object other than the first appears; if none comes, assertNotSame fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(activity).getLastRequestedPermission() == first && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void consentDialogsThenLogin() throws Exception {
        MainActivity activity = launch(true).get();
        pageFinished(activity);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.privacyTitle), ((TextView) privacy.findViewById(R.id.tv_title)).getText().toString());
        String text = ((TextView) privacy.findViewById(R.id.tv_content)).getText().toString();
        // The privacy text must arrive with <br/> already turned into line breaks and must not be
        // trivially short.
        assertTrue(text.contains("\n") && !text.contains("<br/>") && text.length() > 20);

        // Agreeing stores privacy as "1" and must open the policy dialog next; the page gets
        // Logined only after both dialogs.
        click(privacy, R.id.btn_enter);
        assertEquals("1", EzwanUtils.get(app, "privacy", "0"));
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.policyTitle), ((TextView) policy.findViewById(R.id.tv_title)).getText().toString());

        click(policy, R.id.btn_enter);
        assertEquals("1", EzwanUtils.get(app, "policy", "0"));
        assertEquals("Logined", toPage(activity).getString("callTag"));
    }

    @Test
    public void exitOnConsentClosesAndStoresNothing() {
        MainActivity activity = launch(true).get();
        pageFinished(activity);
        click(ShadowDialog.getLatestDialog(), R.id.btn_exit);
        assertTrue(activity.isFinishing());
        // The "0" is the default given to get, so it proves nothing was stored.
        assertEquals("0", EzwanUtils.get(app, "privacy", "0"));
    }

    @Test
    public void storedConsentLogsInAtOnceAndSendsUser() throws Exception {
        consentStored();
        MainActivity activity = launch(true).get();
        pageFinished(activity);
        // With consent stored, no dialog may appear and login must go straight to the page.
        assertNull(ShadowDialog.getLatestDialog());

        // userid comes from the PubuPay sign-in, whose stub hands out a random uid kept per
        // device, so only non-emptiness is checked.
        JSONObject logined = toPage(activity);
        assertEquals("Logined", logined.getString("callTag"));
        assertEquals(activity.getString(R.string.app_name), logined.getString("gameName"));
        assertEquals("1912", logined.getString("gameId"));
        assertEquals("43u", logined.getString("platName"));
        assertEquals(activity.getString(R.string.appkey), logined.getString("gameKey"));
        assertEquals(activity.getString(R.string.syChannelId), logined.getString("syChannelId"));
        assertFalse(logined.getString("userid").isEmpty());
    }

    @Test
    public void logoutFromPageReloadsGame() {
        consentStored();
        MainActivity activity = launch(true).get();
        pageFinished(activity);
        fromPage(activity, "Logout", "");
        // Logout from the page must end in a fresh load of the game URL, not in a reply.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith(GAME_URL));
    }

    @Test
    public void environmentParamsGoBackToPage() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes, which must come back unchanged as
        // the memery string.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        MainActivity activity = launch(true).get();
        // No pageFinished call is made here: the bridge answers as soon as the activity is set up.
        fromPage(activity, "getEnvirParam", "");

        JSONObject env = toPage(activity);
        assertEquals("getEnvirParam", env.getString("callTag"));
        assertEquals("0", env.getString("isIos"));
        assertEquals("0", env.getString("isMic"));
        assertEquals(String.valueOf(3L << 30), env.getString("memery"));
        assertEquals("0", env.getString("iswk"));
        assertEquals("4", env.getString("offset"));
        assertEquals(activity.getString(R.string.syChannelId), env.getString("syChannelId"));
    }

    @Test
    public void reportsAndPayFromPage() {
        MainActivity activity = launch(true).get();
        fromPage(activity, "levelUp", "{\"level\":10}");
        // A value that is not JSON must not throw.
        fromPage(activity, "createRole", "not json");

        String order = "{\"game_name\":\"g\",\"server_id\":\"s1\",\"item_name\":\"元宝\",\"itemNum\":60,\"item_money\":6,"
                + "\"item_description\":\"d\",\"time\":\"1\",\"game_order_number\":\"NO-1\",\"platform_name\":\"43u\"}";
        fromPage(activity, "Pay", order);
        // A complete order reaches PubuPay.pay, seen as exactly one unpaid log line for NO-1.
        assertEquals(1, paidLogs("NO-1"));
        // The same order without item_money must not reach pay at all.
        fromPage(activity, "Pay", order.replace("NO-1", "NO-2").replace("\"item_money\":6,", ""));
        assertEquals(0, paidLogs("NO-2"));
    }

    /**
     * Counts PubuPay warnings that name both the order and the item, so it depends on the stub's
     * message wording.
     */
    private static long paidLogs(String orderNumber) {
        return ShadowLog.getLogsForTag("PubuPay").stream()
                .filter(log -> log.msg.contains("未支付") && log.msg.contains(orderNumber) && log.msg.contains("元宝")).count();
    }

    @Test
    public void backGoesBackThenAsksToExit() {
        MainActivity activity = launch(true).get();
        WebView view = webView(activity);
        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        // With history, back must step the WebView back once and show no dialog.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(view).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.titleTxt), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.wanrtxt), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.suretxt), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button must only close the dialog, leaving the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroySignsOutWithoutReload() {
        consentStored();
        ActivityController<MainActivity> controller = launch(true);
        pageFinished(controller.get());
        WebView view = webView(controller.get());
        String last = shadowOf(view).getLastLoadedUrl();
        // Destroy must sign out, which the stub logs as 已退出登录, and load nothing afterwards, so the
        // last URL stays unchanged.
        controller.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("PubuPay").stream().anyMatch(log -> log.msg.contains("已退出登录")));
        assertEquals(last, shadowOf(view).getLastLoadedUrl());
    }
}
