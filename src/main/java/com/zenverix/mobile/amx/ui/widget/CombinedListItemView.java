/*
 * Renders one quantity item row of a combined list and sends taps on it to survey, task and
 * check-off handling. Callers set the mode, can set a delegate, and then call setDataEntity. That
 * call fills the titles and subtitles and hands off to setQuantity, which sets sizes, checkbox
 * state, task button, load warning and reason codes. setIndented then picks the padding and
 * background. The bound item and the _signatureAvailable flag computed during binding are shared
 * state, read later by the task button click handler and by updateSurveyIcon. A checkbox tap may
 * pass through a confirmation step before the delegate hears of the check-off, and a cancelled
 * confirmation flips the box back.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenverix.mobile.amx.CombinedListFragment;
import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.SurveyActivity;
import com.zenverix.mobile.amx.SurveyListActivity;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.TaskListActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.QuantityHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.UnlockQuantityItemTask;
import com.zenverix.mobile.amx.ui.actions.ConfirmAction;
import com.zenverix.mobile.amx.ui.presenters.QuantityItemPresenter;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class CombinedListItemView extends FrameLayout {
    /**
     * Receives check-off changes from the row checkbox; this view only ever passes false for
     * isGroupItem.
     */
    public interface ICombinedListItemViewDelegate {
        void onQuantityItemCheckoff(final QuantityItem item, final boolean isChecked, final boolean isGroupItem);
    }

    /**
     * Amount subtracted from each RGB channel between nesting levels; see darkenColor.
     */
    private static final int LEVEL_DIFFERENCE = 40;
    /**
     * Smaller channel step used only for the alternate shaded row background.
     */
    private static final int SHADE_DIFFERENCE = 10;

    private final View _root;
    private final TextView _topLevelTitle;
    private final TextView _title;
    private final TextView _cancelled;
    private final TextView _subtitle;
    private final TextView _subtitle2;
    private final TextView _quantityType;
    private final TextView _plannedQuantitySize1;
    private final TextView _plannedQuantitySize2;
    private final TextView _plannedQuantitySize3;
    private final TextView _actualQuantitySize1;
    private final TextView _actualQuantitySize2;
    private final TextView _actualQuantitySize3;
    private final ImageView _loadWarning;
    private final ImageView _tasksButton;
    private final View _taskButtonLayout;
    private final View _taskButtonHeader;
    private final TextView _subtitle3;
    private final TextView _subtitle4;

    private final TextView _overReasonCode;
    private final TextView _shortReasonCode;
    private final TextView _damagedReasonCode;
    private final TextView _actualReasonCode;

    /**
     * Fallback colors; the constructor overwrites every one of them from the theme's
     * combinedListRootColor attribute.
     */
    private int colorLevel0 = Color.WHITE;
    private int colorLevel1 = Color.rgb(179, 179, 179);
    private int colorLevel2 = Color.rgb(217, 217, 217);
    private int colorLevel3 = Color.WHITE;
    private int colorLevel3Shaded = Color.rgb(245, 245, 245);

    /**
     * Built once in the constructor and attached to _root in setQuantity, except in Inventory
     * mode, where it is removed again.
     */
    private final TouchDelegate _checkboxExtendedArea;

    private final CheckBox _checkBox;
    private final View _checkBoxContainer;
    /**
     * Held weakly so this row does not keep the delegate alive; getDelegate returns null once it
     * is collected or when none was set.
     */
    private WeakReference<ICombinedListItemViewDelegate> _delegate;
    /**
     * Recomputed on every bind in setQuantity; true only for Stop or Order level items whose stop
     * allows a signature task that is not hidden. It decides whether the task button opens the
     * task list or surveys, and it adds the signature task to the icon check.
     */
    private boolean _signatureAvailable;

    private CombinedListFragment.CombinedListMode _mode;
    /**
     * Must be set before setDataEntity, because setQuantity calls getMode().toQuantityComponent()
     * and isChecked switches on the mode, so a null mode throws.
     */
    public void setMode(final CombinedListFragment.CombinedListMode mode){
        _mode = mode;
    }

    public CombinedListFragment.CombinedListMode getMode(){
       return _mode;
    }

    /**
     * Item last bound by setDataEntity; while it is null the task button does nothing and the
     * survey icon is left unchanged.
     */
    private QuantityItem _quantityItem;

    public CombinedListItemView(final Context context) {
        this(context, null);
    }

    public CombinedListItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the row layout into this FrameLayout, caches its child views, wires the task button
     * and checkbox, and derives the level colors from the theme.
     */
    public CombinedListItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.view_combined_list_item, this);

        _checkBox = findViewById(R.id.item_checkbox);
        _checkBoxContainer = findViewById(R.id.checkbox_container);
        _topLevelTitle = findViewById(R.id.top_level_title);
        _title = findViewById(R.id.title);
        _cancelled = findViewById(R.id.cancelled);
        _subtitle = findViewById(R.id.subtitle);
        _subtitle2 = findViewById(R.id.subtitle_2);
        _quantityType = findViewById(R.id.quantity_type);
        _plannedQuantitySize1 = findViewById(R.id.planned_quantity_size_1);
        _plannedQuantitySize2 = findViewById(R.id.planned_quantity_size_2);
        _plannedQuantitySize3 = findViewById(R.id.planned_quantity_size_3);
        _actualQuantitySize1 = findViewById(R.id.actual_quantity_size_1);
        _actualQuantitySize2 = findViewById(R.id.actual_quantity_size_2);
        _actualQuantitySize3 = findViewById(R.id.actual_quantity_size_3);
        _loadWarning = findViewById(R.id.load_warning);
        _tasksButton = findViewById(R.id.task_button);
        _taskButtonLayout = findViewById(R.id.task_button_layout);
        _taskButtonHeader = findViewById(R.id.task_button_header);
        _tasksButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signature takes priority and opens the task list with all assignments.
                // Otherwise a single survey opens directly and several open the survey list; with
                // neither, the tap does nothing.
                if(_quantityItem != null) {
                    final boolean showSurveys = _quantityItem.getSurveyAssignments() != null && !_quantityItem.getSurveyAssignments().isEmpty();

                    if (_signatureAvailable) {
                        final ArrayList<SurveyAssignment> assignments = new ArrayList<>(_quantityItem.getSurveyAssignments());
                        getContext().startActivity(TaskListActivity.getIntent(getContext(), assignments, _quantityItem));
                    } else if (showSurveys) {
                        if (_quantityItem.getSurveyAssignments().size() == 1) {
                            final SurveyAssignment surveyAssignment = _quantityItem.getSurveyAssignments().get(0);
                            final ManifestProvider manifestProvider = new ManifestProvider();
                            final Survey survey = manifestProvider.getSurvey(surveyAssignment.getSurveyKey());
                            final String screenTitle = survey.getDescription();
                            boolean requireConfirmation = false;
                            // Confirmation is needed only when quantity changes force a new
                            // signature, the survey is required, the item is locked, and the
                            // survey is performed at line item or order level. The dialog then
                            // asks to clear signatures, and a positive answer unlocks the item
                            // before the survey opens.
                            if (      RouteRules.isNewSignatureRequiredForQuantityChanges()
                                   && survey.isRequired()
                                   && LockHelper.isLocked(_quantityItem)
                                   && (surveyAssignment.getPerformedAt() == PerformedAt.LineItem
                                        ||  surveyAssignment.getPerformedAt() == PerformedAt.Order)) {
                                requireConfirmation = true;
                            }
                            if(!requireConfirmation) {
                                getContext().startActivity(SurveyActivity.getIntent(getContext(), _quantityItem.getSurveyAssignments().get(0), screenTitle));
                            }
                            else {
                                DialogHelper.showConfirmationDialog(getContext(), getContext().getString(R.string.clear_signatures_confirmation), result -> {
                                    if(result == DialogHelper.DialogResult.Positive) {
                                        // The survey is started from the task's completion
                                        // callback so it opens only after the unlock has run; any
                                        // other dialog result does nothing.
                                        new UnlockQuantityItemTask(_quantityItem, () -> {
                                            getContext().startActivity(SurveyActivity.getIntent(getContext(), _quantityItem.getSurveyAssignments().get(0) , screenTitle));
                                        }).execute();
                                    }
                                });
                            }
                        } else {
                            // More than one assignment opens the survey list rather than a single
                            // survey.
                            final ArrayList<SurveyAssignment> assignments = new ArrayList<>(_quantityItem.getSurveyAssignments());
                            getContext().startActivity(SurveyListActivity.getIntent(getContext(), assignments, false));
                        }
                    }
                }
            }
        });
        _subtitle3 = findViewById(R.id.subtitle_3);
        _subtitle4 = findViewById(R.id.subtitle_4);

        _actualReasonCode = findViewById(R.id.actual_reason_code);
        _overReasonCode = findViewById(R.id.over_reason_code);
        _shortReasonCode = findViewById(R.id.short_reason_code);
        _damagedReasonCode = findViewById(R.id.damaged_reason_code);

        // Reason code lines start hidden; setQuantity shows one only when the display rule is on
        // and a code exists for that part.
        _actualReasonCode.setVisibility(GONE);
        _overReasonCode.setVisibility(GONE);
        _shortReasonCode.setVisibility(GONE);
        _damagedReasonCode.setVisibility(GONE);

        final TypedValue typedValue = new TypedValue();
        // Resolves the theme's root color; the other level colors are darker shades of it.
        getContext().getTheme().resolveAttribute(R.attr.combinedListRootColor, typedValue, true);

        colorLevel0 = typedValue.data;
        colorLevel3 = colorLevel0;

        // Example: a white root (255,255,255) gives 245 per channel for the shaded row, 215 for
        // level 2 and 175 for level 1, since level 1 is darkened from level 2.
        colorLevel3Shaded =  darkenColor(colorLevel3, SHADE_DIFFERENCE);
        colorLevel2 = darkenColor(colorLevel3, LEVEL_DIFFERENCE);
        colorLevel1 = darkenColor(colorLevel2, LEVEL_DIFFERENCE);

        // The inflated layout's top view; setIndented reads its left padding and it owns the touch
        // delegate.
        _root = getChildAt(0);

        // Starting from an empty rect at the origin, the touch area spans x -100 to 200 and y -150
        // to 150 in the coordinates of _root, the view the delegate is set on; touches landing
        // there are passed to the checkbox.
        final Rect rect = new Rect();
        rect.top -= 150;
        rect.bottom += 150;
        rect.left -= 100;
        rect.right += 200;
        _checkboxExtendedArea = new TouchDelegate(rect, _checkBox);

        // A CheckBox toggles itself before its click listener runs, so isChecked already gives the
        // new state for both the message and the delegate call.
        _checkBox.setOnClickListener(new ConfirmAction(context, 0, R.string.yes) {
            @Override
            protected String confirmMessage() {

                return context.getString(_checkBox.isChecked() ? R.string.message_confirm_group_check : R.string.message_confirm_group_uncheck);
            }

            @Override
            protected boolean shouldShowConfirmation() {
                // Asks for confirmation only when group check-off confirmation is on and the item
                // sits at a detail level other than the route's current one.
                return RouteRules.isConfirmGroupCheckOffEnabled()
                        && _quantityItem.getDetailLevel() != RouteRules.getCurrentDetailLevel();
            }

            @Override
            public void onConfirmed(final Date announceTime) {
                // Without a live delegate the new checkbox state stays on screen but no one is
                // told of it.
                final ICombinedListItemViewDelegate delegate = getDelegate();
                if (delegate == null)
                    return;

                delegate.onQuantityItemCheckoff(_quantityItem, _checkBox.isChecked(), false);
            }

            @Override
            public void onCancelled() {
                // Undoes the toggle made by the tap so the box shows its state from before the
                // tap.
                _checkBox.toggle();
            }
        });
    }

    /**
     * Binds an item to this row and can be called again on the same view for another item, so each
     * branch resets what the other sets. _quantityItem is stored before setQuantity because
     * updateSurveyIcon, called at the end of setQuantity, reads it.
     */
    @SuppressWarnings("ConstantConditions")
    public void setDataEntity(final Route route,
            final QuantityItem quantityItem,
            final Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> scannedItems,
            final List<QuantityReasonCode> reasonCodes,
            final boolean isTopLevel,
            final boolean taskButtonsEnabled) {

        // Enablement follows the route rule for the item's detail level; a cancelled item disables
        // it below, and Inventory mode later hides the box in setQuantity.
        _checkBox.setEnabled(RouteRules.isCheckoffAllowed(quantityItem.getDetailLevel()));

        _checkBox.setVisibility(RouteRules.showQuantityItemCheckBox() ? View.VISIBLE : View.GONE);

        final QuantityItemPresenter quantityItemPresenter = new QuantityItemPresenter(quantityItem);
        _title.setText(quantityItemPresenter.getIdentifier());

        if (quantityItem.isCancelled()){
            _title.setPaintFlags(_title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            _cancelled.setVisibility(View.VISIBLE);
            _checkBox.setEnabled(false);
        } else {
            // Clears all paint flags, which removes a strike-through left from a previously bound
            // cancelled item.
            _title.setPaintFlags(0);
            _cancelled.setVisibility(View.GONE);
        }

        // Descriptors are used when the configuration supports item descriptions or the item is
        // not a line item; line items without that support show the SKU descriptor and SKU
        // identifier instead.
        if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().areQuantityItemDescriptionsSupported() || quantityItem.getDetailLevel() != DetailLevel.LineItem) {
            _subtitle.setText(quantityItemPresenter.getDescriptor());
            _subtitle2.setText(quantityItemPresenter.getSkuIdAndDescription());
        } else {
            _subtitle.setText(quantityItemPresenter.getSkuDescriptor());
            _subtitle2.setText(quantityItemPresenter.getSkuIdentifier());
        }

        _quantityItem = quantityItem;
        setQuantity(route, quantityItem, reasonCodes, scannedItems, taskButtonsEnabled);

        // Instruction and additional information lines collapse when empty.
        setTextOrHide(_subtitle3, quantityItemPresenter.getInstructions());
        setTextOrHide(_subtitle4, quantityItemPresenter.getAdditionalInformation());

        // Same effect as setIsRootItem, applied on each bind.
        _topLevelTitle.setVisibility(isTopLevel ? View.VISIBLE : View.GONE);

    }

    public boolean isChecked(){
        return _checkBox.isChecked();
    }

    /**
     * The check state depends on mode. ScanOff checks whether the item is unloaded, both scan-on
     * modes use the loaded flag passed in, PreDeliver reconciles against the UnloadedForDelivery
     * part, and every other mode reconciles against the Actual part.
     */
    public static boolean isChecked(final QuantityItem quantityItem,
                                    final List<QuantityReasonCode> reasonCodes,
                                    final boolean isScanned,
                                    final CombinedListFragment.CombinedListMode mode,
                                    final Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> scannedItems) {
        switch (mode) {
            case ScanOff:
                return QuantityHelper.isUnloaded(quantityItem);
            case ScanOn:
                //fall through
            case ScanOnMidRouteDepot:
                return isScanned;
            case PreDeliver:
                return QuantityHelper.isReconciled(quantityItem, reasonCodes, Quantity.ComponentPart.UnloadedForDelivery, scannedItems);
            default:
                return QuantityHelper.isReconciled(quantityItem, reasonCodes, Quantity.ComponentPart.Actual, scannedItems);
        }
    }

    /**
     * Indentation is the root's left padding times (level + 1) times 2, but levels 0 and 1 get
     * none. Example: a padding of 8 gives 8 * 3 * 2 = 48 pixels at level 2 and 64 at level 3.
     */
    public void setIndented(final int level, final int index, final boolean alternateLineColors) {

        int indentation = _root.getPaddingLeft() * (level + 1) * 2;
        if (level <= 1) {
            indentation = 0;
        }
        _checkBoxContainer.setPadding(indentation, 0, 0, 0);

        // Alternating colors ignore the level: an even index uses the root color and an odd index
        // the shaded one.
        if (alternateLineColors) {
            setBackgroundColor(index % 2 == 0 ? colorLevel3 : colorLevel3Shaded);
        }
        else {
            switch (level) {
                case 0:
                    setBackgroundColor(colorLevel0);
                    break;
                case 1:
                    setBackgroundColor(colorLevel1);
                    break;
                case 2:
                    setBackgroundColor(colorLevel2);
                    break;
                // Level 3 and deeper share the root color.
                default:
                    setBackgroundColor(colorLevel3);
                    break;
            }
        }
    }

    public void setDelegate(final ICombinedListItemViewDelegate delegate) {
        _delegate = new WeakReference<>(delegate);
    }

    public void setIsRootItem(final boolean isRootItem) {
        _topLevelTitle.setVisibility(isRootItem ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Refreshed whenever the window regains focus, because survey and task completion is read
        // again from ManifestProvider each time rather than kept on this view.
        if (hasWindowFocus) {
            updateSurveyIcon();
        }
    }

    private ICombinedListItemViewDelegate getDelegate() {
        return _delegate != null ? _delegate.get() : null;
    }

    /**
     * Empty or null text hides the view; the old text stays set but unseen.
     */
    private void setTextOrHide(final TextView textView, final CharSequence str) {
        if(!TextUtils.isEmpty(str)) {
            textView.setText(str);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the quantity columns, checkbox state, task button, load warning and reason codes for
     * the item, using the current mode. It ends by refreshing the survey icon, which depends on
     * the _signatureAvailable value set here.
     */
    @SuppressWarnings("ConstantConditions")
    private void setQuantity(final Route route,
                             final QuantityItem quantityItem,
                             final List<QuantityReasonCode> reasonCodes,
                             final Hashtable<Pair<PrimaryKey, DetailLevel>, Boolean> scannedItems,
                             final boolean taskButtonsEnabled) {

        // Reattached on every bind because Inventory mode clears it and the view may be rebound in
        // another mode.
        _root.setTouchDelegate(_checkboxExtendedArea);

        final Quantity quantity = quantityItem.getQuantity();
        final QuantityPresenter quantityPresenter = new QuantityPresenter(quantity);
        _quantityType.setText(quantityPresenter.getQuantityType());

        final QuantityPart plannedQuantity;

        // ScanOff and Inventory compare against what remains on the item rather than against the
        // planned part.
        if (getMode() != CombinedListFragment.CombinedListMode.ScanOff && getMode() != CombinedListFragment.CombinedListMode.Inventory) {
            plannedQuantity = quantity.get(Quantity.ComponentPart.Planned);
        } else {
            plannedQuantity = quantityItem.getRemaining();
        }

        // The actual column shows whichever quantity component the current mode maps to.
        final QuantityPart actualQuantity = quantity.get(getMode().toQuantityComponent());
        // The quantity's loaded state drives both the scan-on check state and the load warning.
        final boolean isScanned = QuantityHelper.isLoaded(quantity);

        if(getMode() == CombinedListFragment.CombinedListMode.Inventory) {
            _checkBox.setVisibility(GONE);
            _root.setTouchDelegate(null);
        } else {
            _checkBox.setChecked(isChecked(quantityItem, reasonCodes, isScanned, getMode(), scannedItems));
        }

        _plannedQuantitySize1.setText(QuantityPresenter.formatSizeValue(plannedQuantity, QuantityPart.Size.One));
        _plannedQuantitySize2.setText(QuantityPresenter.formatSizeValue(plannedQuantity, QuantityPart.Size.Two));
        _plannedQuantitySize3.setText(QuantityPresenter.formatSizeValue(plannedQuantity, QuantityPart.Size.Three));
        _actualQuantitySize1.setText(QuantityPresenter.formatSizeValue(actualQuantity, QuantityPart.Size.One));
        _actualQuantitySize2.setText(QuantityPresenter.formatSizeValue(actualQuantity, QuantityPart.Size.Two));
        _actualQuantitySize3.setText(QuantityPresenter.formatSizeValue(actualQuantity, QuantityPart.Size.Three));

        boolean isActualVisible = getMode() != CombinedListFragment.CombinedListMode.Inventory;
        int visibilitySize1 = RouteRules.showSize(QuantityPart.Size.One) ? View.VISIBLE : View.GONE;
        int visibilitySize2 = RouteRules.showSize(QuantityPart.Size.Two) ? View.VISIBLE : View.GONE;
        int visibilitySize3 = RouteRules.showSize(QuantityPart.Size.Three) ? View.VISIBLE : View.GONE;

        // Reset so a signature from an earlier bind does not carry over; only the Stop and Order
        // branches set it again.
        _signatureAvailable = false;

        // Unlike GONE, INVISIBLE keeps the button's space in the row layout.
        if(!taskButtonsEnabled || quantityItem.isCancelled()) {
            _taskButtonLayout.setVisibility(View.INVISIBLE);
        } else {
            // Stop-level items show the button only for the current group stop, and only when they
            // have surveys or an allowed signature; Order-level items skip the group-stop test.
            if (quantityItem.getDetailLevel() == DetailLevel.Stop) {
                final Stop stop = new ManifestProvider().getStop(quantityItem.getInternalStopId());
                _signatureAvailable = RouteRules.isSignatureAllowed(route, stop) && !stop.shouldHideSignatureTask();
                _taskButtonLayout.setVisibility((!quantityItem.getSurveyAssignments().isEmpty() || _signatureAvailable) &&
                        stop.isCurrentGroupStop() ? View.VISIBLE : View.INVISIBLE);
            } else if (quantityItem.getDetailLevel() == DetailLevel.Order) {
                final Stop stop = new ManifestProvider().getStop(quantityItem.getInternalStopId());
                _signatureAvailable  = RouteRules.isSignatureAllowed(route, stop,DetailLevel.Order) && !stop.shouldHideSignatureTask();
                _taskButtonLayout.setVisibility(!quantityItem.getSurveyAssignments().isEmpty() || _signatureAvailable ? View.VISIBLE : View.INVISIBLE);
            } else  {
                _taskButtonLayout.setVisibility(!quantityItem.getSurveyAssignments().isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        }
        // The header always follows the button's visibility.
        _taskButtonHeader.setVisibility(_taskButtonLayout.getVisibility());

        // With sizes one and two both shown and task buttons enabled, the third size column is
        // dropped from both planned and actual columns. Example: with all three sizes enabled by
        // rule and task buttons on, two size columns are visible.
        if (visibilitySize1 == View.VISIBLE && visibilitySize2 == View.VISIBLE && taskButtonsEnabled) {
            visibilitySize3 = View.GONE;
        }

        _plannedQuantitySize1.setVisibility(visibilitySize1);
        _plannedQuantitySize2.setVisibility(visibilitySize2);
        _plannedQuantitySize3.setVisibility(visibilitySize3);

        // Inventory mode hides every actual size column, whatever the size rules say.
        if (isActualVisible) {
            _actualQuantitySize1.setVisibility(visibilitySize1);
            _actualQuantitySize2.setVisibility(visibilitySize2);
            _actualQuantitySize3.setVisibility(visibilitySize3);
        } else {
            _actualQuantitySize1.setVisibility(View.GONE);
            _actualQuantitySize2.setVisibility(View.GONE);
            _actualQuantitySize3.setVisibility(View.GONE);
        }

        // The warning shows only outside ScanOn, ScanOnMidRouteDepot and ScanOff, for a quantity
        // that is not loaded and is not a pickup. Example: a non-pickup quantity that is not yet
        // loaded, shown in PreDeliver mode, gets the warning.
        _loadWarning.setVisibility((getMode() != CombinedListFragment.CombinedListMode.ScanOn && getMode() != CombinedListFragment.CombinedListMode.ScanOnMidRouteDepot) &&
                                   !isScanned &&
                                   getMode() != CombinedListFragment.CombinedListMode.ScanOff &&
                                   quantity.getType() != QuantityType.Pickup ? View.VISIBLE : View.GONE);

        // When the rule is off, these views keep whatever visibility they had from construction or
        // an earlier bind.
        if(RouteRules.displayQuantityReasonCodesOnSignatureScreen()) {

            if (QuantityHelper.hasCodeForPart(quantity, Quantity.ComponentPart.Actual)) {
                // Each line formats the part's reason code and its description into a title string
                // specific to that part.
                _actualReasonCode.setText(getResources().getString(R.string.actual_display_title, quantity.get(Quantity.ComponentPart.Actual).getReasonCode().getCode(), quantity.get(Quantity.ComponentPart.Actual).getReasonCode().getDescription()));
                _actualReasonCode.setVisibility(VISIBLE);
            } else {
                _actualReasonCode.setVisibility(GONE);
            }

            if (QuantityHelper.hasCodeForPart(quantity, Quantity.ComponentPart.Over)) {
                _overReasonCode.setText(getResources().getString(R.string.over_display_title, quantity.get(Quantity.ComponentPart.Over).getReasonCode().getCode(), quantity.get(Quantity.ComponentPart.Over).getReasonCode().getDescription()));
                _overReasonCode.setVisibility(VISIBLE);
            } else {
                _overReasonCode.setVisibility(GONE);
            }

            if (QuantityHelper.hasCodeForPart(quantity, Quantity.ComponentPart.Short)) {
                _shortReasonCode.setText(getResources().getString(R.string.short_display_title, quantity.get(Quantity.ComponentPart.Short).getReasonCode().getCode(), quantity.get(Quantity.ComponentPart.Short).getReasonCode().getDescription()));
                _shortReasonCode.setVisibility(VISIBLE);
            } else {
                _shortReasonCode.setVisibility(GONE);
            }

            if (QuantityHelper.hasCodeForPart(quantity, Quantity.ComponentPart.Damaged)) {
                _damagedReasonCode.setText(getResources().getString(R.string.damaged_display_title, quantity.get(Quantity.ComponentPart.Damaged).getReasonCode().getCode(), quantity.get(Quantity.ComponentPart.Damaged).getReasonCode().getDescription()));
                _damagedReasonCode.setVisibility(VISIBLE);
            } else {
                _damagedReasonCode.setVisibility(GONE);
            }
        }

        updateSurveyIcon();
    }

    /**
     * While an item is bound, the caller's flag is combined with the detail-level rule, so this
     * can disable a checkbox the rule allows but never enable one the rule forbids.
     */
    public void setCheckboxEnabled(final boolean isCheckboxEnabled) {
        if(_quantityItem != null) {
            _checkBox.setEnabled(RouteRules.isCheckoffAllowed(_quantityItem.getDetailLevel()) && isCheckboxEnabled);
        } else {
            _checkBox.setEnabled(isCheckboxEnabled);
        }
    }

    /**
     * Subtracts level from each RGB channel with a floor of 0 and returns an opaque color, because
     * Color.rgb sets full alpha and the input alpha is dropped. Example: (30,120,255) darkened by
     * 40 gives (0,80,215).
     */
    private int darkenColor(final  int color, final int level) {
        return Color.rgb(Math.max(0, Color.red(color) - level), Math.max(0, Color.green(color) - level), Math.max(0, Color.blue(color) - level));
    }

    /**
     * Picks the task button icon from survey and signature state. It does nothing when no item is
     * bound or the item has no survey assignments, so an item with only a signature keeps its
     * current icon.
     */
    private void updateSurveyIcon() {
        if(_quantityItem != null && _quantityItem.getSurveyAssignments() != null && !_quantityItem.getSurveyAssignments().isEmpty()){
            final ManifestProvider manifestProvider = new ManifestProvider();

            boolean anyRequired = false;
            boolean allComplete = true;
            boolean allRequiredComplete = true;

            for(SurveyAssignment surveyAssignment : _quantityItem.getSurveyAssignments()) {
                // Surveys on a cancelled item never count as required.
                final boolean required = manifestProvider.isSurveyRequired(surveyAssignment) && !_quantityItem.isCancelled();
                if (required) {
                    anyRequired = true;
                }

                if (!manifestProvider.isSurveyComplete(surveyAssignment)) {
                    if (required) {
                        allRequiredComplete = false;
                    }
                    allComplete = false;
                }
            }

            // The stop's signature task counts toward the required check but not toward
            // allComplete; it can only turn allRequiredComplete from true to false.
            if (_signatureAvailable) {
                Stop stop = new ManifestProvider().getStop(_quantityItem.getInternalStopId());
                Task signatureTask = TaskHelper.getOrCreateStopTask(stop, ScreenComponentType.Signature);

                boolean signatureRequired = signatureTask.isRequired();
                if (signatureRequired) {
                    anyRequired = true;
                }

                if (allRequiredComplete && signatureRequired) {
                    allRequiredComplete = signatureTask.isComplete();
                }
            }

            // The check icon shows when everything is complete, or when something is required and
            // all required parts are done. Example: a complete required survey plus an incomplete
            // optional one gives the check, a lone incomplete optional survey gives the plain
            // icon, and an incomplete required survey gives the required icon.
            if (allComplete || (anyRequired && allRequiredComplete)) {
                _tasksButton.setImageResource(R.drawable.ic_assignment_check_white_36dp);
            } else {
                if (anyRequired) {
                    _tasksButton.setImageResource(R.drawable.ic_assignment_required_white_36dp);
                } else {
                    _tasksButton.setImageResource(R.drawable.ic_assignment_white_36dp);
                }
            }
        }
    }
}
