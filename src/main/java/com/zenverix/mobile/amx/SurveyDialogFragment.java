/*
 * Shows the answer dialog for one survey question, chosen by the question's response type: free
 * text, numeric, yes/no, pick list, dynamic pick list, inspection or date/time. The form control
 * key travels in the fragment arguments and is resolved to a FormControlInstance through the
 * activity-scoped SurveyViewModel, so the dialog and its host share one model. Every edit is
 * copied into the model's temporary response for that key, and a rebuilt dialog reads it back
 * before the saved answer, so a draft outlives the dialog being rebuilt. A confirmed answer is
 * written into the QuestionResponse, the temporary state is cleared and the host activity is told
 * through SurveyDialogListener.
 */
package com.zenverix.mobile.amx;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.DateTimePickerDialog;
import com.zenverix.mobile.amx.ui.widget.QuantityTextWatcher;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host activity is expected to implement SurveyDialogListener and may be a ScannerActivity;
 * both are found by casting or type-checking getActivity().
 */
public class SurveyDialogFragment extends DialogFragment
{
    /**
     * Bundle key for the form control instance key, shared by newInstance, onCreate and
     * onCreateDialog.
     */
    private static final String ARG_CONTROL = "dialog_formControl";
    /**
     * Stored in the view model while a text or numeric field is open, and cleared when an answer
     * is accepted.
     */
    private static final String SCANNABLE_EDIT_TEXT_TAG = "scan_edit_text";
    /**
     * Decimal places used both by the numeric input watcher and when min/max limits are shown in
     * error messages.
     */
    private static final int DECIMAL_PRECISION = 2;

    /**
     * Records this control as the active dialog in the shared view model as soon as the fragment
     * is created, including when it is recreated from saved state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Bundle.getLong returns a primitive, 0 when the key is absent, and it is boxed into a
        // Long here.
        @SuppressWarnings("ConstantConditions") Long formControlInstanceKey = arguments.getLong(ARG_CONTROL);
        if (formControlInstanceKey != null)
        {
            ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
            SurveyViewModel model = viewModelProvider.get(SurveyViewModel.class);
            model.setActiveDialogId(formControlInstanceKey);
        }
    }

    /**
     * new instance
     *
     * @param formControlInstanceKey Long
     * @return SurveyDialogFragment
     */
    public static SurveyDialogFragment newInstance(Long formControlInstanceKey)
    {
        // The key is stored as a primitive long, so the Long passed in is unboxed and must not be
        // null.
        SurveyDialogFragment fragment = new SurveyDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CONTROL, formControlInstanceKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called on every creation, including after recreation, so each branch rebuilds its views from
     * the view model's temporary response or the saved answer.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        //noinspection ConstantConditions
        Long formControlInstanceKey = getArguments().getLong(ARG_CONTROL);

        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
        SurveyViewModel model = viewModelProvider.get(SurveyViewModel.class);

        // The instance must already be registered in the view model under this key; nothing here
        // checks for a missing one.
        FormControlInstance formControlInstance = model.getFormControl(formControlInstanceKey);
        model.setActiveDialogId(formControlInstanceKey);

        // The cast assumes that every control shown by this fragment is a Question.
        Question question = (Question) formControlInstance.getFormControl();

        // PickList and DynamicPickList share one builder; only DynamicPickList may fill its
        // choices at runtime in initializeDynamicResponses.
        switch (question.getResponseType())
        {
            case Inspection:
                return createInspectionDialog(formControlInstance, model);

            case PickList:
            case DynamicPickList:
                return createPicklistDialog(formControlInstance, model);

            case Boolean:
                return createBooleanDialog(formControlInstance, model);

            // Text and Numeric share createTextDialog; they differ only in the EditText they get
            // and in the validation chosen on OK.
            case Text:
                EditText editTextView = createTextResponseView(model);
                return createTextDialog(formControlInstance, editTextView, model);

            case Numeric:
                editTextView = createNumericResponseView(model);
                return createTextDialog(formControlInstance, editTextView, model);

            case DateTime:
                return createDateTimeDialog(formControlInstance, model);

            // Any other response type gets a plain message dialog that records nothing.
            default:
                return new AlertDialog.Builder(requireContext()).setMessage("Unsupported type")
                                                                .setPositiveButton("OK", null)
                                                                .create();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    /**
     * inspection dialog consisting of a list of responses and an edittext field
     *
     * @param formControlInstance FormControl
     * @param viewModel           SurveyViewModel
     * @return AlertDialog
     */
    private AlertDialog createInspectionDialog(FormControlInstance formControlInstance, SurveyViewModel viewModel)
    {
        // The inspection dialog is built entirely inside the InspectionDialog constructor.
        InspectionDialog inspectionDialog = new InspectionDialog(formControlInstance, viewModel);
        return inspectionDialog.getDialog();
    }

    /**
     * create a text dialog for the given form control
     *
     * @param formControlInstance FormControl
     * @param editTextView        EditText
     * @param viewModel           SurveyViewModel
     * @return AlertDialog
     */
    @SuppressLint("InflateParams")
    private Dialog createTextDialog(FormControlInstance formControlInstance, EditText editTextView, SurveyViewModel viewModel)
    {
        // Builds an input dialog whose OK button validates before it closes and whose neutral
        // button hands off to the picture scanner.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final EditText responseInput = editTextView;
        final Question question = (Question) formControlInstance.getFormControl();
        final Long formControlId = formControlInstance.getKey()
                                                      .getValue();
        final QuestionResponse response = formControlInstance.getQuestionResponse();

        // A draft typed before the dialog was rebuilt wins over the saved answer; the saved value
        // is used only when no draft exists.
        String serializedString = viewModel.getTempSurveyResponse(formControlId);
        if (TextUtils.isEmpty(serializedString))
        {
            serializedString = response.getValue();
        }
        // The cursor goes to the end of restored text, but selectAll at the end of this method
        // then selects the whole text.
        if (!TextUtils.isEmpty(serializedString))
        {
            responseInput.setText(serializedString);
            responseInput.setSelection(serializedString.length());
        }

        // Each completed edit is stored as the draft for this control, which lets onCreateDialog
        // restore it on the next rebuild.
        responseInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                viewModel.addTempSurveyResponse(formControlId, s.toString());
            }
        });

        // Both buttons are given empty listeners here only so that they exist; their real click
        // handling is attached in onShow below.
        builder.setView(responseInput)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // This gets set later when the dialog shows so we can override the on click
                       // event which otherwise would auto-close the dialog immediately on tap.
                   }
               })
               .setNeutralButton(R.string.picture_scan, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       // Not used.  Button only gets set in the on show event.
                   }
               })
               .setTitle(question.getText());

        // The dialog is created once and captured by the listeners below so that they can dismiss
        // it.
        final AlertDialog dialog = builder.create();

        // Keeps the soft keyboard open while the dialog is visible.
        dialog.getWindow()
              .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Buttons exist only after the dialog is shown, so their click handlers are replaced here;
        // a View.OnClickListener on the button does not auto-dismiss, which lets invalid input
        // keep the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                AlertDialog inner = (AlertDialog) dialogInterface;
                Button button = inner.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View buttonView)
                    {
                        // Empty input erases the stored answer and closes without validation, but
                        // the draft and active dialog state are left as they are.
                        if (TextUtils.isEmpty(responseInput.getText())) // If it's empty, just clear it:
                        {
                            response.setValue(null);
                            response.setAnswerTime(null);

                            SurveyDialogListener surveyDialogListener = (SurveyDialogListener) getActivity();
                            if (surveyDialogListener != null)
                            {
                                surveyDialogListener.onFormResponse(formControlInstance);
                            }
                            dialog.dismiss();
                            return;
                        }

                        String errorMessage = null;

                        // Later checks overwrite errorMessage, so the last failing check decides
                        // the message shown; input that fails parseDouble keeps the invalid-number
                        // message unless a range check also fails.
                        if (question.getResponseType() == Question.ResponseType.Numeric)
                        {
                            String originalInputString = responseInput.getText()
                                                                      .toString();

                            try
                            {
                                // Used only to test whether the text parses; the parsed value is
                                // discarded.
                                Double.parseDouble(originalInputString);
                            }
                            catch (NumberFormatException ex)
                            {
                                errorMessage = getString(R.string.invalid_number_input, originalInputString);
                            }

                            // Range checks run only when at least one limit is set, and each limit
                            // is checked on its own.
                            if (question.getMinValue() != null || question.getMaxValue() != null)
                            {
                                // Commas are turned into dots so that BigDecimal can parse a comma
                                // decimal separator.
                                String parseableString = originalInputString.replace(",", ".");
                                try
                                {
                                    BigDecimal bd = new BigDecimal(parseableString);
                                    // Example: with min 10 and input "5", compareTo returns -1,
                                    // and the message shows the limit as "10.00" after scaling to
                                    // two places with HALF_UP rounding.
                                    if (question.getMinValue() != null && bd.compareTo(question.getMinValue()) < 0)
                                    {
                                        errorMessage = getString(R.string.form_control_validation_min_value,
                                                                 question.getMinValue()
                                                                         .setScale(DECIMAL_PRECISION, RoundingMode.HALF_UP)
                                                                         .toPlainString());
                                    }
                                    // Checked after the minimum, so when both fail the maximum
                                    // message replaces the minimum one.
                                    if (question.getMaxValue() != null && bd.compareTo(question.getMaxValue()) > 0)
                                    {
                                        errorMessage = getString(R.string.form_control_validation_max_value,
                                                                 question.getMaxValue()
                                                                         .setScale(DECIMAL_PRECISION, RoundingMode.HALF_UP)
                                                                         .toPlainString());
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    errorMessage = getString(R.string.invalid_number_input, originalInputString);
                                }
                            }
                        }
                        else if (question.getResponseType() == Question.ResponseType.Text)
                        {
                            String originalInputString = responseInput.getText()
                                                                      .toString();
                            // Text answers are validated only when the question has a non-empty
                            // regular expression.
                            if (!TextUtils.isEmpty(question.getValidationRegularExpression()))
                            {
                                Pattern pattern = Pattern.compile(question.getValidationRegularExpression());
                                Matcher matcher = pattern.matcher(originalInputString);
                                // matches() requires the whole input to match the pattern, not
                                // just part of it.
                                if (!matcher.matches())
                                {
                                    errorMessage = getString(R.string.form_control_validation_regex);
                                }
                            }
                        }
                        // On success the raw text is stored unchanged, so a numeric answer keeps
                        // any comma the user typed.
                        if (errorMessage == null)
                        {
                            response.setValue(responseInput.getText()
                                                           .toString());
                            response.setAnswerTime(new Date());

                            // Clearing the draft, the active dialog id and the scan tag stops a
                            // later rebuild from reopening or refilling this dialog.
                            viewModel.clearTempSurveyResponse(formControlId);
                            viewModel.clearActiveDialog();
                            viewModel.clearScanEditTextTag();

                            SurveyDialogListener surveyDialogListener = (SurveyDialogListener) getActivity();
                            if (surveyDialogListener != null)
                            {
                                surveyDialogListener.onFormResponse(formControlInstance);
                            }
                            dialog.dismiss();
                        }
                        else
                        {
                            // On failure the dialog stays open and the error is shown as a
                            // centered long toast.
                            Toast toast = Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                // The neutral button closes the dialog without saving; when the host is a
                // ScannerActivity it first opens the picture scanner and locks the screen
                // orientation.
                Button additionalButton = inner.getButton(DialogInterface.BUTTON_NEUTRAL);
                additionalButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (requireActivity() instanceof ScannerActivity)
                        {
                            ((ScannerActivity) requireActivity()).showPictureScanner();
                            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        // Selects all input text, so typing or a scan replaces the current value.
        responseInput.selectAll();
        return dialog;
    }

    /**
     * Choices are "no response", yes and no, mapped to the stored values "true" and "false";
     * choosing yes makes the answer positive.
     */
    private Dialog createBooleanDialog(FormControlInstance formControlInstance, SurveyViewModel viewModel)
    {
        return createMultiChoiceDialog(formControlInstance, new String[]{getString(R.string.survey_no_response),
                getString(R.string.yes),
                getString(R.string.no)}, new String[]{Boolean.TRUE.toString(), Boolean.FALSE.toString()}, viewModel);
    }

    /**
     * Fills the choices of a dynamic pick list first, if needed, and then shows the
     * comma-separated valid responses after a leading "no response" choice.
     */
    private Dialog createPicklistDialog(FormControlInstance formControlInstance, SurveyViewModel viewModel)
    {
        Question question = (Question) formControlInstance.getFormControl();
        initializeDynamicResponses(question);

        // Example: valid responses "A,B" give the choices ["No response", "A", "B"] and the stored
        // values ["A", "B"], so choice n stores value n-1.
        String[] answers = String.format("%1$s,%2$s", getString(R.string.survey_no_response), question.getValidResponses())
                                 .split(",");
        String[] resultValues = question.getValidResponses()
                                        .split(",");
        return createMultiChoiceDialog(formControlInstance, answers, resultValues, viewModel);
    }

    /**
     * Single-choice list in which position 0 means no response and position n stores
     * resultList[n-1]; tapping any item saves at once and closes the dialog.
     */
    private AlertDialog createMultiChoiceDialog(FormControlInstance formControlInstance, String[] answerList, String[] resultList, SurveyViewModel viewModel)
    {
        Question question = (Question) formControlInstance.getFormControl();
        QuestionResponse response = formControlInstance.getQuestionResponse();

        List<String> resultListHolder = Arrays.asList(resultList);
        // indexOf gives -1 for a missing or unmatched value, so the +1 turns it into position 0
        // ("no response") and shifts a found value past that leading choice.
        int checkedItem = resultListHolder.indexOf(response.getValue()) + 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(question.getText())
               .setSingleChoiceItems(answerList, checkedItem, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialogInterface, int which)
                   {
                       // Choosing "no response" erases the value and answer time but keeps the
                       // positive flag and the view model state unchanged.
                       if (which == 0)
                       {
                           response.setValue(null);
                           response.setAnswerTime(null);
                       }
                       else
                       {
                           viewModel.clearActiveDialog();
                           viewModel.clearScanEditTextTag();
                           // which is at least 1 here, so which - 1 is a valid index into
                           // resultList.
                           final String values = resultList[which - 1];
                           response.setValue(values);
                           response.setPositive(which == 1); //Assuming 1 is positive
                           response.setAnswerTime(new Date());
                       }
                       SurveyDialogListener surveyDialogListener = (SurveyDialogListener) getActivity();
                       if (surveyDialogListener != null)
                       {
                           surveyDialogListener.onFormResponse(formControlInstance);
                       }

                       // Tapping any choice records it and then dismisses the dialog.
                       dialogInterface.dismiss();
                   }
               });
        return builder.create();

    }

    /**
     * create a datetime picker for the given form control
     *
     * @param formControlInstance FormControl
     * @param viewModel           SurveyViewModel
     * @return AlertDialog
     */
    private Dialog createDateTimeDialog(FormControlInstance formControlInstance, SurveyViewModel viewModel)
    {
        Question question = (Question) formControlInstance.getFormControl();
        QuestionResponse response = formControlInstance.getQuestionResponse();
        final Long formControlId = formControlInstance.getKey()
                                                      .getValue();

        // The draft from the view model is preferred over the saved value; text that cannot be
        // parsed leaves the picker with a null initial date.
        Date initialDate = null;
        String serializedString = viewModel.getTempSurveyResponse(formControlId);
        if (TextUtils.isEmpty(serializedString))
        {
            serializedString = response.getValue();
        }
        if (serializedString != null)
        {
            try
            {
                initialDate = DateUtil.parseDate(serializedString);
            }
            catch (ParseException e)
            {
                // keep input date as null
            }
        }

        // The picker reports a chosen date through onDateUpdated; an empty formatted date clears
        // the answer, anything else stores the formatted date with the current answer time.
        final DateTimePickerDialog dialog = new DateTimePickerDialog(requireActivity(),
                                                                     question.getText(),
                                                                     initialDate,
                                                                     new DateTimePickerDialog.OnDateUpdateListener()
                                                                     {
                                                                         @Override
                                                                         public void onDateUpdated(Date time)
                                                                         {
                                                                             // The date is formatted twice, once to test for
                                                                             // emptiness and again for the stored value.
                                                                             if (TextUtils.isEmpty(DateUtil.formatDate(time)))
                                                                             {
                                                                                 response.setValue(null);
                                                                                 response.setAnswerTime(null);
                                                                             }
                                                                             else
                                                                             {
                                                                                 // Clearing the draft and the active dialog id comes
                                                                                 // before the value is stored, matching the success
                                                                                 // path of the text dialog.
                                                                                 viewModel.clearTempSurveyResponse(formControlId);
                                                                                 viewModel.clearActiveDialog();
                                                                                 viewModel.clearScanEditTextTag();
                                                                                 response.setValue(DateUtil.formatDate(time));
                                                                                 response.setAnswerTime(new Date());
                                                                             }

                                                                             SurveyDialogListener surveyDialogListener = (SurveyDialogListener) getActivity();
                                                                             if (surveyDialogListener != null)
                                                                             {
                                                                                 surveyDialogListener.onFormResponse(formControlInstance);
                                                                             }
                                                                         }
                                                                     });
        // Each date change inside the picker is saved as this control's draft, which the next
        // rebuild reads at the top of this method.
        dialog.setOnDateChangedCallback(formattedDate -> viewModel.addTempSurveyResponse(formControlId,
                                                                                             formattedDate));

        dialog.create();
        return dialog;
    }

    /**
     * create the view that will be used for user input in the question dialog
     *
     * @return EditText
     */
    private EditText createTextResponseView(SurveyViewModel viewModel)
    {
        // Registering the scan tag marks the open field as one a scan may fill.
        EditText editText = new EditText(requireActivity());
        viewModel.setScanEditTextTag(SCANNABLE_EDIT_TEXT_TAG);
        // Input is limited to 64 characters, and TYPE_TEXT_FLAG_NO_SUGGESTIONS turns off keyboard
        // suggestions.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTextColor(Color.BLACK);
        return editText;
    }


    /**
     * create the view that will be used for user input in the question dialog
     *
     * @param viewModel SurveyViewModel
     * @return EditText
     */
    private EditText createNumericResponseView(SurveyViewModel viewModel)
    {
        // Numeric field that also registers the scan tag.
        EditText editText = new EditText(requireActivity());
        viewModel.setScanEditTextTag(SCANNABLE_EDIT_TEXT_TAG);
        // Limited to 18 characters; setRawInputType picks the numeric keyboard without replacing
        // the key listener set on the next line.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // DigitsKeyListener(true, true) accepts digits with a sign and a decimal point.
        editText.setKeyListener(new DigitsKeyListener(true, true));
        editText.setTextColor(Color.BLACK);
        // The watcher is given the same two-decimal precision that is used when min/max limits are
        // displayed.
        editText.addTextChangedListener(new QuantityTextWatcher(DECIMAL_PRECISION, true));
        return editText;
    }

    /**
     * Inner class, so its listeners can call the fragment's getString, requireActivity and
     * getActivity.
     */
    private class InspectionDialog
    {
        /**
         * Read by listeners created before it is assigned, so they must cope with null until the
         * constructor finishes.
         */
        final private AlertDialog _dialog;

        /**
         * Inspection dialog is a single choice list of responses and an edittext field for a free text answer
         *
         * @param formControlInstance FormControl
         * @param viewModel           SurveyViewModel
         */
        public InspectionDialog(final FormControlInstance formControlInstance, final SurveyViewModel viewModel)
        {
            // List positions are 0 for no response, then one per valid response; position 2, the
            // second valid response, also stands for a free-text answer.
            final Long formControlId = formControlInstance.getKey()
                                                          .getValue();
            Question question = (Question) formControlInstance.getFormControl();
            final QuestionResponse response = formControlInstance.getQuestionResponse();
            initializeDynamicResponses(question);

            String title = String.format(getString(R.string.inspection_question_title_format), question.getText());

            // Typing into the edit text selects the matching list item: no response when it is empty,
            // otherwise the item at position 2:
            final EditText editText = new EditText(requireActivity());
            // The text field sits under the list, and its contents override the chosen list value
            // when OK is pressed.
            editText.setTextColor(Color.BLACK);
            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                    // Each keystroke is saved as the draft for this control, including text set by
                    // the code itself.
                    viewModel.addTempSurveyResponse(formControlId, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Text set during construction fires this callback before _dialog is assigned,
                    // so the null check skips selecting an item then.
                    if (_dialog != null)
                    {
                        ListView listView = _dialog.getListView();
                        int preferredIndex; // List positions 0 = No Response, 1 = Positive, 2 = Negative
                        if (s.length() == 0)
                        {
                            preferredIndex = 0;
                        }
                        else
                        {
                            preferredIndex = 2;
                        }
                        // performItemClick also runs the list's click listener below with which
                        // equal to 0 or 2, so that branch must not clear text it just set.
                        listView.performItemClick(listView, preferredIndex, listView.getItemIdAtPosition(preferredIndex));
                    }
                }

            });

            // The valid responses are split once here and reused when OK maps a checked position
            // back to a value.
            final List<String> validResponses = Arrays.asList(question.getValidResponses()
                                                                      .split(","));
            int checkedItem = validResponses.indexOf(response.getValue());
            if (checkedItem == -1)
            {
                // A stored value that is not one of the valid responses is free text: position 2
                // is checked and the text, or a newer draft, is put back into the field.
                checkedItem = TextUtils.isEmpty(response.getValue()) ? 0 : 2;
                String serializedString = viewModel.getTempSurveyResponse(formControlId);
                if (TextUtils.isEmpty(serializedString))
                {
                    serializedString = response.getValue();
                }
                if (!TextUtils.isEmpty(serializedString))
                {
                    // setText triggers the watcher above, which saves the draft; the list is not
                    // clicked because _dialog is still null.
                    editText.setText(serializedString);
                }
            }
            else
            {
                // Example: with valid responses "Pass,Fail" and a saved value "Fail", indexOf
                // gives 1 and the checked position becomes 2.
                checkedItem += 1; // for 'No Response' item
            }
            // AlertDialog's positive button dismisses by default, so OK always closes the dialog,
            // whatever is chosen.
            _dialog = new AlertDialog.Builder(requireActivity()).setTitle(title)
                                                                .setSingleChoiceItems(String.format("%s,%s",
                                                                                                    getString(R.string.survey_no_response),
                                                                                                    question.getValidResponses())
                                                                                            .split(","), checkedItem, new DialogInterface.OnClickListener()
                                                                {
                                                                    public void onClick(DialogInterface dialogInterface, int which)
                                                                    {
                                                                        // Picking any position other than 2 clears the free
                                                                        // text; the watcher then clicks position 0, so the
                                                                        // user's choice is clicked again right after.
                                                                        if (which != 2 && !TextUtils.isEmpty(editText.getText()
                                                                                                                     .toString()))
                                                                        {
                                                                            // The 'Other' option was not selected and the
                                                                            // edit text string isn't empty, so let's
                                                                            // get rid of the edit text string:
                                                                            editText.setText("");

                                                                            // The repeated click comes back into this listener
                                                                            // with empty text, so the condition is false and it
                                                                            // does not loop.
                                                                            ListView listView = _dialog.getListView();
                                                                            listView.performItemClick(listView, which, listView.getItemIdAtPosition(which));
                                                                        }
                                                                    }
                                                                })
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                                {
                                                                    public void onClick(DialogInterface dialog, int id)
                                                                    {

                                                                        // The checked position is read when OK is pressed,
                                                                        // so it reflects both direct taps and clicks made by
                                                                        // the text watcher.
                                                                        int checkedItemPosition = _dialog.getListView()
                                                                                                         .getCheckedItemPosition();
                                                                        // Position 0 erases the answer, including its
                                                                        // positive flag, and leaves the draft and active
                                                                        // dialog id in place.
                                                                        if (checkedItemPosition == 0)
                                                                        {
                                                                            response.setAnswerTime(null);
                                                                            response.setPositive(false);
                                                                            response.setValue(null);
                                                                        }
                                                                        else
                                                                        {
                                                                            // Example: with "Pass,Fail" and position 2 the value
                                                                            // is "Fail" and not positive; typed text such as
                                                                            // "cracked" then replaces the value.
                                                                            response.setAnswerTime(new Date());
                                                                            response.setPositive(checkedItemPosition == 1); //Assuming item 1 is positive
                                                                            response.setValue(validResponses.get(checkedItemPosition - 1)); // list item >1 is normal response, -1 = no-response

                                                                            String answer = editText.getText()
                                                                                                    .toString();
                                                                            if (!TextUtils.isEmpty(answer))
                                                                            {
                                                                                response.setValue(answer);
                                                                            }
                                                                            viewModel.clearTempSurveyResponse(formControlId);
                                                                            viewModel.clearActiveDialog();
                                                                        }

                                                                        // The dialog is dismissed before the host is
                                                                        // notified of the change.
                                                                        dialog.dismiss();
                                                                        SurveyDialogListener surveyDialogListener = (SurveyDialogListener) getActivity();
                                                                        if (surveyDialogListener != null)
                                                                        {
                                                                            surveyDialogListener.onFormResponse(formControlInstance);
                                                                        }
                                                                    }
                                                                })
                                                                .setView(editText)
                                                                .create();
        }

        /**
         * get a reference to the dialog
         *
         * @return AlertDialog
         */
        public AlertDialog getDialog()
        {
            return _dialog;
        }
    }

    /**
     * Implemented by the host activity, which is cast to this type and told after any change to a
     * response.
     */
    public interface SurveyDialogListener
    {
        void onFormResponse(FormControlInstance formControlInstance);
    }

    /**
     * Callback that carries a date already formatted as a string.
     */
    public interface OnDateChangedCallback
    {
        void onDateChanged(String formattedDateValue);
    }

    /**
     * dynamic answer list string is taken from the user defined field of the current stop's location
     * at the question's property index, and assigned to the question.
     *
     * @param question Question
     */
    private void initializeDynamicResponses(Question question)
    {
        // Runs only for dynamic pick lists that have no valid responses yet, so a list found once
        // is kept on the question and not looked up again.
        if (question.getResponseType() == Question.ResponseType.DynamicPickList && (question.getValidResponses() == null || question.getValidResponses()
                                                                                                                                     .isEmpty()))
        {
            String answerList = "";
            // For StopServiceLocation the choices come from the current stop's location, as its
            // user-defined field at the question's property index.
            ManifestProvider provider = new ManifestProvider();
            switch (question.getSourceEntity())
            {
                case StopServiceLocation:
                    Stop currentStop = provider.getCurrentStop();
                    if (currentStop != null && currentStop.getLocation() != null)
                    {
                        // The field's text is used as is, so it is expected to be a
                        // comma-separated list like a fixed pick list.
                        answerList = currentStop.getLocation()
                                                .getUserDefined()
                                                .getFields()[question.getPropertyIndex()];
                    }
                    break;
            }
            // Any other source, or a missing stop or location, stores an empty string.
            question.setValidResponses(answerList);
        }
    }
}
