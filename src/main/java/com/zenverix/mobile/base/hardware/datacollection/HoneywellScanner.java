/*
 * Drives a Honeywell DecodeManager from hardware scan buttons on the activity that was passed as
 * context. onStartScanning creates the decode manager bound to scanHandler and installs this
 * object as the activity window's Window.Callback. Key presses with an unknown key code and one of
 * three scan codes start a decode, and releases cancel it. Decode outcomes arrive as messages on
 * scanHandler and become ScanResult calls on the listener. The other window callbacks are
 * forwarded to the callback that was replaced; onStopScanning puts that callback back and releases
 * the decode manager.
 */
package com.zenverix.mobile.base.hardware.datacollection;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

class HoneywellScanner extends BaseScanner implements Window.Callback
{
    private static final ILog _logger = LogManager.getLogger("HoneywellScanner");
    private static final int SCANKEY = 148;
    private static final int SCAN_TIMEOUT = 2000;
    /**
     * Built with Handler's no-argument constructor during construction, so it runs on the
     * constructing thread's looper; the listener is looked up for each message, so outcomes that
     * arrive after a stop are dropped.
     */
    private final Handler scanHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Decode succeeded
                case 4096:
                {
                    // Success messages carry a DecodeResult, whose barcodeData is passed on
                    // untrimmed.
                    DecodeResult decodeResult = (DecodeResult) msg.obj;
                    _logger.debug("Scan Success: " + decodeResult.barcodeData);
                    IScanListener listener = getListener();
                    if (listener != null)
                    {
                        listener.onScan(new ScanResult(true, decodeResult.barcodeData));
                    }
                    break;
                }
                // Decode failed
                case 4097:
                    _logger.debug("Scan Fail.");
                    IScanListener listener = getListener();
                    if (listener != null)
                    {
                        listener.onScan(new ScanResult(false));
                    }
                    break;
                // Decoder initialized
                case 4098:
                    try
                    {
                        _logger.debug("Scanner setup.");
                        // The symbology is enabled only once the decoder reports that it is
                        // initialized, not in onStartScanning.
                        _decodeManager.enableSymbology(100);
                    }
                    catch (RemoteException e)
                    {
                        _logger.error("Initializing decoder failed.", e);
                    }

                    break;
            }
        }
    };
    private static final int LEFT_SIDE_BUTTON = 87;
    private static final int RIGHT_SIDE_BUTTON = 88;
    private WeakReference<Window> _window = null;
    private WeakReference<Window.Callback> _originalCallback = null;
    private DecodeManager _decodeManager = null;
    /**
     * True means a press may start a decode; it is set false once a decode starts, so repeated
     * down events from a held key do not restart it, and set true again on release.
     */
    private boolean _keyDown = true;

    protected HoneywellScanner(Context context)
    {
        super(context);
    }

    @Override
    protected void onStartScanning()
    {
        _decodeManager = new DecodeManager(getContext(), scanHandler);

        // The context given at construction must be an Activity with a live window; any other
        // context throws ClassCastException here.
        _window = new WeakReference<>(((Activity) getContext()).getWindow());
        // The replaced callback is captured before this object is installed, so every forwarding
        // method below can reach it.
        _originalCallback = new WeakReference<>(_window.get().getCallback());

        _window.get().setCallback(this);
    }

    @Override
    protected void onStopScanning()
    {
        // Needs a prior onStartScanning, because the window and callback references are used
        // without checks; the callback is restored before the release, so key events stop reaching
        // this object first.
        _window.get().setCallback(_originalCallback.get());
        _window.clear();
        _originalCallback.clear();

        try
        {
            _decodeManager.release();
        }
        catch (IOException e)
        {
            _logger.error("Failed to release Decode Manager.", e);
        }

        _decodeManager = null;
    }

    private void doScan()
    {
        try
        {
            // SCAN_TIMEOUT is passed as the decode timeout; the outcome arrives later on
            // scanHandler as a success or failure message.
            _decodeManager.doDecode(SCAN_TIMEOUT);
        }
        catch (RemoteException e)
        {
            _logger.error("doScan failed.", e);
        }
    }

    private void cancelScan()
    {
        try
        {
            _decodeManager.cancelDecode();
        }
        catch (RemoteException e)
        {
            _logger.error("cancelScan failed.", e);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only unmapped keys are handled; the scan buttons are identified by their scan code.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
        {
            return false;
        }

        // Example: a held scan button sends a down, repeated downs, then an up; only the first
        // down calls doScan, the repeats are consumed while _keyDown is false, and the up resets
        // the flag and cancels.
        if ((event.getScanCode() == SCANKEY || event.getScanCode() == LEFT_SIDE_BUTTON || event.getScanCode() == RIGHT_SIDE_BUTTON)
                && _keyDown)
        {
            doScan();
            _keyDown = false;
        }
        // Any event with an unknown key code is reported as handled, including one whose scan code
        // is not a scan button.
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only unmapped keys are handled; the scan buttons are identified by their scan code.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
        {
            return false;
        }

        // Releasing a scan button cancels any decode that is still pending and re-arms the next
        // press.
        if (event.getScanCode() == SCANKEY || event.getScanCode() == LEFT_SIDE_BUTTON || event.getScanCode() == RIGHT_SIDE_BUTTON)
        {
            _keyDown = true;
            cancelScan();
        }

        return true;
    }

    /**
     * This method and each one after it forward unchanged to the replaced callback, so the
     * activity keeps its usual touch, menu, focus and accessibility behaviour; all of them assume
     * onStartScanning has run.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        return _originalCallback.get().dispatchGenericMotionEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = true;
        // onKeyDown and onKeyUp return true when they consume an event, so the negated value says
        // whether to forward. Example: a KEYCODE_A down returns false, result becomes true, and
        // the original callback handles it; an unknown key code is swallowed. Other actions keep
        // result true and are forwarded.
        switch (event.getAction())
        {
            case KeyEvent.ACTION_DOWN:
                result = !onKeyDown(event.getKeyCode(), event);
                break;
            case KeyEvent.ACTION_UP:
                result = !onKeyUp(event.getKeyCode(), event);
                break;
        }

        return result ? _originalCallback.get().dispatchKeyEvent(event) : true;
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        return _originalCallback.get().dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        return _originalCallback.get().dispatchPopulateAccessibilityEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event)
    {
        return _originalCallback.get().dispatchTouchEvent(event);
    }

    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        return _originalCallback.get().dispatchTrackballEvent(event);
    }

    public void onActionModeFinished(ActionMode mode)
    {
        _originalCallback.get().onActionModeFinished(mode);
    }

    public void onActionModeStarted(ActionMode mode)
    {
        _originalCallback.get().onActionModeStarted(mode);
    }

    public void onAttachedToWindow()
    {
        _originalCallback.get().onAttachedToWindow();
    }

    public void onContentChanged()
    {
        _originalCallback.get().onContentChanged();
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        return _originalCallback.get().onCreatePanelMenu(featureId, menu);
    }

    public View onCreatePanelView(int featureId)
    {
        return _originalCallback.get().onCreatePanelView(featureId);
    }

    public void onDetachedFromWindow()
    {
        _originalCallback.get().onDetachedFromWindow();
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        return _originalCallback.get().onMenuItemSelected(featureId, item);
    }

    public boolean onMenuOpened(int featureId, Menu menu)
    {
        return _originalCallback.get().onMenuOpened(featureId, menu);
    }

    public void onPanelClosed(int featureId, Menu menu)
    {
        _originalCallback.get().onPanelClosed(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu)
    {
        return _originalCallback.get().onPreparePanel(featureId, view, menu);
    }

    public boolean onSearchRequested()
    {
        return _originalCallback.get().onSearchRequested();
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs)
    {
        _originalCallback.get().onWindowAttributesChanged(attrs);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        _originalCallback.get().onWindowFocusChanged(hasFocus);
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
    {
        return _originalCallback.get().onWindowStartingActionMode(callback);
    }

    /**
     * The SearchEvent and action-mode-type overloads are forwarded the same way as their shorter
     * forms.
     */
    public boolean onSearchRequested(SearchEvent searchEvent)
    {
        return _originalCallback.get().onSearchRequested(searchEvent);
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type)
    {
        return _originalCallback.get().onWindowStartingActionMode(callback, type);
    }
}
