package com.zenverix.mobile.amx;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.util.SoundManager;
import com.zenverix.mobile.base.hardware.datacollection.IScanner;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Extends a Fragment and implements ScannerDelegate for easy implementation of DC scanning.
 * If using with a ListFragment, use ScannerListFragment instead.
 */
public abstract class ScannerFragment extends Fragment implements ScannerDelegate
{
    /**
     * Set lazily by startScanning and reset to null by stopScanning.
     */
    private SoundManager _soundManager;
    /**
     * Filled by startScanning and emptied by stopScanning; the delegate mutates this collection
     * directly, so it must stay modifiable.
     */
    private Collection<IScanner> _scanners = new ArrayList<>();


    @Override
    public SoundManager getSoundManager()
    {
        return _soundManager;
    }

    /**
     * Returns an empty list unless startScanning() has been called before.
     * @return List of current scanners being used by this Fragment
     */
    @Override
    public Collection<IScanner> getScanners()
    {
        return _scanners;
    }

    @Override
    public void setSoundManager(SoundManager soundManager)
    {
        _soundManager = soundManager;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The scan barcode menu item toggles the manual picture scanner instead of going to the
        // superclass.
        if (item.getItemId() == com.zenverix.mobile.amx.lib.R.id.menu_scan_barcode)
        {
            return showPictureScanner();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Scanning starts after the superclass resume, so the fragment is resumed when scanners
        // begin delivering results.
        startScanning();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stopping on every pause releases the scanners and sound manager whenever the fragment
        // leaves the foreground.
        stopScanning();
    }

}
