/*
 * Runs on each Firebase token refresh: it initializes Firebase, reads the current instance token,
 * then passes it in order to shared preferences, to the error log and to PushPlugin as its
 * registration ID.
 */
package com.custom.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adobe.phonegap.push.PushConstants;
import com.adobe.phonegap.push.PushPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RegistrationInstanceService extends FirebaseInstanceIdService implements PushConstants {
    private final static String TAG = RegistrationInstanceService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        FirebaseApp.initializeApp(getApplicationContext());
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        storeRegIdInPref(refreshedToken);
        sendRegistrationToServer(refreshedToken);
        PushPlugin.setRegistrationID(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
        Log.e(TAG, "sendRegistrationToServer: " + refreshedToken);
    }

    private void storeRegIdInPref(String refreshedToken) {
        // Writes under key registrationId in the preference file named after the push plugin
        // package; commit is synchronous, so the token is stored before PushPlugin receives it.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.adobe.phonegap.push", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("registrationId", refreshedToken);
        editor.commit();
    }
}
