package ru.velterel.timemvp;

/**
 * Автоматически сгенерированный файл. НЕ РЕДАКТИРОВАТЬ.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.velterel.timemvp.quest";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 372;
  public static final String VERSION_NAME = "13.57";
  public static final String BUILD_DATE = "4 Sep 2026";
}
