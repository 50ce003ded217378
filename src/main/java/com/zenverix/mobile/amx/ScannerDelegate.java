package com.zenverix.mobile.amx;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenverix.mobile.amx.util.SoundManager;
import com.zenverix.mobile.base.hardware.datacollection.IScanListener;
import com.zenverix.mobile.base.hardware.datacollection.IScanner;
import com.zenverix.mobile.base.hardware.datacollection.ScanResult;
import com.zenverix.mobile.base.hardware.datacollection.ScannerFactory;
import com.zenverix.mobile.base.hardware.datacollection.ui.PictureScannerFragment;

import java.util.Collection;

/**
 * Delegate interface for implementing scanning support on a Fragment.
 */
public interface ScannerDelegate extends IScanListener
{
    /**
     * The tag is the fragment's class name, so showPictureScanner and hidePictureScanner find the
     * same instance through findFragmentByTag.
     */
    String PICTURE_SCANNER_FRAGMENT_TAG = PictureScannerFragment.class.getName();

    SoundManager getSoundManager();
    void setSoundManager(SoundManager soundManager);
    Collection<IScanner> getScanners();
    FragmentActivity getActivity();

    /**
     * Fetches whether scanning is enabled. This should indicate whether the current Fragment is visible.
     * @return True if scanning is current enabled, false otherwise
     */
    boolean isScanningEnabled();

    /**
     * Callback to handle a successful manual or automatic barcode scan.
     * @param code Barcode string
     */
    void onSuccessfulScan(final String code);

    /**
     * Start scanning using integrated or external scanners.
     */
    default void startScanning()
    {
        if (isScanningEnabled())
        {
            // A sound manager is created lazily here and released in stopScanning, so each start
            // and stop pair owns one instance.
            if (getSoundManager() == null)
            {
                setSoundManager(new SoundManager(getActivity()));
            }

            //Acquire scanners
            Collection<IScanner> scanners = getScanners();
            // Scanners are only created when the collection is empty, so a second startScanning
            // call without stopScanning registers no duplicate listeners.
            if (scanners.size() == 0)
            {
                // Acquired scanners are added to the delegate's own collection so that
                // stopScanning can later stop and clear exactly these instances.
                scanners.addAll(ScannerFactory.create(getActivity(), true));

                for (IScanner scanner : scanners)
                {
                    scanner.startScanning(this);
                }
            }
        }
    }

    /**
     * Stop scanning, usually when the Scanner Fragment is backgrounded or hidden.
     */
    default void stopScanning()
    {
        // When scanning is disabled, nothing is stopped or released, so the implementation must
        // report enabled during onPause for cleanup to happen.
        if (isScanningEnabled())
        {
            hidePictureScanner();

            Collection<IScanner> scanners = getScanners();
            for (IScanner scanner : scanners)
            {
                scanner.stopScanning();
            }
            // Clearing after stopping lets the next startScanning see an empty collection and
            // acquire fresh scanners.
            scanners.clear();

            SoundManager soundManager = getSoundManager();
            if (soundManager != null)
            {
                soundManager.release();
                setSoundManager(null);
            }
        }
    }

    /**
     * Shows the manual barcode scanner Fragment, or removes it if it is already shown.
     * @return True on success
     */
    default boolean showPictureScanner()
    {
        FragmentActivity activity = getActivity();
        // The call is reported as handled even without an activity, so the menu selection is not
        // passed on.
        if (activity == null)
        {
            // Return true since don't want to try to handle the call if the activity is gone.
            return true;
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment pictureScannerFragment = manager.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG);
        // The same call toggles the scanner: it adds the fragment over the activity content when
        // absent and removes it when present.
        if (pictureScannerFragment == null)
        {
            pictureScannerFragment = new PictureScannerFragment();
            manager.beginTransaction().add(android.R.id.content, pictureScannerFragment, PICTURE_SCANNER_FRAGMENT_TAG).commit();
        }
        else
        {
            manager.beginTransaction().remove(pictureScannerFragment).commit();
        }

        return true;
    }

    default void hidePictureScanner()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG);
        if (frag != null)
        {
            manager.beginTransaction().remove(frag).commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default void onScan(final ScanResult result)
    {
        FragmentActivity activity = getActivity();
        // Scans are dropped while the activity is gone or lacks window focus, so a dialog or other
        // window on top does not receive barcode input.
        if (activity == null || !activity.hasWindowFocus())
        {
            return;
        }

        if (!result.isSuccessful())
        {
            // This assumes startScanning has set the sound manager; after stopScanning it is null.
            getSoundManager().playBadScan();
            return;
        }

        onSuccessfulScan(result.getData());
    }
}
