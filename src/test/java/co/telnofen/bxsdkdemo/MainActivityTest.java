/*
 * Robolectric tests that drive MainActivity by calling the system WebView's client callbacks
 * directly, as the framework would. The RecordingWebView shadow replaces every
 * android.webkit.WebView, so each loadUrl call is kept. start() builds a fresh activity and
 * reaches the inner system WebView through the X5 view's getView(), along with its shadow and
 * installed WebViewClient. Each test then asserts on view visibility, layout margins, loaded
 * addresses and started intents. start() rebinds every field, so helpers only see the activity
 * from the latest start.
 */
package co.telnofen.bxsdkdemo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Drives MainActivity the way the host does: through the system WebView's clients that the X5 WebView sets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * The address a launcher start must load; most page addresses in the tests are built by
     * appending paths to it.
     */
    private static final String HOME = "http://m.class-site.example/";

    /** Keeps every address and script that the WebView is asked to load. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * finish() clears this list before each onPageFinished, so afterwards it holds only what
         * that one call loaded.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Calling super after recording keeps ShadowWebView's own tracking, so
            // getLastLoadedUrl stays usable alongside this list.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private android.webkit.WebView page;
    private RecordingWebView shadow;
    private WebViewClient client;

    private void start(Intent intent) {
        // setup() runs the activity through create, start and resume. The cast below assumes the
        // X5 view wraps a system WebView under Robolectric.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        page = (android.webkit.WebView) webView.getView();
        shadow = Shadow.extract(page);
        client = shadow.getWebViewClient();
    }

    private void launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static WebResourceRequest request(final String url) {
        // Every field but the address is fixed: a main-frame GET with a gesture, no redirect and
        // null headers. The handlers under test can therefore tell these requests apart only by
        // URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private RelativeLayout.LayoutParams params() {
        // The cast assumes the WebView's parent is a RelativeLayout; a different parent layout
        // would throw ClassCastException here.
        return (RelativeLayout.LayoutParams) webView.getLayoutParams();
    }

    private List<String> finish(String url) {
        shadow.loaded.clear();
        client.onPageFinished(page, url);
        // Returns the live list, not a copy, so the next finish() call empties what an earlier
        // call returned.
        return shadow.loaded;
    }

    private Intent startedIntent() {
        // Consumes the recorded intent and gives null when none was started; one test relies on
        // that null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean pressBack() {
        // Goes through dispatchKeyEvent so the activity's onKeyDown routing runs; the result tells
        // whether the key was handled.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherStartLoadsHomeAndIntentStartLoadsItsUrl() {
        launch();
        assertEquals(HOME, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));

        // A second start with only a "url" extra replaces the launcher activity, and that extra
        // must win over HOME.
        start(new Intent().putExtra("url", "http://m.class-site.example/course/list"));
        assertEquals("http://m.class-site.example/course/list", shadow.getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsSpinnerHidesPanelAndShiftsOnlyTheShopPage() {
        launch();
        activity.findViewById(R.id.spin_kit).setVisibility(View.GONE);
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        client.onPageStarted(page, "https://m.beibei.com/", null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        // The shop page is pulled up by 43 dp, for example -86 px at density 2. The HOME page that
        // follows restores a margin of 0.
        assertEquals(-activity.dip2px(43), params().topMargin);

        client.onPageStarted(page, HOME, null);
        assertEquals(0, params().topMargin);
    }

    @Test
    public void pageFinishHidesSpinnerAndLoadsEachPageItsScripts() {
        launch();
        String js1 = activity.hideNodeByJs1(), js5 = activity.hideNodeByJs5(), js6 = activity.hideNodeByJs6();
        // Every finished page gets js1, js5 and js6 in this order.
        assertEquals(asList(js1, js5, js6), finish(HOME));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));

        // The register page inserts js3 before js6. The login address carries HOME in its query
        // string, yet it still gets js2.
        assertEquals(asList(js1, js5, activity.hideNodeByJs3(), js6), finish(HOME + "user/register"));
        assertEquals(asList(js1, js5, activity.hideNodeByJs2(), js6), finish(HOME + "user/login?ref=" + HOME));
    }

    @Test
    public void networkErrorOrErrorTitleShowsPanelThatReloadsTheFailedPageOnTap() {
        launch();
        // An ordinary title leaves the panel hidden; only the error title shows it.
        shadow.getWebChromeClient().onReceivedTitle(page, "星桥学习");
        assertEquals(View.GONE, visibility(R.id.net_error));
        shadow.getWebChromeClient().onReceivedTitle(page, "网页无法打开");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));

        String failed = HOME + "plan/list";
        client.onPageStarted(page, failed, null);
        client.onReceivedError(page, request(failed), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));

        // A finish that follows an error must not hide the panel. The tap reloads the address that
        // onPageStarted recorded as failed.
        client.onPageFinished(page, failed);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(failed, shadow.getLastLoadedUrl());
    }

    @Test
    public void webLinksLoadInTheViewAndOtherSchemesGoOut() {
        launch();
        // Returning true with no started intent means the activity loads web links itself.
        assertTrue(client.shouldOverrideUrlLoading(page, request(HOME + "goods/index")));
        assertEquals(HOME + "goods/index", shadow.getLastLoadedUrl());
        assertNull(startedIntent());

        assertTrue(client.shouldOverrideUrlLoading(page, request("tel:10086")));
        Intent out = startedIntent();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("tel:10086"), out.getData());
        // The tel: link leaves the current page loaded. clearHistory runs only after the main
        // looper advances 500 ms.
        assertEquals(HOME, shadow.getLastLoadedUrl());
        assertFalse(shadow.wasClearHistoryCalled());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void popUpWindowGetsAViewWhoseAddressesGoOut() {
        launch();
        android.webkit.WebView.WebViewTransport transport = page.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadow.getWebChromeClient().onCreateWindow(page, false, true, message));
        // Running the main looper delivers the transport message, after which the transport holds
        // the pop-up view.
        ShadowLooper.idleMainLooper();
        android.webkit.WebView popUp = transport.getWebView();
        ShadowWebView popUpShadow = Shadow.extract(popUp);
        popUpShadow.getWebViewClient().shouldOverrideUrlLoading(popUp, request("http://ad.class-site.example/"));
        Intent out = startedIntent();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("http://ad.class-site.example/"), out.getData());

        // From here on, startActivity throws when no activity matches. The pop-up client must
        // still report an unknown scheme as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(popUpShadow.getWebViewClient().shouldOverrideUrlLoading(popUp, request("unhandled-scheme://open")));
    }

    @Test
    public void siteLogosGetAnEmptyResponseAndOtherRequestsPassThrough() {
        launch();
        // Each logo address must get a response object whose data is null. Any other image, such
        // as the banner, gets null and loads normally.
        for (String logo : new String[] {"home-logo.png", "G9zJUR5W4f.png", "images/logo.png"}) {
            WebResourceResponse response = client.shouldInterceptRequest(page, request(HOME + logo));
            assertNotNull(logo, response);
            assertNull(logo, response.getData());
        }
        assertNull(client.shouldInterceptRequest(page, request(HOME + "images/banner.png")));
    }

    @Test
    public void backKeyGoesBackOnInnerPagesThenFinishesWithoutHistory() {
        launch();
        client.onPageStarted(page, HOME + "course/detail?id=7", null);
        // On an inner page with history, back calls goBack exactly once and the activity keeps
        // running.
        shadow.setCanGoBack(true);
        assertTrue(pressBack());
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Keys other than back are left unhandled.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        // Without history, back is still handled and finishes the activity.
        assertTrue(pressBack());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyFinishesOnTabPagesEvenWithHistory() {
        launch();
        // A work/index address counts as a tab page, so back finishes the activity even though
        // goBack is available.
        client.onPageStarted(page, HOME + "work/index?competeId=1", null);
        shadow.setCanGoBack(true);
        pressBack();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadow.getGoBackInvocations());
    }

    @Test
    public void gotoqqStartClearsTheMarginsOnResume() {
        start(new Intent().putExtra("gotoqq", true));
        client.onPageStarted(page, "https://m.beibei.com/", null);
        // With the gotoqq extra, pause then resume resets both margins, undoing the shop page's
        // shift.
        controller.pause().resume();
        assertEquals(0, params().topMargin);
        assertEquals(0, params().bottomMargin);
    }

    @Test
    public void qqBrowserLabelIsHiddenAfterALayoutChange() {
        launch();
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(label);
        // Idling the looper runs the pending layout pass, and the activity's reaction to it hides
        // the label.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, label.getVisibility());
    }
}
