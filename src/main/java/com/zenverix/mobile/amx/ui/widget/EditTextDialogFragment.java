/*
 * Shows an alert dialog with a multi-line text box and two buttons, built from string resources
 * and length limits passed in the fragment arguments. getNewInstance turns resource ids into
 * strings and stores them in a Bundle, and onCreate reads them back into fields before
 * onCreateDialog builds the view, so the fragment needs those arguments to work. The hosting
 * activity becomes the result listener in onAttach. The positive button stores the typed text in
 * _text, which getText returns, and reports Positive only when the text meets the minimum length.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenverix.mobile.amx.DialogHelper;

/**
 * Allows the user to enter some text in a pop up.
 */
public class EditTextDialogFragment
    extends DialogFragment
{
    /**
     * Format for the error thrown in onAttach: the first placeholder takes the activity and the
     * second takes the listener interface.
     */
    private static final String CLASS_CAST_ERROR_MESSAGE = "%s should implement %s.";
    /**
     * Minimum number of visible rows in the input box.
     */
    private static final int MIN_LINES = 3;
    /**
     * Argument keys written by getNewInstance and read back in onCreate, so both sides must use
     * the same constants.
     */
    private static final String EXTRA_TITLE = "_title";
    private static final String EXTRA_HINT = "_hint";
    private static final String EXTRA_POSITIVE_BUTTON_TEXT = "_positiveButtonText";
    private static final String EXTRA_NEGATIVE_BUTTON_TEXT = "_negativeButtonText";
    private static final String EXTRA_MAX_LENGTH = "_maxLength";
    private static final String EXTRA_MIN_LENGTH = "_minLength";

    private String _title;
    private String _hint;
    private String _positiveButtonText;
    private String _negativeButtonText;
    private int _maxLength;
    private int _minLength;
    /**
     * Filled when the positive button is tapped, or from outside through setText; null until one
     * of those happens.
     */
    private String _text;

    /**
     * Set from the hosting activity in onAttach; both button handlers call it directly.
     */
    private DialogHelper.IDialogResultListener _dialogResultListener;

    /**
     * The four resource ids are resolved to strings right away with the given context, so the
     * arguments carry plain text. A maxTextLength of 0 or less disables the length filter, and a
     * minTextLength of 0 accepts empty input.
     */
    public static EditTextDialogFragment getNewInstance(Context context, int title, int hint, int positiveButton, int negativeButton, int maxTextLength, int minTextLength)
    {
        Resources resources = context.getResources();
        EditTextDialogFragment fragment = new EditTextDialogFragment();

        Bundle data = new Bundle();
        data.putString(EXTRA_TITLE, resources.getString(title));
        data.putString(EXTRA_HINT, resources.getString(hint));
        data.putString(EXTRA_POSITIVE_BUTTON_TEXT, resources.getString(positiveButton));
        data.putString(EXTRA_NEGATIVE_BUTTON_TEXT, resources.getString(negativeButton));
        data.putInt(EXTRA_MAX_LENGTH, maxTextLength);
        data.putInt(EXTRA_MIN_LENGTH, minTextLength);

        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        EditText input = new EditText(getActivity());
        input.setSingleLine(false);
        // IME_FLAG_NO_ENTER_ACTION keeps the enter key inserting new lines instead of firing an
        // editor action.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setMinLines(MIN_LINES);
        input.setHint(_hint);
        // The positive button handler finds the box again through this known id with
        // getDialog().findViewById.
        input.setId(android.R.id.text1);
        input.setGravity(Gravity.TOP);
        input.setTextColor(Color.BLACK);

        // Example: _maxLength 140 installs a LengthFilter that blocks input past 140 characters,
        // while 0 (the value when the argument is absent) leaves input unlimited.
        if (_maxLength > 0)
        {
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(_maxLength) });
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(_title);
        alertDialogBuilder.setView(input);

        alertDialogBuilder.setPositiveButton(_positiveButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Dialog dialogObject = getDialog();
                EditText editText = dialogObject.findViewById(android.R.id.text1);

                EditTextDialogFragment.this._text = editText.getText().toString();
                // Example: with _minLength 5, "abc" has length 3, so the handler returns without
                // notifying the listener, although _text already holds "abc".
                if (EditTextDialogFragment.this._text.length() < _minLength)
                {
                    return;
                }

                EditTextDialogFragment.this._dialogResultListener.onDialogResult(DialogHelper.DialogResult.Positive);
            }
        });

        alertDialogBuilder.setNegativeButton(_negativeButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reports Negative without reading or changing _text.
                EditTextDialogFragment.this._dialogResultListener.onDialogResult(DialogHelper.DialogResult.Negative);
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The arguments must be present here, and they are read again each time the fragment is
        // created, including after recreation.
        Bundle data = getArguments();
        _title = data.getString(EXTRA_TITLE);
        _hint = data.getString(EXTRA_HINT);
        _positiveButtonText = data.getString(EXTRA_POSITIVE_BUTTON_TEXT);
        _negativeButtonText = data.getString(EXTRA_NEGATIVE_BUTTON_TEXT);
        // getInt gives 0 for a missing key, which means no maximum and no minimum.
        _maxLength = data.getInt(EXTRA_MAX_LENGTH);
        _minLength = data.getInt(EXTRA_MIN_LENGTH);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // If the activity does not implement the interface, the cast fails and is rethrown
            // with a message naming both the activity and the interface.
            _dialogResultListener = (DialogHelper.IDialogResultListener)activity;
        }
        catch (ClassCastException ex)
        {
            String message = String.format(CLASS_CAST_ERROR_MESSAGE, activity.toString(), DialogHelper.IDialogResultListener.class.toString());
            throw new ClassCastException(message);
        }
    }

    public String getText()
    {
        return _text;
    }

    public void setText(String text)
    {
        _text = text;
    }
}
