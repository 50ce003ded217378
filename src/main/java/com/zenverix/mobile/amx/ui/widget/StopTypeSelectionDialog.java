/*
 * Lets the user pick one of the given stop types under a title resolved once from a string
 * resource. Labels come from StopPresenter in list order, so position i maps to getItem(i).
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.StopType;

import java.util.ArrayList;
import java.util.List;

public class StopTypeSelectionDialog extends BaseSelectionDialog<StopType> {

    private String _title;
    private final List<StopType> _stopTypes;

    public StopTypeSelectionDialog(Context context,
                                   int titleResId,
                                   List<StopType> stopTypes,
                                   OnClickListener<StopType> onClickReceiver) {
        super(context, onClickReceiver);
        _stopTypes = stopTypes;
        _title = context.getString(titleResId);
    }

    @Override
    public String getLabel() {
        return _title;
    }

    @Override
    public List<String> getSelectionItemStrings() {
        // The labels are rebuilt on every call, in the same order as _stopTypes.
        List<String> retval = new ArrayList<String>(_stopTypes.size());

        for (StopType stopType : _stopTypes) {
            retval.add(StopPresenter.getStopTypeString(stopType, false));
        }

        return retval;
    }

    @Override
    public StopType getItem(int index) {
        return _stopTypes.get(index);
    }
}
