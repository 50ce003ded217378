/*
 * Base application class that, when the class loads, installs a process-wide uncaught-exception
 * handler that logs the failing thread and error before handing off to the previous handler. In
 * onCreate it registers the route sharing connection builder with the messaging factory and
 * notifies analytics. Subclasses must supply the product family.
 */
package com.zenverix.mobile.amx;

import androidx.annotation.NonNull;

import com.zenverix.mobile.amx.messaging.RouteSharingConnectionBuilder;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.connection.MessagingConnectionFactory;
import com.zenverix.mobile.base.util.Analytics;

public abstract class AmxApplication extends ZenverixApplication
{
    // region Constants

    private static final ILog _logger = LogManager.getLogger("AmxApplication");

    // endregion

    // region Static Constructor

    // Log fatal exceptions before passing them on to the previous default handler.
    static {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                _logger.error(String.format("FATAL EXCEPTION: %s", t.getName()), e);

                // Forwarding to the previous handler keeps the platform's normal crash handling,
                // and the identity check stops the handler from calling itself.
                if (defaultHandler != null && defaultHandler != this) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }
    // endregion

    // region Public Methods

    @Override
    public abstract ProductFamily getProductFamily();

    // endregion

    // region Application Lifecycle

    @Override
    public void onCreate()
    {
        super.onCreate();

        _logger.debug("onCreate");
        // Registered under the key "rsharing" after the base onCreate has run, so the factory can
        // build that connection type from then on.
        MessagingConnectionFactory.registerConnectionBuilder("rsharing", RouteSharingConnectionBuilder.class);

        Analytics.getInstance().onApplicationCreated(this);
    }

    // endregion
}
