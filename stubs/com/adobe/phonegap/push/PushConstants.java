/*
 * Stand-in for phonegap-plugin-push's PushConstants (the served plugin needs Firebase classes that no served version
 * has): the app uses none of its constants.
 */
package com.adobe.phonegap.push;

public interface PushConstants {
}
