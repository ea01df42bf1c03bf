package studio.solsanor.compose.foundation;

/**
 * Automatic build-time configuration.
 *
 * <p><b>Caution:</b> The field values are driven by current build configuration.
 * Do not alter this file.
 */
public final class BuildConfig {
  /** Build type (debug, release, ...). */
  public static final String BUILD_TYPE = "release";

  /** Source package name. */
  public static final String LIBRARY_PACKAGE_NAME =
      "studio.solsanor.compose.foundation";

  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;
}
