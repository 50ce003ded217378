/*
 * Holds the data for the route-optimization review screen as three lazily retrieved live data
 * values, each filled by a fresh ManifestProvider: the pending optimization, the rejection reason
 * codes and the remaining stops. It also formats stop names for display: the remaining stops in
 * their current order, and the same stops rearranged by the optimization's sequence of stop ids.
 * The two formatting methods read the current values synchronously, so they are meant to be called
 * once the data has been delivered.
 */
package com.zenverix.mobile.amx;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.LiveDataExt;

import java.util.ArrayList;
import java.util.List;

public class ReviewRouteOptimizationViewModel extends AndroidViewModel
{
    /**
     * LiveDataExt calls retrieveData to produce the value; this one yields the pending
     * optimization under review.
     */
    private final LiveData<RouteOptimization> _optimizationData = new LiveDataExt<RouteOptimization>()
        {
            @Override
            protected RouteOptimization retrieveData()
            {
                return new ManifestProvider().getPendingRouteOptimization();
            }
        };

    private final LiveData<List<RouteOptimizationRejectionReasonCode>> _reasonCodesData = new LiveDataExt<List<RouteOptimizationRejectionReasonCode>>()
        {
            @Override
            protected List<RouteOptimizationRejectionReasonCode> retrieveData()
            {
                return new ManifestProvider().getRouteOptimizationRejectionReasonCodes();
            }
        };

    /**
     * The remaining stops, fetched with the false flag; they serve as the lookup table for both
     * display lists.
     */
    private final LiveData<List<Stop>> _stopsData = new LiveDataExt<List<Stop>>()
        {
            @Override
            protected List<Stop> retrieveData()
            {
                return new ManifestProvider().getRemainingStops(false);
            }
        };

    /**
     * Default constructor
     */
    public ReviewRouteOptimizationViewModel()
    {
        // Falls back to the application singleton, so the model can be built without an
        // Application argument.
        this(ZenverixApplication.getInstance());
    }

    /**
     * Constructor
     */
    public ReviewRouteOptimizationViewModel(Application application)
    {
        super(application);
    }

    /**
     * The pending route optimization to be reviewed
     */
    public LiveData<RouteOptimization> getOptimizationData()
    {
        return _optimizationData;
    }

    /**
     * The list of reason codes which can be selected for rejection
     */
    public LiveData<List<RouteOptimizationRejectionReasonCode>> getReasonCodeData()
    {
        return _reasonCodesData;
    }

    public LiveData<List<Stop>> getStopsData()
    {
        return _stopsData;
    }

    public List<CharSequence> getCurrentStopListStrings()
    {
        List<CharSequence> outputList = new ArrayList<>();
        // Keeps the order in which the provider returned the stops.
        for (Stop s : _stopsData.getValue())
        {
            StopPresenter p = new StopPresenter(s);
            outputList.add(p.getLongName());
        }
        return outputList;
    }

    public List<CharSequence> getOptimizedStopListStrings()
    {
        List<CharSequence> outputList = new ArrayList<>();
        // Follows the optimization's id sequence and, for each id, searches the stops linearly.
        // For example, sequence [7, 3, 9] over stops with ids 3 and 7 gives stop 7's name and then
        // stop 3's, and id 9, with no matching stop, is skipped.
        for (Long stopId : _optimizationData.getValue().getSequenceList())
        {
            for (Stop s : _stopsData.getValue())
            {
                // Compares as primitive long values rather than Long references, then stops at the
                // first match.
                if (s.getInternalStopId() == stopId.longValue())
                {
                    StopPresenter p = new StopPresenter(s);
                    outputList.add(p.getLongName());
                    break;
                }
            }
        }
        return outputList;
    }
}
