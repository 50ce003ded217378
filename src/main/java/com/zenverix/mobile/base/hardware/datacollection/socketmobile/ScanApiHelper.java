/*
 * Runs the ScanAPI lifecycle. open creates an instance and starts ScanAPIInitialization, and its
 * callback, holding the helper's lock, either starts the ScanApiConsumer thread or drops the
 * instance. The consumer loops on WaitForScanObject while _scanApiOpen is true, sends each message
 * to arrival, removal, event or terminate handling, and releases each object it handled. Opened
 * scanners are kept in _devices under that list's own lock so removals and decoded data can be
 * matched by GUID. close clears the shared state under the helper's lock, waits briefly for the
 * consumer, then closes the scanners and ScanAPI.
 */
package com.zenverix.mobile.base.hardware.datacollection.socketmobile;

import com.socketmobile.scanapi.ISktScanApi;
import com.socketmobile.scanapi.ISktScanDevice;
import com.socketmobile.scanapi.ISktScanEvent;
import com.socketmobile.scanapi.ISktScanMsg;
import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.ISktScanDecodedData;
import com.socketmobile.scanapi.SktClassFactory;
import com.socketmobile.scanapi.SktScanErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens ScanAPI, then reads its scan objects on a worker thread and reports device arrival,
 * removal and decoded data to the notification. Notifications come on worker threads.
 */
public class ScanApiHelper {

    /**
     * Callbacks run on the initialization or consumer thread, except that onScanApiTerminated also
     * runs on whichever thread calls close.
     */
    public interface ScanApiHelperNotification {
        void onDeviceArrival( long result, DeviceInfo deviceInfo );
        void onDeviceRemoval( DeviceInfo deviceInfo );
        void onError( long result );
        void onDecodedData( DeviceInfo deviceInfo, ISktScanDecodedData decodedData );
        void onScanApiInitializeComplete( long result );
        void onScanApiTerminated();
        void onErrorRetrievingScanObject( long result );
    }

    /**
     * Milliseconds each wait for a scan object lasts before the consumer checks whether to stop.
     */
    private static final long WAIT_TIMEOUT = 200;

    /**
     * Neither volatile nor locked; setting it before open means the threads started later see it.
     */
    private ScanApiHelperNotification _notification;
    /**
     * Non-null from open until close or a failed open; open returns early while it is set, and the
     * init callback compares against it to detect a close during initialization.
     */
    private ISktScanApi _scanApi;
    private Thread _consumer;
    /**
     * Volatile because the consumer reads it on every pass while close and the terminate message
     * clear it from other threads.
     */
    private volatile boolean _scanApiOpen = false;
    private String _noDeviceText = "";
    /**
     * Only scanners whose Open succeeded; guarded by locking the list itself, not the helper.
     */
    private final List<DeviceInfo> _devices = new ArrayList<>();

    public void setNotification( ScanApiHelperNotification notification ) {
        _notification = notification;
    }

    /**
     * Text logged while ScanAPI is open and no scanner has arrived.
     */
    public void setNoDeviceText( String noDeviceText ) {
        _noDeviceText = noDeviceText;
    }

    /**
     * Opens ScanAPI on its own thread; the result comes through onScanApiInitializeComplete.
     */
    public synchronized void open() {
        if( _scanApi != null )
            return;

        final ISktScanApi scanApi = SktClassFactory.createScanApiInstance();
        _scanApi = scanApi;
        new ScanAPIInitialization( scanApi, new ScanAPIInitialization.ICallback() {
            @Override
            public void completed( long result ) {
                synchronized( ScanApiHelper.this ) {
                    // A close while opening leaves _scanApi changed, and the late open is undone.
                    if( _scanApi != scanApi ) {
                        // Only a late open that succeeded holds a live instance that needs
                        // closing.
                        if( SktScanErrors.SKTSUCCESS( result ) )
                            scanApi.Close();
                        return;
                    }
                    if( SktScanErrors.SKTSUCCESS( result ) ) {
                        // Set before the consumer starts, because its loop would exit at once
                        // while the flag is false.
                        _scanApiOpen = true;
                        _consumer = new Thread( new Runnable() {
                            @Override
                            public void run() {
                                consumeScanObjects( scanApi );
                            }
                        }, "ScanApiConsumer" );
                        _consumer.start();
                        Debug.MSG( Debug.kLevelTrace, _noDeviceText );
                    }
                    else {
                        Debug.MSG( Debug.kLevelError, "ScanAPI open failed: " + result );
                        // Clearing the reference lets a later open try again.
                        _scanApi = null;
                    }
                }
                // Notified after the lock is released, so the callback does not run while holding
                // the helper's lock.
                if( _notification != null )
                    _notification.onScanApiInitializeComplete( result );
            }
        }).start();
    }

    /**
     * Stops reading scan objects, closes any open scanners and ScanAPI.
     */
    public void close() {
        ISktScanApi scanApi;
        Thread consumer;
        synchronized( this ) {
            scanApi = _scanApi;
            consumer = _consumer;
            // State is cleared even when ScanAPI is not yet open, so an initialization still
            // running sees the change and closes its own instance; only an open ScanAPI goes on to
            // the teardown below.
            boolean wasOpen = _scanApiOpen;
            _scanApi = null;
            _consumer = null;
            _scanApiOpen = false;
            if( !wasOpen )
                return;
        }

        if( consumer != null ) {
            try {
                // Waits at most 5 × 200 = 1000 ms, several WaitForScanObject timeouts; after that
                // the teardown proceeds whether or not the thread has exited.
                consumer.join( WAIT_TIMEOUT * 5 );
            }
            catch( InterruptedException e ) {
                // Restores the interrupt flag and still carries on with the teardown.
                Thread.currentThread().interrupt();
            }
        }

        synchronized( _devices ) {
            // Scanners are closed before ScanAPI itself.
            for( DeviceInfo deviceInfo : _devices )
                deviceInfo.getDevice().Close();
            _devices.clear();
        }
        scanApi.Close();

        // Runs on the thread that called close.
        if( _notification != null )
            _notification.onScanApiTerminated();
    }

    private void consumeScanObjects( ISktScanApi scanApi ) {
        // One-element array used as the out parameter of WaitForScanObject.
        ISktScanObject[] scanObject = new ISktScanObject[1];
        // Checked after every wait, so a close stops the loop within about one 200 ms timeout.
        while( _scanApiOpen ) {
            long result = scanApi.WaitForScanObject( scanObject, WAIT_TIMEOUT );
            // Any failed wait ends the consumer; nothing here restarts it.
            if( !SktScanErrors.SKTSUCCESS( result ) ) {
                Debug.MSG( Debug.kLevelError, "WaitForScanObject failed: " + result );
                if( _notification != null )
                    _notification.onErrorRetrievingScanObject( result );
                return;
            }
            // Reached only after SKTSUCCESS passed; a timeout result or an empty slot means
            // nothing to handle, so the loop goes back to the flag check.
            if( result == SktScanErrors.ESKT_WAITTIMEOUT || scanObject[0] == null )
                continue;

            boolean terminated = handleScanObject( scanApi, scanObject[0] );
            // Every object handled is released before the next wait, the terminate message
            // included.
            scanApi.ReleaseScanObject( scanObject[0] );
            scanObject[0] = null;
            if( terminated )
                return;
        }
    }

    /**
     * Returns true when ScanAPI reports it has terminated.
     */
    private boolean handleScanObject( ISktScanApi scanApi, ISktScanObject scanObject ) {
        ISktScanMsg message = scanObject.getMessage();
        switch( message.getID() ) {
            case ISktScanMsg.kMsgDeviceArrival:
                onDeviceArrival( scanApi, message );
                break;
            case ISktScanMsg.kMsgDeviceRemoval:
                onDeviceRemoval( message );
                break;
            case ISktScanMsg.kMsgEvent:
                onEvent( message );
                break;
            case ISktScanMsg.kMsgTerminate:
                Debug.MSG( Debug.kLevelTrace, "ScanAPI terminated" );
                // Clearing the flag ends the loop; a later close then finds it false and only
                // clears its fields.
                _scanApiOpen = false;
                if( _notification != null )
                    _notification.onScanApiTerminated();
                return true;
            default:
                // Other messages are reported only when their result is a failure.
                if( !SktScanErrors.SKTSUCCESS( message.getResult() ) && _notification != null )
                    _notification.onError( message.getResult() );
                break;
        }
        return false;
    }

    private void onDeviceArrival( ISktScanApi scanApi, ISktScanMsg message ) {
        ISktScanDevice device = SktClassFactory.createDeviceInstance( scanApi );
        // The DeviceInfo is built and reported with the result even when Open fails, but only a
        // successful open joins _devices.
        long result = device.Open( message.getDeviceGuid() );
        DeviceInfo deviceInfo = new DeviceInfo( message.getDeviceName(), message.getDeviceGuid(), device );
        if( SktScanErrors.SKTSUCCESS( result ) ) {
            synchronized( _devices ) {
                _devices.add( deviceInfo );
            }
        }
        Debug.MSG( Debug.kLevelTrace, "Device arrival " + deviceInfo.getName() + ": " + result );
        if( _notification != null )
            _notification.onDeviceArrival( result, deviceInfo );
    }

    private void onDeviceRemoval( ISktScanMsg message ) {
        DeviceInfo deviceInfo = findDevice( message.getDeviceGuid() );
        // A removal for a GUID not in _devices, such as a scanner whose open failed or one already
        // removed, is dropped without a notification.
        if( deviceInfo == null )
            return;
        synchronized( _devices ) {
            _devices.remove( deviceInfo );
        }
        // Closed outside the list lock, once it can no longer be found.
        deviceInfo.getDevice().Close();
        Debug.MSG( Debug.kLevelTrace, "Device removal " + deviceInfo.getName() );
        if( _notification != null )
            _notification.onDeviceRemoval( deviceInfo );
    }

    private void onEvent( ISktScanMsg message ) {
        ISktScanEvent event = message.getEvent();
        if( event == null )
            return;
        if( event.getID() == ISktScanEvent.kEventDecodedData ) {
            if( _notification != null )
                _notification.onDecodedData( findDevice( message.getDeviceGuid() ), event.getDataDecodedData() );
        }
        else if( event.getID() == ISktScanEvent.kEventError ) {
            if( _notification != null )
                _notification.onError( message.getResult() );
        }
    }

    private DeviceInfo findDevice( String guid ) {
        synchronized( _devices ) {
            for( DeviceInfo deviceInfo : _devices ) {
                // A null stored GUID never matches; a match needs exact string equality.
                if( deviceInfo.getGuid() != null && deviceInfo.getGuid().equals( guid ) )
                    return deviceInfo;
            }
        }
        return null;
    }
}
