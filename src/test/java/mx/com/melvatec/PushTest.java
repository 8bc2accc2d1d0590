/*
 * Checks the push wiring. A token refresh event has to reach RegistrationInstanceService, and the
 * service's token must end up both in shared preferences and in PushPlugin. Notification extras
 * that arrive in a new intent to MainActivity must be handed to PushPlugin.
 */
package mx.com.melvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.adobe.phonegap.push.PushPlugin;
import com.custom.push.RegistrationInstanceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token is stored and handed on; a notification's extras reach the push plugin. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenRefreshStoresTheTokenAndHandsItToPushPlugin() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // The event intent has to resolve to this service through the manifest, or the system
        // would never start it.
        assertEquals(RegistrationInstanceService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);

        Robolectric.buildService(RegistrationInstanceService.class, event).create().startCommand(0, 1);
        String token = app.getSharedPreferences("com.adobe.phonegap.push", 0).getString("registrationId", null);
        assertNotNull(token);
        assertEquals(token, PushPlugin.registrationId);
    }

    @Test
    public void newIntentWithExtrasHandsThemToPushPlugin() {
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(new Intent().putExtra("message", "Course due"));
        // cachedExtras is a static list that keeps entries from earlier calls in the process, so
        // only its last entry is checked.
        assertEquals("Course due", PushPlugin.cachedExtras.get(PushPlugin.cachedExtras.size() - 1).getString("message"));
    }
}
