/*
 * Hosts a QuickItemAddFragment and copies the parent identity from the launch intent into the
 * fragment's arguments. The toolbar title is chosen by the identity's detail level. A back press
 * with unsaved changes opens a confirmation dialog whose result comes back through
 * onAlertDialogResult. Without changes, the back handler steps aside and lets default back
 * handling run.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;

public class QuickItemAddActivity
        extends SingleFragmentActivity
        implements AlertDialogFragment.IAlertDialogFragmentDelegate {
    /**
     * Identifier given to the confirmation dialog built in the back handler.
     */
    private static final int CONFIRMATION_DIALOG_ID = 0;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Constants and Enums
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String EXTRA_PARENT_IDENTITY = QuickItemAddFragment.class.getName() + ".ParentIdentity";

    /**
     * Tag under which the confirmation dialog is added to the fragment manager.
     */
    private static final String TAG_CONFIRMATION_DIALOG = QuickItemAddActivity.class.getName() + ".ConfirmationDialog";

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Accessors/Mutators
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private QuickItemAddFragment getFragment() {
        // Casts whatever fragment sits in the container. onCreateFragment always puts a
        // QuickItemAddFragment there, and the callers here use it without a null check.
        return (QuickItemAddFragment) getSupportFragmentManager().findFragmentById(com.zenverix.mobile.amx.lib.R.id.fragment_container);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Event Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAlertDialogResult(AlertDialogFragment dialog, DialogHelper.DialogResult result) {
        // Canceled and Neutral leave the screen open. A Positive result saves and then finishes,
        // and every other result finishes without saving.
        if (result != DialogHelper.DialogResult.Canceled && result != DialogHelper.DialogResult.Neutral) {
            if (result == DialogHelper.DialogResult.Positive) {
                getFragment().saveItems(false);
            }

            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Reads the extra that getIntent stores. With no extra, the title is not changed.
        QuantityItemIdentity parentIdentity = getIntent().getParcelableExtra(EXTRA_PARENT_IDENTITY);

        if (parentIdentity != null) {
            DetailLevel detailLevel = parentIdentity.getDetailLevel();

            // Only the Stop and Order levels change the title; any other level keeps the toolbar's
            // default.
            if (detailLevel == DetailLevel.Stop) {
                getToolbarHelper().setTitle(getString(com.zenverix.mobile.amx.lib.R.string.add_orders));
            } else if (detailLevel == DetailLevel.Order) {
                getToolbarHelper().setTitle(getString(com.zenverix.mobile.amx.lib.R.string.add_line_items));
            }
        }
    }

    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The confirmation is shown only when the fragment reports changes. Its result is
            // handled asynchronously in onAlertDialogResult.
            if (getFragment().hasChanges()) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        CONFIRMATION_DIALOG_ID,
                        getString(com.zenverix.mobile.amx.lib.R.string.unsaved_changes),
                        getString(com.zenverix.mobile.amx.lib.R.string.save_added_items_prompt),
                        getString(com.zenverix.mobile.amx.lib.R.string.save),
                        getString(com.zenverix.mobile.amx.lib.R.string.cancel_dialog),
                        getString(com.zenverix.mobile.amx.lib.R.string.discard),
                        true);

                dialog.show(getSupportFragmentManager(), TAG_CONFIRMATION_DIALOG);
            } else {
                // The callback disables itself before dispatching again. Otherwise the dispatcher
                // would call it again instead of running the default back handling.
                onBackPressedCallback.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Public Static Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Intent getIntent(Context context, IOrderIdentity identity) {
        // Wraps the identity in a new QuantityItemIdentity, the type that onPostCreate reads back.
        return new Intent(context, QuickItemAddActivity.class)
                .putExtra(EXTRA_PARENT_IDENTITY, new QuantityItemIdentity(identity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with this activity as lifecycle owner, so the callback only receives back
        // presses while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Utility Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Fragment onCreateFragment(Bundle savedInstanceState) {
        Fragment fragment = new QuickItemAddFragment();

        Bundle args = new Bundle();
        // The same key carries the identity from the intent extras into the fragment's arguments;
        // savedInstanceState is not used here.
        args.putParcelable(EXTRA_PARENT_IDENTITY, getIntent().getParcelableExtra(EXTRA_PARENT_IDENTITY));
        fragment.setArguments(args);

        return fragment;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Lifecycle
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Also detaches the callback from the dispatcher explicitly when the activity is
        // destroyed.
        onBackPressedCallback.remove();
    }
}
