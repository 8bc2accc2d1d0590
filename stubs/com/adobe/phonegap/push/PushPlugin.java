/*
 * Stand-in for phonegap-plugin-push's PushPlugin (the served plugin needs Firebase classes that no served version
 * has, and its setRegistrationID is not public): it keeps the registration id and the notification extras handed to
 * it, for the page to read.
 */
package com.adobe.phonegap.push;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PushPlugin {

    public static String registrationId;
    public static final List<Bundle> cachedExtras = new ArrayList<>();

    public static void sendExtras(Bundle extras) {
        cachedExtras.add(extras);
    }

    public static void setRegistrationID(String token) {
        registrationId = token;
    }
}
