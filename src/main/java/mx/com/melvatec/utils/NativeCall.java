/*
 * Bridges page JavaScript to native Android. Each @JavascriptInterface method is called from the
 * web page and runs a native action. Where the page needs an answer and cannot take a return
 * value, the answer is sent back by loading a javascript: URL into the stored WebView on the UI
 * thread. The actions cover a storage permission check, reading and clearing a saved URL in shared
 * preferences, opening pages in ScormActivity or PDFs through a FileProvider, launching apps and
 * links, measuring a folder, cancelling notifications and starting an OAuth authorization-code
 * request with AppAuth. The activity passed in is the context for all of them.
 */
package mx.com.melvatec.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import mx.com.melvatec.PermissionUtils;
import mx.com.melvatec.ScormActivity;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

public class NativeCall implements AppConstants {

    /**
     * Context for preferences, intents, toasts and system services, and the thread target for
     * runOnUiThread.
     */
    public Activity activity;
    /**
     * The WebView that answers are injected into; it should be the same view this object is
     * registered on, or the callbacks reach a different page.
     */
    WebView webView;

    public NativeCall(final Activity activity, WebView view) {
        this.activity = activity;
        webView = view;
    }

    @JavascriptInterface
    public void checkPermissions() {
        // On API 23 and above the result arrives later through the PermissionUtils callback. Below
        // that, permissions are granted at install time, so true is reported at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PermissionUtils.getInstance().grantPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionUtils.Callback() {
                    @Override
                    public void onFinish(HashMap<String, Integer> permissionsStatusMap) {
                        Integer permission = permissionsStatusMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        returnPermissionStatus(permission == 1);
                    }
                });
        } else {
            returnPermissionStatus(true);
        }
    }

    @JavascriptInterface
    public String getActivityUrl() {
        // Returns an empty string when nothing is stored, which is also what clearActivityUrl
        // writes, so the page cannot tell a cleared value from a missing one.
        return activity.getSharedPreferences(AMWAY_PREFERENCE, Context.MODE_PRIVATE).getString(URL, "");

    }

    @JavascriptInterface
    public void clearActivityUrl() {
        activity.getSharedPreferences(AMWAY_PREFERENCE, Context.MODE_PRIVATE).edit().putString(URL, "").apply();

    }

    /**
     * Bridge methods run on a WebView background thread, so the reply is posted to the UI thread.
     * The page receives the boolean as the string 'true' or 'false' through its global
     * getdownloadresponse function.
     */
    private void returnPermissionStatus(final boolean status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:getdownloadresponse('" + status + "');");
            }
        });
    }

    @JavascriptInterface
    public void openWebView(String url, boolean isResponsive, String btnName) {

        Log.d("hi", "url===" + url);
        // Any URL that contains ".pdf" anywhere, not only at the end, goes to the PDF viewer
        // instead of a new web screen.
        if(url.contains(PDF_EXTENSION)) {
            openPDF(url);
        }else {
            final Intent intent = new Intent(activity, ScormActivity.class);
            intent.putExtra(URL, url);
            intent.putExtra(IS_RESPONSIVE, isResponsive);
            intent.putExtra(BTN_NAME, btnName);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Request code 100 pairs with the RESULT_OK that ScormActivity returns when it
                    // closes.
                    activity.startActivityForResult(intent,100);
                }
            });
        }
    }


    @JavascriptInterface
    public void startNewActivity(String packagename) {
        // Launches the app if it is installed; otherwise it opens the app's store details page.
        // NEW_TASK is added for both cases.
        Intent i = activity.getPackageManager().getLaunchIntentForPackage(packagename);
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);

            i.setData(Uri.parse("market://details?id="+packagename));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void openAppAuth(String locale, String authurl, String tokenurl, String clientid) {
        Log.i("hi", "openAppAuth method called");
        callAppAuthRequest(activity, authurl, tokenurl, clientid);
    }

    @JavascriptInterface
    public void getURL(String data) {
        Log.d("hi", "url===" + data);
        // The hosting activity is finished first. The URL then goes as a local SEND_URL broadcast
        // under the "url" key, which only receivers registered in this process get.
        activity.finish();
        Intent intent = new Intent("SEND_URL");
        intent.putExtra("url", data);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public void openPDF(String filePath) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // The file must lie under a path the FileProvider with authority packageName +
            // ".provider" is set up for. Otherwise getUriForFile throws IllegalArgumentException,
            // which the generic catch turns into the "Unknown error" toast.
            pdfIntent.setDataAndType(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(filePath)), "application/pdf");
            activity.startActivity(pdfIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(activity, "No PDF application found", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Unknown error", Toast.LENGTH_SHORT).show();
        }
    }


    @JavascriptInterface
    public void getFolderSize(String folderPath) {
        long filesize = 0;
        Stack<File> dirlist = new Stack<File>();
        dirlist.clear();
        // The path used is the text after the first "///" and before any later one; input without
        // "///" throws ArrayIndexOutOfBoundsException here.
        dirlist.push(new File(folderPath.split("///")[1]));

        // Walks the tree with an explicit stack instead of recursion. listFiles returns null for a
        // file or unreadable folder, which is skipped. Only regular file lengths are summed.
        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();
            File[] filelist = dirCurrent.listFiles();
            if (filelist == null) continue;
            for (File f : filelist) {
                if (f.isDirectory())
                    dirlist.push(f);
                else
                    filesize += f.length();
            }
        }
        final long finalResult = filesize;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The total is stored in window.folderSize before the gotFolderSize event fires,
                // so listeners can read it inside their handler.
                webView.loadUrl("javascript:var event = new CustomEvent(\"gotFolderSize\"); window.folderSize = " + finalResult + "; window.dispatchEvent(event);");
            }
        });

    }




    @JavascriptInterface
    public void openBrowser(String halocoachNews) {
        // Null or empty links are ignored; nothing is reported back to the page.
        if (halocoachNews != null && halocoachNews.length() > 0) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(halocoachNews));
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void deleteNotificationFromBg(String noteId) {
        int notificationId;
        // Only the last five characters become the id, so "1234567" cancels notification 34567.
        // Non-digit text makes Integer.valueOf throw NumberFormatException.
        if (noteId.length() > 5) {
            String last5Str = noteId.substring(noteId.length() - 5);
            notificationId = Integer.valueOf(last5Str);
        } else {
            notificationId = Integer.valueOf(noteId);
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }


    @JavascriptInterface
    public void cancelAllNotificationFromBg() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @JavascriptInterface
    public void openMarketWindow(String url) {
        // Any failure, including no app able to open the URL, ends in a toast and a logged stack
        // trace.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void callAppAuthRequest(Context context, String authurl, String tokenUrl, String clientid) {

        // AuthorizationService provides methods to manage authorization_code request and response flows.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(authurl), Uri.parse(tokenUrl));
        Uri redirectUri = Uri.parse("melvatec://auth/");
        // Asks for an authorization code that is returned to the fixed custom-scheme redirect URI.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration, clientid, ResponseTypeValues.CODE, redirectUri);

        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("amw_clientapp", "lmsmobile");
        additionalParameters.put("amw_lng", "en-gb");
        additionalParameters.put("amw_redirect", redirectUri.toString());
        builder.setAdditionalParameters(additionalParameters);
        // Asks the server to return the code in the query string of the redirect.
        builder.setResponseMode("query");
        AuthorizationRequest request = builder.build();

        AuthorizationService authorizationService = new AuthorizationService(context);

        String action = "com.melvatec.appauth.HANDLE_AUTHORIZATION_RESPONSE";

        Intent postAuthorizationIntent = new Intent(action);

        // The request's hash is the request code, and FLAG_UPDATE_CURRENT refreshes any matching
        // pending intent. The authorization response is delivered to whichever activity handles
        // the HANDLE_AUTHORIZATION_RESPONSE action.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, request.hashCode(), postAuthorizationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        authorizationService.performAuthorizationRequest(request, pendingIntent);

    }


}
