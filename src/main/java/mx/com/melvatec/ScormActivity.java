/*
 * Hosts a Cordova web view inside a fixed layout and shows one page in it, with close, back and
 * forward buttons around it. onCreate sets the layout, lets init() build the engine through
 * makeWebView and createViews, and loads the URL from the launching intent. It then tunes the
 * underlying WebView: zoom, scroll bars, a viewport mode chosen by the responsive flag, cookies,
 * and a NativeCall bridge the page's JavaScript can call. The button handlers, onBackPressed and
 * onKeyDown all share the webView field to move through page history, and the back paths close the
 * screen with RESULT_OK once no history is left.
 */
package mx.com.melvatec;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import mx.com.melvatec.utils.AppConstants;
import mx.com.melvatec.utils.NativeCall;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Listens for its own button clicks and implements AppConstants to read the intent extra keys
 * without qualification.
 */
public class ScormActivity extends CordovaActivity implements View.OnClickListener, AppConstants {


    /**
     * The engine's own WebView, cached in onCreate; it is null until then, so the navigation
     * handlers rely on onCreate having run.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init(), because makeWebView looks up the SystemWebView
        // inside it with findViewById.
        setContentView(R.layout.scorm_webview);
        init();
        loadUrl(getIntent().getStringExtra(URL));
        TextView txtCloseWebview = findViewById(R.id.close_iv);
        txtCloseWebview.setText(getIntent().getStringExtra(BTN_NAME));
        txtCloseWebview.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.forward_btn).setOnClickListener(this);


        webView = (WebView) appView.getEngine().getView();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Exposes a NativeCall instance to page scripts as the global object NativeCall, so its
        // @JavascriptInterface methods become callable from JavaScript.
        webView.addJavascriptInterface(new NativeCall(this, webView), "NativeCall");

        // A responsive page is laid out at device width without zooming out; otherwise a wide
        // viewport is used and the page is zoomed out to fit. A missing extra counts as false.
        if (getIntent().getBooleanExtra(IS_RESPONSIVE, false)) {
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
        } else {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie control only exists from API 21, so older devices keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

    }

    @JavascriptInterface
    public void onData(String xml) {
    }

    @Override
    protected CordovaWebView makeWebView() {
        // Wraps the SystemWebView declared in the layout instead of letting Cordova create a new
        // view.
        SystemWebView webView = findViewById(R.id.crdv_webView);
        return new CordovaWebViewImpl(new SystemWebViewEngine(webView));
    }

    @Override
    protected void createViews() {
        // Add preference for background color
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }
        // Gives the web view focus so the page receives key and touch input right away.
        appView.getView().requestFocusFromTouch();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.close_iv:
                // RESULT_OK goes back to the caller's onActivityResult; NativeCall starts this
                // screen with request code 100.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.forward_btn:
                // Moving forward re-enables back. When there is no forward history, only this
                // button is disabled, and it is enabled again only after back is used.
                if (webView.canGoForward()) {
                    webView.goForward();
                    findViewById(R.id.back_btn).setEnabled(true);
                } else {
                    findViewById(R.id.forward_btn).setEnabled(false);
                }
                break;

            case R.id.back_btn:
                if (webView.canGoBack()) {
                    webView.goBack();
                    findViewById(R.id.forward_btn).setEnabled(true);
                } else {
                    findViewById(R.id.back_btn).setEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the PermissionUtils singleton so callbacks registered through
        // grantPermission, such as the one in NativeCall.checkPermissions, get the outcome.
        PermissionUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_OK);
            finish();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed by returning true: it either steps back in the page
        // history or closes the screen. All other keys go to Cordova.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }


    private void callWebView(final boolean isBack) {

        // Runs on the UI thread, because loadUrl on a WebView must be called there; the script
        // calls the page's window.webviewNavigations function.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.webviewNavigations();");
            }
        });
    }
}
