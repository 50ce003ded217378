/*
 * Covers the registered activity with a translucent window that blocks touch and key input while
 * the vehicle is in motion, screen locking is enabled and the loaded route has no co-driver. A
 * lazily created singleton listens for local motion-state and route-loaded broadcasts, and each
 * update recomputes its state and calls refreshSafetyOverlay, which adds or removes the overlay.
 * Only one activity is tracked at a time, held weakly, so registering a new one first removes the
 * overlay from the old one. If the activity is not yet attached to its window, adding the overlay
 * waits for the activity's attach callback.
 */
package com.zenverix.mobile.amx.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.BaseActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.lang.ref.WeakReference;

public class VehicleMotionOverlayManager {
    private static final ILog _logger = LogManager.getLogger("VehicleMotionOverlayManager");

    /**
     * Returns the singleton instance for this manager.
     * @return the initialized manager
     */
    public static VehicleMotionOverlayManager getInstance()
    {
        // Creating the instance runs initialize, which registers the broadcast receivers only when
        // screen locking is enabled.
        if (_instance == null)
            _instance = new VehicleMotionOverlayManager();

        return _instance;
    }

    /**
     * Removes the overlay from any previously tracked activity first, because disableSafetyOverlay
     * only works on the tracked activity and its overlay. The motion state is read again from the
     * provider so the decision does not depend on a broadcast that arrived before registration.
     */
    public void registerForSafetyOverlay(BaseActivity activity) {
        if (_currentActivity.get() != null) {
            disableSafetyOverlay();
        }

        _currentActivity = new WeakReference<>(activity);
        _motionState = VehicleMotionStateProvider.getInstance().getCurrentMotionState();
        refreshSafetyOverlay();
    }
    /**
     * Ignores calls for any activity other than the tracked one, so a late unregister from a
     * previous activity leaves the current overlay in place. Clearing the attach listener stops a
     * deferred overlay from being added after the activity leaves.
     */
    public void unregisterForSafetyOverlay(BaseActivity activity) {
        if (_currentActivity.get() != null && _currentActivity.get().equals(activity)) {
            _currentActivity.get().setWindowAttachListener(null);
            disableSafetyOverlay();
            _currentActivity = new WeakReference<>(null);
        }
    }
    /**
     * Both receivers are unregistered before initialize registers them again, so repeated calls do
     * not register the same receiver twice. If screen locking is now disabled, they stay
     * unregistered and the refresh removes any overlay.
     */
    public void reinitialize() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                             .unregisterReceiver(_motionStateReceiver);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                             .unregisterReceiver(_routeLoadedReceiver);
        initialize();
        refreshSafetyOverlay();
    }
    private static VehicleMotionOverlayManager _instance;
    /**
     * Held weakly so this long-lived singleton does not keep a finished activity or its views in
     * memory. A cleared referent means no activity or no overlay.
     */
    private WeakReference<BaseActivity> _currentActivity = new WeakReference<>(null);
    private WeakReference<FrameLayout> _overlay = new WeakReference<>(null);
    /**
     * Only IN_MOTION can enable the overlay, so UNKNOWN or a null state from a broadcast keeps it
     * off.
     */
    private VehicleMotionStateProvider.MotionState _motionState = VehicleMotionStateProvider.MotionState.UNKNOWN;
    /**
     * True when the current route reports a co-driver, which suppresses the overlay whatever the
     * motion state.
     */
    private boolean _hasCodriver;


    private VehicleMotionOverlayManager() {
        initialize();
    }

    /**
     * Does nothing when screen locking is disabled, leaving the receivers unregistered. The
     * refresh reached through refreshCodriverStatus has no effect until an activity is registered.
     */
    private void initialize() {
        if (RouteRules.isScreenLockingEnabled()) {
            _motionState = VehicleMotionStateProvider.getInstance().getCurrentMotionState();
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                                 .registerReceiver(_routeLoadedReceiver, _routeLoadedFilter);
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                                 .registerReceiver(_motionStateReceiver, _motionStateFilter);

            refreshCodriverStatus();
        }
    }

    private void refreshSafetyOverlay() {
        if (_currentActivity.get() != null)
        {
            // All three conditions must hold. For example, IN_MOTION on a route with a co-driver
            // removes the overlay, and so does any state while screen locking is disabled.
            if (RouteRules.isScreenLockingEnabled() &&
                _motionState == VehicleMotionStateProvider.MotionState.IN_MOTION &&
                !_hasCodriver)
            {
                enableSafetyOverlay();
            }
            else
            {
                disableSafetyOverlay();
            }

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableSafetyOverlay() {

        // Prevent double initialization
        if (_overlay.get() != null || _currentActivity.get() == null)
            return;

        _logger.debugFormat("enabling safety overlay");

        WindowManager windowManager = (WindowManager)_currentActivity.get().getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null)
            return;

        final TextView textView = new TextView(_currentActivity.get());

        textView.setText(_currentActivity.get().getString(R.string.user_interaction_disabled));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(OVERLAY_BACKGROUND_COLOR);
        textView.setTextColor(OVERLAY_TEXT_COLOR);
        // Consumes every touch so that input never reaches the activity beneath. A press animates
        // the message back to full opacity and a release fades it out again, each starting from
        // the view's alpha property.
        textView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        Animation animation = new AlphaAnimation(ViewCompat.getAlpha(textView), 1f);
                        animation.setDuration(OVERLAY_FADE_DURATION_MILLIS);
                        animation.setFillAfter(true);
                        textView.startAnimation(animation);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        Animation animation = new AlphaAnimation(ViewCompat.getAlpha(textView), 0f);
                        animation.setDuration(OVERLAY_FADE_DURATION_MILLIS);
                        animation.setFillAfter(true);
                        textView.startAnimation(animation);
                        break;
                    }
                }

                return true;
            }
        });

        // Returning true consumes every key event delivered to this view.
        textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return true;
            }
        });

        // The message stays fully visible for 1000 ms and then fades out over 300 ms. Fill-after
        // keeps the view invisible afterwards, while it still consumes touches.
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(OVERLAY_FADE_DURATION_MILLIS);
        animation.setStartOffset(OVERLAY_FADE_DELAY_MILLIS);
        animation.setFillAfter(true);
        textView.setAnimation(animation);

        final FrameLayout container = new FrameLayout(_currentActivity.get());
        container.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                 FrameLayout.LayoutParams.MATCH_PARENT));

        // The attached-dialog window type places the overlay above the activity window.
        // FLAG_NOT_FOCUSABLE keeps the overlay from taking input focus, and the translucent format
        // lets the partly transparent background show the activity.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;

        // Recorded before the view is added, so disableSafetyOverlay and the deferred attach
        // listener both see the pending overlay even when adding waits for attachment.
        _overlay = new WeakReference<>(container);

        synchronized (this) {
            // When the activity window is not yet attached, the listener adds the overlay on
            // attach, but only if it was not removed in the meantime. It then clears itself so it
            // runs only once.
            if (_currentActivity.get() != null && _currentActivity.get().isAttachedToWindow()) {
                windowManager.addView(container, params);
            } else if (_currentActivity.get() != null) {
                _currentActivity.get().setWindowAttachListener(new BaseActivity.OnWindowAttachListener() {
                    public void onWindowAttached() {
                        if (_overlay.get() != null && _currentActivity.get() != null) {
                            WindowManager windowManager = (WindowManager) _currentActivity.get()
                                                                                          .getSystemService(Context.WINDOW_SERVICE);
                            if (windowManager != null)
                                windowManager.addView(container, params);

                            _currentActivity.get().setWindowAttachListener(null);
                        }
                    }

                    public void onWindowDetached() {
                    }
                });
            }
        }
    }

    private void disableSafetyOverlay() {

        // Local strong copies keep the weak referents reachable for the rest of this method.
        final BaseActivity activity = _currentActivity.get();
        final FrameLayout overlay = _overlay.get();

        if (activity == null || overlay == null)
        {
            return;
        }

        _logger.debugFormat("disabling safety overlay");

        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null)
        {
            // If removal throws, for instance because a deferred overlay was never added, the
            // error is logged and the reference is still cleared below.
            try
            {
                windowManager.removeViewImmediate(overlay);
            }
            catch (Exception ex)
            {
                _logger.error("Could not remove safety overlay", ex);
            }
        }

        _overlay = new WeakReference<>(null);
    }

    /**
     * Creates a new ManifestProvider on each call to read the current route. A null route counts
     * as having no co-driver.
     */
    private void refreshCodriverStatus() {
        ManifestProvider provider = new ManifestProvider();
        Route route = provider.getRoute();
        _hasCodriver = route != null && route.hasCodriver();
        refreshSafetyOverlay();
    }

    private final IntentFilter _motionStateFilter = new IntentFilter("com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.MotionStateChanged");
    private final BroadcastReceiver _motionStateReceiver = new BroadcastReceiverExt() {
        public void onReceived(Context context, Intent intent) {
            // Reads the serialized MotionState extra. A missing extra sets the state to null,
            // which turns the overlay off.
            _motionState = (VehicleMotionStateProvider.MotionState)intent.getSerializableExtra("com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.CurrentMotionState");
            refreshSafetyOverlay();
        }
    };

    private final IntentFilter _routeLoadedFilter = new IntentFilter("com.zenverix.mobile.amx.RouteLoaded");
    private final BroadcastReceiver _routeLoadedReceiver = new BroadcastReceiverExt() {
        public void onReceived(Context context, Intent intent) {
            // Each route-loaded broadcast reads the co-driver flag from the manifest again and
            // refreshes the overlay.
            refreshCodriverStatus();
        }
    };

    private static final long OVERLAY_FADE_DELAY_MILLIS = 1000;
    private static final long OVERLAY_FADE_DURATION_MILLIS = 300;
    /**
     * Black at alpha 0xC0 (192 of 255, about 75% opaque).
     */
    private static final int OVERLAY_BACKGROUND_COLOR = Color.argb(0xC0, 0x00, 0x00, 0x00);
    private static final int OVERLAY_TEXT_COLOR = Color.WHITE;
}
