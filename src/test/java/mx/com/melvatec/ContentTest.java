package mx.com.melvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import mx.com.melvatec.utils.NativeCall;

/** Job 6: content opened from the page in ScormActivity, and the way back to the page. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    private static final String COURSE = "https://content.example/course/index.html";

    @Test
    public void openWebViewShowsContentAndCloseReturnsToPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = main.findViewById(100);
        Object bridge = shadowOf(page).getJavascriptInterface("NativeCall");
        ((NativeCall) bridge).openWebView(COURSE, true, "Close");

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        ScormActivity scorm = Robolectric.buildActivity(ScormActivity.class, started.intent).setup().get();
        WebView content = scorm.findViewById(R.id.crdv_webView);
        assertEquals(COURSE, shadowOf(content).getLastLoadedUrl());
        TextView close = scorm.findViewById(R.id.close_iv);
        assertEquals("Close", close.getText().toString());

        close.performClick();
        assertTrue(scorm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scorm).getResultCode());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:webviewclose();", shadowOf(page).getLastLoadedUrl());
        assertNotSame(bridge, shadowOf(page).getJavascriptInterface("NativeCall"));
        assertSame(main, NativeCall.activity);
    }
}
