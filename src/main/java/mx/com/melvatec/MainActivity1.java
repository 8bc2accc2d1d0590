package mx.com.melvatec;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * MainActivity1.java
 * Purpose : This Activity starts the openID / OAuth authorization request and hands the resulting token uri back to MainActivity.
 */
public class MainActivity1 extends Activity {

    // below are shared preference keys which are used while storing authentication state. sharedPreference is used only for using between activity and servicecall
    private static final String SHARED_PREFERENCES_NAME = "AuthStatePreference";
    private static final String USED_INTENT = "USED_INTENT";
    private static final String AUTH_STATE = "AUTH_STATE";
    private static String LOG_TAG = "LmsAuth";

    AuthState mAuthState;




    MainApplication mMainApplication;

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // below is code for getting the locale passed with the intent
        String locale = getIntent().getExtras().getString("locale");

        // only start the authorization request when a locale is passed
        if (locale != null && locale.length() > 1) {
            mMainApplication = (MainApplication) getApplication();

            callAppAuthRequest();
            Log.i("hi", "openAppAuth oncreate called");
        }


    }


    /**
     * Handles the intent delivered back from the authorization service.
     *
     * @param intent represents the intent from the authorization service
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("hi", "openAppAuth onNewIntent called");
        checkIntent(intent);
    }

    /**
     * This is a utility method for checking the incoming {@link Intent} and if it contains
     * an unhandled Authorization Response, exchanges it for a token
     */
    private void checkIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (intent.getAction() != null && action != null) {
                if (action.equalsIgnoreCase("com.melvatec.appauth.HANDLE_AUTHORIZATION_RESPONSE")) {
                    if (!intent.hasExtra(USED_INTENT)) {
                        handleAuthorizationResponse(intent);
                        intent.putExtra(USED_INTENT, true);
                    }

                }
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        checkIntent(getIntent());
    }

    /**
     * Restores the persisted auth state into {@link #mAuthState}.
     */
    private void enablePostAuthorizationFlows() {
        mAuthState = restoreAuthState();

    }

    /**
     * Exchanges the code, for the {@link net.openid.appauth.TokenResponse}.
     *
     * @param intent represents the {@link Intent} from the Custom Tabs or the System Browser.
     */
    private void handleAuthorizationResponse(@NonNull Intent intent) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException error = AuthorizationException.fromIntent(intent);
        final AuthState authState = new AuthState(response, error);
        if (response != null) {
            Log.i(LOG_TAG, String.format("Handled Authorization Response %s ", authState.jsonSerializeString()));
            AuthorizationService service = new AuthorizationService(this);
            service.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException exception) {
                    if (exception != null) {
                        Log.w(LOG_TAG, "Token Exchange failed", exception);
                    } else {
                        if (tokenResponse != null) {
                            String uri = tokenResponse.additionalParameters.get("uri");
                            Log.i("hi", "URI---" + uri);
                            authState.getAccessToken();
                            authState.getRefreshToken();
                            authState.update(tokenResponse, exception);
                            persistAuthState(uri);
                            Log.i(LOG_TAG, "openAppAuth Token Response received");

                            // hand the token uri to MainActivity
                            Intent intent = new Intent("TOKEN_URI");
                            intent.putExtra("authState", uri);
                            LocalBroadcastManager.getInstance(MainActivity1.this).sendBroadcast(intent);

                            finish();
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
        getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString(AUTH_STATE, authState)
                .commit();
        enablePostAuthorizationFlows();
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
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                return AuthState.jsonDeserialize(jsonString);
            } catch (JSONException jsonException) {
                // not a valid auth state; fall through to null
            }
        }
        return null;

    }

    /**
     * Uses an intent to invoke the Authorization request.
     */
    private void callAppAuthRequest() {
        Uri redirectUri = Uri.parse("melvatec://auth/");

        String clientId = "YOUR_CLIENT_ID";
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse("https://api-ts.global.example/rest/oauth2/v1/authorize"), Uri.parse("https://api-ts.global.example/rest/oauth2/v1/token"));
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration, clientId, ResponseTypeValues.CODE, redirectUri);

        // additional parameters expected by the authorization server
        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("amw_clientapp", "lmsmobile");
        additionalParameters.put("amw_lng", "en-gb");
        additionalParameters.put("amw_redirect", redirectUri.toString());
        builder.setAdditionalParameters(additionalParameters);
        builder.setResponseMode("query");
        builder.setScopes("openid profile");
        AuthorizationRequest request = builder.build();

        AuthorizationService authorizationService = new AuthorizationService(this);
        String action = "com.melvatec.appauth.HANDLE_AUTHORIZATION_RESPONSE";
        Intent postAuthorizationIntent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, request.hashCode(), postAuthorizationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        authorizationService.performAuthorizationRequest(request, pendingIntent);
    }

    /**
     * An example listener for taking the user through a sign-in flow.
     */
    public static class AuthorizeListener implements View.OnClickListener {
        public AuthorizeListener() {
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * An example listener for sign-out.
     */
    public static class SignOutListener implements View.OnClickListener {
        @NonNull
        private final MainActivity mMainActivity;

        public SignOutListener(@NonNull MainActivity mainActivity) {
            mMainActivity = mainActivity;
        }

        @Override
        public void onClick(View view) {

        }
    }
}
