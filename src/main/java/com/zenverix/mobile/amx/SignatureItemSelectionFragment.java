/*
 * List fragment for the signature item selection. Its click handler refuses route rows and, when
 * contactless signatures are allowed, keeps contactless and regular rows out of the same
 * selection; the primary action is enabled only while something is selected. Before passing the
 * primary action to the base class, it asks for confirmation when the selection would overwrite
 * entered signature data. Its adapter draws each row's signature state and warning from the
 * activity's SignatureItemViewModel.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.ui.widget.IQuantityItemListItemView;
import com.zenverix.mobile.amx.ui.widget.SignatureItemListItemView;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.util.ListExt;

import java.util.List;

public class SignatureItemSelectionFragment extends QuantityItemListFragment {

    public static SignatureItemSelectionFragment create() {
        return new SignatureItemSelectionFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Multiple choice is the default; the activity may switch to single choice through
        // setMultipleSelectionEnabled after loading.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                // The cast assumes the list was filled with the activity's SignatureItemViewModel
                // rows.
                SignatureItemSelectionActivity.SignatureItemViewModel viewModel = (SignatureItemSelectionActivity.SignatureItemViewModel) adapterView.getItemAtPosition(index);

                // Route rows are unchecked as soon as they are clicked, so they can never stay
                // selected; the code goes on so the button state is still updated.
                if(viewModel.getItem().getDetailLevel() == DetailLevel.Route) {
                    getListView().setItemChecked(index, false);
                }

                if(RouteRules.isContactlessSignatureAllowed()) {

                    // The selection already reflects the click, so the clicked row is included
                    // when it was just checked.
                    ListExt<IQuantityItemListActivity.IQuantityItemViewModel> selectedItems = ListExt.toListExt(getSelectedItems());

                    // An empty selection skips the contactless check, so the primary action
                    // is disabled here before returning.
                    if(selectedItems.size() == 0) {
                        setPrimaryActionEnabled(false);
                        return;
                    }

                    // True when at least one selected row belongs to a contactless stop.
                    boolean hasContactlessSignatures = selectedItems.any(new ListExt.Function<IQuantityItemListActivity.IQuantityItemViewModel, Boolean>() {
                        @Override
                        public Boolean apply(IQuantityItemListActivity.IQuantityItemViewModel quantityItemViewModel) {
                            return ((SignatureItemSelectionActivity.SignatureItemViewModel) quantityItemViewModel).hasContactlessSignature();
                        }
                    });

                    //Contactless and regular signatures use separate workflows, so they can't be mixed in one selection
                    if(viewModel.hasContactlessSignature() && !hasContactlessSignatures || !viewModel.hasContactlessSignature() && hasContactlessSignatures){
                        getListView().setItemChecked(index, false);
                        Toast.makeText(SignatureItemSelectionFragment.this.getContext(), com.zenverix.mobile.amx.lib.R.string.contactless_signature_selection_error, Toast.LENGTH_LONG).show();
                    }
                }

                // Read again after any uncheck above, so the button matches the final selection.
                setPrimaryActionEnabled(getSelectedItems().size() > 0);
            }
        });

        setPrimaryActionText(getString(com.zenverix.mobile.amx.lib.R.string.sign_for_selected_items));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onQuantityItemsLoaded(List<? extends IQuantityItemListActivity.IQuantityItemViewModel> itemsLoaded) {
        super.onQuantityItemsLoaded(itemsLoaded);

        // After a load, the button is synced with whatever checks the list already holds.
        setPrimaryActionEnabled(getSelectedItems().size() > 0);
    }

    public void setMultipleSelectionEnabled(boolean multipleSelectionEnabled) {
        // Single choice lets only one row stay checked, so a group stop can be signed only one
        // stop at a time.
        getListView().setChoiceMode(multipleSelectionEnabled ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onPrimaryActionClicked() {

        boolean showClearWarning = false;

        List<? extends IQuantityItemListActivity.IQuantityItemViewModel> selectedItems = getSelectedItems();

        // With more than one row selected, any row already signed, skipped, with a consignee or
        // with a delivery image triggers the overwrite warning.
        if (selectedItems.size() > 1) {
            for (IQuantityItemListActivity.IQuantityItemViewModel item : selectedItems) {
                SignatureItemSelectionActivity.SignatureItemViewModel signatureViewModel = (SignatureItemSelectionActivity.SignatureItemViewModel) item;

                if (signatureViewModel.hasSignature() || signatureViewModel.hasConsignee() || signatureViewModel.hasDeliveryImage() || signatureViewModel.skippedSignature()) {
                    showClearWarning = true;
                    // Multiple stops are selected, and at least one has an entered consignee or signature.
                    break;
                }
            }
        }

        // A single selected stop can still overwrite data on its orders. Every list row is scanned
        // for orders whose parent has the same internal stop id and that carry existing data.
        if (!showClearWarning && RouteRules.isOrderSignaturesEnabled() && selectedItems.size() == 1 && selectedItems.get(0).getItem().getDetailLevel() == DetailLevel.Stop) {
            QuantityItem stopItem = selectedItems.get(0).getItem();
            for (int ii = 0; ii < getListAdapter().getCount(); ++ ii) {
                SignatureItemSelectionActivity.SignatureItemViewModel viewModel = (SignatureItemSelectionActivity.SignatureItemViewModel) getListAdapter().getItem(ii);
                if (viewModel.getItem().getDetailLevel() == DetailLevel.Order && viewModel.getItem().getParent().getInternalStopId() == stopItem.getInternalStopId()) {
                    // Example: stop 5 selected alone while one of its orders is already signed, so
                    // the warning is shown.
                    if (viewModel.hasSignature() || viewModel.hasConsignee() || viewModel.hasDeliveryImage() || viewModel.skippedSignature()) {
                        showClearWarning = true;
                        break;
                    }
                }
            }
        }

        if (showClearWarning) {
            DialogHelper.showConfirmationDialog(getContext(), com.zenverix.mobile.amx.lib.R.string.signature_overwrite_warning, true, com.zenverix.mobile.amx.lib.R.string.signature_continue_overwrite, com.zenverix.mobile.amx.lib.R.string.cancel_dialog, new DialogHelper.IDialogResultListener() {
                @Override
                public void onDialogResult(DialogHelper.DialogResult result) {
                    if (result == DialogHelper.DialogResult.Positive) {
                        // Cancelling leaves the selection as it is and continues nothing.
                        SignatureItemSelectionFragment.super.onPrimaryActionClicked();
                    }
                }
            });
        } else {
            super.onPrimaryActionClicked();
        }
    }

    @Override
    protected BaseAdapter createAdapter(final List<? extends IQuantityItemListActivity.IQuantityItemViewModel> data) {
        return new QuantityItemListAdapter(getContext(), data) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SignatureItemListItemView view = (SignatureItemListItemView) super.getView(position, convertView, parent);

                SignatureItemSelectionActivity.SignatureItemViewModel item = (SignatureItemSelectionActivity.SignatureItemViewModel) getItem(position);

                view.setHasSignature(item.hasSignature());
                view.setSkipSignature(item.skippedSignature());
                view.setHasDeliveryImage(item.hasDeliveryImage());
                view.setConsignee(item.getItem().getConsignee());
                view.setHasContactlessSignature(item.hasContactlessSignature());

                // Warns when a required signature is missing or a required consignee is missing;
                // only stop rows can carry the required flags.
                view.setShowWarning((item.isSignatureRequired() && !item.hasSignature()) || ((item.isConsigneeRequired() && !item.hasConsignee())));

                return view;
            }

            @Override
            protected IQuantityItemListItemView createView(Context context) {
                // getView casts each row to SignatureItemListItemView, which depends on this
                // factory returning that type.
                return new SignatureItemListItemView(context);
            }


        };
    }
}
