/**
 * Build configuration fields, as Gradle's buildConfigField would generate them.
 */
package com.zenverix.mobile.amx;

public final class BuildConfig {
  // No built-in environments: RNMobileApplication then offers its default Homebase URL.
  public static final String[] ENVIRONMENT_IDENTIFIERS = new String[] {};
  public static final String[] ENVIRONMENT_URLS = new String[] {};
}
