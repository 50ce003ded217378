/*
 * Inflates an equipment row layout into itself and shows the equipment's id and type id. It tags
 * the view with the equipment so later handlers can read it back with getTag.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Equipment;

/**
 * Equipment List Item View
 */
public class EquipmentListItemView
    extends FrameLayout
{
    private final TextView _identifier;
    private final TextView _typeIdentifier;

    public EquipmentListItemView(Context context)
    {
        // Passes a null attribute set and style 0, so the inflated layout alone sets the row's
        // look.
        this(context, null, 0);
    }

    public EquipmentListItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Inflating with this as root attaches the layout's views under this FrameLayout, and the
        // findViewById calls below rely on that.
        LayoutInflater.from(context).inflate(R.layout.view_equipment_list_item, this);

        _identifier = (TextView) findViewById(R.id.identifier);
        _typeIdentifier = (TextView) findViewById(R.id.equipment_type_id);
    }

    public void setDataEntity(Equipment equipment)
    {
        setTag(equipment);

        _identifier.setText(equipment.getId());

        String equipmentTypeId = equipment.getEquipmentTypeId();
        // A null or empty type id shows the data_not_available string instead.
        _typeIdentifier.setText(
            TextUtils.isEmpty(equipmentTypeId) ? getContext().getString(R.string.data_not_available) : equipmentTypeId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //If the view is gone we don't want to render the view.
        if (getVisibility() == View.GONE)
        {
            setMeasuredDimension(widthMeasureSpec, 0);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
