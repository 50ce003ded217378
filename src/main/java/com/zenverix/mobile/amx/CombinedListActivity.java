/*
 * Shows a list of quantity items for one workflow mode and edits them, with the mode chosen by the
 * launching intent's action and recomputed by getMode on each call. A loader builds the root item
 * from _rootIdentity, and onLoadFinished pushes it to every registered fragment. Fragment
 * callbacks for checkoff, increment, click and add pass through pre-delivery and signature-lock
 * gates before they change an item. Changes are written to the manifest on a single background
 * thread, while end-of-service undo and fragment refresh happen at once on the calling thread. On
 * back, the activity returns its sanitized launching intent, but first it may ask about items that
 * are not loaded or not unloaded.
 */
package com.zenverix.mobile.amx;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.IntentSanitizer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItemIdentity;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * @see com.zenverix.mobile.amx.CombinedListFragment
 */
public class CombinedListActivity
    extends SingleFragmentActivity
    implements LoaderManager.LoaderCallbacks<QuantityItem>, IQuantityItemActivity, AlertDialogFragment.IAlertDialogFragmentDelegate
{
    /**
     * Limit in seconds that onDestroy waits for queued manifest writes after shutdown; past it,
     * onDestroy carries on without waiting further.
     */
    private static final int UPDATER_TIMEOUT_SECONDS = 10;

    /**
     * Shared by initLoader in onCreate and restartLoader in onActivityResult, so a restart
     * replaces the same loader instead of adding a second one.
     */
    public static final int COMBINED_LIST_LOADER_ID = 0;

    /**
     * Each action is the class name, a dot and a mode constant name, and getMode matches them
     * back; renaming a mode constant changes the action string that callers must send.
     * getSanitizedResultIntent allows every action in this group.
     */
    public final static String ACTION_SCAN_ON = CombinedListActivity.class.getName() + "." + CombinedListFragment.CombinedListMode.ScanOn;
    public final static String ACTION_SCAN_ON_MID_ROUTE_DEPOT = CombinedListActivity.class.getName() + "." + CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot;
    public final static String ACTION_SCAN_OFF = CombinedListActivity.class.getName() + "." + CombinedListFragment.CombinedListMode.ScanOff;
    public final static String ACTION_PRE_DELIVER = CombinedListActivity.class.getName() + "." + CombinedListFragment.CombinedListMode.PreDeliver;
    public final static String ACTION_INVENTORY = CombinedListActivity.class.getName() + "." + CombinedListFragment.CombinedListMode.Inventory;
    public final static String ACTION_DELIVER_GROUP = CombinedListActivity.class.getName() + "." + CombinedListFragment.CombinedListMode.DeliverGroup;

    /**
     * Extra keys that getSanitizedResultIntent also allows by name, so a new key is dropped from
     * the result intent unless it is added to that allow list too.
     */
    public static final String EXTRA_IS_READONLY = CombinedListActivity.class.getName() + ".IsReadOnly";
    public static final String EXTRA_ROOT_IDENTITY = CombinedListActivity.class.getName() + ".RootIdentity";
    /**
     * Read from the loader args in onCreateLoader, not from the intent; both loader calls in this
     * class pass null args, so their loaders get false.
     */
    public static final String EXTRA_CONSOLIDATE_ITEMS = CombinedListActivity.class.getName() + ".ConsolidateItems";

    /**
     * Matched in onAlertDialogResult to recognise the answer to the missing-items prompt shown on
     * back.
     */
    private static final int DIALOG_ID_MISSING_ITEMS = 0;

    /**
     * Edit and add use different request codes, but onActivityResult treats both the same way and
     * reloads on RESULT_OK.
     */
    private static final int REQUEST_CODE_EDIT = 0;
    private static final int REQUEST_CODE_ADD = REQUEST_CODE_EDIT + 1;

    private static final String KEY_ROOT_IDENTITY = "RootItem";

    /**
     * Identity of the item whose children are listed; it is resolved from saved state first, then
     * the intent extra, then a new empty identity, and it feeds both the loader and the first
     * fragment.
     */
    private QuantityItemIdentity _rootIdentity;
    /**
     * Stays null until the first onLoadFinished, which is why the back handler and
     * registerQuantityItemFragment check it before use.
     */
    private QuantityItem _rootItem;
    /**
     * One worker thread runs manifest writes in the order they were submitted, so an increment
     * followed by a checkoff on the same item is persisted in that order.
     */
    protected ExecutorService _updateExecutor;

    /**
     * Registered as enabled in onCreate; it pops a pushed details or nested list fragment first
     * and considers leaving only when the back stack is empty.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            FragmentManager fragManager = getSupportFragmentManager();
            if (!fragManager.popBackStackImmediate())
            {
                // Prompts only when manual check verification is on and the root is loaded, and
                // only in these cases: ScanOn with bulk scan-on and the root not fully loaded;
                // ScanOnMidRouteDepot with the root not fully loaded, with no bulk flag needed; or
                // ScanOff with bulk scan-off and the root not unloaded.
                if (RouteRules.isManualCheckQuantityVerificationEnabled() && null != _rootItem
                    && ((RouteRules.isBulkScanOnEnabled()
                         && getMode() == CombinedListFragment.CombinedListMode.ScanOn
                         && !QuantityHelper.isLoaded(_rootItem.getQuantity()))
                        || (getMode() == CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot
                            && !QuantityHelper.isLoaded(_rootItem.getQuantity()))
                        || (RouteRules.isBulkScanOffEnabled()
                            && getMode() == CombinedListFragment.CombinedListMode.ScanOff
                            && !QuantityHelper.isUnloaded(_rootItem))))
                {
                    // Both scan-on modes use the load wording and ScanOff uses the unload wording;
                    // the answer comes back to onAlertDialogResult under DIALOG_ID_MISSING_ITEMS.
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                        DIALOG_ID_MISSING_ITEMS,
                        null,
                        (getMode() == CombinedListFragment.CombinedListMode.ScanOn
                         || getMode() == CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot) ?
                            getString(R.string.load_missing_items_confirmation) :
                            getString(R.string.unload_missing_items_confirmation),
                        getString(R.string.yes),
                        null,
                        getString(R.string.no),
                        false
                    );
                    fragment.show(getSupportFragmentManager(), null);
                    // Keeps the activity open, because onAlertDialogResult sets the result and
                    // finishes once the prompt is answered.
                    return;
                }

                Intent intent = getSanitizedResultIntent();

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * A set, so registering the same fragment twice still gives it one call per notification; the
     * order in which fragments are notified is not defined.
     */
    private final HashSet<IQuantityItemFragment> _receivers = new HashSet<>();

    @Override
    public void registerQuantityItemFragment(IQuantityItemFragment fragment)
    {
        _receivers.add(fragment);
        // A fragment registered after loading gets the current root at once; an earlier one waits
        // for onLoadFinished.
        if (null != _rootItem)
        {
            fragment.onQuantityItemLoaded(_rootItem);
        }
    }

    @Override
    public void unregisterQuantityItemFragment(IQuantityItemFragment fragment)
    {
        _receivers.remove(fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skips resolution when setRootIdentity already set an identity before onCreate; otherwise
        // the precedence is saved state, then the intent extra, then an empty identity.
        if (_rootIdentity == null)
        {
            if (savedInstanceState != null)
            {
                _rootIdentity = savedInstanceState.getParcelable(KEY_ROOT_IDENTITY);
            }
            else if (getIntent().hasExtra(EXTRA_ROOT_IDENTITY))
            {
                _rootIdentity = getIntent().getParcelableExtra(EXTRA_ROOT_IDENTITY);
            }
            else
            {
                _rootIdentity = new QuantityItemIdentity();
            }
        }

        // Passes null args, so consolidation is off; on recreation the loader manager reuses an
        // existing loader with this id and delivers its last result again.
        getSupportLoaderManager().initLoader(COMBINED_LIST_LOADER_ID, null, this);

        // Sets the title by mode; Deliver and DeliverGroup share one title, and so do both scan-on
        // modes.
        switch (getMode())
        {
            case ScanOn:
            case ScanOnMidRouteDepot:
                getToolbarHelper().setTitle(getString(R.string.scan_on));
                break;
            case ScanOff:
                getToolbarHelper().setTitle(getString(R.string.scan_off));
                break;
            case DeliverGroup:
            case Deliver:
                getToolbarHelper().setTitle(getString(R.string.verify_orders));
                break;
            case Inventory:
                getToolbarHelper().setTitle(getString(R.string.truck_inventory));
                break;
            case PreDeliver:
                getToolbarHelper().setTitle(getString(R.string.pre_delivery));
                break;
        }

        // Creates the executor only once, so a subclass or earlier code that set it keeps that
        // instance.
        if (_updateExecutor == null)
        {
            _updateExecutor = Executors.newSingleThreadExecutor();
        }

        // Tied to this activity's lifecycle, so the dispatcher calls the callback only while the
        // activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves only the identity; the item itself is rebuilt by the loader after recreation.
        outState.putParcelable(KEY_ROOT_IDENTITY, _rootIdentity);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        onBackPressedCallback.remove();

        if (_updateExecutor != null)
        {
            try
            {
                // shutdown refuses new tasks but lets queued writes run; awaitTermination then
                // blocks the main thread for up to UPDATER_TIMEOUT_SECONDS.
                _updateExecutor.shutdown();
                _updateExecutor.awaitTermination(UPDATER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the wait is rethrown unchecked, so onDestroy fails instead
                // of continuing.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        // Resolves the identity with the same precedence as onCreate, but replaces a value set
        // through setRootIdentity whenever saved state or the intent extra is present.
        if (savedInstanceState != null)
        {
            _rootIdentity = savedInstanceState.getParcelable(KEY_ROOT_IDENTITY);
        }
        else if (getIntent().hasExtra(EXTRA_ROOT_IDENTITY))
        {
            _rootIdentity = getIntent().getParcelableExtra(EXTRA_ROOT_IDENTITY);
        }

        if (_rootIdentity == null)
        {
            _rootIdentity = new QuantityItemIdentity();
        }

        // The root list fragment gets the identity, the mode and the read-only flag; nested lists
        // are pushed later by displayItemList.
        return CombinedListFragment.create(_rootIdentity, getMode(), isReadOnly());
    }

    @NonNull
    @Override
    public Loader<QuantityItem> onCreateLoader(int id, Bundle args)
    {
        // Consolidation is true only when args exist and hold EXTRA_CONSOLIDATE_ITEMS set to true;
        // null args give false.
        return new CombinedQuantityListLoader(
            this,
            _rootIdentity,
            getMode(),
            null != args && args.getBoolean(EXTRA_CONSOLIDATE_ITEMS, false)
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<QuantityItem> loader, QuantityItem data)
    {
        // Each load, including a reload after restartLoader, replaces the root and pushes it to
        // every registered fragment.
        _rootItem = data;
        notifyReceivers();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<QuantityItem> loader)
    {
    }

    @Override
    public void onQuantityItemCheckoff(QuantityItem item, boolean complete, boolean isManualInput)
    {
        // The gates run in a fixed order: the pre-delivery check blocks first, then the signature
        // lock prompt, and only then is the checkoff applied; a block or a declined prompt
        // re-sends the unchanged root so the fragments redraw from it.
        if (preDeliveryVerificationRequired(item))
        {
            Toast.makeText(this, R.string.pre_delivery_validation_required, Toast.LENGTH_LONG).show();
            notifyReceivers();
        }
        else if (RouteRules.isNewSignatureRequiredForQuantityChanges() && LockHelper.isLocked(item))
        {
            DialogHelper.showConfirmationDialog(this, getString(R.string.clear_signatures_confirmation), result ->
            {
                if (result == DialogHelper.DialogResult.Positive)
                {
                    LockHelper.unlock(item);
                    processQuantityItemCheckoff(item, complete, isManualInput);
                }
                else
                {
                    notifyReceivers();
                }
            });
        }
        else
        {
            processQuantityItemCheckoff(item, complete, isManualInput);
        }
    }

    @Override
    public boolean onQuantityItemIncrement(QuantityItem item)
    {
        // Increment the quantity component of the current mode
        boolean overage = item.increment(getMode().toQuantityComponent());

        // The write runs in the background, while dataModified and notifyReceivers run at once
        // without waiting for it; the return value is whatever increment reported as overage for
        // the mode's component.
        _updateExecutor.execute(() ->
        {
            ManifestManipulator manifestManipulator = new ManifestManipulator();
            manifestManipulator.updateQuantityItemQuantity(item);
        });

        dataModified();
        notifyReceivers();
        return overage;
    }

    @Override
    public void onQuantityListItemClicked(QuantityItem item)
    {
        // Inventory is view-only, so clicks there never open the editor, details or a nested list.
        if (getMode() == CombinedListFragment.CombinedListMode.Inventory)
        {
            // Do not do anything if we are viewing the truck inventory;
            // simply list the details.
            return;
        }

        if (preDeliveryVerificationRequired(item))
        {
            Toast.makeText(this, R.string.pre_delivery_validation_required, Toast.LENGTH_LONG).show();
            return;
        }

        // Unlike checkoff, the lock prompt here applies only to items at the configured detail
        // level; a declined prompt does nothing and sends no refresh.
        if (RouteRules.isNewSignatureRequiredForQuantityChanges() && RouteRules.doesItemMatchDetailLevel(item) && LockHelper.isLocked(item))
        {
            DialogHelper.showConfirmationDialog(this, getString(R.string.clear_signatures_confirmation), result ->
            {
                if (result == DialogHelper.DialogResult.Positive)
                {
                    LockHelper.unlock(item);
                    processQuantityListItemClick(item);
                }
            });
        }
        else
        {
            processQuantityListItemClick(item);
        }
    }

    private void processQuantityListItemClick(QuantityItem item)
    {
        // Routing example: an item at the configured level in PreDeliver, with edit enabled, not
        // read-only and not cancelled, opens the editor, and otherwise opens details; an item
        // above that level opens details when orders are shown with line items, and otherwise
        // opens a nested list.
        if (RouteRules.doesItemMatchDetailLevel(item))
        {
            if (RouteRules.isEditQuantitiesEnabled()
                && (getMode().isDeliveryMode() || CombinedListFragment.CombinedListMode.PreDeliver == getMode())
                && !isReadOnly()
                && !item.isCancelled())
            {
                // Launch the editor where users may change the quantity.
                displayItemEditor(item);
            }
            else
            {
                // Show the item details
                displayItemDetails(item);
            }
        }
        else if (RouteRules.showOrdersWithLineItems())
        {
            // Display the child detail of the item
            displayItemDetails(item);
        }
        else
        {
            // Display the child list of the item
            displayItemList(item);
        }
    }

    @Override
    public void onQuantityListHeaderClicked(QuantityItem item)
    {
        // Display detail of the item
        displayItemDetails(item);
    }

    @Override
    public void onAddNewItem(QuantityItemIdentity parent)
    {
        // Applies the same signature lock gate as checkoff, but it checks the parent identity,
        // since no item exists yet.
        if (RouteRules.isNewSignatureRequiredForQuantityChanges() && LockHelper.isLocked(parent))
        {
            DialogHelper.showConfirmationDialog(this, getString(R.string.clear_signatures_confirmation), result ->
            {
                if (result == DialogHelper.DialogResult.Positive)
                {
                    LockHelper.unlock(parent);
                    processAddNewItem(parent);
                }
            });
        }
        else
        {
            processAddNewItem(parent);
        }
    }

    @Override
    public void onAddNewItem(QuantityItemIdentity parent, String itemNumber)
    {
        if (RouteRules.isNewSignatureRequiredForQuantityChanges() && LockHelper.isLocked(parent))
        {
            DialogHelper.showConfirmationDialog(this, getString(R.string.clear_signatures_confirmation), result ->
            {
                if (result == DialogHelper.DialogResult.Positive)
                {
                    LockHelper.unlock(parent);
                    processAddNewItem(parent, itemNumber);
                }
            });
        }
        else
        {
            processAddNewItem(parent, itemNumber);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On RESULT_OK from the editor or the add screen, restartLoader drops the old data and
        // reloads, which ends in onLoadFinished and a refresh; a cancelled result changes nothing.
        if (requestCode == REQUEST_CODE_EDIT || requestCode == REQUEST_CODE_ADD)
        {
            if (RESULT_OK != resultCode)
            {
                return;
            }

            getSupportLoaderManager().restartLoader(COMBINED_LIST_LOADER_ID, null, this);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAlertDialogResult(AlertDialogFragment fragment, DialogHelper.DialogResult dialogResult)
    {
        // Only the missing-items prompt is handled here; other dialog ids fall through with no
        // effect.
        switch (fragment.getDialogId())
        {
            case DIALOG_ID_MISSING_ITEMS:
                // On Yes with a locked root, the break skips the finish below, so the lock
                // prompt's callback finishes the activity whatever the answer, and it checks off
                // the root only on Yes. On Yes with no lock, the root is checked off as complete
                // and non-manual; on No, the activity only finishes.
                if (DialogHelper.DialogResult.Positive == dialogResult)
                {
                    if (RouteRules.isNewSignatureRequiredForQuantityChanges() && LockHelper.isLocked(_rootItem))
                    {
                        // The activity finishes once the signature prompt has been answered.
                        DialogHelper.showConfirmationDialog(this, getString(R.string.clear_signatures_confirmation), result ->
                        {
                            if (result == DialogHelper.DialogResult.Positive)
                            {
                                LockHelper.unlock(_rootItem);
                                processQuantityItemCheckoff(_rootItem, true, false);
                            }
                            setResult(RESULT_OK, getSanitizedResultIntent());
                            finish();
                        });
                        break;
                    }
                    onQuantityItemCheckoff(_rootItem, true, false);
                }
                // Like a normal back press, this path returns the sanitized launching intent.
                setResult(RESULT_OK, getSanitizedResultIntent());
                finish();
                break;
        }
    }

    private Intent getSanitizedResultIntent()
    {
        // sanitizeByFiltering drops anything not allowed here: components outside this package,
        // other actions, and extras that are not listed or have another type, such as a TaskKey
        // that is not a Long.
        return new IntentSanitizer.Builder()
            .allowComponentWithPackage(getPackageName())
            .allowAction(ACTION_SCAN_ON)
            .allowAction(ACTION_SCAN_ON_MID_ROUTE_DEPOT)
            .allowAction(ACTION_SCAN_OFF)
            .allowAction(ACTION_PRE_DELIVER)
            .allowAction(ACTION_INVENTORY)
            .allowAction(ACTION_DELIVER_GROUP)
            .allowExtra("com.zenverix.mobile.amx.TaskKey", Long.class)
            .allowExtra(EXTRA_IS_READONLY, Boolean.class)
            .allowExtra(EXTRA_ROOT_IDENTITY, QuantityItemIdentity.class)
            .allowExtra(EXTRA_CONSOLIDATE_ITEMS, Boolean.class)
            .build()
            .sanitizeByFiltering(getIntent());
    }

    /**
     * Always sends the root item, not the child that changed, so fragments redraw from the whole
     * tree.
     */
    protected void notifyReceivers()
    {
        for (IQuantityItemFragment receiver : _receivers)
        {
            receiver.onQuantityItemLoaded(_rootItem);
        }
    }

    private void processAddNewItem(QuantityItemIdentity parent)
    {
        // This overload defaults to UnloadedForDelivery in PreDeliver and to Actual in every other
        // mode, scan modes included, unlike the item-number overload.
        Quantity.ComponentPart defaultPart;
        if (getMode() == CombinedListFragment.CombinedListMode.PreDeliver)
        {
            defaultPart = Quantity.ComponentPart.UnloadedForDelivery;
        }
        else
        {
            defaultPart = Quantity.ComponentPart.Actual;
        }

        // A stop-level parent gets a new order, built with the parent's stop id and an empty order
        // id; any other parent gets a new line item under its order with an empty line item id.
        // When quick add is enabled, it takes the parent identity instead of either.
        if (parent.getDetailLevel() == DetailLevel.Stop)
        {
            if (RouteRules.isQuickAddOrderAndLineItemEnabled())
            {
                startActivityForResult(QuickItemAddActivity.getIntent(this, parent), REQUEST_CODE_ADD);
            }
            else
            {
                OrderIdentity orderIdentity = new OrderIdentity(parent.getInternalStopId(), "");
                startActivityForResult(EditQuantityItemActivity.getAddIntent(this, orderIdentity, defaultPart), REQUEST_CODE_ADD);
            }
        }
        else
        {
            LineItemIdentity item = new LineItemIdentity(parent.getInternalStopId(), parent.getOrderId(), "");
            if (RouteRules.isQuickAddOrderAndLineItemEnabled())
            {
                startActivityForResult(QuickItemAddActivity.getIntent(this, parent), REQUEST_CODE_ADD);
            }
            else
            {
                startActivityForResult(EditQuantityItemActivity.getAddIntent(this, item, defaultPart), REQUEST_CODE_ADD);
            }
        }
    }

    private void processAddNewItem(QuantityItemIdentity parent, String itemNumber)
    {
        Quantity.ComponentPart defaultPart;
        // The item-number overload always opens the editor and never quick add; both scan-on modes
        // default to Loaded, PreDeliver to UnloadedForDelivery, and every other mode to Actual.
        LineItemIdentity item = new LineItemIdentity(parent.getInternalStopId(), parent.getOrderId(), "");

        switch (getMode())
        {
            case ScanOn:
            case ScanOnMidRouteDepot:
                defaultPart = Quantity.ComponentPart.Loaded;
                break;
            case PreDeliver:
                defaultPart = Quantity.ComponentPart.UnloadedForDelivery;
                break;
            default:
                defaultPart = Quantity.ComponentPart.Actual;
                break;
        }

        startActivityForResult(EditQuantityItemActivity.getAddIntent(this, item, itemNumber, defaultPart), REQUEST_CODE_ADD);
    }

    private void dataModified()
    {
        // Runs on the calling thread with a new manipulator after every increment and checkoff,
        // not on the update executor.
        new ManifestManipulator().undoEndService();
    }

    private void displayItemDetails(QuantityItem item)
    {
        // Added to the back stack, so back returns to the list; adding is allowed only if the mode
        // allows it and the activity is not read-only, and the identity is rebuilt from the item's
        // stop, order and line item ids.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(
            R.id.fragment_container,
            QuantityItemDetailsFragment.create(
                new QuantityItemIdentity(item.getInternalStopId(), item.getOrderId(), item.getLineItemId()),
                getMode().isAddAllowed() && !isReadOnly())
        )
            .commit();
    }

    private void displayItemList(QuantityItem item)
    {
        // Pushes the child list with the same mode and read-only flag, so the rules for nested
        // levels match the root.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(
            R.id.fragment_container,
            CombinedListFragment.create(
                item,
                getMode(),
                isReadOnly()
            )
        )
            .commit();
    }

    private void displayItemEditor(QuantityItem item)
    {
        // Only PreDeliver changes the editor's default part, to UnloadedForDelivery; every other
        // mode that can reach here edits Actual.
        Quantity.ComponentPart defaultPart = Quantity.ComponentPart.Actual;
        switch (getMode())
        {
            case PreDeliver:
                defaultPart = Quantity.ComponentPart.UnloadedForDelivery;
                break;
        }

        startActivityForResult(EditQuantityItemActivity.getEditIntent(this, item, defaultPart), REQUEST_CODE_EDIT);
    }

    private void processQuantityItemCheckoff(QuantityItem item, boolean complete, boolean isManualInput)
    {
        // A non-manual checkoff sets the mode's component to None and then to Checked, each with a
        // timestamp; above line item level it also marks nested items GroupChecked. Manual input
        // keeps the qualities already present.
        if (!isManualInput)
        {
            item.getQuantity().get(getMode().toQuantityComponent()).setInputQualityWithTimestamp(QuantityInputQuality.None);

            if (item.getDetailLevel() != DetailLevel.LineItem)
            {
                item.getQuantity().get(getMode().toQuantityComponent()).setInputQualityWithTimestamp(QuantityInputQuality.Checked);

                // Mark the nested items as checked through their group.
                item.setGroupInputQuality(QuantityInputQuality.GroupChecked, getMode().toQuantityComponent());
            }
            else
            {
                item.getQuantity().get(getMode().toQuantityComponent()).setInputQualityWithTimestamp(QuantityInputQuality.Checked);
            }
        }

        // The completion flag depends on the mode: Deliver, DeliverGroup and Inventory fall to the
        // default and set reconciled.
        switch (getMode())
        {
            case ScanOn:
            case ScanOnMidRouteDepot:
                item.setIsLoaded(complete);
                break;
            case ScanOff:
                item.setIsUnloaded(complete);
                break;
            case PreDeliver:
                item.setIsUnloadedForDelivery(complete);
                break;
            default:
                item.setIsReconciled(complete);
                break;
        }

        // The persist step is queued after the flags are changed in memory, so the write sees the
        // updated item; the undo and the refresh then run at once on this thread.
        _updateExecutor.execute(() ->
        {
            ManifestManipulator manifestManipulator = new ManifestManipulator();
            manifestManipulator.updateQuantityItemQuantity(item);
        });

        dataModified();
        notifyReceivers();
    }

    private boolean preDeliveryVerificationRequired(QuantityItem item)
    {
        // Example: in Deliver with pre-delivery scanning required, an item whose
        // UnloadedForDelivery component is not reconciled returns true, and its checkoff and click
        // are refused with a toast.
        return RouteRules.isPreDeliveryScanRequired()
            && (getMode() == CombinedListFragment.CombinedListMode.Deliver || getMode() == CombinedListFragment.CombinedListMode.DeliverGroup)
            && !QuantityHelper.isReconciled(item, Quantity.ComponentPart.UnloadedForDelivery);
    }

    /**
     * Package-private; onCreate keeps a value set here, but onCreateFragment replaces it whenever
     * saved state or the intent extra exists.
     */
    void setRootIdentity(QuantityItemIdentity identity)
    {
        _rootIdentity = identity;
    }

    private CombinedListFragment.CombinedListMode getMode()
    {
        // Recomputed from the current intent on every call; a null or unknown action, such as one
        // with no matching constant, gives Deliver, which has no action constant of its own.
        if (ACTION_SCAN_ON.equals(getIntent().getAction()))
        {
            return CombinedListFragment.CombinedListMode.ScanOn;
        }
        else if (ACTION_SCAN_ON_MID_ROUTE_DEPOT.equals(getIntent().getAction()))
        {
            return CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot;
        }
        else if (ACTION_SCAN_OFF.equals(getIntent().getAction()))
        {
            return CombinedListFragment.CombinedListMode.ScanOff;
        }
        else if (ACTION_INVENTORY.equals(getIntent().getAction()))
        {
            return CombinedListFragment.CombinedListMode.Inventory;
        }
        else if (ACTION_DELIVER_GROUP.equals(getIntent().getAction()))
        {
            return CombinedListFragment.CombinedListMode.DeliverGroup;
        }
        else if (ACTION_PRE_DELIVER.equals(getIntent().getAction()))
        {
            return CombinedListFragment.CombinedListMode.PreDeliver;
        }
        else
        {
            return CombinedListFragment.CombinedListMode.Deliver;
        }
    }

    private boolean isReadOnly()
    {
        // Read from the intent each time; when the extra is absent the activity is editable.
        return getIntent().getBooleanExtra(EXTRA_IS_READONLY, false);
    }
}
