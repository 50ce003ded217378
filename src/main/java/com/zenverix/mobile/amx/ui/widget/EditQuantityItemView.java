/*
 * Builds a form for editing the quantity of a stop, order or line item. One of the setDataEntity
 * overloads fills the header text and calls setQuantity, which keeps the source Quantity, shows
 * its planned sizes and adds one EditQuantityItemPartView for the primary part and for each
 * non-empty component in that part's set. Part views live in _quantityInputs, keyed by component
 * part; the add-part dialog and each view's removal callback add and drop entries in both that
 * table and the layout. getQuantity later copies the source quantity and overwrites each component
 * from its part view, or clears it when no view exists. Reason codes from setReasonCodes go to
 * every current and later part view, and saved state keeps one slot per part of the actual set.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.LineItemPresenter;
import com.zenverix.mobile.amx.ui.presenters.OrderPresenter;
import com.zenverix.mobile.amx.ui.presenters.QuantityItemPresenter;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as an IQuantityItemProvider by returning the edited quantity and the identity; descriptor,
 * SKU and user-defined data come back as null, and user-defined data is always reported valid.
 */
public class EditQuantityItemView extends LinearLayout implements IQuantityItemProvider, EditQuantityItemPartView.IEditQuantityItemPartViewRemoveDelegate {
    private static final String TAG = "EditQuantityItemView";
    private static final ILog _logger = LogManager.getLogger(TAG);

    private final TextView _quantityType;
    private final TextView _identity;
    private final TextView _descriptor;
    private final View _plannedSection;
    private final TextView _userDefinedFields;
    /**
     * _alias and _planned map each of the three sizes to its label and its planned-value text
     * view. Both are filled once in the constructor.
     */
    private final Hashtable<QuantityPart.Size, TextView> _alias = new Hashtable<>();

    private final View _surveysLayout;
    private final ChecklistView _checklist;

    private final Hashtable<QuantityPart.Size, TextView> _planned = new Hashtable<>();
    private final LinearLayout _quantityPartLayout;
    /**
     * Holds one part view per component part now on screen. Its keys decide which components
     * getQuantity reads, which parts the add dialog still offers, and which parts saved state
     * records.
     */
    private final Hashtable<Quantity.ComponentPart, EditQuantityItemPartView> _quantityInputs = new Hashtable<>();

    private final Button _addQuantityPartBtn;

    /**
     * Stays null until setReasonCodes runs, so part views added before that call receive null.
     */
    private List<QuantityReasonCode> _codes;
    private QuantityItemIdentity _quantityItemIdentity;
    private Quantity _originalQuantity;
    private QuantityPresenter _presenter;
    /**
     * updateForNewItem sets this before it calls setQuantity, which then seeds Actual with default
     * values; it is also passed to every part view as it is created.
     */
    private boolean _isNew = false;

    public EditQuantityItemView(Context context) {
        this(context, null);
    }

    public EditQuantityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_edit_quantity_item, this);

        _quantityType = findViewById(R.id.quantity_type);
        _identity = findViewById(R.id.identity);
        _descriptor = findViewById(R.id.descriptor);
        _plannedSection = findViewById(R.id.planned_section);

        _userDefinedFields = findViewById(R.id.userDefinedFields);

        _alias.put(QuantityPart.Size.One, (TextView) findViewById(R.id.size_1_alias));
        _alias.put(QuantityPart.Size.Two, (TextView) findViewById(R.id.size_2_alias));
        _alias.put(QuantityPart.Size.Three, (TextView) findViewById(R.id.size_3_alias));

        _surveysLayout = findViewById(R.id.survey_layout);
        _surveysLayout.setVisibility(View.GONE);

        _checklist = findViewById(R.id.survey_checklist);
        _checklist.clear();

        _planned.put(QuantityPart.Size.One, (TextView) findViewById(R.id.planned_size_1));
        _planned.put(QuantityPart.Size.Two, (TextView) findViewById(R.id.planned_size_2));
        _planned.put(QuantityPart.Size.Three, (TextView) findViewById(R.id.planned_size_3));

        _quantityPartLayout = findViewById(R.id.quantity_part_layout);
        _addQuantityPartBtn = findViewById(R.id.add_quantity_part);

        // The add-part button shows only when OSD quantities are enabled and either not all sizes
        // are hidden or the manifest has reason codes.
        boolean showAddQuantityPartBtn = RouteRules.areOSDQuantitiesEnabled() && (!RouteRules.hideAllSizes() || !new ManifestProvider().getQuantityReasonCodes().isEmpty());
        _addQuantityPartBtn.setVisibility(showAddQuantityPartBtn ? VISIBLE : GONE);
        _addQuantityPartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Labels are built in the same order as types, so the index the user picks maps
                // straight back to a component part. A part other than Over, Short or Damaged
                // leaves a null label at its index.
                final List<Quantity.ComponentPart> types = getUnusedComponentParts();
                CharSequence[] names = new CharSequence[types.size()];
                int i=0;

                for (Quantity.ComponentPart part : types) {
                    switch (part) {
                        case Over:
                            names[i] = getContext().getString(R.string.over_quantity_label);
                            break;

                        case Short:
                            names[i] = getContext().getString(R.string.short_quantity_label);
                            break;

                        case Damaged:
                            names[i] = getContext().getString(R.string.damaged_quantity_label);
                            break;
                    }

                    i++;
                }

                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.quantity_type))
                        .setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Quantity.ComponentPart type = types.get(which);
                                addPartView(type);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Route rules are skipped in the layout editor preview. Each size label and its planned
        // value get the same visibility from RouteRules.showSize.
        if (!isInEditMode()) {
            for (QuantityPart.Size size : QuantityPart.Size.sizes()) {
                int sizeVisibility = RouteRules.showSize(size) ? VISIBLE : GONE;
                TextView textView = _alias.get(size);
                textView.setText(QuantityPresenter.getSizeAlias(size));
                textView.setVisibility(sizeVisibility);
                _planned.get(size).setVisibility(sizeVisibility);
            }

            if (RouteRules.hideAllSizes()) {
                _plannedSection.setVisibility(GONE);
            }
        }
    }

    /**
     * Each overload records the identity, fills the header and user-defined details from the
     * entity's presenter, then builds part views from the entity's quantity. The part must be
     * Actual, Loaded or UnloadedForDelivery, or setQuantity throws.
     */
    public void setDataEntity(Stop stop, Quantity.ComponentPart part) {
        _quantityItemIdentity = new QuantityItemIdentity(stop);
        StopPresenter presenter = new StopPresenter(stop);

        _identity.setText(presenter.getShortName());
        _descriptor.setText(presenter.getDecriptor());
        setUserDefinedFields(stop.getUserDefined(), UserDefinedPresenter.AssociatedType.Stop);
        setQuantity(stop.getQuantity(), part);
    }

    public void setDataEntity(Order order, Quantity.ComponentPart part) {
        _quantityItemIdentity = new QuantityItemIdentity(order);
        OrderPresenter presenter = new OrderPresenter(order);

        _identity.setText(presenter.getShortName());
        _descriptor.setText(presenter.getDescriptor());
        setUserDefinedFields(order.getUserDefined(), UserDefinedPresenter.AssociatedType.Order);
        setQuantity(order.getQuantity(), part);
    }

    public void setDataEntity(LineItem item, Quantity.ComponentPart part) {
        _quantityItemIdentity = new QuantityItemIdentity(item);
        LineItemPresenter presenter = new LineItemPresenter(item);
        QuantityItemPresenter quantityItemPresenter = new QuantityItemPresenter(new QuantityItem(item));

        _identity.setText(presenter.getShortName());
        _descriptor.setText(quantityItemPresenter.getDescriptorAndSku());
        setUserDefinedFields(item.getUserDefined(), UserDefinedPresenter.AssociatedType.LineItem);
        setQuantity(item.getQuantity(), part);
    }

    /**
     * Replaces all checklist rows and shows the survey section only when the list has at least one
     * item.
     */
    public void setSurveyChecklistItems(List<SurveyChecklistItem> items){
        _checklist.clear();

        if (items.size() > 0){
            _surveysLayout.setVisibility(VISIBLE);
        }
        else {
            _surveysLayout.setVisibility(GONE);
        }

        for(SurveyChecklistItem item: items){
            _checklist.addChecklistItem(item);
        }
    }

    public interface IOnDoneListener {
        void onDone();
    }

    @Override
    public Quantity getQuantity() {
        return getQuantity(Quantity.ComponentPart.Actual);
    }

    /**
     * Starts from a copy of the quantity given to setQuantity, or an empty one, so components
     * outside the part's set keep their values. Each component in the set that has a view gets all
     * its sizes and its reason code from that view; a reason code equal to the default alias
     * string is stored as null. A component without a view is cleared, the primary part by size
     * only and any other part fully through clear(true). A ParseException from a size field is
     * logged and the partly filled quantity is returned.
     */
    public Quantity getQuantity(Quantity.ComponentPart part){

        if(!isPrimaryPartValid(part))
        {
            throw new InvalidParameterException("Component part is not supported as the primary part");
        }

        Quantity quantity = new Quantity();

        if (_originalQuantity != null) {
            quantity = new Quantity(_originalQuantity);
        }

        String defaultReasonCodeAlias = getResources().getString(R.string.default_reason_code_alias);

        EnumSet<Quantity.ComponentPart> components = Quantity.ComponentPart.getComponentSetForPrimaryPart(part);

        try {
            for (Quantity.ComponentPart type: components){
                if(_quantityInputs.containsKey(type))
                {
                    EditQuantityItemPartView view = _quantityInputs.get(type);

                    for(QuantityPart.Size size : QuantityPart.Size.sizes()) {
                        quantity.get(type).set(size, view.getSizeValue(size));
                    }

                    QuantityReasonCode reasonCode = view.getReasonCode();
                    if(reasonCode != null && defaultReasonCodeAlias.equals(reasonCode.getCode())) {
                        quantity.get(type).setReasonCode(null);
                    } else {
                        quantity.get(type).setReasonCode(reasonCode);
                    }
                }
                else {
                    if(type == part){
                        quantity.get(type).clear(QuantityPart.Size.sizes());
                    }
                    else {
                        quantity.get(type).clear(true);
                    }
                }
            }
        } catch (ParseException e) {
            _logger.error(e.getMessage(),e);
        }

        return quantity;
    }

    @Override
    public String getDescriptor() {
        return null;
    }

    @Override
    public Sku getSku() {
        return null;
    }

    @Override
    public QuantityItemIdentity getQuantityItemIdentity() {
        return _quantityItemIdentity;
    }

    @Override
    public UserDefined getUserDefined(){
        return null;
    }

    @Override
    public boolean isUserDefinedValid(){
        return true;
    }

    public void setOnDoneListener(IOnDoneListener listener) {
        _listener = listener;
    }

    /**
     * Receives onDone when the user presses Done or Enter in the size field that setQuantity
     * picked as the focus target.
     */
    private IOnDoneListener _listener = null;

    private void onDone(){
        if(_listener != null)
            _listener.onDone();
    }

    /**
     * Only Actual, Loaded and UnloadedForDelivery may act as the primary part; every other value
     * yields false, and both setQuantity and getQuantity then throw.
     */
    private boolean isPrimaryPartValid(Quantity.ComponentPart part){

        boolean result = false;

        switch (part)
        {
            case UnloadedForDelivery:
            case Actual:
            case Loaded:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Keeps the given quantity by reference, so the new-item defaults below are written into the
     * caller's object. Planned values are always shown. Otherwise a view is added for the primary
     * part and for each non-empty component of its set, and one size field becomes the Done
     * target.
     */
    private void setQuantity(Quantity quantity, Quantity.ComponentPart part){

        if(!isPrimaryPartValid(part))
        {
            throw new InvalidParameterException("Component part is not supported as the primary part");
        }

        _originalQuantity = quantity;
        _presenter = new QuantityPresenter(quantity);

        if(_isNew) {
            _originalQuantity.set(Quantity.ComponentPart.Actual, RouteRules.getUnitOfService(), RouteRules.getDefaultDriverAddedItemQuantitySize());
            _originalQuantity.set(Quantity.ComponentPart.Actual, QuantityPart.Size.Count, 1.0);
        }

        final boolean ratioModeEnabled = RouteRules.isRatioModeEnabled();

        final QuantityPart.Size unitOfService = RouteRules.getUnitOfService();

        HashSet<QuantityPart.Size> ratioSizes = new HashSet<>();
        ratioSizes.remove(unitOfService);

        _quantityInputs.clear();

        _quantityType.setText(_presenter.getQuantityType());

        for(QuantityPart.Size size : QuantityPart.Size.sizes()) {
            _planned.get(size).setText(_presenter.formatSizeValue(Quantity.ComponentPart.Planned, size));
        }

        // With all sizes hidden no part view is created, so getQuantity later clears the primary
        // part's sizes. Returning here also skips the focus lookup below, which needs a view for
        // part.
        if(RouteRules.hideAllSizes())
        {
            return;
        }

        EnumSet<Quantity.ComponentPart> components = Quantity.ComponentPart.getComponentSetForPrimaryPart(part);

        for (Quantity.ComponentPart quantityPart : components) {
            if (!quantity.get(quantityPart).isEmpty() || quantityPart == part) {
                addPartView(quantityPart);
            }
        }

        // Scans Size.values() backwards from one before the end and takes the first size that
        // RouteRules shows. If none is shown, lastSize stays Three.
        final QuantityPart.Size[] sizes = QuantityPart.Size.values();
        QuantityPart.Size lastSize = QuantityPart.Size.Three;

        for(int x = sizes.length - 2; x >= 0; x--) {
            if(RouteRules.showSize(sizes[x])) {
                lastSize = sizes[x];
                break;
            }
        }

        // In ratio mode the unit-of-service field takes focus, otherwise the field for lastSize
        // does.
        TextView focusView = _quantityInputs.get(part).getSize(ratioModeEnabled ? unitOfService : lastSize);

        // Without OSD quantities only the primary part's view stays visible and it keeps the focus
        // target. With them, the target moves to the view of the last component in set order that
        // has a view.
        if (!RouteRules.areOSDQuantitiesEnabled()) {
            for (Quantity.ComponentPart partToRemove : _quantityInputs.keySet()) {
                if (partToRemove != part) {
                    _quantityInputs.get(partToRemove).setVisibility(GONE);
                }
            }
        } else {
            for (Quantity.ComponentPart type : components) {
                if (_quantityInputs.containsKey(type)) {
                    focusView = _quantityInputs.get(type).getSize(ratioModeEnabled ? unitOfService : lastSize);
                }
            }
        }

        focusView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        focusView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent exampleEvent) {
                // Both the Done action and a hardware Enter key-down call onDone and consume the
                // event. Any other action returns false, so the default handling goes on.
                if (EditorInfo.IME_ACTION_DONE == actionId || (null != exampleEvent && exampleEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_ENTER == exampleEvent.getKeyCode())) {
                    onDone();
                    return true;
                }

                return false;
            }

        });
    }

    /**
     * Details are hidden when the entity has no user-defined data, or when edit-details mode is
     * on.
     */
    private void setUserDefinedFields(UserDefined userDefined, UserDefinedPresenter.AssociatedType screenType){
        if(!userDefined.hasData() || RouteRules.isEditDetailsEnabled())
        {
            _userDefinedFields.setVisibility(GONE);
            return;
        }

        UserDefinedPresenter presenter = new UserDefinedPresenter(userDefined, screenType);

        _userDefinedFields.setVisibility(VISIBLE);
        _userDefinedFields.setText(presenter.getDetails());

    }

    /**
     * Copies the codes into a list this view owns and pushes that list to every current part view.
     * Views added later get the same list through addPartView.
     */
    public void setReasonCodes(List<QuantityReasonCode> reasonCodes) {

        if(_codes == null) {
            _codes = new ArrayList<>();
        }

        _codes.clear();
        _codes.addAll(reasonCodes);

        for (Quantity.ComponentPart part : _quantityInputs.keySet())
            _quantityInputs.get(part).setReasonCodes(_codes);
    }

    /**
     * Hides the header, planned section and add button. _isNew is set before setQuantity, so the
     * fresh Quantity gets the default Actual size plus a Count of 1, and each part view is set up
     * as new.
     */
    public void updateForNewItem(Quantity.ComponentPart part){

        _isNew = true;

        findViewById(R.id.planned_section).setVisibility(GONE);
        _identity.setVisibility(GONE);
        _descriptor.setVisibility(GONE);
        _quantityType.setVisibility(GONE);
        _addQuantityPartBtn.setVisibility(GONE);

        setQuantity(new Quantity(), part);
    }

    @Override
    public void onRemovePartView(Quantity.ComponentPart part) {

        // Called by a part view's remove action. After removal, the add button reappears when any
        // OSD part has no view again.
        if(_quantityInputs.containsKey(part))
        {
            View viewToRemove = _quantityInputs.remove(part);
            _quantityPartLayout.removeView(viewToRemove);

            if (getUnusedComponentParts().size() > 0) {
                _addQuantityPartBtn.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The view goes into _quantityInputs before the unused-part check, so the check counts it. The
     * add button hides once every OSD part has a view.
     */
    private void addPartView(Quantity.ComponentPart type) {

        EditQuantityItemPartView itemPartView = new EditQuantityItemPartView(getContext());

        itemPartView.setQuantityPart(_originalQuantity, type, _isNew);
        itemPartView.setRemovalDelegate(this);
        itemPartView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _quantityInputs.put(type, itemPartView);
        _quantityPartLayout.addView(itemPartView);

        itemPartView.setReasonCodes(_codes);

        if (getUnusedComponentParts().size() == 0) {
            _addQuantityPartBtn.setVisibility(GONE);
        }
    }

    /**
     * Returns the OSD parts in getOSDSet order, minus those that have a view. For example, if the
     * OSD set holds Over, Short and Damaged and only Short has a view, the result is Over and
     * Damaged.
     */
    private List<Quantity.ComponentPart> getUnusedComponentParts() {

        List<Quantity.ComponentPart> unused = new ArrayList<>();

        EnumSet<Quantity.ComponentPart> osdSet = Quantity.ComponentPart.getOSDSet();

        for(Quantity.ComponentPart part: osdSet)
        {
            unused.add(part);
        }

        for (Quantity.ComponentPart part : _quantityInputs.keySet()) {
            unused.remove(part);
        }

        return unused;
    }

    /**
     * Writes one entry per part of the actual set, in set order, with null where no view exists.
     * Restore matches entries to parts by this index.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        EnumSet<Quantity.ComponentPart> set = Quantity.ComponentPart.getActualSet();

        for(Quantity.ComponentPart part: set)
        {
            if(_quantityInputs.containsKey(part))
            {
                savedState.subviewStates.add(_quantityInputs.get(part).onSaveInstanceState());
            }
            else
            {
                savedState.subviewStates.add(null);
            }
        }

        return savedState;
    }

    /**
     * Pairs the i-th saved entry with the i-th part of the actual set. Null entries are skipped.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        EnumSet<Quantity.ComponentPart> set = Quantity.ComponentPart.getActualSet();

        int i=0;
        Quantity.ComponentPart[] values = set.toArray(new Quantity.ComponentPart[0]);

        for(Parcelable itemState: savedState.subviewStates)
        {
            restorePartViewState(values[i], savedState.subviewStates.get(i));
            i++;
        }
    }

    private void restorePartViewState(Quantity.ComponentPart part, Parcelable savedState)
    {
        if(savedState == null)
        {
            return;
        }

        // Creating the view first means a part the user added before the state was saved is
        // rebuilt on restore.
        if(!_quantityInputs.containsKey(part))
        {
            addPartView(part);
        }

        _quantityInputs.get(part).onRestoreInstanceState(savedState);
    }

    /**
     * The parcel holds the base state followed by one parcelable per actual-set part. The reading
     * constructor reads exactly that many entries, so the writer and the reader must agree on the
     * size of the actual set.
     */
    static class SavedState extends BaseSavedState {
        List<Parcelable> subviewStates = new ArrayList<>();

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel state) {
            super(state);

            Quantity.ComponentPart[] values = Quantity.ComponentPart.getActualSet().toArray(new Quantity.ComponentPart[0]);

            for(Quantity.ComponentPart value: values)
            {
                subviewStates.add(state.readParcelable(EditQuantityItemPartView.class.getClassLoader()));
            }

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            for(Parcelable parcelable: subviewStates)
                out.writeParcelable(parcelable, flags);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
