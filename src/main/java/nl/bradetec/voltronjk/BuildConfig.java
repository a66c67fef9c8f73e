package nl.bradetec.voltronjk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nl.bradetec.miragejk";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.14";
  // Tracking server; points at this machine's tracking-server stand-in (stubs/TrackingServerStandIn.kt).
  public static final String TRACKING_URL = "http://127.0.0.1:8765/track";
}
