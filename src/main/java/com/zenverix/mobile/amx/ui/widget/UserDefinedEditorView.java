/*
 * Shows up to six user-defined field rows, each a label and an edit box, filled from a private
 * copy of a UserDefined record through a UserDefinedPresenter built over that copy. Every
 * visibility flag starts false, so setFieldVisibility(field, true) must be called before
 * setUserDefined for a row to appear. setUserDefined then configures each shown edit box by its
 * metadata data type. Date, DateTime and Duration boxes open a DateTimePickerDialog on focus.
 * Numeric and text boxes are checked by getError on every change and record the result for
 * isValid. Each edit is written back into the copy that getUserDefined returns.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter;
import com.zenverix.mobile.amx.ui.presenters.UserDefinedPresenter.AssociatedType;
import com.zenverix.mobile.amx.ui.widget.DateTimePickerDialog.Mode;
import com.zenverix.mobile.amx.ui.widget.DateTimePickerDialog.OnDateUpdateListener;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefined.Field;
import com.zenverix.mobile.base.entities.UserDefined.Type;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata.DataType;
import com.zenverix.mobile.base.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class UserDefinedEditorView extends LinearLayout
{
    /* Maximum value for a numeric UDF */
    private static final double MAX_NUMERIC_UDF = 1000000000;

    /**
     * The six rows, labels and edit boxes are parallel: index n of each set belongs to UDF field
     * n, and assignRawValue and getRawValue map an edit box to its field by object identity.
     */
    private View                _userDefinedRow1, _userDefinedRow2, _userDefinedRow3, _userDefinedRow4, _userDefinedRow5, _userDefinedRow6;
    private TextView            _userDefinedLabel1, _userDefinedLabel2, _userDefinedLabel3, _userDefinedLabel4, _userDefinedLabel5, _userDefinedLabel6;
    private EditText            _userDefinedField1, _userDefinedField2, _userDefinedField3, _userDefinedField4, _userDefinedField5, _userDefinedField6;
    /**
     * The copy being edited; setUserDefined replaces it, and it holds an empty record before the
     * first call.
     */
    private UserDefined         _userDefined = new UserDefined();
    /**
     * Built over _userDefined, so after assignRawValue sets a value the presenter's getters read
     * that new value; null until setUserDefined runs.
     */
    private UserDefinedPresenter _userDefinedPresenter;
    /**
     * Indexed by Field ordinal; Java fills it with false, so every row is hidden unless explicitly
     * enabled.
     */
    private boolean[]           _fieldVisibility;
    /**
     * One flag per field, indexed by metadata.getField().ordinal(); isValid requires all of them
     * to be true.
     */
    private boolean[]           _fieldValidity;

    private static final InputFilter _numericUdfFilter  = new InputFilter()
    {
        // Returning null keeps the typed text, returning an empty string drops it. The text as it
        // would read after the edit is rebuilt and parsed; for example "12345" plus "6" at the end
        // gives 123456 and is kept.
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
                                   final int dstart, final int dend)
        {
            try
            {
                // Removes the replaced range [dstart, dend) from the current text, so selecting
                // text and typing over it is measured correctly.
                final String udfValue = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());

                // Inserts the typed text at dstart in what is left; typing "99" after "99999999"
                // gives 9999999999, which reaches the bound and is refused.
                return Math.abs(Double.parseDouble(udfValue.substring(0, dstart) + source.toString() + udfValue.substring(dstart, udfValue.length()))) < MAX_NUMERIC_UDF ? null : "";
            }
            catch(final NumberFormatException ne)
            {
                // Text that does not parse yet, such as "-", "." or "1,5", is let through so
                // typing can go on; range and format are checked afterwards by getError.
                return null;
            }
        }
    };

    public UserDefinedEditorView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // init must run here because every other method uses the child views and flag arrays it
        // creates.
        init(context);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Only delegates to the superclass, so the edited copy and the visibility and validity
        // flags are not part of the saved state.
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        super.onRestoreInstanceState(state);
    }

    public UserDefined getUserDefined()
    {
        // Returns the live copy rather than a new object, so it already reflects each edit the
        // text watchers and the picker have written.
        return _userDefined;
    }

    /**
     * This method may be called before setUserDefined, as persistent field state is maintained across calls
     */
    public void setFieldVisibility(final Field field, final boolean show)
    {
        _fieldVisibility[field.ordinal()] = show;
    }

    public void setUserDefined(final UserDefined userDefined, final AssociatedType associatedType)
    {
        // The copy keeps edits away from the caller's object until the caller reads
        // getUserDefined.
        _userDefined = new UserDefined(userDefined);
        _userDefinedPresenter = new UserDefinedPresenter(_userDefined, associatedType);

        // A row shows only when the presenter allows the field and the caller has enabled it. The
        // other five blocks follow the same pattern.
        if(_userDefinedPresenter.shouldDisplayField1() && _fieldVisibility[Field.UDF1.ordinal()])
        {
            _userDefinedRow1.setVisibility(VISIBLE);
            _userDefinedLabel1.setText(_userDefinedPresenter.getFieldLabel1());
            // The value is set before setupField, so on the first call no watcher exists yet: the
            // loaded text is neither validated nor written back, and it is not length- or
            // range-filtered.
            _userDefinedField1.setText(_userDefinedPresenter.getField1());

            setupField(_userDefinedField1, _userDefinedPresenter.getMetadataForField1());
        }
        else
        {
            // A hidden row keeps its old text and listeners, and its validity slot keeps whatever
            // value it last had.
            _userDefinedRow1.setVisibility(GONE);
        }

        if(_userDefinedPresenter.shouldDisplayField2() && _fieldVisibility[Field.UDF2.ordinal()])
        {
            _userDefinedRow2.setVisibility(VISIBLE);
            _userDefinedLabel2.setText(_userDefinedPresenter.getFieldLabel2());
            _userDefinedField2.setText(_userDefinedPresenter.getField2());

            setupField(_userDefinedField2, _userDefinedPresenter.getMetadataForField2());
        }
        else
        {
            _userDefinedRow2.setVisibility(GONE);
        }

        if(_userDefinedPresenter.shouldDisplayField3() && _fieldVisibility[Field.UDF3.ordinal()])
        {
            _userDefinedRow3.setVisibility(VISIBLE);
            _userDefinedLabel3.setText(_userDefinedPresenter.getFieldLabel3());
            _userDefinedField3.setText(_userDefinedPresenter.getField3());

            setupField(_userDefinedField3, _userDefinedPresenter.getMetadataForField3());
        }
        else
        {
            _userDefinedRow3.setVisibility(GONE);
        }

        if(_userDefinedPresenter.shouldDisplayField4() && _fieldVisibility[Field.UDF4.ordinal()])
        {
            _userDefinedRow4.setVisibility(VISIBLE);
            _userDefinedLabel4.setText(_userDefinedPresenter.getFieldLabel4());
            _userDefinedField4.setText(_userDefinedPresenter.getField4());

            setupField(_userDefinedField4, _userDefinedPresenter.getMetadataForField4());
        }
        else
        {
            _userDefinedRow4.setVisibility(GONE);
        }

        if(_userDefinedPresenter.shouldDisplayField5() && _fieldVisibility[Field.UDF5.ordinal()])
        {
            _userDefinedRow5.setVisibility(VISIBLE);
            _userDefinedLabel5.setText(_userDefinedPresenter.getFieldLabel5());
            _userDefinedField5.setText(_userDefinedPresenter.getField5());

            setupField(_userDefinedField5, _userDefinedPresenter.getMetadataForField5());
        }
        else
        {
            _userDefinedRow5.setVisibility(GONE);
        }

        if(_userDefinedPresenter.shouldDisplayField6() && _fieldVisibility[Field.UDF6.ordinal()])
        {
            _userDefinedRow6.setVisibility(VISIBLE);
            _userDefinedLabel6.setText(_userDefinedPresenter.getFieldLabel6());
            _userDefinedField6.setText(_userDefinedPresenter.getField6());

            setupField(_userDefinedField6, _userDefinedPresenter.getMetadataForField6());
        }
        else
        {
            _userDefinedRow6.setVisibility(GONE);
        }
    }

    /**
     * Only numeric and text watchers ever clear a slot, so date-like fields never fail, and a
     * loaded value that breaks its rules counts as valid until the user edits it.
     */
    public boolean isValid()
    {
        for(final boolean fieldValid : _fieldValidity)
        {
            if(!fieldValid)
            {
                return false;
            }
        }

        return true;
    }

    private void init(final Context context)
    {
        // Inflates into this view; the layout must provide every udf_row, udf_label and udf id
        // looked up below.
        LayoutInflater.from(context).inflate(R.layout.view_user_defined_editor, this);

        _userDefinedRow1 = findViewById(R.id.udf_row_1);
        _userDefinedRow2 = findViewById(R.id.udf_row_2);
        _userDefinedRow3 = findViewById(R.id.udf_row_3);
        _userDefinedRow4 = findViewById(R.id.udf_row_4);
        _userDefinedRow5 = findViewById(R.id.udf_row_5);
        _userDefinedRow6 = findViewById(R.id.udf_row_6);

        _userDefinedLabel1 = (TextView)findViewById(R.id.udf_label_1);
        _userDefinedLabel2 = (TextView)findViewById(R.id.udf_label_2);
        _userDefinedLabel3 = (TextView)findViewById(R.id.udf_label_3);
        _userDefinedLabel4 = (TextView)findViewById(R.id.udf_label_4);
        _userDefinedLabel5 = (TextView)findViewById(R.id.udf_label_5);
        _userDefinedLabel6 = (TextView)findViewById(R.id.udf_label_6);

        _userDefinedField1 = (EditText)findViewById(R.id.udf_1);
        _userDefinedField2 = (EditText)findViewById(R.id.udf_2);
        _userDefinedField3 = (EditText)findViewById(R.id.udf_3);
        _userDefinedField4 = (EditText)findViewById(R.id.udf_4);
        _userDefinedField5 = (EditText)findViewById(R.id.udf_5);
        _userDefinedField6 = (EditText)findViewById(R.id.udf_6);

        _fieldVisibility = new boolean[Field.values().length];

        _fieldValidity = new boolean[Type.values().length];

        // All slots start true so that fields the user never touches pass isValid.
        for(int i = 0; i < _fieldValidity.length; i++)
        {
            _fieldValidity[i] = true;
        }
    }

    /**
     * Returns a localized message describing the first rule the text breaks, or null when it
     * passes.
     */
    private String getError(final String raw, final UserDefinedFieldMetadata metadata)
    {
        if(raw == null || raw.length() == 0)
        {
            /* null / empty strings are not validated here */
            return null;
        }

        // There is no default branch, so any other data type passes.
        switch(metadata.getDataType())
        {
        case Date:
        case DateTime:
        case Duration:
            /* nothing to do really */
            break;

        case Text:
            // matches() requires the whole string to fit the pattern; with pattern [A-Z]+, "AB"
            // passes and "AB1" fails.
            if(metadata.getPattern() != null && !metadata.getPattern().matcher(raw).matches())
            {
                return getContext().getString(R.string.udf_validation_regex, metadata.getAlias());
            }

            break;

        case Integer:
        case Decimal:
            // Accepts a comma as the decimal separator: "3,5" is checked as 3.5.
            final String raw2 = raw.replace(',', '.');

            try
            {
                // compareTo ignores scale, so 2.50 counts as equal to a bound of 2.5.
                BigDecimal bigDecimal = new BigDecimal(raw2);

                if(metadata.getMinValue() != null && bigDecimal.compareTo(metadata.getMinValue()) < 0)
                {
                    // Integer bounds are shown truncated by toBigInteger (5.9 shows as 5), decimal
                    // bounds rounded to two places (0.125 shows as 0.13).
                    final String minVal = metadata.getDataType() == DataType.Integer ?
                        metadata.getMinValue().toBigInteger().toString() :
                        metadata.getMinValue().setScale(2, RoundingMode.HALF_UP).toPlainString();

                    return getContext().getString(R.string.udf_validation_min_value, metadata.getAlias(), minVal);
                }

                if(metadata.getMaxValue() != null && bigDecimal.compareTo(metadata.getMaxValue()) > 0)
                {
                    final String maxVal = metadata.getDataType() == DataType.Integer ?
                        metadata.getMaxValue().toBigInteger().toString() :
                        metadata.getMaxValue().setScale(2, RoundingMode.HALF_UP).toPlainString();
                    return getContext().getString(R.string.udf_validation_max_value, metadata.getAlias(), maxVal);
                }
            }
            catch (final NumberFormatException ne)
            {
                // The message quotes the comma-replaced text, not what was typed.
                return getContext().getString(R.string.invalid_number_input, raw2);
            }
            break;
        }

        return null;
    }

    /**
     * Each edit box gets either a focus listener that opens a picker or input rules plus a text
     * watcher. Any other data type disables the box.
     */
    private void setupField(final EditText field, final UserDefinedFieldMetadata metadata)
    {
        switch(metadata.getDataType())
        {
        case Date:
            field.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(final View view, final boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        // A new picker opens each time focus is gained; its callback clears focus
                        // so the next tap opens it again.
                        getDatePicker(field, Mode.Date).show();
                    }
                };
            });
            break;

        case DateTime:
            field.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(final View view, final boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        getDatePicker(field, Mode.DateTime).show();
                    }
                };
            });
            break;

        case Duration:
            field.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(final View view, final boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        getDatePicker(field, Mode.Duration).show();
                    }
                };
            });
            break;

        case Decimal:
            // setFilters replaces all existing filters with the range filter. The key listener is
            // set last and allows digits, a sign and a decimal point.
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            field.setFilters(new InputFilter[] { _numericUdfFilter });
            field.setKeyListener(new DigitsKeyListener(true, true));
            field.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                {
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                {
                }

                @Override
                public void afterTextChanged(final Editable s)
                {
                    // Validates and stores the raw text. reload is false because setting the text
                    // inside afterTextChanged would run this watcher again.
                    final String error = getError(field.getText().toString(), metadata);
                    // A null error clears any error shown before.
                    field.setError(error);
                    _fieldValidity[metadata.getField().ordinal()] = (error == null);

                    assignRawValue(field, field.getText().toString(), false);
                }
            });
            break;

        case Integer:
            field.setFilters(new InputFilter[] { _numericUdfFilter });

            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Allows a sign but no decimal point.
            field.setKeyListener(new DigitsKeyListener(true, false));

            field.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                {
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                {
                }

                @Override
                public void afterTextChanged(final Editable s)
                {
                    final String error = getError(field.getText().toString(), metadata);
                    field.setError(error);
                    _fieldValidity[metadata.getField().ordinal()] = (error == null);

                    assignRawValue(field, field.getText().toString(), false);

                };
            });
            break;

        case Text:
            // LengthFilter cuts typed or pasted text once it reaches the metadata's maximum
            // length.
            field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(metadata.getMaxLength()) });
            field.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                {
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                {
                }

                @Override
                public void afterTextChanged(final Editable s)
                {
                    final String error = getError(field.getText().toString(), metadata);
                    field.setError(error);
                    _fieldValidity[metadata.getField().ordinal()] = (error == null);

                    assignRawValue(field, field.getText().toString(), false);
                }
            });
            break;

        default:
            // Other data types get no listener and the box cannot be edited.
            field.setEnabled(false);
        }
    }

    /**
     * The starting date comes from the stored raw value, not from the shown text, which the
     * presenter may have formatted differently.
     */
    private DateTimePickerDialog getDatePicker(final EditText field, final Mode mode)
    {
        Date date = new Date();
        final String content = getRawValue(field);

        if(mode == Mode.DateTime || mode == Mode.Date)
        {
            try
            {
                // When parsing fails, the picker starts at the current date and time.
                date = DateUtil.parseDate(content);
            }
            catch (final ParseException pe)
            {
                /* keep the current date */
            }
        }
        else
        {
            int secondsFromMidnight = 0;

            try
            {
                // A null or non-numeric value throws NumberFormatException and leaves zero, so the
                // picker starts at midnight.
                secondsFromMidnight = Integer.valueOf(content);
            }
            catch(final NumberFormatException ne )
            {
                /* keep zero */
            }

            final Calendar calendar = Calendar.getInstance();
            // Seconds from midnight split into hours and minutes: 5400 gives 1:30, and any
            // leftover seconds below a minute are dropped.
            calendar.set(Calendar.HOUR_OF_DAY, secondsFromMidnight / 3600);
            calendar.set(Calendar.MINUTE, (secondsFromMidnight / 60) % 60);

            date = calendar.getTime();
        }

        // The dialog gets an empty title; the callback turns the chosen date back into raw text.
        return new DateTimePickerDialog(getContext(), "", mode, date, new OnDateUpdateListener()
        {
            @Override
            public void onDateUpdated(final Date updatedDate)
            {
                // A null date from the dialog stores an empty string, which clears the field.
                String value = "";

                if(updatedDate != null)
                {
                    if(mode == Mode.Duration)
                    {
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTime(updatedDate);
                        // A duration is stored as seconds from midnight of the picked time: 1:30
                        // becomes 3600 + 1800 = 5400.
                        value = String.valueOf((calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60));
                    }
                    else
                    {
                        value = DateUtil.formatDate(updatedDate);
                    }
                }

                // reload is true so the box shows the presenter's display form of the value just
                // stored. Date-like boxes have no text watcher, so this setText has no further
                // effect.
                assignRawValue(field, value, true);
                // Clearing focus lets the next tap gain focus again and reopen the picker.
                field.clearFocus();
            }
        });
    }

    /**
     * Writes value into the UDF slot matching the edit box. When reload is true, the box then
     * shows the presenter's text for that slot. A box that matches none of the six changes
     * nothing.
     */
    private void assignRawValue(final EditText field, final String value, final boolean reload)
    {
        if(field == _userDefinedField1)
        {
            _userDefined.setField1(value);
            if(reload) field.setText(_userDefinedPresenter.getField1());
        }

        if(field == _userDefinedField2)
        {
            _userDefined.setField2(value);
            if(reload) field.setText(_userDefinedPresenter.getField2());
        }

        if(field == _userDefinedField3)
        {
            _userDefined.setField3(value);
            if(reload) field.setText(_userDefinedPresenter.getField3());
        }

        if(field == _userDefinedField4)
        {
            _userDefined.setField4(value);
            if(reload) field.setText(_userDefinedPresenter.getField4());
        }

        if(field == _userDefinedField5)
        {
            _userDefined.setField5(value);
            if(reload) field.setText(_userDefinedPresenter.getField5());
        }

        if(field == _userDefinedField6)
        {
            _userDefined.setField6(value);
            if(reload) field.setText(_userDefinedPresenter.getField6());
        }
    }

    /**
     * Reads the stored value for the matching edit box, or null when the box is not one of the
     * six.
     */
    private String getRawValue(final EditText field)
    {
        if(field == _userDefinedField1)
        {
            return _userDefined.getField1();
        }

        if(field == _userDefinedField2)
        {
            return _userDefined.getField2();
        }

        if(field == _userDefinedField3)
        {
            return _userDefined.getField3();
        }

        if(field == _userDefinedField4)
        {
            return _userDefined.getField4();
        }

        if(field == _userDefinedField5)
        {
            return _userDefined.getField5();
        }

        if(field == _userDefinedField6)
        {
            return _userDefined.getField6();
        }

        return null;
    }
}
