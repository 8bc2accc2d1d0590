/*
 * Stand-in for Firebase's FirebaseApp (the push service can't be reached here): only the member the app calls.
 * There is nothing to set up: FirebaseInstanceId makes its token on the device.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static void initializeApp(Context context) {
    }
}
