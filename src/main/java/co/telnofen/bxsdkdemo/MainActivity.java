/*
 * Shows a web site full-screen in a Tencent X5 WebView, starting from the intent's "url" extra or
 * the constant start address. MyWeb is called once from onCreate. It installs a chrome client and
 * a page client, sets the page options and loads the first page, and from then on the clients
 * drive the screen. onPageStarted records the current address in url and shows the spinner, and
 * onReceivedError sets net_err. onPageFinished reads that flag to choose between the loaded page
 * and a tappable error panel, after injecting scripts that hide or reword page elements. onKeyDown
 * uses the recorded url to decide whether Back closes the activity or steps back in history.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebView webView;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Comes from the intent's "gotoqq" extra. When true, onResume clears the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    /**
     * Error flag for the current load: cleared in onPageStarted, set in onReceivedError and read
     * in onPageFinished.
     */
    private boolean net_err = false;
    /**
     * Address of the last page started, written by onPageStarted and matched by onKeyDown against
     * the top-level pages.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the url field, so the field stays empty until the first onPageStarted
        // call.
        String url = getIntent().getStringExtra("url");
        if (url == null) url = Contants.url;
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        MyWeb(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a negative top margin set in onPageStarted is zeroed each time
        // the activity returns. If the parent's params are not RelativeLayout params, the cast
        // throws and the catch only logs it.
        if (gotoqq) {
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Multiplies by screen density and rounds to the nearest pixel: 43 dp at density 3.0 gives
     * (int)(129 + 0.5) = 129 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * url_top is also captured by the page client as the page to reload after a non-web link has
     * been handed to another app.
     */
    private void MyWeb(final String url_top) {
        webChromeClient = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A page whose title is exactly this text counts as failed, so the error panel is
                // shown. net_err is not set here, so onPageFinished may hide the panel again.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                Log.e("ssssssss", "onCreateWindow");
                // Each new window gets a fresh WebView that is never added to the layout. Its
                // client sends any address it is asked to load to an ACTION_VIEW intent, so popups
                // open in another app rather than on this screen.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        // If no app can handle the address, startActivity throws and the link is
                        // only logged.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // Handing the new WebView back through resultMsg and returning true lets the
                // opening page's window request complete.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        // 启用localStorage 和 essionStorage
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Works together with onCreateWindow above. Without multiple-window support, window
        // requests would not reach that callback.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets http resources load inside https pages; the setting only exists from Android
            // 5.0 on.
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // This later call overrides the false set at the start of the block, so overview mode is
        // the one in effect.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        // Lets scripts open windows without a user tap; those requests then reach onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);
        // Runs on every layout pass of the whole window, so the label is hidden again whenever
        // views change. Matching is by contained text, and only the first view found is hidden.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 隐藏界面上的“QQ浏览器”标识
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Every address starting with http, https included, is loaded in this same
                // WebView. Returning true below stops the default loading from also running.
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);
                } else {
                    // Other schemes are passed to whatever app handles them, then url_top is
                    // reloaded. After 500 ms the history is cleared, so Back cannot return to the
                    // page that held the link. If startActivity throws, neither the reload nor the
                    // clearing happens.
                    try {
                        Log.e("ssssssss","clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                Log.e("ssssssss",s);
                // Records the address for onKeyDown and resets the error state, so each load
                // starts clean.
                url = s;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                // For this one exact address the WebView is shifted up by 43 dp, moving the page's
                // top strip off screen, and every other page gets a zero margin. Fresh
                // LayoutParams also drop any earlier bottomMargin.
                if (s.equals("https://m.beibei.com/")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = -dip2px(43);
                    webView.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    webView.setLayoutParams(lp);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // Only marks the failure here; the retry listener on the panel is attached in
                // onPageFinished.
                net_err = true;
            }

            // 拦截站点 logo 图片，返回空响应
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                String uri = webResourceRequest.getUrl().toString();
                // Matching is by substring anywhere in the full address, so these paths are
                // blocked on any host or with any query string.
                if (uri.contains("/home-logo.png")) {
                    return new WebResourceResponse();
                }
                if (uri.contains("/G9zJUR5W4f.png")) {
                    return new WebResourceResponse();
                }
                if (uri.contains("/images/logo.png")) {
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(view, webResourceRequest);

            }

            @Override
            public void onPageFinished(final WebView webView, final String s) {
                Log.e("ssssssss","onPageFinished");
                super.onPageFinished(webView, s);
                // Each script runs as a javascript: URL in the finished page. Scripts 1, 5 and 6
                // run on every page, while 3 and 2 run only on the two matched pages.
                webView.loadUrl(hideNodeByJs1());
                webView.loadUrl(hideNodeByJs5());
                // These checks compare the whole address exactly, so a login page with any other
                // ref value is left unchanged.
                if(s.equals("http://m.class-site.example/user/register")){
                    webView.loadUrl(hideNodeByJs3());
                }
                if(s.equals("http://m.class-site.example/user/login?ref=http://m.class-site.example/")){
                    webView.loadUrl(hideNodeByJs2());
                }
                webView.loadUrl(hideNodeByJs6());
                // On failure the panel becomes a retry button that reloads s, the address that
                // failed, not url_top. Each failed page replaces the previous listener.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(s);
                            Log.e("ssssssss","重新记载网页:"+s);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url_top);
    }


    /**
     * Builds a script that hides the fourth ul inside the first .mui-content element; index 3 is
     * zero-based.
     */
    public String hideNodeByJs(){
        return "javascript:(function() { var lis = document.querySelector('.mui-content').getElementsByTagName('ul')[3];"+"lis.style.display=\"none\";})()";
    }

    /**
     * Builds a script that hides the third li in the element with id J_bottombar.
     */
    public String hideNodeByJss(){
        return "javascript:(function() { var lis = document.getElementById('J_bottombar').getElementsByTagName('li')[2];"+"lis.style.display=\"none\";})()";
    }

    /**
     * querySelector returns only the first .home-logo element, so later matches stay visible.
     */
    public String hideNodeByJs1(){
        return "javascript:(function() { var temp = document.querySelector('.home-logo');"+"temp.style.display=\"none\";})()";
    }

    public String hideNodeByJs2(){
        // Replaces the text of the first .tipText element with a fixed notice.
        return "javascript:(function() { var temp = document.querySelector('.tipText');"+"temp.innerText=\"未注册过的手机将自动注册为星桥用户\";})()";
    }

    public String hideNodeByJs6(){
        return "javascript:(function() { var temp = document.querySelector('.logo');"+"temp.style.display='none';})()";
    }

    /**
     * Rewrites both the text and the target address of the #agreement link.
     */
    public String hideNodeByJs3(){
        return "javascript:(function() { var temp = document.getElementById('agreement');"+"temp.innerText=\"《星桥用户协议》\";temp.href=\"http://www.shop-site.example/wap/tmpl/member/document.html\";})()";
    }

    /**
     * Sets the text of the first .user-tip element to a fixed paragraph.
     */
    public String hideNodeByJs5(){
        return "javascript:(function() { var temp = document.querySelector('.user-tip');"+"temp.innerText=\"\n" +
                "        星桥学习会面向不同机构需求推出针对性的课程、活动或资源。为了让您获得更需要的内容，请您仔细填写所在单位的名称和类别。\n" +
                "    \";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On one of the listed top-level addresses, Back always closes the activity, even when
        // there is history. Elsewhere it steps back until history runs out and then closes. Other
        // keys go to the default handling, and its result is returned.
        boolean back_state = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("http://m.class-site.example/".equals(url) || "http://m.class-site.example/course/list".equals(url)
                    || "http://m.class-site.example/goods/index".equals(url) || "http://m.class-site.example/plan/list".equals(url)
                    || "http://m.class-site.example/work/index?competeId=1".equals(url)) {
                finish();
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        } else {
            back_state = super.onKeyDown(keyCode, event);
        }
        return back_state;
    }

    /**
     * obj is used as a regular expression with global and multiline flags, replacing every match
     * in the body HTML with target. Both values are pasted into double-quoted JS strings as-is, so
     * they must not contain unescaped quotes. Resetting innerHTML rebuilds every body node.
     */
    public String getReplaceAllInnerHTML(String obj, String target) {
        return "javascript:(function() { var nodeTemp = document.body;" + "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + obj + "\",\"gm\")," + "\"" + target + "\");" + "})()";
    }
}
