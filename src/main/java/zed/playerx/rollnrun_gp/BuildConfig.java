package zed.playerx.rollnrun_gp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
