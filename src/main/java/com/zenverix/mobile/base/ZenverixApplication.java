package com.zenverix.mobile.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.build.SoftwareVersion;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.hardware.Platform;
import com.zenverix.mobile.base.logging.FileLogWriter;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.logging.LogcatWriter;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ZenverixApplication extends Application {

    @SuppressWarnings("WeakerAccess")
    public static final String CUSTOM_ENVIRONMENT_ID = "environment_custom";

    private static final String DEFAULT_PACKAGE_NAME = "com.zenverix.mobile.amx";
    private static final String LOG_FILE_NAME = "Zenverix.log";
    private static final String IMAGES_DIRECTORY = "Images";
    private static final String ATTACHMENTS_DIRECTORY = "Attachments";
    private static final String DRIVING_DIRECTIONS_DIRECTORY = "Directions";
    private static final String TEMP_DIRECTORY = "Temp";

    private static volatile ZenverixApplication _instance;

    private final ILog _logger;

    private File _root;
    private File _images;
    private File _attachments;
    private File _directions;
    private File _temp;
    private FileLogWriter _fileLogWriter;
    private LogcatWriter _logcatWriter;

    /**
     * Create the application object.
     */
    public ZenverixApplication() {
        _logger = LogManager.getLogger("ZenverixApplication");

        // The instance is published from the constructor, before onCreate has set up directories
        // or logging. volatile makes the reference visible to other threads.
        _instance = this;
    }

    /**
     * {@inheritDoc}
     *
     * @see Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Android 11 and later use the app-specific external directory, which needs no storage
        // permission. Older versions use a folder named after the app label at the shared storage
        // root, so changing the label changes where files go.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            _root = getExternalFilesDir(null);
        } else {
            _root = new File(Environment.getExternalStorageDirectory(), String.valueOf(getApplicationInfo().loadLabel(getPackageManager())));
        }

        // getExternalFilesDir can return null when storage is unavailable. Returning here leaves
        // every directory field, both log writers and both receivers unset, and getFileLogWriter
        // then returns null.
        if (_root == null) {
            _logger.error("Cannot get external files directory");
            return;
        }

        _images = new File(_root, IMAGES_DIRECTORY);
        createDirectory(_images);

        _attachments = new File(_root, ATTACHMENTS_DIRECTORY);
        createDirectory(_attachments);

        _directions = new File(_root, DRIVING_DIRECTIONS_DIRECTORY);
        createDirectory(_directions);

        _temp = new File(_root, TEMP_DIRECTORY);
        createDirectory(_temp);

        _fileLogWriter = new FileLogWriter(new File(_root, LOG_FILE_NAME));
        _logcatWriter = new LogcatWriter();

        LogManager.addWriters(_fileLogWriter, _logcatWriter);

        final String className = this.getClass().getSimpleName();
        final ILog activityLog = LogManager.getLogger(className);

        final ConfigurationManager config = ConfigurationManager.getInstance();

        activityLog.debugFormat("Version:%s", config.getSoftwareVersion());
        activityLog.debugFormat("BuildDate:%s", config.getBuildDate());
        activityLog.debugFormat("Platform:%s", Platform.getOEMInformation());

        // The migration runs at most once per install, and only on the versions that use the
        // scoped root chosen above. The flag is set only after migrateScopedStorage returns, so a
        // run interrupted before that repeats on the next start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R &&
                !ConfigurationManager.getInstance().getHasMigratedScopedStorage()) {
            migrateScopedStorage();
            ConfigurationManager.getInstance().setHasMigratedScopedStorage(true);
        }

        // This receiver reports doze (device idle) changes, not power saving mode.
        BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // isDeviceIdleMode needs Android 6 or later.
                final Boolean inIdleMode = powerManager.isDeviceIdleMode();

                if (inIdleMode) {
                    _logger.info("Device entered idle mode.");
                } else {
                    _logger.info("Device left idle mode.");
                }
            }
        };
        IntentFilter powerSaveFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        // From Android 14 the export flag is passed explicitly, and RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering to this receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            _logger.debug("Registering idle and power saving mode receivers.");
            this.registerReceiver(powerSaveReceiver, powerSaveFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _logger.debug("Registering idle and power saving mode receivers for Android 6 and up until Android 14.");
            this.registerReceiver(powerSaveReceiver, powerSaveFilter);
        }

        // This receiver reports power saving mode changes, not doze.
        BroadcastReceiver idleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                final Boolean inPowerSave = powerManager.isPowerSaveMode();

                if (inPowerSave) {
                    _logger.warn("Device entered power saving mode.");
                } else {
                    _logger.info("Device left power saving mode.");
                }
            }
        };
        IntentFilter idleFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.registerReceiver(idleReceiver, idleFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(idleReceiver, idleFilter);
        }
    }

    /**
     * Get the external storage directory.
     *
     * @return The external storage directory.
     */
    public File getExternalStorageDirectory() {
        // Each getter recreates its directory on demand in case it was deleted after startup.
        createDirectory(_root);

        return _root;
    }

    /**
     * Get the images' directory.
     *
     * @return The images directory.
     */
    public File getImagesDirectory() {
        createDirectory(_images);

        return _images;
    }

    /**
     * Get the attachments directory.
     *
     * @return The attachments directory.
     */
    public File getAttachmentsDirectory() {
        createDirectory(_attachments);

        return _attachments;
    }

    /**
     * Get the directions directory.
     *
     * @return The directions directory.
     */
    public File getDirectionsDirectory() {
        createDirectory(_directions);

        return _directions;
    }

    /**
     * Get the temp directory.
     *
     * @return The temp directory.
     */
    public File getTempDirectory() {
        createDirectory(_temp);

        return _temp;
    }

    /**
     * Get the log writer used to write to the log file.
     *
     * @return The log writer.
     */
    public FileLogWriter getFileLogWriter() {
        return _fileLogWriter;
    }

    /**
     * Get the application's product family.
     *
     * @return The product family.
     */
    public abstract ProductFamily getProductFamily();

    public String getHomebaseUrl() {
        return getProductFamily().getConfiguration().getHomebaseURL();
    }

    public URI getHelpUri(final SoftwareVersion version, final HelpSection section, final Locale locale) {
        // The help base address is combined with the version, section and locale by the product
        // family's configuration.
        return getProductFamily().getConfiguration().getHelpURI("https://docs.vendor.example", version, section, locale);
    }

    /**
     * Get the mobile environment name that appears in the app as the top-level name of the network.
     *
     * @return The mobile environment name, or an empty string.
     */
    public String getMobileEnvironmentName() {
        // Subclasses override this; the empty string means no environment name.
        return "";
    }

    public ProductEnvironment[] getEnvironments() {
        // A single default environment that points at the product family's homebase URL.
        return new ProductEnvironment[]{
            new ProductEnvironment("default", getString(R.string.environment_default), getHomebaseUrl())
        };
    }

    /**
     * Get the application package name.
     *
     * @return The package name of the application.
     */
    public String getApplicationPackageName() {
        return DEFAULT_PACKAGE_NAME;
    }

    /**
     * Get the compliance package name.
     *
     * @return The package name of the compliance application.
     */
    public String getCompliancePackageName() {
        // Subclasses override this; null means no compliance application.
        return null;
    }

    /**
     * Determine if the application is in test mode.
     *
     * @return True if the application is in test mode, otherwise false.
     */
     public boolean isTest() {
         return false;
     }

    /**
     * Determine if the application is in Debug mode.
     *
     * @return True if the application is in debug mode, otherwise false.
     */
    public abstract boolean isDebug();

    /**
     * Determine if the application is in Demo mode.
     *
     * @return True if the application is in demo mode, otherwise false.
     */
    public boolean isDemo() {
        return false;
    }

    public boolean isMdm() {
        return false;
    }

    /**
     * Determines if the OTA upgrade screen should be enabled or disabled
     *
     * @return True if the OTA upgrace package screen should be disabled, otherwise false.
     */
    public boolean shouldDisableOtaUpgrade() {
        return false;
    }

    /**
     * Get the build name for the application.
     * @return The build name as a String, or null.
     */
    public String getBuildName() {
        return null;
    }

    /**
     * Determine if the application is foreground.
     */
    public boolean isAppInForeground() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if(appProcesses == null) {
            return false;
        }

        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process whose name equals the package name, ignoring case, is checked.
            // Secondary processes named with a suffix never match.
            if(appProcess.processName.equalsIgnoreCase(getPackageName())) {
                // A foreground service counts as foreground too.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the build time (date) of this application.
     *
     * @return The build date as a Date object.
     */
    public Date getBuildDate() {
        return BuildConfig.BUILD_TIME;
    }

    public static ZenverixApplication getInstance() {
        return _instance;
    }

    /**
     * Guarded creation of the specified data directory.
     *
     * @param directory The directory to create.
     */
    private void createDirectory(File directory) {
        if (!directory.exists()) {
            // The lock is the File object passed in. Each getter passes its own field, so
            // concurrent calls for one directory contend on the same lock and rechecking exists()
            // avoids a second mkdirs. A failed mkdirs is only logged, and the directory is still
            // returned.
            synchronized (directory) {
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        _logger.error(String.format("Failed to create directory: %s", directory.getAbsolutePath().toString()));
                    }
                }
            }
        }
    }

    /**
     * Reads the internal client ID and stores it again through setClientId. An empty ID means
     * nothing was configured, so nothing is written.
     */
    private void migrateScopedStorage() {
         String clientId = ConfigurationManager.getInstance().getInternalClientId();
         if (clientId.isEmpty()) {
             _logger.info("Client ID is not set, no need to migrate to scoped storage");
         } else {
             _logger.info("Migrating to scoped storage");
             ConfigurationManager.getInstance().setClientId(clientId);
         }
    }
}
