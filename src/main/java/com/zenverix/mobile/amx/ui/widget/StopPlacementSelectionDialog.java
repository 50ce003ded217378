/*
 * Builds the dialog that asks how to place a nonserviceable stop of a given type. The allowed
 * placement methods and their labels are filled into two parallel lists, so a label's position
 * matches the method that getItem returns. It offers up to three options in a fixed order:
 * undeliver, suspend, complete. The undeliver and suspend labels use the alias of an AtStop screen
 * component when one is set.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.StopType;

import java.util.ArrayList;
import java.util.List;

public class StopPlacementSelectionDialog extends BaseSelectionDialog<NonServiceableStopPlacementMethod> {

    private final StopType _stopType;
    private final List<NonServiceableStopPlacementMethod> _availableMethods;
    private final List<String> _methodLabels;

    public StopPlacementSelectionDialog(Context context,
                                        StopType stopType,
                                        OnClickListener<NonServiceableStopPlacementMethod> onClickReceiver,
                                        boolean canUndeliver,
                                        boolean canComplete,
                                        boolean canSuspend) {
        super(context, onClickReceiver);

        _stopType = stopType;
        ManifestProvider provider = new ManifestProvider();
        _availableMethods = new ArrayList<NonServiceableStopPlacementMethod>();
        _methodLabels = new ArrayList<String>();
        // Each option adds its method and its label at the same time, which keeps both lists
        // index-aligned for getItem.
        if (canUndeliver) {
            _availableMethods.add(NonServiceableStopPlacementMethod.UndeliverCurrentStop);
            // The label is the configured alias of the UndeliverStop component if it has one,
            // otherwise the default string; the provider's lookup is used as returned, without a
            // null check.
            ScreenComponent screenComponent = provider.getScreenComponent(
                    ScreenConfigurationType.AtStop, ScreenComponentType.UndeliverStop);
            _methodLabels.add(screenComponent.hasAlias() ? screenComponent.getAlias() :
                    context.getString(R.string.undeliver_stop));
        }
        if (canSuspend) {
            _availableMethods.add(NonServiceableStopPlacementMethod.SuspendCurrentStop);
            // The suspend option takes its alias from the RedeliverCurrentStop component.
            ScreenComponent screenComponent = provider.getScreenComponent(
                    ScreenConfigurationType.AtStop, ScreenComponentType.RedeliverCurrentStop);
            _methodLabels.add(screenComponent.hasAlias() ? screenComponent.getAlias() :
                    context.getString(R.string.suspend_stop));
        }
        // Complete is also added when neither undeliver nor suspend is allowed, so the list is
        // never empty; for example, with all three flags false, Complete is the only choice.
        if (canComplete || (!canUndeliver && !canSuspend)) {
            _availableMethods.add(NonServiceableStopPlacementMethod.CompleteCurrentStop);
            _methodLabels.add(context.getString(R.string.depart_stop_caption));
        }
    }

    @Override
    public String getLabel() {
        // The caption is formatted with the stop type's display string.
        return getContext().getString(R.string.stop_placement_caption_format,
                StopPresenter.getStopTypeString(_stopType, false));
    }

    @Override
    public List<String> getSelectionItemStrings() {
        return _methodLabels;
    }

    @Override
    public NonServiceableStopPlacementMethod getItem(int index) {
        return _availableMethods.get(index);
    }
}
