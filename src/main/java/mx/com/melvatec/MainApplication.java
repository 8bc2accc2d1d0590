package mx.com.melvatec;

import android.app.Application;

/**
 * MainApplication.java
 * Purpose : The app's Application class, named in the manifest.
 */
public class MainApplication extends Application {
}
