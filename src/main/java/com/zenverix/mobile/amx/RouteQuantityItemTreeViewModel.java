/*
 * Exposes the route's remaining scanning quantity item tree to observers as LiveData, built on a
 * LiveDataExt whose retrieveData override supplies each value.
 */
package com.zenverix.mobile.amx;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.util.LiveDataExt;

public class RouteQuantityItemTreeViewModel extends AndroidViewModel
{
    private LiveData<QuantityItem> _quantityItemTree = new LiveDataExt<QuantityItem>()
    {
        @Override
        protected QuantityItem retrieveData()
        {
            // A new ManifestProvider is created on each retrieval, so no provider state is held by
            // the view model.
            return new ManifestProvider().getRemainingScanningQuantityItemTree();
        }
    };

    public RouteQuantityItemTreeViewModel(Application application)
    {
        super(application);
    }

    public LiveData<QuantityItem> getRouteQuantityItemTree()
    {
        return _quantityItemTree;
    }
}
