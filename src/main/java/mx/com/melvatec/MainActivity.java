/*
 * Hosts the Cordova web app and passes native events into its JavaScript. Deep links, OAuth
 * authorization responses and local broadcasts all end in webView.loadUrl calls to page functions,
 * and each passed value goes through escapeJsString first. An authorization code is exchanged for
 * tokens asynchronously; the callback stores the returned uri and sends a local TOKEN_URI
 * broadcast, which TokenUriReceiver turns into a page call. The USED_INTENT extra marks an intent
 * as handled, because onCreate, onStart and onNewIntent can each see the same intent. Both
 * receivers are registered in onCreate and unregistered in onDestroy.
 */
package mx.com.melvatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.adobe.phonegap.push.PushPlugin;

import java.util.HashMap;

import mx.com.melvatec.utils.AppConstants;
import mx.com.melvatec.utils.NativeCall;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;

/**
 * MainActivity.java
 * Purpose : This Activity will use for calling openID an OAuth for authenticating user.
 */

public class MainActivity extends CordovaActivity {
    // below are shared preference keys which are used while storing authentication state. sharedPreference is used only for using between activity and servicecall
    private static final String SHARED_PREFERENCES_NAME = "AuthStatePreference";
    /**
     * Extra put on an intent once it has been acted on; checkIntent and deepLinking test it so a
     * repeated lifecycle callback skips that intent.
     */
    private static final String USED_INTENT = "USED_INTENT";
    /**
     * Key that persistAuthState writes the token uri under and that restoreAuthState and
     * clearAuthState read or remove.
     */
    private static final String AUTH_STATE = "AUTH_STATE";
    private static String LOG_TAG = "LmsAuth";
    /**
     * Receives the token uri after a successful code exchange.
     */
    private TokenUriReceiver mTokenUriReceiver;
    AuthState mAuthState;
    /**
     * Receives SEND_URL broadcasts and forwards their url extra to the page.
     */
    private UrlReceiver mUrlReceiver;
    /**
     * Assigned in onCreate from the Cordova engine; every call into page JavaScript goes through
     * it.
     */
    private WebView webView;

    MainApplication mMainApplication;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading the launch URL first sets up the Cordova view that appView.getEngine() below
        // relies on.
        loadUrl(launchUrl);

        mTokenUriReceiver = new TokenUriReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mTokenUriReceiver, new IntentFilter("TOKEN_URI"));
        webView = (WebView) appView.getEngine().getView();
        webView.addJavascriptInterface(new NativeCall(this, webView), "NativeCall");

        mUrlReceiver = new UrlReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mUrlReceiver, new IntentFilter("SEND_URL"));


        // The callback receives a map from permission name to status, delivered once
        // onRequestPermissionsResult forwards the system result.
        PermissionUtils.getInstance().grantPermission(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtils.Callback() {
            @Override
            public void onFinish(HashMap<String, Integer> permissionsStatusMap) {
                int writeExternalStoragePermissionStatus = permissionsStatusMap.get("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        });

        // A VIEW launch is routed as a deep link now; onStart sees the same intent later, but the
        // USED_INTENT mark set by deepLinking stops a second delivery.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
            deepLinking(getIntent(), true);
        }
    }

    /**
     * This Broadcast is used for sending callback data to the html page
     */
    private class TokenUriReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("TOKEN_URI")) {
                String authState = intent.getStringExtra("authState");
                // The uri is escaped so quotes or line breaks in it cannot end the single-quoted
                // literal.
                webView.loadUrl("javascript:getconnectidresponse('" + escapeJsString(authState) + "');");
            }

        }
    }


    /**
     * Dispatches by action: an authorization response is exchanged once and then marked, and a
     * VIEW intent goes to deepLinking, which keeps its own once-only mark.
     */
    private void checkIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (intent.getAction() != null && action != null) {
                if (action.equalsIgnoreCase("com.melvatec.appauth.HANDLE_AUTHORIZATION_RESPONSE")) {
                    if (!intent.hasExtra(USED_INTENT)) {
                        handleAuthorizationResponse(intent);
                        // The mark is set after the asynchronous exchange has started, so a later
                        // onStart with the same intent does not send the code again.
                        intent.putExtra(USED_INTENT, true);
                    }

                } else if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                    deepLinking(intent, false);
                }
            }
        }


    }


    private void deepLinking(Intent intent, boolean fromSplashScreen) {
        // each link is handed on once, though onCreate, onStart and onNewIntent all pass it here
        if (intent.hasExtra(USED_INTENT)) {
            return;
        }
        intent.putExtra(USED_INTENT, true);
        // Hosts come in groups of dev, qa and production names; no host appears in two groups, so
        // at most one block below runs. A match saves the full link under AppConstants.URL and
        // hands it to the page's deeplinkingdata function.
        if (intent.getData() != null && (intent.getData().getHost().equalsIgnoreCase("lms-dev.academy.example") || intent.getData().getHost().equalsIgnoreCase("lms-qa.academy.example") || intent.getData().getHost().equalsIgnoreCase("lms.academy.example"))) {
            getSharedPreferences(AppConstants.AMWAY_PREFERENCE, MODE_PRIVATE).edit().putString(AppConstants.URL, intent.getData().toString()).apply();
            webView.loadUrl("javascript:deeplinkingdata('" + escapeJsString(String.valueOf(intent.getData())) + "');");
        }
        if (intent.getData() != null && (intent.getData().getHost().equalsIgnoreCase("www-dev.learning.example") || intent.getData().getHost().equalsIgnoreCase("www-qa.learning.example") || intent.getData().getHost().equalsIgnoreCase("www.learning.example"))) {
            getSharedPreferences(AppConstants.AMWAY_PREFERENCE, MODE_PRIVATE).edit().putString(AppConstants.URL, intent.getData().toString()).apply();
            webView.loadUrl("javascript:deeplinkingdata('" + escapeJsString(String.valueOf(intent.getData())) + "');");
        }
        if (intent.getData() != null && (intent.getData().getHost().equalsIgnoreCase("www-dev.university.example") || intent.getData().getHost().equalsIgnoreCase("www-qa.university.example") || intent.getData().getHost().equalsIgnoreCase("www.university.example"))) {
            getSharedPreferences(AppConstants.AMWAY_PREFERENCE, MODE_PRIVATE).edit().putString(AppConstants.URL, intent.getData().toString()).apply();
            webView.loadUrl("javascript:deeplinkingdata('" + escapeJsString(String.valueOf(intent.getData())) + "');");

        }
        if (intent.getData() != null && (intent.getData().getHost().equalsIgnoreCase("sea-dev.university.example") || intent.getData().getHost().equalsIgnoreCase("sea-qa.university.example") || intent.getData().getHost().equalsIgnoreCase("sea.university.example"))) {
            getSharedPreferences(AppConstants.AMWAY_PREFERENCE, MODE_PRIVATE).edit().putString(AppConstants.URL, intent.getData().toString()).apply();
            webView.loadUrl("javascript:deeplinkingdata('" + escapeJsString(String.valueOf(intent.getData())) + "');");
        }
        // This group lists two hosts instead of three but is handled the same way.
        if (intent.getData() != null && (intent.getData().getHost().equalsIgnoreCase("learning-cn.qa.intranet.example") || intent.getData().getHost().equalsIgnoreCase("www.edu-cn.example"))) {
            getSharedPreferences(AppConstants.AMWAY_PREFERENCE, MODE_PRIVATE).edit().putString(AppConstants.URL, intent.getData().toString()).apply();
            webView.loadUrl("javascript:deeplinkingdata('" + escapeJsString(String.valueOf(intent.getData())) + "');");
        }
    }

    /**
     * Encodes a value so that it can be placed inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        // String.valueOf turns a null input into the text null, so the result is never null.
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                out.append(c);
            } else {
                // Four lowercase hex digits cover any char value, since a Java char is 16 bits; a
                // surrogate pair becomes two escapes.
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just the first, so the USED_INTENT marks are what keep an
        // intent from being handled twice.
        checkIntent(getIntent());
    }

    /**
     * Exchanges the code, for the {@link TokenResponse}.
     *
     * @param intent represents the {@link Intent} from the Custom Tabs or the System Browser.
     */
    private void handleAuthorizationResponse(@NonNull Intent intent) {
        // Both fromIntent calls return null when their extra is absent; with no response nothing
        // further happens, even when an error is present.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        final AuthState authState = new AuthState(response, error);
        if (response != null) {
            Log.i(LOG_TAG, String.format("Handled Authorization Response %s ", authState.jsonSerializeString()));
            AuthorizationService service = new AuthorizationService(this);
            // The exchange runs asynchronously; storing and broadcasting happen only inside the
            // callback below.
            service.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException exception) {
                    if (exception != null) {
                        Log.w(LOG_TAG, "Token Exchange failed", exception);
                    } else {
                        if (tokenResponse != null) {
                            // Map.get gives null when the server omits the uri parameter.
                            String uri = tokenResponse.additionalParameters.get("uri");
                            Log.i("hi", "URI---" + uri);
                            authState.getAccessToken();
                            authState.getRefreshToken();
                            authState.update(tokenResponse, exception);
                            persistAuthState(uri);
                            Log.i(LOG_TAG, "openAppAuth Token Response received");

                            // Delivered locally to this activity's TokenUriReceiver, which passes
                            // the uri to the page's getconnectidresponse function.
                            Intent intent = new Intent("TOKEN_URI");
                            intent.putExtra("authState", uri);
                            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                        }
                    }
                }
            });
        }
    }


    /**
     * Persists the token uri to the shared preferences.
     */
    private void persistAuthState(@NonNull String authState) {
        // commit writes synchronously, unlike the apply in clearAuthState, so the value is stored
        // before the broadcast is sent.
        getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString(AUTH_STATE, authState)
                .commit();

    }

    /**
     * Removes the persisted auth state from the shared preferences.
     */
    private void clearAuthState() {
        getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .remove(AUTH_STATE)
                .apply();

    }

    /**
     * Obtains the encoded {@link AuthState} if persisted.
     */
    @Nullable
    private AuthState restoreAuthState() {
        String jsonString = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .getString(AUTH_STATE, null);
        // A missing or empty value and text that fails to parse as an AuthState both give null.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                return AuthState.jsonDeserialize(jsonString);
            } catch (JSONException jsonException) {
                // not a valid auth state; fall through to null
            }
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            // Extras of any intent delivered to the running activity go to the push plugin before
            // the intent is dispatched.
            PushPlugin.sendExtras(intent.getExtras());
        }
        // checkIntent already sends VIEW intents to deepLinking, so the call below finds
        // USED_INTENT set and returns at once.
        checkIntent(intent);

        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            deepLinking(intent, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 100 calls the page's webviewclose function and
        // registers NativeCall again.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                webView.loadUrl("javascript:webviewclose();");
                webView.addJavascriptInterface(new NativeCall(this, webView), "NativeCall");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionUtils can run the callback given in onCreate.
        PermissionUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        // Both receivers are removed before teardown, since LocalBroadcastManager keeps references
        // to registered receivers until they are unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUrlReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenUriReceiver);
        super.onDestroy();
    }

    private class UrlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String urlpath = intent.getStringExtra("url");
            StringBuilder javascript = new StringBuilder();
            javascript.append("window.WMP.setPolyfillAllTouches( " + urlpath + " );");
            Log.d("hi--", " " + javascript);

            // A missing url extra reaches the page as the escaped text null.
            webView.loadUrl("javascript:getwebviewresponse('" + escapeJsString(urlpath) + "');");

        }
    }


}
