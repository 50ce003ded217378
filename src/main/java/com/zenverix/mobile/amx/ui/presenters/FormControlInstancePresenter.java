/*
 * Builds the label and answer text for a single form control on a form or survey screen.
 * getFormControlText sends questions to getQuestionText and every other control to
 * getStaticFormControlText. Top-level controls are numbered from their zero-based sequence.
 * getAnswerText turns the stored response into readable text according to the question's response
 * type. The summary flag only changes how inspection questions are titled.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.TextUtils;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.util.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class FormControlInstancePresenter extends Presenter
{
    private FormControlInstance _formControlInstance;
    /**
     * This flag is set only through the two-argument constructor. It is read only for Inspection
     * questions.
     */
    private boolean _isSummary;

    public FormControlInstancePresenter(FormControlInstance formControlInstance)
    {
        this(formControlInstance, false);
    }

    public FormControlInstancePresenter(FormControlInstance formControlInstance, boolean summary)
    {
        _formControlInstance = formControlInstance;
        _isSummary = summary;
    }

    public CharSequence getFormControlText()
    {
        // The null check here protects getStaticFormControlText, which dereferences the control
        // without checking it.
        if (_formControlInstance.getFormControl() == null)
        {
            return "";
        }

        if (_formControlInstance.getFormControl() instanceof Question)
        {
            return getQuestionText();
        }

        return getStaticFormControlText();
    }

    public CharSequence getStaticFormControlText()
    {
        String prepend = "";
        String displayText = "";

        FormControl control = _formControlInstance.getFormControl();

        // The sequence is zero-based, so sequence 0 shows as "1. ". Controls that have a parent
        // sequence get no number.
        int visualSequence = control.getSequence() + 1;

        if (TextUtils.isEmpty(control.getParentSequence()))
        {
            prepend = visualSequence + ". ";
        }

        // Only RepeatGroup produces text. Any other type yields just the number prefix, or an
        // empty string when the control is nested.
        switch (control.getType())
        {
            case RepeatGroup:
                displayText = getContext().getString(R.string.repeatable_questions);
                break;
        }

        return String.format("%1$s%2$s", prepend, displayText);
    }

    public CharSequence getQuestionText()
    {
        String prepend = "";
        String displayText = "";
        if (!(_formControlInstance.getFormControl() instanceof Question))
        {
            return "";
        }

        Question question = (Question)_formControlInstance.getFormControl();

        // Inspection questions return before numbering, so they never get a sequence prefix.
        if (question.getResponseType() == Question.ResponseType.Inspection)
        {
            // summary screens do not need to show "Inspection Question"
            if (_isSummary)
            {
                return question.getText();
            }
            return String.format(getContext().getString(R.string.inspection_question_title_format), question.getText());
        }

        displayText = question.getText();
        if (question.getResponseType() == Question.ResponseType.SafeToOperate)
        {
            // SafeToOperate questions replace their own text with a fixed resource string, but
            // they are still numbered like other questions.
            displayText = getContext().getResources().getString(R.string.survey_safe_to_operate_question);
        }

        int visualSequence = question.getSequence() + 1;

        if (TextUtils.isEmpty(question.getParentSequence()))
        {
            prepend = visualSequence + ". ";
        }

        return String.format("%1$s%2$s", prepend, displayText);
    }

    /**
     * Returns an empty string unless there is both a response and a Question. The order of checks
     * matters. An empty value with no attachment always shows "no response", whatever the type.
     * Past that check, a branch without an attachment always has a non-empty value. Types that
     * match no branch show the raw value.
     */
    public CharSequence getAnswerText()
    {
        String displayText = "";
        if (_formControlInstance.getQuestionResponse() != null && _formControlInstance.getFormControl() instanceof Question)
        {
            Question question = (Question)_formControlInstance.getFormControl();
            QuestionResponse response = _formControlInstance.getQuestionResponse();

            displayText = response.getValue();

            if (TextUtils.isEmpty(displayText) && !response.hasAttachment())
            {
                displayText = getContext().getString(R.string.survey_no_response);
            }
            else if (question.getResponseType() == Question.ResponseType.Boolean || question.getResponseType() == Question.ResponseType.SafeToOperate)
            {
                // Boolean.valueOf is true only for "true" in any letter case. Values such as
                // "yes", "1" or an empty value with an attachment all show as no.
                Boolean responseBoolean = Boolean.valueOf(displayText);
                if (responseBoolean)
                {
                    displayText = getContext().getString(R.string.yes);
                }
                else
                {
                    displayText = getContext().getString(R.string.no);
                }
            }
            else if (question.getResponseType() == Question.ResponseType.DateTime)
            {
                Date date = null;
                try
                {
                    // A ParseException leaves date null, so an unparseable value shows the
                    // no-response text instead of failing.
                    date = DateUtil.parseDate(response.getValue());
                }
                catch (ParseException e)
                {
                    // ignore, will get displayed as NotAvailable
                }

                if (date == null)
                {
                    displayText = getContext().getString(R.string.survey_no_response);
                }
                else
                {
                    displayText = DateUtil.formatDateTimeByLocale(date, DateFormat.MEDIUM, DateFormat.MEDIUM,
                            Locale.getDefault());
                }
            }
            else if(question.getResponseType() == Question.ResponseType.Signature)
            {
                String consigneeText;
                if(response.hasAttachment())
                {
                    if(TextUtils.isEmpty(response.getValue()))
                    {
                        displayText = String.format("%s", getContext().getString(R.string.signature_attached_noconsignee));
                    }
                    else
                    {
                        consigneeText = String.format("%s %s", getContext().getString(R.string.signature_attached_consignee), response.getValue());
                        displayText = String.format("%s", consigneeText);
                    }

                }
                else
                {
                    // With no attachment the value here is non-empty, so the result is the
                    // consignee label, a colon and the value.
                    consigneeText = String.format("%s", getContext().getString(R.string.consignee));
                    displayText = String.format("%s: %s", consigneeText, response.getValue());
                }
            }
            else if(question.getResponseType() == Question.ResponseType.Image)
            {
                String commentText;
                if(response.hasAttachment())
                {
                    if(TextUtils.isEmpty(response.getValue()))
                    {
                        displayText = String.format("%s", getContext().getString(R.string.image_attached_no_comment));
                    }
                    else
                    {
                        commentText = String.format("%s", getContext().getString(R.string.image_attached_with_comment));
                        displayText = String.format("%s %s",commentText, response.getValue());
                    }

                }
                else
                {
                    // As with signatures, the value is non-empty in this branch and is shown after
                    // the comment label.
                    commentText = String.format("%s", getContext().getString(R.string.comment));
                    displayText = String.format("%s: %s", commentText, response.getValue());
                }
            }
            else if(question.getResponseType() == Question.ResponseType.ServiceLocation)
            {
                // Service locations show the response's extra data rather than its value.
                displayText = response.getExtraData();
            }
        }

        return displayText;
    }
}
