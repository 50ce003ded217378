/*
 * Tints an image green when the active network is Wi-Fi or mobile data, and red otherwise. While
 * attached to a window it listens for connectivity change broadcasts and recomputes the tint on
 * each one, and once right away on attach. It unregisters on detach, so registering and
 * unregistering stay paired with the attach lifecycle. Edit-mode previews skip both.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

/**
 * A network status view is an image view that shows if the device is currently connected to a network.
 */
public class NetworkStatusView
    extends AppCompatImageView
{
    private final int _green;
    private final int _red;

    /**
     * This is the only constructor, the one used for XML inflation, and it resolves both colors
     * once.
     */
    public NetworkStatusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _green = ContextCompat.getColor(getContext(), R.color.omni_green);
        _red = ContextCompat.getColor(getContext(), R.color.bright_red);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!isInEditMode())
        {
            // On Android 14 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // apps other than the system cannot send it broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                getContext().registerReceiver(_networkStatusChangedReceiver, _networkStatusChangedFilter, Context.RECEIVER_NOT_EXPORTED);
            } else
            {
                getContext().registerReceiver(_networkStatusChangedReceiver, _networkStatusChangedFilter);
            }
            // Sets the first color here, since no broadcast may arrive until connectivity changes.
            updateStatus();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (!isInEditMode())
        {
            // Matches the registration in onAttachedToWindow; unregistering a receiver that was
            // never registered throws IllegalArgumentException.
            getContext().unregisterReceiver(_networkStatusChangedReceiver);
        }
    }

    private BroadcastReceiver _networkStatusChangedReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            updateStatus();
        }
    };

    private IntentFilter _networkStatusChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private void updateStatus()
    {
        ConnectivityManager manager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // Example: Ethernet or any other network type gives red, and so does having no active
        // network.
        boolean conncted = activeNetwork != null &&
                (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                 activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);

        int tint = conncted
                ? _green
                : _red;

        // MULTIPLY blends the color with the drawable's pixels, so white areas take the full tint
        // and transparent areas stay clear.
        this.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }
}
