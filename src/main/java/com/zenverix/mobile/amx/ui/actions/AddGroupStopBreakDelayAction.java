/*
 * Adds a delay or break stop to the current group through a chain of dialogs. A click opens
 * UpdateNonServiceableStopDialog, and the chosen length is stored in _stopLength. A confirmation
 * dialog then follows when RouteRules enables confirmations; otherwise a Positive result is
 * delivered directly. On Positive, a reason-code picker appears if codes exist for the type, and
 * the stop is inserted through ManifestManipulator with the chosen reason, or with none.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.BreakReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.DelayReasonCodeDialog;
import com.zenverix.mobile.amx.ui.widget.UpdateNonServiceableStopDialog;
import com.zenverix.mobile.base.entities.BreakReasonCode;
import com.zenverix.mobile.base.entities.DelayReasonCode;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.StopType;

import java.util.List;
import java.util.Locale;

public class AddGroupStopBreakDelayAction extends Action implements UpdateNonServiceableStopDialog.OnClickListener, DialogHelper.IDialogResultListener {
    private final StopType _type;
    /**
     * Carries the length from the length dialog across the confirmation and reason-code callbacks,
     * so it must be set before onDialogResult runs.
     */
    private long _stopLength;

    public AddGroupStopBreakDelayAction(Context context, StopType type) {
        // Only Delay gets the delay label; both break types and any other type get the break
        // label.
        super(context, (type == StopType.Delay) ? R.string.add_delay : R.string.add_break);

        _type = type;
    }

    @Override
    public void onClick() {
        UpdateNonServiceableStopDialog dialog = new UpdateNonServiceableStopDialog(getContext(), false, _type, this);
        dialog.show();
    }

    @Override
    public void onUpdateNonServiceableStopClicked(long length) {
        _stopLength = length;

        if (RouteRules.areConfirmationDialogsEnabled()) {
            // The stop type name is lowercased with the default locale so it reads naturally
            // inside the confirmation sentence.
            String message = getContext().getString(R.string.confirm_add_break_or_delay_to_group, StopPresenter.getStopTypeString(_type, false).toLowerCase(Locale.getDefault()));
            DialogHelper.showConfirmationDialog(getContext(), message, this);
        } else {
            onDialogResult(DialogHelper.DialogResult.Positive);
        }
    }

    @Override
    public void onDialogResult(DialogHelper.DialogResult result) {
        // Any result other than Positive ends the flow without adding a stop.
        if (result != DialogHelper.DialogResult.Positive) {
            return;
        }

        switch (_type) {
            case Delay: {
                List<DelayReasonCode> delayCodes = (new ManifestProvider()).getDelayReasonCodes();
                if (delayCodes.size() > 0) {
                    DelayReasonCodeDialog dialog = new DelayReasonCodeDialog(getContext(), new BaseSelectionDialog.OnClickListener<DelayReasonCode>() {
                        @Override
                        public void onSelectionClicked(DelayReasonCode reason) {
                            addStop(_stopLength, reason);
                        }
                    }, delayCodes);
                    dialog.show();
                    // Returning here leaves the insertion to the picker's callback, so the stop is
                    // added only once a reason is selected.
                    return;
                }
                break;
            }

            case UnpaidBreak:
            case PaidBreak: {
                List<BreakReasonCode> breakCodes = (new ManifestProvider()).getBreakReasonCodes();
                if (breakCodes.size() > 0) {
                    BreakReasonCodeDialog dialog = new BreakReasonCodeDialog(getContext(), new BaseSelectionDialog.OnClickListener<BreakReasonCode>() {
                        @Override
                        public void onSelectionClicked(BreakReasonCode reason) {
                            addStop(_stopLength, reason);
                        }
                    }, breakCodes);
                    dialog.show();
                    return;
                }
                break;
            }
        }

        // Reached for types other than Delay, UnpaidBreak and PaidBreak, or when the matching code
        // list is empty. The stop is then added with a null reason.
        addStop(_stopLength, null);
    }

    /**
     * Every caller passes _stopLength as the first argument, which is forwarded with _type and the
     * reason to insertNonServiceableStopInGroup.
     */
    private void addStop(long id, IReasonCode reasonCode) {
        ManifestManipulator manipulator = new ManifestManipulator();
        manipulator.insertNonServiceableStopInGroup(_type, id, reasonCode);
    }
}
