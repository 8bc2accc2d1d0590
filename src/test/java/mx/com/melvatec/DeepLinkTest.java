package mx.com.melvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import mx.com.melvatec.utils.AppConstants;
import mx.com.melvatec.utils.NativeCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Deep links handed to the page and kept for it. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static final String COURSE_LINK = "https://lms.academy.example/course/42";
    private static final String NEWS_LINK = "https://www.edu-cn.example/news";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = app.getSharedPreferences(AppConstants.AMWAY_PREFERENCE, 0);

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void linksOfListedHostsReachThePageAtStartAndWhileRunning() {
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view(COURSE_LINK), 0).activityInfo.name);
        assertTrue(app.getPackageManager().queryIntentActivities(view("https://other.example/course/42"), 0).isEmpty());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view(COURSE_LINK)).setup();
        WebView page = main.get().findViewById(100);
        assertEquals("javascript:deeplinkingdata('https\\u003a\\u002f\\u002flms\\u002eacademy\\u002eexample\\u002fcourse\\u002f42');",
                shadowOf(page).getLastLoadedUrl());
        assertEquals(COURSE_LINK, stored.getString(AppConstants.URL, null));

        String newsOnPage = "javascript:deeplinkingdata('https\\u003a\\u002f\\u002fwww\\u002eedu\\u002dcn\\u002eexample\\u002fnews');";
        main.newIntent(view(NEWS_LINK));
        assertEquals(newsOnPage, shadowOf(page).getLastLoadedUrl());
        assertEquals(NEWS_LINK, stored.getString(AppConstants.URL, null));

        main.newIntent(view("https://other.example/course/42"));
        assertEquals(newsOnPage, shadowOf(page).getLastLoadedUrl());
        assertEquals(NEWS_LINK, stored.getString(AppConstants.URL, null));
    }

    @Test
    public void pageReadsAndClearsTheStoredLink() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view(COURSE_LINK)).setup();
        NativeCall nativeCall = (NativeCall) shadowOf((WebView) main.get().findViewById(100)).getJavascriptInterface("NativeCall");

        assertEquals(COURSE_LINK, nativeCall.getActivityUrl());
        nativeCall.clearActivityUrl();
        assertEquals("", nativeCall.getActivityUrl());

        // back in the foreground later, the link that started the app is not stored again
        main.pause().stop().restart().resume();
        assertEquals("", nativeCall.getActivityUrl());
    }
}
