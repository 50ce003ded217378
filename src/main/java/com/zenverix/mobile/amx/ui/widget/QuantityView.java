/*
 * Shows one Quantity as a grid of rows (planned, actual, over, short and damaged), each with cells
 * for sizes one to three and an item count, filled with text from a QuantityPresenter.
 * setDataEntity2 stores the Stop and decides whether the whole view and each optional row are
 * shown. setDataEntity1 builds a presenter from the quantity and the stored stop, writes every
 * cell and sets column visibility from RouteRules. The stop must be set before the quantity,
 * because setDataEntity1 reads _stop; setDataEntities keeps that order. The constructor fills the
 * column headers and hides the over, short and damaged rows when the rules turn them off.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.Stop;

/**
 * View for showing a Quantity.
 */
public class QuantityView extends LinearLayout implements ITwoDataEntityView<Quantity, Stop> {

    /**
     * Header above the columns. It switches to the total label when RouteRules hides all sizes.
     */
    private final TextView _quantityHeader;

    /**
     * Column header cells for the three sizes and the item count. Their texts come from
     * QuantityPresenter.getSizeAlias and their visibility follows the same per-column rule as the
     * value cells.
     */
    private final TextView _size1Alias;

    private final TextView _size2Alias;

    private final TextView _size3Alias;

    private final TextView _itemCountAlias;

    /**
     * Value cells, one group of four per row: planned, actual, over, short and damaged. Each cell
     * shows the presenter's text for that component part and size.
     */
    private final TextView _plannedSize1Entry;

    private final TextView _plannedSize2Entry;

    private final TextView _plannedSize3Entry;

    private final TextView _plannedItemCountEntry;

    private final TextView _actualSize1Entry;

    private final TextView _actualSize2Entry;

    private final TextView _actualSize3Entry;

    private final TextView _actualItemCountEntry;

    private final TextView _overSize1Entry;

    private final TextView _overSize2Entry;

    private final TextView _overSize3Entry;

    private final TextView _overItemCountEntry;

    private final TextView _shortSize1Entry;

    private final TextView _shortSize2Entry;

    private final TextView _shortSize3Entry;

    private final TextView _shortItemCountEntry;

    private final TextView _damagedSize1Entry;

    private final TextView _damagedSize2Entry;

    private final TextView _damagedSize3Entry;

    private final TextView _damagedItemCountEntry;

    /**
     * Filled from the presenter's quantity type on every setDataEntity1 call.
     */
    private final TextView _quantityType;

    /**
     * Row containers that setDataEntity2 shows or hides as a unit. There is no planned row field,
     * so the planned cells are never hidden by a row switch.
     */
    private final View _actualQuantityRow;

    private final View _overQuantityRow;

    private final View _shortQuantityRow;

    private final View _damagedQuantityRow;

    /**
     * Null until setDataEntity2 runs. A presenter built before that receives a null stop.
     */
    private Stop _stop;

    public QuantityView(final Context context) {
        this(context, null);
    }

    public QuantityView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_quantity, this);

        _quantityHeader = (TextView)findViewById(R.id.quantity_header);

        _size1Alias = (TextView)findViewById(R.id.quantity_size_1_alias);
        _size2Alias = (TextView)findViewById(R.id.quantity_size_2_alias);
        _size3Alias = (TextView)findViewById(R.id.quantity_size_3_alias);
        _itemCountAlias = (TextView)findViewById(R.id.quantity_item_count_alias);

        _plannedSize1Entry = (TextView)findViewById(R.id.planned_quantity_size_1);
        _plannedSize2Entry = (TextView)findViewById(R.id.planned_quantity_size_2);
        _plannedSize3Entry = (TextView)findViewById(R.id.planned_quantity_size_3);
        _plannedItemCountEntry = (TextView)findViewById(R.id.planned_quantity_item_count);

        _actualSize1Entry = (TextView)findViewById(R.id.actual_quantity_size_1);
        _actualSize2Entry = (TextView)findViewById(R.id.actual_quantity_size_2);
        _actualSize3Entry = (TextView)findViewById(R.id.actual_quantity_size_3);
        _actualItemCountEntry = (TextView)findViewById(R.id.actual_quantity_item_count);

        _overSize1Entry = (TextView)findViewById(R.id.over_quantity_size_1);
        _overSize2Entry = (TextView)findViewById(R.id.over_quantity_size_2);
        _overSize3Entry = (TextView)findViewById(R.id.over_quantity_size_3);
        _overItemCountEntry = (TextView)findViewById(R.id.over_quantity_item_count);

        _shortSize1Entry = (TextView)findViewById(R.id.short_quantity_size_1);
        _shortSize2Entry = (TextView)findViewById(R.id.short_quantity_size_2);
        _shortSize3Entry = (TextView)findViewById(R.id.short_quantity_size_3);
        _shortItemCountEntry = (TextView)findViewById(R.id.short_quantity_item_count);

        _damagedSize1Entry = (TextView)findViewById(R.id.damaged_quantity_size_1);
        _damagedSize2Entry = (TextView)findViewById(R.id.damaged_quantity_size_2);
        _damagedSize3Entry = (TextView)findViewById(R.id.damaged_quantity_size_3);
        _damagedItemCountEntry = (TextView)findViewById(R.id.damaged_quantity_item_count);

        _quantityType = (TextView)findViewById(R.id.quantity_type);

        _actualQuantityRow = findViewById(R.id.actual_quantity_row);
        _overQuantityRow = findViewById(R.id.over_quantity_row);
        _shortQuantityRow = findViewById(R.id.short_quantity_row);
        _damagedQuantityRow = findViewById(R.id.damaged_quantity_row);

        // The alias lookups and the OSD row check are skipped when a layout editor renders the
        // view. The hideAllSizes check below still runs in that case.
        if (!isInEditMode()) {
            // The over, short and damaged rows start hidden unless quantity editing and OSD
            // quantities are both enabled. setDataEntity2 applies the same condition again for
            // arrived stops.
            if (!RouteRules.isEditQuantitiesEnabled() || !RouteRules.areOSDQuantitiesEnabled()) {
                _overQuantityRow.setVisibility(GONE);
                _shortQuantityRow.setVisibility(GONE);
                _damagedQuantityRow.setVisibility(GONE);
            }
            _size1Alias.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.One));
            _size2Alias.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Two));
            _size3Alias.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Three));
            _itemCountAlias.setText(QuantityPresenter.getSizeAlias(QuantityPart.Size.Count));
        }

        if (RouteRules.hideAllSizes()) {
            _quantityHeader.setText(R.string.total);
        }
    }

    @Override
    public void setDataEntity1(Quantity quantity) {
        // A new presenter is built on every call, using whatever stop is stored at that moment.
        final QuantityPresenter quantityPresenter = new QuantityPresenter(quantity, _stop);

        // Each size column is shown or removed on its own. The count column is shown only when all
        // sizes are hidden. Example: showSize(One) true, showSize(Two) false, showSize(Three)
        // false and hideAllSizes false leave only the size-one column visible.
        int size1Visibility = RouteRules.showSize(QuantityPart.Size.One) ? VISIBLE : GONE;
        int size2Visibility = RouteRules.showSize(QuantityPart.Size.Two) ? VISIBLE : GONE;
        int size3Visibility = RouteRules.showSize(QuantityPart.Size.Three) ? VISIBLE : GONE;
        int itemCountVisibility = RouteRules.hideAllSizes() ? VISIBLE : GONE;

        _size1Alias.setVisibility(size1Visibility);
        _size2Alias.setVisibility(size2Visibility);
        _size3Alias.setVisibility(size3Visibility);
        _itemCountAlias.setVisibility(itemCountVisibility);

        // The five blocks below follow one pattern: set the four cell texts for a component part,
        // then apply the column visibilities computed above. All five rows are filled even when
        // their row container is GONE.
        _plannedSize1Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.One));
        _plannedSize2Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.Two));
        _plannedSize3Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.Three));
        _plannedItemCountEntry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Planned, QuantityPart.Size.Count));

        _plannedSize1Entry.setVisibility(size1Visibility);
        _plannedSize2Entry.setVisibility(size2Visibility);
        _plannedSize3Entry.setVisibility(size3Visibility);
        _plannedItemCountEntry.setVisibility(itemCountVisibility);

        _actualSize1Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Actual, QuantityPart.Size.One));
        _actualSize2Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Actual, QuantityPart.Size.Two));
        _actualSize3Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Actual, QuantityPart.Size.Three));
        _actualItemCountEntry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Actual, QuantityPart.Size.Count));

        _actualSize1Entry.setVisibility(size1Visibility);
        _actualSize2Entry.setVisibility(size2Visibility);
        _actualSize3Entry.setVisibility(size3Visibility);
        _actualItemCountEntry.setVisibility(itemCountVisibility);

        _overSize1Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Over, QuantityPart.Size.One));
        _overSize2Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Over, QuantityPart.Size.Two));
        _overSize3Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Over, QuantityPart.Size.Three));
        _overItemCountEntry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Over, QuantityPart.Size.Count));

        _overSize1Entry.setVisibility(size1Visibility);
        _overSize2Entry.setVisibility(size2Visibility);
        _overSize3Entry.setVisibility(size3Visibility);
        _overItemCountEntry.setVisibility(itemCountVisibility);

        _shortSize1Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Short, QuantityPart.Size.One));
        _shortSize2Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Short, QuantityPart.Size.Two));
        _shortSize3Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Short, QuantityPart.Size.Three));
        _shortItemCountEntry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Short, QuantityPart.Size.Count));

        _shortSize1Entry.setVisibility(size1Visibility);
        _shortSize2Entry.setVisibility(size2Visibility);
        _shortSize3Entry.setVisibility(size3Visibility);
        _shortItemCountEntry.setVisibility(itemCountVisibility);

        _damagedSize1Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Damaged, QuantityPart.Size.One));
        _damagedSize2Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Damaged, QuantityPart.Size.Two));
        _damagedSize3Entry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Damaged, QuantityPart.Size.Three));
        _damagedItemCountEntry.setText(quantityPresenter.formatSizeValue(Quantity.ComponentPart.Damaged, QuantityPart.Size.Count));

        _damagedSize1Entry.setVisibility(size1Visibility);
        _damagedSize2Entry.setVisibility(size2Visibility);
        _damagedSize3Entry.setVisibility(size3Visibility);
        _damagedItemCountEntry.setVisibility(itemCountVisibility);

        _quantityType.setText(quantityPresenter.getQuantityType());
    }

    @Override
    public void setDataEntity2(Stop stop) {
        // The stop must not be null, because its type is read straight away.
        _stop = stop;

        // The branches are checked in order. An ABWL stop hides the whole view even when
        // quantities are enabled, and a disabled quantities rule hides it whatever the arrival
        // state.
        if (_stop.getType().isABWL()) {
            setVisibility(View.GONE);
        } else if (!RouteRules.areQuantitiesEnabled()) {
            setVisibility(View.GONE);
        } else if (_stop.isArrived()) {
            setVisibility(View.VISIBLE);
            _actualQuantityRow.setVisibility(View.VISIBLE);
            if (RouteRules.isEditQuantitiesEnabled() && RouteRules.areOSDQuantitiesEnabled()) {
                _overQuantityRow.setVisibility(View.VISIBLE);
                _shortQuantityRow.setVisibility(View.VISIBLE);
                _damagedQuantityRow.setVisibility(View.VISIBLE);
            } else {
                _overQuantityRow.setVisibility(View.GONE);
                _shortQuantityRow.setVisibility(View.GONE);
                _damagedQuantityRow.setVisibility(View.GONE);
            }
        } else {
            // Before arrival only the planned cells stay visible. Every row field is hidden,
            // including rows that an earlier arrived stop had shown.
            setVisibility(View.VISIBLE);
            _actualQuantityRow.setVisibility(View.GONE);
            _overQuantityRow.setVisibility(View.GONE);
            _shortQuantityRow.setVisibility(View.GONE);
            _damagedQuantityRow.setVisibility(View.GONE);
        }
    }

    /**
     * The stop is set before the quantity, so the presenter in setDataEntity1 gets this stop.
     */
    @Override
    public void setDataEntities(Quantity quantity, Stop stop) {
        setDataEntity2(stop);
        setDataEntity1(quantity);
    }
}
