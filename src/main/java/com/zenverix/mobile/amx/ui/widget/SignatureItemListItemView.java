/*
 * Renders one row of a signature list. The constructor inflates a layout into this FrameLayout and
 * caches each child view once. Callers then bind a QuantityItem through setData and switch the
 * indicator icons and consignee text through their own setters. The checked state lives in the
 * inner CheckBox. The read-only flag hides that box and also masks isChecked, so code that queries
 * Checkable sees every row as unchecked while editing is off.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.QuantityItemPresenter;
import com.zenverix.mobile.base.entities.QuantityItem;

public class SignatureItemListItemView
        extends FrameLayout
        implements IQuantityItemListItemView, Checkable {

    private final TextView _title;
    private final TextView _subtitle;
    private final TextView _contact;
    private final View _checkBoxContainer;
    private final View _signatureIndicator;
    private final View _skipIndicator;
    private final View _deliveryImageIndicator;
    private final TextView _consignee;
    private final View _warningIndicator;
    private final View _hasContactlessSignatureIndicator;
    /**
     * The first child of this FrameLayout, which is the top view of the inflated layout; its left
     * padding is the unit that setIndentation scales.
     */
    private final View _root;
    private final CheckBox _checkBox;

    /** Flag that determines if this item should allow user actions like selection. */
    private boolean _readonly;

    public SignatureItemListItemView(
            Context context) {

        this(context, null);
    }

    public SignatureItemListItemView(
            Context context,
            AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public SignatureItemListItemView(
            Context context,
            AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);
        // Inflating with this view as parent attaches the layout as child 0, which the next line
        // relies on, and every findViewById below must come after it.
        LayoutInflater.from(context).inflate(R.layout.view_signature_item_list_item, this);

        _root = this.getChildAt(0);
        _checkBox = findViewById(R.id.item_checkbox);
        _checkBoxContainer = findViewById(R.id.checkbox_container);
        _title = findViewById(R.id.title);
        _subtitle = findViewById(R.id.subtitle);
        _contact = findViewById(R.id.contact);
        _signatureIndicator = findViewById(R.id.has_signature);
        _skipIndicator = findViewById(R.id.skip_signature);
        _deliveryImageIndicator = findViewById(R.id.delivery_image);
        _consignee = findViewById(R.id.consignee);
        _warningIndicator = findViewById(R.id.warning_indicator);
        _hasContactlessSignatureIndicator = findViewById(R.id.contactless_signature);
    }

    @Override
    public void setData(QuantityItem item) {

        QuantityItemPresenter presenter = new QuantityItemPresenter(item);
        _title.setText(presenter.getIdentifier());
        _subtitle.setText(presenter.getDescriptor());

        String contactInformation = presenter.getContactInformation();
        // Null and empty contact text both hide the field; the text is also cleared so a reused
        // row cannot keep the previous item's contact.
        if (contactInformation != null && !contactInformation.isEmpty()) {

            _contact.setText(contactInformation);
            _contact.setVisibility(VISIBLE);
        }
        else {

            _contact.setText(null);
            _contact.setVisibility(GONE);
        }
    }

    @Override
    public void setReadOnly(boolean value) {

        // Only the CheckBox is hidden; its checked state is kept and shows again once read-only is
        // turned off.
        _readonly = value;
        if (value) {

            _checkBox.setVisibility(GONE);
        }
        else {

            _checkBox.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setIndentation(int level) {

        // Levels 0 and 1 get no padding; for example, level 3 with a root left padding of 8 px
        // gives (3 + 1) * 8 * 2 = 64 px.
        int padding = (level > 1) ? (level + 1) * _root.getPaddingLeft() * 2 : 0;
        _checkBoxContainer.setPadding(padding, 0, 0, 0);
    }

    @Override
    public void setChecked(boolean value) {

        _checkBox.setChecked(value);
    }

    @Override
    public boolean isChecked() {

        // A read-only row always reports unchecked, whatever state the box holds.
        return (! _readonly) && _checkBox.isChecked();
    }

    @Override
    public void toggle() {

        _checkBox.toggle();
    }

    public void setHasSignature(boolean hasSignature) {

        _signatureIndicator.setVisibility(hasSignature ? VISIBLE : GONE);
    }

    public void setSkipSignature(boolean skipSignature) {

        _skipIndicator.setVisibility(skipSignature ? VISIBLE : GONE);
    }

    public void setHasDeliveryImage(boolean hasDeliveryImage) {

        _deliveryImageIndicator.setVisibility(hasDeliveryImage ? VISIBLE : GONE);
    }

    public void setHasContactlessSignature(boolean hasContactlessSignature) {

        _hasContactlessSignatureIndicator.setVisibility(hasContactlessSignature ? VISIBLE : GONE);
    }

    public void setConsignee(String consignee) {

        _consignee.setText(consignee);
        // Null or empty consignee text hides the view, so no blank line is left.
        _consignee.setVisibility(TextUtils.isEmpty(consignee) ? GONE : VISIBLE);
    }

    public void setShowWarning(boolean showWarning) {

        _warningIndicator.setVisibility(showWarning ? VISIBLE : GONE);
    }
}
