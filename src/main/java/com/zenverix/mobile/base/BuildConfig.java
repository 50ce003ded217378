/**
 * Build configuration fields, as Gradle's buildConfigField would generate them.
 */
package com.zenverix.mobile.base;

public final class BuildConfig {
  public static final java.util.Date BUILD_TIME = new java.util.Date(1797206400000L);
}
