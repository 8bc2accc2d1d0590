/*
 * Shared keys for intent extras, a preferences file and PDF detection.
 */
package mx.com.melvatec.utils;

public interface AppConstants {

    String PDF_EXTENSION = ".pdf";
    String AMWAY_PREFERENCE = "amwayPreference";
    String URL = "url";
    String IS_RESPONSIVE = "isResponsive";
    String BTN_NAME = "btnName";

}
