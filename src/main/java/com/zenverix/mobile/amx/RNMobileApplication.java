package com.zenverix.mobile.amx;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.build.SoftwareVersion;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Application context for the Apex Driver Experience
 */
public class RNMobileApplication extends AmxApplication {

    private static final ILog _logger = LogManager.getLogger("RNMobileApplication");

    private ProductEnvironment[] _environments;
    // This member variable holds the last value of Homebase Override setting to see if there
    // has been a change. If there has been a change to the setting, then getEnvironments will
    // create the list of available Environments. Otherwise it will return the existing
    // list as is.
    private boolean _prevHomebaseOverrideState = false;

    @Override
    public ProductFamily getProductFamily() {

        return ProductFamily.Apex;
    }

    /**
     * Gets the default Homebase url for Apex.
     *
     * @return The homebase URL.
     */
    @Override
    public String getHomebaseUrl() {

        // Also used as the URL of the single fallback environment in getEnvironments.
        return "https://app-server.example:443";
    }

    /**
     * Gets the default Url for Help for Apex.
     *
     * @param version The SoftwareVersion requested.
     * @param section Section of the help doc requested.
     * @param locale  Locale (Language) of the help doc requested.
     * @return The help URI.
     */
    @Override
    public URI getHelpUri(final SoftwareVersion version, final HelpSection section, final Locale locale) {

        return getProductFamily().getConfiguration()
                .getHelpURI("https://docs-server.example", version, section, locale);
    }

    /**
     * Gets the build name of the current build
     *
     * @return A build name, or null if the build name could not be determined
     */
    @Override
    public String getBuildName() {

        // getIdentifier returns 0 when no such resource exists, so 0 here means no build name and
        // null is returned.
        int environmentId = 0;
        try {
            environmentId = getApplicationContext().getResources().getIdentifier(
                    "environment_ca2", "string", getPackageName());
        } catch (Exception ignored) {
        }

        if (environmentId != 0) {
            return getString(environmentId);
        }

        return null;
    }

    /**
     * Gets the a listing of the different Environments available.
     *
     * @return A list of ProductEnvironments.
     */
    @Override
    public ProductEnvironment[] getEnvironments() {

        // The array is cached and only rebuilt when shouldInitializeEnvironments says so.
        if (shouldInitializeEnvironments()) {

            ArrayList<ProductEnvironment> environments = new ArrayList<>();

            int envCount = BuildConfig.ENVIRONMENT_IDENTIFIERS.length;
            // With no configured environments, one entry named after the build is created with the
            // default homebase URL.
            if (envCount == 0) {
                environments.add(
                        new ProductEnvironment("environment_ca2", getBuildName(), getHomebaseUrl()));
            } else {
                for (int i = 0; i < envCount; i++) {
                    String envName = BuildConfig.ENVIRONMENT_IDENTIFIERS[i];
                    // ENVIRONMENT_URLS is read by the same index, so it must be at least as long
                    // as ENVIRONMENT_IDENTIFIERS.
                    String envUrl = BuildConfig.ENVIRONMENT_URLS[i];

                    String envDisplayName = envName;
                    int envStringId = 0;
                    try {
                        envStringId =
                                getApplicationContext().getResources().getIdentifier(envName, "string", getPackageName());
                    } catch (Exception ex) {
                        _logger.warn("Can't find a resource id for " + envName, ex);
                    }

                    // When the identifier has no string resource, its raw identifier is shown as
                    // the display name.
                    if (envStringId != 0) {
                        envDisplayName = getString(envStringId);
                    }

                    environments.add(new ProductEnvironment(envName, envDisplayName, envUrl));
                }
            }

            ConfigurationManager configurationManaging = ConfigurationManager.getInstance();

            // The custom environment, when enabled, is always appended last, after the built-in
            // ones.
            if (configurationManaging.isHomebaseOverrideEnabled()) {
                environments.add(new ProductEnvironment(
                        "environment_custom",
                        getString(com.zenverix.mobile.amx.lib.R.string.environment_custom),
                        configurationManaging.getCustomHomebaseURL()));
            }

            _environments = environments.toArray(new ProductEnvironment[0]);
        }

        return _environments;
    }

    /***
     * Gets whether the list of environments should be regenerated.
     * @return True if the list environments should be regenerated, otherwise false.
     */
    private boolean shouldInitializeEnvironments() {
        // The first call always builds, whatever the override state.
        if (_environments == null)
            return true;

        boolean homebaseOverrideEnabled = ConfigurationManager.getInstance().isHomebaseOverrideEnabled();

        // Regenerate the list of environments if the Override setting has changed
        if (homebaseOverrideEnabled != _prevHomebaseOverrideState) {
            // The new state is recorded before rebuilding, so the next call without a change
            // reuses the cached array.
            _prevHomebaseOverrideState = homebaseOverrideEnabled;
            return true;
        }

        // If the Override setting is checked and the list of environment does not contain an
        // "Environment_Custom" Environment, then the list of the Environment should be regenerated.
        return (homebaseOverrideEnabled && !containsCustomEnvironment(_environments));
    }

    private boolean containsCustomEnvironment(ProductEnvironment[] environments) {
        for (int i = environments.length - 1; i >= 0; i--) {
            // The id must match the one given to the custom environment in getEnvironments
            // exactly.
            if (environments[i].getId().equals("environment_custom")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the package name used to query the compliance provider for data
     *
     * @return The package name
     */
    @Override
    public String getCompliancePackageName() {

        return "com.xata.ignition";
    }

    /**
     * Gets the name of the environment the application is targeting for ota upgrades
     *
     * @return The environment name
     */
    @Override
    public String getMobileEnvironmentName() {

        return "ca2";
    }

    /**
     * Gets the package name for the application
     *
     * @return The application package name
     */
    @Override
    public String getApplicationPackageName() {

        return "com.zenverix.mobile.amx";
    }

    /**
     * Indicates if the application is a debug build
     *
     * @return True if the build is a debug build
     */
    @Override
    public boolean isDebug() {

        return false;
    }

    /**
     * Indicates if the application is a demo build
     *
     * @return True if the build is a demo build
     */
    @Override
    public boolean isDemo() {
        return false;
    }

    /**
     * Indicates if the application is a mdm build
     *
     * @return True if the build is a mdm build
     */
    @Override
    public boolean isMdm() {
        return true;
    }

    /**
     * Indicates whether OTA upgrades are disabled
     *
     * @return boolean
     */
    @Override
    public boolean shouldDisableOtaUpgrade() {
        return true;
    }

}
