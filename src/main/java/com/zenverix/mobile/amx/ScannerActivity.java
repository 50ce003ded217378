/*
 * Abstract base activity that implements ScannerDelegate by holding a sound manager and a scanner
 * collection and returning itself as the activity. It calls startScanning after every resume and
 * stopScanning after every pause, and sends the scan barcode menu item to showPictureScanner.
 */
package com.zenverix.mobile.amx;

import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.SoundManager;
import com.zenverix.mobile.base.hardware.datacollection.IScanner;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ScannerActivity extends BaseActivity implements ScannerDelegate
{
	private SoundManager _soundManager;
	/**
	 * getScanners returns this same collection, not a copy.
	 */
	private Collection<IScanner> _scanners = new ArrayList<IScanner>();

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_scan_barcode)
		{
			return showPictureScanner();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override protected void onResume()
	{
		super.onResume();
		startScanning();
	}

	@Override protected void onPause()
	{
		super.onPause();
		stopScanning();
	}

	@Override public FragmentActivity getActivity()
	{
		return this;
	}

	@Override public SoundManager getSoundManager()
	{
		return _soundManager;
	}

	@Override public Collection<IScanner> getScanners()
	{
		return _scanners;
	}

	@Override public void setSoundManager(SoundManager soundManager)
	{
		_soundManager = soundManager;
	}
}
