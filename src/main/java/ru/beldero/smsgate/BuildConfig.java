package ru.beldero.smsgate;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.teamcraft.smsgate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.31";
  public static final String DEFAULT_URL = "";
  public static final String BRAND = "СМС-шлюз";
  public static final String LINK_HOST = "app";
  public static final String USER_AGENT = "smsgate-app";
  public static final boolean INBOUND = false;
}
