/*
 * Drives the NativeCall bridge that MainActivity registers on its web view, calling its methods
 * directly as the page would. Each test checks the effect through Robolectric shadows: the
 * javascript: URL loaded back into the page, the activities started, the toasts shown or the
 * notifications left. JUnit builds a new instance for each test, so each test gets a fresh
 * MainActivity from the field initialisers and no activity state carries over between tests.
 */
package mx.com.melvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import mx.com.melvatec.utils.NativeCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the page asks of NativeCall on MainActivity's web view. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallTest {

    /** getFolderSize takes the path after file:/// from the working folder, which is / on Android. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder(new File("target"));
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView page = main.findViewById(100);
    private final NativeCall nativeCall = (NativeCall) shadowOf(page).getJavascriptInterface("NativeCall");

    @Test
    public void checkPermissionsHandsTheAnswerToThePage() {
        nativeCall.checkPermissions();
        // The request code is read back from the recorded request rather than written here, so the
        // test does not depend on its value.
        int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:getdownloadresponse('false');", shadowOf(page).getLastLoadedUrl());

        // Once the permission is granted, the test expects 'true' without any result being fed
        // back to the activity.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        nativeCall.checkPermissions();
        assertEquals("javascript:getdownloadresponse('true');", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void getFolderSizeAddsTheFilesBelowTheFolder() throws Exception {
        Files.write(folder.newFile("a.zip").toPath(), new byte[300]);
        Files.write(new File(folder.newFolder("course"), "b.mp4").toPath(), new byte[45]);

        // The two files hold 300 and 45 bytes, one of them inside a subfolder, so the expected
        // total of 345 shows that nested files are counted.
        nativeCall.getFolderSize("file:///" + folder.getRoot().getPath());
        assertEquals("javascript:var event = new CustomEvent(\"gotFolderSize\"); window.folderSize = 345; window.dispatchEvent(event);",
                shadowOf(page).getLastLoadedUrl());
        // A path that does not exist reports 0 rather than failing.
        nativeCall.getFolderSize("file:///" + folder.getRoot().getPath() + "/missing");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("window.folderSize = 0;"));
    }

    @Test
    public void startNewActivityOpensInstalledAppElseItsStorePage() {
        // This app's own package is installed, so its launch activity, MainActivity, is expected
        // to start.
        nativeCall.startNewActivity("mx.com.melvatec");
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        nativeCall.startNewActivity("com.example.missing");
        assertEquals(Uri.parse("market://details?id=com.example.missing"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void browserAndMarketWindowOpenTheUrl() {
        // Drops activities started during setup, so the empty-url check sees only what openBrowser
        // starts.
        shadowOf(main).clearNextStartedActivities();
        nativeCall.openBrowser("");
        assertNull(shadowOf(main).getNextStartedActivity());
        nativeCall.openBrowser("https://news.example/today");
        assertEquals(Uri.parse("https://news.example/today"), shadowOf(main).getNextStartedActivity().getData());
        nativeCall.openMarketWindow("https://store.example/app");
        assertEquals(Uri.parse("https://store.example/app"), shadowOf(main).getNextStartedActivity().getData());

        // From here Robolectric throws ActivityNotFoundException when no activity matches an
        // intent, and the test expects that to become a toast.
        shadowOf(main.getApplication()).checkActivities(true);
        nativeCall.openMarketWindow("https://store.example/app");
        assertEquals("Unable to Connect Try Again...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsAreCancelledByIdOrAll() {
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(34567, new Notification());
        notifications.notify(12, new Notification());
        notifications.notify(13, new Notification());

        // The test expects the long id string and "12" together to leave only notification 13.
        nativeCall.deleteNotificationFromBg("1765900034567");
        nativeCall.deleteNotificationFromBg("12");
        assertNull(shadowOf(notifications).getNotification(34567));
        assertNull(shadowOf(notifications).getNotification(12));
        assertEquals(1, shadowOf(notifications).size());

        nativeCall.cancelAllNotificationFromBg();
        assertEquals(0, shadowOf(notifications).size());
    }
}
