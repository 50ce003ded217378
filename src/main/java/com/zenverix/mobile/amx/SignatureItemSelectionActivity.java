/*
 * Lets the user choose stops, and orders when order signatures are enabled, from a quantity item
 * tree to sign for, then opens the signature screen for them. A background loader walks the tree
 * depth-first into a flat list of view models. It caches each signature by its key and marks each
 * row's required, existing and contactless state; rows at any level other than Stop or Order are
 * read-only. When loading finishes, multiple selection stays on unless the tree holds more than
 * one stop and group-stop signatures are disabled. The primary action, on a background task,
 * merges consignee history and text from the selection and rebuilds a tree holding only the
 * selected items, then either starts the signature activity or shows an alert.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SignatureItemSelectionActivity extends QuantityItemListActivity {

    /**
     * Builds the view model list on a worker thread and keeps the last delivered list in _data, so
     * a restarted loader can hand it back without loading again.
     */
    private static class SignatureItemsLoader extends AsyncTaskLoader<List<? extends IQuantityItemListActivity.IQuantityItemViewModel>>
    {
        private final QuantityItemIdentity _identity;
        /**
         * Detail levels passed to getQuantityItemTree; from onCreateLoader this is either only
         * Order or an empty set.
         */
        private final EnumSet<DetailLevel> _includeChildren;
        private List<? extends IQuantityItemListActivity.IQuantityItemViewModel> _data;
        /**
         * Written by loadInBackground and read by the activity once the result is delivered; true
         * when the loaded tree holds more than one Stop node.
         */
        private boolean _isGroupStop;

        SignatureItemsLoader(Context context, QuantityItemIdentity rootIdentity, EnumSet<DetailLevel> includeDetailLevels) {
            super(context);
            _identity = rootIdentity;
            _includeChildren = includeDetailLevels;
        }

        @Override
        public List<SignatureItemViewModel> loadInBackground() {

            ManifestProvider manifestProvider = new ManifestProvider();
            QuantityItem item = manifestProvider.getQuantityItemTree(_identity, _includeChildren, false);


            // Collects every Stop-level node in the tree; only the number of stops found is used
            // afterwards.
            List<QuantityItemIdentity> stopItems = item.findAll(curTreeItem -> curTreeItem.getDetailLevel() == DetailLevel.Stop);

            Long[] stopIds = new Long[stopItems.size()];
            for (int ii = 0; ii < stopItems.size(); ++ii) {
                stopIds[ii] = stopItems.get(ii).getInternalStopId();
            }

            int descendantCount = item.getDescendantCount();

            List<SignatureItemViewModel> viewModels = new ArrayList<>(descendantCount);
            HashMap<PrimaryKey, Signature> signatureLookup = new HashMap<>();

            // Pre-order recursion, so each parent row comes before its children, as in the tree;
            // it also fills signatureLookup.
            traverse(viewModels, item, signatureLookup, manifestProvider, 0, 0);


            for (SignatureItemViewModel viewModel : viewModels) {

                // Every flag is reset first, so each branch below only has to set what applies to
                // its level.
                viewModel.setSignatureRequired(false);
                viewModel.setConsigneeRequired(false);
                viewModel.setReadOnly(false);
                viewModel.setHasSignature(false);

                // Null when the item's key has no value or the provider returned no signature for
                // it.
                Signature signature = signatureLookup.get(viewModel.getItem().getSignatureKey());

                Stop stop = manifestProvider.getStop(viewModel.getItem().getInternalStopId());

                if (viewModel.getItem().getDetailLevel() == DetailLevel.Stop) {


                    // Only stop rows ever get the required flags, so the missing-data warning in
                    // the list can only appear on stops.
                    viewModel.setSignatureRequired(RouteRules.isSignatureRequired(stop));
                    viewModel.setConsigneeRequired(RouteRules.isConsigneeRequired(stop));
                    viewModel.setHasContactlessSignature(stop.hasContactlessSignature());

                    if (signature != null) {
                        // Copy the flags of the already loaded signature into the view model
                        viewModel.setHasSignature(signature.hasSignature());
                        viewModel.setHasDeliveryImage(signature.hasDeliveryImage());
                        viewModel.setSkippedSignature(signature.getSkipSignature());
                    }
                } else if (viewModel.getItem().getDetailLevel() == DetailLevel.Order) {
                    // Orders take the contactless state of their stop but never get required
                    // flags.
                    viewModel.setHasContactlessSignature(stop.hasContactlessSignature());
                    if (signature != null) {
                        viewModel.setHasSignature(signature.hasSignature());
                        viewModel.setSkippedSignature(signature.getSkipSignature());
                        viewModel.setHasDeliveryImage(signature.hasDeliveryImage());
                    }
                } else {

                    // Signatures can't be applied to this level of quantity item, so make it read-only in the UI
                    viewModel.setReadOnly(true);
                }
            }

            // Example: a root with stops A and B gives two stop ids, so isGroupStop becomes true;
            // a single stop gives false.
            _isGroupStop = stopIds.length > 1;

            return viewModels;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();

            // Hands back the cached list at once, so the list can show it without waiting for a
            // reload.
            if (_data != null) {
                deliverResult(_data);
            }

            // Reloads when the content-changed flag was set or nothing has been loaded yet.
            if (takeContentChanged() || _data == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(List<? extends IQuantityItemListActivity.IQuantityItemViewModel> data) {
            super.deliverResult(data);

            // Caches the list after delivery so the next onStartLoading can redeliver it.
            _data = data;
        }

        boolean isGroupStop() {
            return _isGroupStop;
        }

        /**
         * level is the depth from the root (0 for the root), and siblingIndex is the position
         * among the parent's children. Each signature key is fetched at most once per load; a null
         * result is not cached, so a later item with the same key queries the provider again.
         */
        private void traverse(List<SignatureItemViewModel> output, QuantityItem item, HashMap<PrimaryKey, Signature> signatureLookup, ManifestProvider manifestProvider, int level, int siblingIndex) {

            if (item.getSignatureKey().hasValue() && !signatureLookup.containsKey(item.getSignatureKey())) {
                Signature signature = manifestProvider.getSignature(item);
                if (signature != null) {
                    signatureLookup.put(item.getSignatureKey(), signature);
                }
            }

            output.add(new SignatureItemViewModel(item, level, siblingIndex));

            for (int ii = 0; ii < item.getChildren().size(); ++ii) {
                QuantityItem child = item.getChildren().get(ii);
                traverse(output, child, signatureLookup, manifestProvider, level+1, ii);
            }
        }
    }

    /**
     * Row model that adds the signature state filled in by the loader and read by the fragment's
     * adapter and selection rules.
     */
    static class SignatureItemViewModel extends QuantityItemListFragment.QuantityItemViewModel {

        private boolean _isSignatureRequired;
        private boolean _isConsigneeRequired;
        private boolean _skippedSignature;
        private boolean _hasSignature;
        private boolean _hasDeliveryImage;
        private boolean _hasContactlessSignature;

        SignatureItemViewModel(QuantityItem item, int level, int indexAtLevel) {
            super(item, level, indexAtLevel);
        }

        public boolean isSignatureRequired() {
            return _isSignatureRequired;
        }
        public void setSignatureRequired(boolean signatureRequired) {
            _isSignatureRequired = signatureRequired;
        }

        public boolean isConsigneeRequired() {
            return _isConsigneeRequired;
        }
        public void setConsigneeRequired(boolean consigneeRequired) {
            _isConsigneeRequired = consigneeRequired;
        }
        boolean skippedSignature() {
            return _skippedSignature;
        }

        void setSkippedSignature(boolean skippedSignature) {
            _skippedSignature = skippedSignature;
        }

        /**
         * Derived from the item's consignee text instead of a stored flag; null and empty both
         * count as no consignee.
         */
        boolean hasConsignee() {
            return !TextUtils.isEmpty(getItem().getConsignee());
        }

        boolean hasSignature() {
            return _hasSignature;
        }

        void setHasSignature(boolean hasSignature) {
            _hasSignature = hasSignature;
        }

        boolean hasDeliveryImage() { return _hasDeliveryImage; }

        void setHasDeliveryImage(boolean hasDeliveryImage) {
            _hasDeliveryImage = hasDeliveryImage;
        }

        boolean hasContactlessSignature() {
            return _hasContactlessSignature;
        }

        void setHasContactlessSignature(boolean hasContactlessSignature) {
            _hasContactlessSignature = hasContactlessSignature;
        }

    }

    /**
     * Puts the root identity under the base activity's EXTRA_ROOT_IDENTITY key, which
     * getRootIdentity returns when the loader is created.
     */
    @SuppressWarnings("SameParameterValue")
    public static Intent getIntent(Context context, QuantityItemIdentity rootIdentity) {
        return new Intent(context, SignatureItemSelectionActivity.class)
                .putExtra(QuantityItemListActivity.EXTRA_ROOT_IDENTITY, rootIdentity);
    }

    private SignatureItemSelectionFragment _fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarHelper().setTitle(getString(com.zenverix.mobile.amx.lib.R.string.signature_select_items));
    }

    @Override
    public Loader<List<? extends IQuantityItemListActivity.IQuantityItemViewModel>> onCreateLoader(int id, Bundle args) {
        // With order signatures enabled, Order nodes are loaded as well, so orders become
        // selectable rows; otherwise no extra detail level is requested.
        return new SignatureItemsLoader(this,
                getRootIdentity(),
                RouteRules.isOrderSignaturesEnabled()
                    ? EnumSet.of(DetailLevel.Order)
                    : EnumSet.<DetailLevel>noneOf(DetailLevel.class));
    }

    @Override
    public void onLoadFinished(Loader<List<? extends IQuantityItemListActivity.IQuantityItemViewModel>> loader, List<? extends IQuantityItemListActivity.IQuantityItemViewModel> data) {
        super.onLoadFinished(loader, data);

            // Example: two stops with group-stop signatures off gives single choice, while one
            // stop always gives multiple choice. The cast relies on onCreateLoader returning a
            // SignatureItemsLoader.
            getFragment().setMultipleSelectionEnabled(!((SignatureItemsLoader)loader).isGroupStop() || RouteRules.isGroupStopSignaturesEnabled());

    }

    @Override
    public void onPrimaryActionClicked() {
        SignatureItemSelectionFragment fragment = getFragment();
        // The progress indicator stays until onPostExecute hides it, whatever the result.
        fragment.setProgressVisible(true);

        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... voids) {

                ManifestProvider manifestProvider = new ManifestProvider();

                HashSet<String> consigneeHistory = new HashSet<>();

                List<? extends IQuantityItemListActivity.IQuantityItemViewModel> selectedItems = getFragment().getSelectedItems();

                // Starts from the first selected item's key, so at least one item must be
                // selected; the fragment enables the primary action only then. The loop sets it to
                // -1 once any item's key differs.
                PrimaryKey signatureKey = new PrimaryKey(selectedItems.get(0).getItem().getSignatureKey());
                String consigneeText = null;

                for (IQuantityItemListActivity.IQuantityItemViewModel item : selectedItems) {
                    // Consignee histories of every selected item's stop are merged into a set, so
                    // duplicate names appear once.
                    List<ConsigneeHistory> stopConsigneeHistory = manifestProvider.getStop(item.getItem().getInternalStopId()).getLocation().getConsigneeHistory();
                    for (ConsigneeHistory history : stopConsigneeHistory) {
                        consigneeHistory.add(history.getConsignee());
                    }

                    if (!signatureKey.equals(item.getItem().getSignatureKey())) {
                        signatureKey.setValue(-1L);
                    }

                    //Consignee
                    if (consigneeText == null) {
                        // Example: consignees "A","A" keep "A", while "A","B" give "" for the rest
                        // of the loop. A null first consignee leaves the text null, so the next
                        // item's value is taken.
                        consigneeText = item.getItem().getConsignee();
                    } else if (!consigneeText.equals(item.getItem().getConsignee())) {
                        consigneeText = ""; // The consignee text won't be displayed.
                    }

                }

                //Selected items.

                QuantityItem selection = getSelectionTree();

                // With this rule on and verification incomplete, null is returned, and
                // onPostExecute turns it into the alert instead of opening the signature screen.
                if (RouteRules.isNewSignatureRequiredForQuantityChanges() &&
                    !manifestProvider.isOrderVerificationComplete(selection)) {
                    return null;
                }

                Intent newIntent = SignatureActivity.getIntent(SignatureItemSelectionActivity.this, consigneeText, new ArrayList<>(consigneeHistory), new QuantityItemIdentity(selection));
                newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return newIntent;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);

                SignatureItemSelectionFragment fragment = getFragment();
                fragment.setProgressVisible(false);

                // A null intent means the order verification check failed in doInBackground.
                if (intent == null) {
                    new AlertDialog.Builder(SignatureItemSelectionActivity.this)
                            .setCancelable(false)
                            .setMessage(getString(com.zenverix.mobile.amx.lib.R.string.signature_list_before_orders_alert))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                            .show();
                } else {
                    startActivity(intent);
                }
            }
        }.execute();
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState) {
        return SignatureItemSelectionFragment.create();
    }

    /**
     * Looks up the fragment in the container once and caches it; it must not be called before the
     * fragment is attached.
     */
    private SignatureItemSelectionFragment getFragment(){

        if(_fragment == null) {
            _fragment = (SignatureItemSelectionFragment)getSupportFragmentManager().findFragmentById(com.zenverix.mobile.amx.lib.R.id.fragment_container);
        }

        return _fragment;
    }

    /**
     * Builds a new tree under a synthetic Route root. Each selected stop is attached with its full
     * subtree. A selected order is added under its stop's subtree if that stop was handled earlier
     * in the loop; otherwise it is added directly under the root after all stops. Any other level
     * throws IllegalArgumentException.
     */
    private QuantityItem getSelectionTree() {
        final QuantityItem selectionRoot = new QuantityItem(new Route());

        LongSparseArray<QuantityItem> stopItems = new LongSparseArray<>();
        HashSet<QuantityItem> orderItems = new HashSet<>();

        List<? extends IQuantityItemListActivity.IQuantityItemViewModel> selectedItems = getFragment().getSelectedItems();

        ManifestProvider manifestProvider = new ManifestProvider();

        for (IQuantityItemListActivity.IQuantityItemViewModel selectedItem : selectedItems) {
            // For each of the items, copy the relevant portion of the quantity item tree into a new form where all the quantity item entities contain only the
            // hierarchy from the original selection of entities.

            QuantityItem subtreeRoot = manifestProvider.getQuantityItemTree(selectedItem.getItem(), EnumSet.allOf(DetailLevel.class), false);

            // Associate this child with its parent item in the selection tree.
            switch (subtreeRoot.getDetailLevel()) {
                case Stop: {
                    stopItems.put(subtreeRoot.getInternalStopId(), subtreeRoot);
                    selectionRoot.addChild(subtreeRoot);
                    break;
                }
                case Order: {
                    // Example: if stop 7 was put in stopItems earlier in the loop, an order of
                    // stop 7 goes under it; if the stop comes later or is not selected, the order
                    // waits in orderItems.
                    if (stopItems.get(subtreeRoot.getInternalStopId()) != null) {
                        stopItems.get(subtreeRoot.getInternalStopId()).addChild(subtreeRoot);
                    } else {
                        orderItems.add(subtreeRoot);
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException(subtreeRoot.getDetailLevel() + " isn't supported.");
                }
            }
        }

        // Orders with no matching stop are added last, so stop children come first under the root.
        for (QuantityItem orderItem : orderItems) {
            selectionRoot.addChild(orderItem);
        }


        return selectionRoot;
    }

}
