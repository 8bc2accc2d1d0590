/*
 * Holds the package's custom messaging permission name as a string constant.
 */
package mx.com.melvatec;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="mx.com.melvatec.permission.C2D_MESSAGE";
  }
}
