package mx.com.melvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import mx.com.melvatec.utils.NativeCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Content and PDFs opened from the page, and the way back to it. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    private static final String COURSE = "https://content.example/course/index.html";
    private static final String PAGE_TWO = "https://content.example/course/two.html";
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView page = main.findViewById(100);

    private static NativeCall bridge(WebView webView) {
        return (NativeCall) shadowOf(webView).getJavascriptInterface("NativeCall");
    }

    /** The page opens the url; returns the ScormActivity started for result 100. */
    private ScormActivity open(String url) {
        bridge(page).openWebView(url, true, "Close");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        return Robolectric.buildActivity(ScormActivity.class, started.intent).setup().get();
    }

    @Test
    public void contentOpensMovesInItsHistoryAndClosesBackToPage() {
        Object pageBridge = bridge(page);
        ScormActivity scorm = open(COURSE);
        ShadowWebView content = shadowOf((WebView) scorm.findViewById(R.id.crdv_webView));
        assertEquals(COURSE, content.getLastLoadedUrl());
        TextView close = scorm.findViewById(R.id.close_iv);
        assertEquals("Close", close.getText().toString());

        content.pushEntryToHistory(COURSE);
        content.pushEntryToHistory(PAGE_TWO);
        scorm.findViewById(R.id.back_btn).performClick();
        assertEquals(1, content.getGoBackInvocations());
        scorm.findViewById(R.id.forward_btn).performClick();
        assertEquals(1, content.getGoForwardInvocations());

        close.performClick();
        assertTrue(scorm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scorm).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, ScormActivity.class), Activity.RESULT_OK, null);
        assertEquals("javascript:webviewclose();", shadowOf(page).getLastLoadedUrl());
        assertNotSame(pageBridge, bridge(page));
    }

    @Test
    public void backKeyGoesBackInContentThenClosesIt() {
        ScormActivity scorm = open(COURSE);
        ShadowWebView content = shadowOf((WebView) scorm.findViewById(R.id.crdv_webView));
        content.pushEntryToHistory(COURSE);
        content.pushEntryToHistory(PAGE_TWO);

        scorm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, content.getGoBackInvocations());
        assertFalse(scorm.isFinishing());

        scorm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(scorm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scorm).getResultCode());
    }

    @Test
    public void pdfOpensThroughFileProviderElseToastSaysNoViewer() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/guide.pdf");
        assertTrue(pdf.getParentFile().mkdirs() && pdf.createNewFile());

        bridge(page).openWebView(pdf.getPath(), false, "Close");
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content://mx.com.melvatec.provider/external_files/Download/guide.pdf", viewer.getData().toString());

        shadowOf(main.getApplication()).checkActivities(true);
        bridge(page).openWebView(pdf.getPath(), false, "Close");
        assertEquals("No PDF application found", ShadowToast.getTextOfLatestToast());

        bridge(page).openWebView("https://docs.example/guide.pdf", false, "Close");
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getUrlFromContentClosesItAndHandsUrlToPage() {
        ScormActivity scorm = open(COURSE);
        bridge((WebView) scorm.findViewById(R.id.crdv_webView)).getURL("https://content.example/done");
        assertTrue(scorm.isFinishing());

        shadowOf(Looper.getMainLooper()).idle();
        String urlOnPage = "javascript:getwebviewresponse('https\\u003a\\u002f\\u002fcontent\\u002eexample\\u002fdone');";
        assertEquals(urlOnPage, shadowOf(page).getLastLoadedUrl());

        // a SEND_URL broadcast from outside the app is not handed on
        main.sendBroadcast(new Intent("SEND_URL").putExtra("url", "https://other.example/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(urlOnPage, shadowOf(page).getLastLoadedUrl());

        // the content closed with no result; the page's bridge still starts from MainActivity
        bridge(page).openWebView(COURSE, true, "Close");
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
