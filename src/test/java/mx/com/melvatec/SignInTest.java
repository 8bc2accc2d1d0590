package mx.com.melvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mx.com.melvatec.utils.NativeCall;
import net.openid.appauth.AuthorizationManagementActivity;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign-in through AppAuth, the browser, and a loopback stand-in of the token endpoint. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String TOKEN_URI = "https://lms.example/u/7";
    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer tokenEndpoint = new MockWebServer();
    private ActivityController<AuthorizationManagementActivity> authorization;

    @Before
    public void setUp() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo view = new ResolveInfo();
        view.activityInfo = new ActivityInfo();
        view.activityInfo.packageName = browser.packageName;
        view.activityInfo.name = "Browser";
        view.filter = new IntentFilter(Intent.ACTION_VIEW);
        view.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        view.filter.addDataScheme("http");
        view.filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), view);

        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        tokenEndpoint.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        tokenEndpoint.start();
    }

    @After
    public void tearDown() {
        tokenEndpoint.close();
    }

    @Test
    public void pageSignInHandsTokenUriToPage() throws Exception {
        tokenEndpoint.enqueue(new MockResponse.Builder().addHeader("Content-Type", "application/json")
                .body("{\"access_token\":\"at\",\"token_type\":\"Bearer\",\"uri\":\"" + TOKEN_URI + "\"}").build());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = main.get().findViewById(100);
        openAppAuthFromPage(page);

        Uri request = browse(main.get());
        assertEquals("lms-client", request.getQueryParameter("client_id"));
        assertEquals("code", request.getQueryParameter("response_type"));
        assertEquals("melvatec://auth/", request.getQueryParameter("redirect_uri"));
        assertEquals("melvatec://auth/", request.getQueryParameter("amw_redirect"));
        assertEquals("lmsmobile", request.getQueryParameter("amw_clientapp"));
        assertEquals("en-gb", request.getQueryParameter("amw_lng"));
        assertEquals("query", request.getQueryParameter("response_mode"));

        main.newIntent(redirect(request));
        awaitTokenExchange();
        assertTrue(tokenEndpoint.takeRequest(5, TimeUnit.SECONDS).getBody().utf8().contains("code=abc"));
        assertEquals("javascript:getconnectidresponse('https\\u003a\\u002f\\u002flms\\u002eexample\\u002fu\\u002f7');",
                shadowOf(page).getLastLoadedUrl());
        assertEquals(TOKEN_URI, app.getSharedPreferences("AuthStatePreference", 0).getString("AUTH_STATE", null));
        assertTrue(shadowOf((Application) app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void failedTokenExchangeHandsNothingOn() throws Exception {
        tokenEndpoint.enqueue(new MockResponse.Builder().code(400).addHeader("Content-Type", "application/json")
                .body("{\"error\":\"invalid_grant\"}").build());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = main.get().findViewById(100);
        openAppAuthFromPage(page);

        main.newIntent(redirect(browse(main.get())));
        awaitTokenExchange();
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(app.getSharedPreferences("AuthStatePreference", 0).contains("AUTH_STATE"));
    }

    @Test
    public void mainActivity1SendsItsRequestAndTheResponseReachesMainActivity() {
        Activity signIn = Robolectric.buildActivity(MainActivity1.class, new Intent().putExtra("locale", "en")).setup().get();
        Uri request = browse(signIn);
        assertEquals("YOUR_CLIENT_ID", request.getQueryParameter("client_id"));
        assertEquals("code", request.getQueryParameter("response_type"));
        assertEquals("openid profile", request.getQueryParameter("scope"));

        Intent response = redirect(request);
        assertEquals("com.melvatec.appauth.HANDLE_AUTHORIZATION_RESPONSE", response.getAction());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(response, 0).activityInfo.name);
    }

    @Test
    public void mainActivity1WithOneCharacterLocaleSendsNothing() {
        Activity signIn = Robolectric.buildActivity(MainActivity1.class, new Intent().putExtra("locale", "e")).setup().get();
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    /** The page asks NativeCall to sign in, with the loopback token endpoint. */
    private void openAppAuthFromPage(WebView page) {
        ((NativeCall) shadowOf(page).getJavascriptInterface("NativeCall")).openAppAuth("en",
                "https://login.example/authorize", tokenEndpoint.url("/token").toString(), "lms-client");
    }

    /** AppAuth's activity opens the request in the browser; returns the request the browser got. */
    private Uri browse(Activity starter) {
        authorization = Robolectric.buildActivity(AuthorizationManagementActivity.class,
                shadowOf(starter).getNextStartedActivity()).setup();
        Intent browser = shadowOf(authorization.get()).getNextStartedActivity();
        authorization.pause().stop();
        assertEquals("com.example.browser", browser.getPackage());
        return browser.getData();
    }

    /** The browser's redirect reaches AppAuth's activity; returns the intent AppAuth sends on. */
    private Intent redirect(Uri request) {
        authorization.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app,
                Uri.parse("melvatec://auth/?code=abc&state=" + request.getQueryParameter("state")))).restart().resume();
        return shadowOf(authorization.get()).getNextStartedActivity();
    }

    /** Waits for AppAuth's token request, which runs on AsyncTask's serial executor, and its callback. */
    private static void awaitTokenExchange() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
