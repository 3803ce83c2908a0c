package io.weldaria.weldaria.testing;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "io.weldaria.weldaria.testing";

  public static final String POS_BASE_URL = "https://sandbox-api.vendor.example/";

  public static final String MTLS_POS_BASE_URL = "https://sa-sandbox-reader.vendor.example/api/";

  public static final String TRANSACTION_BASE_URL = "https://sandbox-pay-api.vendor.example/";

  public static final String MTLS_TRANSACTION_BASE_URL = "https://sa-sandbox-reader.vendor.example/gateway/";

  public static final String WEBSOCKET_URL = "https://sandbox-api.vendor.example/";

  public static final String TERMINAL_SDK_VERSION = "0.0.216";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "full";

  public static final boolean IS_CORE_VARIANT = false;

  public static final boolean IS_SDK_DEBUG = false;
}
