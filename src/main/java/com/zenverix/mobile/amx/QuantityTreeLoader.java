package com.zenverix.mobile.amx;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

import java.util.EnumSet;

/*
QuantityTreeLoader

Asynchronous loader for loading a quantity item tree using the data provider
 */
class QuantityTreeLoader extends AsyncTaskLoader<QuantityItem> {

    private final EnumSet<DetailLevel> _includeChildren;

    private QuantityItem _data;
    private QuantityItemIdentity _identity;

    /**
     * Constructor
     *
     * @param context        Its context
     * @param identity       Identity of quantity tree to load
     * @param includeAll     Load all children, or just direct children
     */
    QuantityTreeLoader(Context context, QuantityItemIdentity identity, boolean includeAll) {
        // includeAll maps to every DetailLevel; false maps to an empty set, which per the javadoc
        // means only direct children.
        this(context, identity, includeAll ? EnumSet.allOf(DetailLevel.class) : EnumSet.noneOf(DetailLevel.class));
    }

    /**
     * Constructor
     *
     * @param context         Its context
     * @param identity        Identity of quantity tree to load
     * @param includeChildren Specific levels of children to include
     */
    QuantityTreeLoader(Context context, QuantityItemIdentity identity, EnumSet<DetailLevel> includeChildren) {

        super(context);

        _identity = identity;
        _includeChildren = includeChildren;
    }

    @Override
    public QuantityItem loadInBackground() {

        //Trigger the loading of the item
        return new ManifestProvider().getQuantityItemTree(_identity, _includeChildren, true);
    }

    @Override
    protected void onStartLoading() {

        super.onStartLoading();

        // A cached tree is handed back at once, so a restarted screen shows data without
        // reloading.
        if (_data != null) {
            deliverResult(_data);
        }
        // A reload is forced only when nothing is cached or the content was marked changed while
        // stopped.
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(QuantityItem order) {

        super.deliverResult(order);

        // The result is cached after delivery so that onStartLoading can deliver it again.
        _data = order;
    }
}
