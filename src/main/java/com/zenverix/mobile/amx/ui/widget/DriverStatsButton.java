/*
 * Shows one driver statistic as text plus a tint that blends from red through white to a green
 * color resource according to a status between -1 and 1. When metric updates are enabled, stats
 * are reloaded from ManifestProvider on attach, on either of two local broadcasts, and on a
 * delayed message that repeats every polling timeout. Every load goes through the Handler, and
 * each setDriverStats call cancels pending messages before scheduling the next poll, so only one
 * poll is ever queued. Detaching unregisters the receiver and clears the queue, which ends the
 * polling loop.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.DriverStatsPresenter;
import com.zenverix.mobile.base.entities.DriverStats;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

public class DriverStatsButton extends RelativeLayout
{
    private static final int MSG_UPDATE_STATISTICS = 1;
    private static final int BG_NEUTRAL_COLOR = 0xFFFFFFFF;
    private static final int BG_BAD_COLOR = 0xFFFF0000;
    /**
     * An instance field rather than a constant because it is read from a color resource in the
     * constructor.
     */
    private final int BG_GOOD_COLOR;

    private DriverStats _stats;
    private final boolean _shouldUpdateMetrics;
    /**
     * Decides whether setColor tints the text or the circle; it changes only inside setDriverStats
     * when metric updates are on.
     */
    private boolean _shouldColorText = false;

    private TextView _statText;
    private ImageView _coloredCircle;

    /**
     * The receiver only posts a message, so stats are loaded in handleMessage on the Handler's
     * thread.
     */
    private final BroadcastReceiver _statsReceiver = new BroadcastReceiverExt()
    {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            _updateHandler.sendEmptyMessage(MSG_UPDATE_STATISTICS);
        }
    };

    private final Handler _updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_UPDATE_STATISTICS:
                    // setDriverStats schedules the next delayed message, so handling one message
                    // keeps the polling loop going.
                    ManifestProvider manifestProvider = new ManifestProvider();
                    setDriverStats(manifestProvider.getDriverStats());
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };


    public DriverStatsButton(Context context)
    {
        this(context, null);
    }

    public DriverStatsButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DriverStatsButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DriverStatsButton, defStyle, 0);
        _shouldUpdateMetrics = a.getBoolean(R.styleable.DriverStatsButton_shouldUpdateMetric, true);
        a.recycle();
        BG_GOOD_COLOR = ContextCompat.getColor(context, R.color.omni_green);

        LayoutInflater.from(context).inflate(R.layout.view_driver_stats_button, this);
        _statText = (TextView)findViewById(R.id.stat_text);
        _coloredCircle = (ImageView)findViewById(R.id.stat_circle);
        // Stats are not loaded yet, and _shouldColorText is still false, so this initial tint goes
        // to the circle.
        setColor(0xFF00FF00);

        if (isInEditMode())
        {
            _statText.setText("+5");
        }
    }

    private void setColor(int color)
    {
        if (_shouldColorText) {
            _statText.setTextColor(color);
        }
        else {
            _coloredCircle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setDriverStats(DriverStats stats)
    {
        _stats = stats;
        DriverStatsPresenter presenter = new DriverStatsPresenter(_stats);
        _statText.setText(presenter.getConfiguredMetricText());
        setStatus(presenter.getConfiguredMetricStatus());


        if (_shouldUpdateMetrics)
        {
            // Any other metric leaves the tint target and the circle's visibility as they were.
            if (RouteRules.getDriverStatMetric() == DriverStats.Metric.ProjectedCompleteVsPlan)
            {
                _shouldColorText = true;
                _coloredCircle.setVisibility(GONE);
            }
            else if (RouteRules.getDriverStatMetric() == DriverStats.Metric.StopsCompletedVsPlan) {
                _shouldColorText = false;
                _coloredCircle.setVisibility(VISIBLE);
            }

            // Dropping all pending messages first stops broadcast-triggered updates from starting
            // extra polling chains; a timeout of 30 gives a 30000 ms delay.
            _updateHandler.removeCallbacksAndMessages(null);
            _updateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATISTICS, RouteRules.getMessagePollingTimeout() * 1000);
        }
    }

    public DriverStats getDriverStats()
    {
        return _stats;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (isInEditMode())
            return;

        if (_shouldUpdateMetrics)
        {
            // Trigger an update when we are shown
            _updateHandler.sendEmptyMessage(MSG_UPDATE_STATISTICS);

            // Set up receivers
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            // The same receiver is registered with two filters, so either action triggers one
            // update message.
            manager.registerReceiver(_statsReceiver, new IntentFilter("com.zenverix.mobile.amx.ManifestChanged"));
            manager.registerReceiver(_statsReceiver, new IntentFilter("com.zenverix.mobile.amx.ProjectionsUpdated"));
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (isInEditMode())
            return;

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_statsReceiver);
        // With no message left in the queue, no further polls run after detach.
        _updateHandler.removeCallbacksAndMessages(null);
    }

    private void setStatus(float status)
    {
        int rgb;
        // Clamping keeps the three influences non-negative and summing to 1, so each channel stays
        // within 0..255.
        if (status > 1.0f)
        {
            status = 1.0f;
        }
        else if (status < -1.0f)
        {
            status = -1.0f;
        }
        // For status -0.25: good is 0, bad is 0.25, neutral is 0.75, giving red 191+63=254 (each
        // term is truncated by its int cast), green 191 and blue 191, a light pink.
        float goodInfluence = Math.max(0.0f, status);
        float badInfluence = Math.max(0.0f, status * -1.0f);
        float neutralInfluence = 1.0f - (goodInfluence + badInfluence);

        int red = (int) (Color.red(BG_GOOD_COLOR) * goodInfluence) + (int) (Color.red(BG_NEUTRAL_COLOR) * neutralInfluence) + (int) (Color.red(BG_BAD_COLOR) * badInfluence);
        int green = (int) (Color.green(BG_GOOD_COLOR) * goodInfluence) + (int) (Color.green(BG_NEUTRAL_COLOR) * neutralInfluence) + (int) (Color.green(BG_BAD_COLOR) * badInfluence);
        int blue = (int) (Color.blue(BG_GOOD_COLOR) * goodInfluence) + (int) (Color.blue(BG_NEUTRAL_COLOR) * neutralInfluence) + (int) (Color.blue(BG_BAD_COLOR) * badInfluence);

        rgb = Color.rgb(red, green, blue);
        setColor(rgb);
    }
}
