/*
 * Hosts the quantity editor fragment for a stop, order or line item, and turns the back gesture
 * into the save step. The static factory methods build intents in which the action selects
 * add-order, add-line-item or edit mode. Their extras carry the item identity, the primary
 * quantity component part as an enum ordinal and, in one case, a scan value. onCreateFragment
 * copies those extras into the fragment's arguments, and onPostCreate sets the toolbar title and,
 * when editing, snapshots the stored quantity from the manifest. On back, the callback validates
 * through the fragment, runs a save action, sets the activity result and finishes, or shows a
 * dialog and keeps the screen open.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.IntentSanitizer;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.QuantityValidationError;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.SaveNewQuantityItemAction;
import com.zenverix.mobile.amx.ui.actions.SaveQuantityItemAction;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.ILineItemIdentity;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

import java.util.List;

public class EditQuantityItemActivity extends SingleFragmentActivity
{
    /**
     * onPostCreate, onCreateFragment and the back callback all branch on which of these three
     * strings the launching intent carries. An intent with none of them gets no title, but the
     * back callback still handles it as an edit, because it only excludes the two add actions.
     */
    public static final String ACTION_NEW_ORDER_ITEM = EditQuantityItemActivity.class.getName() + ".ActionNewOrderItem";
    public static final String ACTION_NEW_LINE_ITEM = EditQuantityItemActivity.class.getName() + ".ActionNewLineItem";
    public static final String ACTION_EDIT_ITEM = EditQuantityItemActivity.class.getName() + ".ActionEditItem";

    /**
     * Quantity read from the manifest in onPostCreate before any edits, and left null for the two
     * add actions. The back callback compares it with the fragment's current quantity only on the
     * edit path.
     */
    private Quantity _originalQuantity;

    /**
     * The extra holds the ordinal of a Quantity.ComponentPart, not the enum itself. Readers
     * convert it back with values()[ordinal] and fall back to Actual's ordinal when it is absent.
     */
    public static final String EXTRA_PRIMARY_QUANTITY_PART = "com.zenverix.mobile.amx.PrimaryQuantityPart";

    /**
     * Each edit overload wraps its identity in a QuantityItemIdentity stored under that class's
     * toString() key, which is the key onPostCreate and onCreateFragment read back. The detail
     * level of the wrapped identity later picks both the title and which manifest lookup is used.
     */
    public static Intent getEditIntent(Context appContext, IStopIdentity stop, Quantity.ComponentPart part)
    {
        return new Intent(appContext, EditQuantityItemActivity.class)
                .putExtra(QuantityItemIdentity.class.toString(), new QuantityItemIdentity(stop))
                .putExtra(EXTRA_PRIMARY_QUANTITY_PART, part.ordinal())
                .setAction(ACTION_EDIT_ITEM);
    }

    public static Intent getEditIntent(Context appContext, IOrderIdentity order, Quantity.ComponentPart part)
    {
        return new Intent(appContext, EditQuantityItemActivity.class)
                .putExtra(QuantityItemIdentity.class.toString(), new QuantityItemIdentity(order))
                .putExtra(EXTRA_PRIMARY_QUANTITY_PART, part.ordinal())
                .setAction(ACTION_EDIT_ITEM);
    }

    public static Intent getEditIntent(Context appContext, ILineItemIdentity item, Quantity.ComponentPart part)
    {
        return new Intent(appContext, EditQuantityItemActivity.class)
                .putExtra(QuantityItemIdentity.class.toString(), new QuantityItemIdentity(item))
                .putExtra(EXTRA_PRIMARY_QUANTITY_PART, part.ordinal())
                .setAction(ACTION_EDIT_ITEM);
    }

    /**
     * ACTION_NEW_LINE_ITEM makes onPostCreate skip loading an original quantity, and it sends the
     * back callback down the new-item save path.
     */
    public static Intent getAddIntent(Context appContext, ILineItemIdentity item, Quantity.ComponentPart part)
    {
        return new Intent(appContext, EditQuantityItemActivity.class)
                .putExtra(QuantityItemIdentity.class.toString(), new QuantityItemIdentity(item))
                .putExtra(EXTRA_PRIMARY_QUANTITY_PART, part.ordinal())
                .setAction(ACTION_NEW_LINE_ITEM);
    }

    /**
     * Adds a scanned value under the fragment's ACTION_SCAN_ITEM key, which onCreateFragment
     * forwards as a string argument; with the other factories that argument is null.
     */
    public static Intent getAddIntent(Context appContext, ILineItemIdentity item, String scanItem, Quantity.ComponentPart part)
    {
        return new Intent(appContext, EditQuantityItemActivity.class)
                .putExtra(QuantityItemIdentity.class.toString(), new QuantityItemIdentity(item))
                .putExtra(EditQuantityItemFragment.ACTION_SCAN_ITEM, scanItem)
                .putExtra(EXTRA_PRIMARY_QUANTITY_PART, part.ordinal())
                .setAction(ACTION_NEW_LINE_ITEM);
    }

    /**
     * An order identity produces ACTION_NEW_ORDER_ITEM, so a duplicate-id failure on back shows
     * the order message rather than the line-item one.
     */
    public static Intent getAddIntent(Context appContext, IOrderIdentity order, Quantity.ComponentPart part)
    {
        return new Intent(appContext, EditQuantityItemActivity.class)
                .putExtra(QuantityItemIdentity.class.toString(), new QuantityItemIdentity(order))
                .putExtra(EXTRA_PRIMARY_QUANTITY_PART, part.ordinal())
                .setAction(ACTION_NEW_ORDER_ITEM);
    }

    /**
     * By this point getFragment must find the EditQuantityItemFragment in the container, because
     * the identity used for the snapshot is taken from the fragment rather than from the intent.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        boolean isNew = false;
        String title = null;
        // The title stays null, and the toolbar keeps its current title, when the action is
        // missing or unrecognised. The same happens when an edit intent has no identity extra or
        // has a detail level other than the three checked.
        if (getIntent() != null && getIntent().getAction() != null) {
            String action = getIntent().getAction();
            if (action.equals(ACTION_NEW_ORDER_ITEM)) {
                title = getString(R.string.add_order);
                isNew = true;
            }
            else if (action.equals(ACTION_NEW_LINE_ITEM)) {
                title = getString(R.string.add_line_item);
                isNew = true;
            }
            else if (action.equals(ACTION_EDIT_ITEM)) {
                Parcelable p = getIntent().getParcelableExtra(QuantityItemIdentity.class.toString());
                if (p != null) {
                    QuantityItemIdentity qItemId = (QuantityItemIdentity)p;

                    if (qItemId.getDetailLevel() == DetailLevel.Stop) {
                        title = getString(R.string.edit_stop);
                    }
                    else if (qItemId.getDetailLevel() == DetailLevel.Order) {
                        title = getString(R.string.edit_order);
                    }
                    else if (qItemId.getDetailLevel() == DetailLevel.LineItem) {
                        title = getString(R.string.edit_line_item);
                    }
                }
            }
        }

        if (title != null) {
            getToolbarHelper().setTitle(title);
        }

        ManifestProvider manifestProvider = new ManifestProvider();
        QuantityItemIdentity qItemIdentity = getFragment().getQuantityItemIdentity();

        //Set the original quantity for comparison later
        if(!isNew) {
            if(DetailLevel.Stop == qItemIdentity.getDetailLevel()) {
                _originalQuantity = manifestProvider.getStop(qItemIdentity).getQuantity();
            } else if(DetailLevel.Order == qItemIdentity.getDetailLevel()) {
                _originalQuantity = manifestProvider.getOrder(qItemIdentity).getQuantity();
            } else {
                _originalQuantity = manifestProvider.getLineItem(qItemIdentity).getQuantity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registering with this activity as the lifecycle owner ties the callback to the
        // activity's lifecycle. The callback is enabled from construction, so each back press
        // reaches handleOnBackPressed while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState)
    {
        // The mode comes from the intent: the edit flag is true only for ACTION_EDIT_ITEM, and the
        // primary part defaults to Actual's ordinal when the intent carries none.
        Fragment fragment = new EditQuantityItemFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(QuantityItemIdentity.class.toString(), getIntent().getParcelableExtra(QuantityItemIdentity.class.toString()));
        arguments.putBoolean(EditQuantityItemFragment.ACTION_EDIT_ITEM, ACTION_EDIT_ITEM.equals(getIntent().getAction()));
        arguments.putString(EditQuantityItemFragment.ACTION_SCAN_ITEM, getIntent().getStringExtra(EditQuantityItemFragment.ACTION_SCAN_ITEM));
        arguments.putInt(EditQuantityItemFragment.ACTION_PRIMARY_COMPONENT_PART, getIntent().getIntExtra(EXTRA_PRIMARY_QUANTITY_PART, Quantity.ComponentPart.Actual.ordinal()));
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Back first pops any fragment back stack entry, and only when there is nothing to pop does it
     * try to save and leave. The checks run in a fixed order: user-defined field validity first,
     * then the edit or add path.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (!getSupportFragmentManager().popBackStackImmediate()) {

                // Filtering keeps from the launching intent only the listed component package, the
                // actions, and extras of matching types. The result stays RESULT_OK with this
                // intent whenever no later setResult runs, for example when a validation dialog is
                // shown.
                Intent safeIntent = new IntentSanitizer.Builder()
                        .allowComponentWithPackage(getPackageName())
                        .allowAction(ACTION_NEW_ORDER_ITEM)
                        .allowAction(ACTION_NEW_LINE_ITEM)
                        .allowAction(ACTION_EDIT_ITEM)
                        .allowExtra("com.zenverix.mobile.amx.TaskKey", Long.class)
                        .allowExtra(EXTRA_PRIMARY_QUANTITY_PART, Integer.class)
                        .allowExtra(QuantityItemIdentity.class.getSimpleName(), QuantityItemIdentity.class)
                        .allowExtra(EditQuantityItemFragment.ACTION_SCAN_ITEM, String.class)
                        .build()
                        .sanitizeByFiltering(getIntent());
                setResult(RESULT_OK, safeIntent);

                // Invalid user-defined fields block everything else: a message box is shown and
                // the activity stays open.
                if (!getFragment().isUserDefinedValid()) {
                    DialogHelper.showMessageBox(EditQuantityItemActivity.this, getResources().getString(R.string.udf_validation_fail));
                }
                else if (!ACTION_NEW_ORDER_ITEM.equals(getIntent().getAction())
                        && !ACTION_NEW_LINE_ITEM.equals(getIntent().getAction())) {
                    // Edit path: with no validation errors, the quantity is saved at once through
                    // SaveQuantityItemAction using the fragment's primary part.
                    List<QuantityValidationError> errors = getFragment().validateQuantity();
                    if (errors.isEmpty()) {
                        Context context = getBaseContext();
                        int buttonTitle = R.string.save;
                        EditQuantityItemFragment sender = getFragment();
                        Quantity.ComponentPart part = getFragment().getPrimaryComponentPart();
                        SaveQuantityItemAction action = new SaveQuantityItemAction(context, buttonTitle, sender, part);
                        action.onClick();
                        // The result is RESULT_OK only when the action reports a changed value,
                        // and an unchanged save returns RESULT_CANCELED with an empty intent.
                        // itemModified runs only for a real change.
                        setResult(action.valueChanged() ? RESULT_OK : RESULT_CANCELED, new Intent());
                        if (action.valueChanged()) {
                            itemModified();
                        }

                        finish();
                    }
                    else {
                        // Each reason-code error adds one line built from the shared
                        // required_reason_code format plus the specific part name. A
                        // maximum-exceeded error adds the message it carries, and any other type
                        // opens a separate box that finishes the activity when dismissed.
                        SpannableStringBuilder str = new SpannableStringBuilder();
                        for (QuantityValidationError error : errors) {
                            switch (error.getType()) {
                                case RequiredActualReasonCode:
                                    str.append(getString(R.string.required_reason_code, getString(R.string.required_actual))).append("\n");
                                    break;
                                case RequiredOverReasonCode:
                                    str.append(getString(R.string.required_reason_code, getString(R.string.required_over))).append("\n");
                                    break;
                                case RequiredShortReasonCode:
                                    str.append(getString(R.string.required_reason_code, getString(R.string.required_short))).append("\n");
                                    break;
                                case RequiredDamagedReasonCode:
                                    str.append(getString(R.string.required_reason_code, getString(R.string.required_damaged))).append("\n");
                                    break;
                                case RequiredUnloadedForDeliveryReasonCode:
                                    str.append(getString(R.string.required_reason_code, getString(R.string.required_unloaded_for_delivery))).append("\n");
                                    break;
                                case QuantityMaximumExceeded:
                                    str.append(error.getErrorMessage()).append("\n");
                                    break;
                                default:
                                    DialogHelper.showMessageBox(EditQuantityItemActivity.this, getString(R.string.unknown_error), result -> {
                                        finish();
                                    });
                                    break;
                            }
                        }

                        // If the quantity still matches the snapshot from onPostCreate, the errors
                        // are shown with a leave confirmation, and a positive answer finishes
                        // without saving. If it differs, only the errors are shown and the user
                        // stays on the screen to fix them.
                        if (QuantityHelper.areEquivalent(getFragment().getQuantity(), _originalQuantity)) {
                            str.append(getString(R.string.leave_screen_confirmation));
                            DialogHelper.showConfirmationDialog(EditQuantityItemActivity.this, str.toString(), result -> {
                                if (result == DialogHelper.DialogResult.Positive) {
                                    finish();
                                }
                            });
                        }
                        else {
                            DialogHelper.showMessageBox(EditQuantityItemActivity.this, str.toString());
                        }
                    }
                }
                else {
                    // The add path checks only the maximum here; reason codes are not validated
                    // for new items.
                    List<QuantityValidationError> errors = getFragment().verifyQuantityIsBelowMaximum();
                    if (!errors.isEmpty()) {
                        SpannableStringBuilder str = new SpannableStringBuilder();
                        for (QuantityValidationError error : errors) {
                            if (QuantityValidationError.Type.QuantityMaximumExceeded == error.getType()) {
                                str.append(error.getErrorMessage()).append("\n");
                            }
                            else {
                                DialogHelper.showMessageBox(EditQuantityItemActivity.this, getString(R.string.unknown_error), result -> {
                                    finish();
                                });
                            }
                        }

                        DialogHelper.showMessageBox(EditQuantityItemActivity.this, str.toString());
                    }
                    else {
                        // The part comes from the intent's ordinal rather than from the fragment,
                        // so a stored ordinal of 1 selects values()[1]; a missing extra gives
                        // Actual.
                        Quantity.ComponentPart part = Quantity.ComponentPart.values()[getIntent().getIntExtra(EXTRA_PRIMARY_QUANTITY_PART, Quantity.ComponentPart.Actual.ordinal())];
                        SaveNewQuantityItemAction action = new SaveNewQuantityItemAction(EditQuantityItemActivity.this, R.string.save, getFragment(), part);
                        action.onClick();

                        // A save that fails with EmptyId is handled like a cancel:
                        // RESULT_CANCELED, then finish, with no message. A valid save returns
                        // RESULT_OK and runs itemModified before finishing.
                        if (action.isValid() || action.getErrorCode() == SaveNewQuantityItemAction.FailureReason.EmptyId) {
                            setResult(action.isValid() ? RESULT_OK : RESULT_CANCELED, new Intent());
                            if (action.isValid()) {
                                itemModified();
                            }

                            finish();
                        }
                        else if (action.getErrorCode() == SaveNewQuantityItemAction.FailureReason.DuplicateId) {
                            /** Default Error Message for a duplicate order */
                            String errorMessage = getResources().getString(R.string.error_duplicate_order_id);

                            /** Error Message if a Line Item is added */
                            if (ACTION_NEW_LINE_ITEM.equals(getIntent().getAction())) {
                                errorMessage = getResources().getString(R.string.error_duplicate_line_item_id);
                            }

                            DialogHelper.showMessageBox(EditQuantityItemActivity.this, errorMessage);
                        }
                        else if (action.getErrorCode() == SaveNewQuantityItemAction.FailureReason.InvalidSku) {
                            // An InvalidSku failure shows this message and keeps the screen open;
                            // a failure code outside the three checked leads to no dialog and no
                            // finish.
                            String errorMessage = getResources().getString(R.string.choose_valid_sku);
                            DialogHelper.showMessageBox(EditQuantityItemActivity.this, errorMessage);
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs only after a save that changed an existing item or added a new one, and calls
     * undoEndService on a fresh ManifestManipulator.
     */
    private void itemModified()
    {
        (new ManifestManipulator()).undoEndService();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the back callback explicitly after the superclass teardown, so this activity's
        // handler is no longer registered with the dispatcher.
        onBackPressedCallback.remove();
    }

    /**
     * Looks the fragment up in R.id.fragment_container on every call instead of caching it, so it
     * returns the current instance after recreation. An empty container, or any other fragment
     * type there, throws IllegalArgumentException.
     */
    private EditQuantityItemFragment getFragment()
    {
        Fragment step = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(step instanceof EditQuantityItemFragment)) {
            throw new IllegalArgumentException("EditQuantityItemActivity must have EditQuantityItemFragment");
        }
        return (EditQuantityItemFragment) step;
    }
}
