/*
 * Renders one survey question row: the question text, the current answer on a button, an optional
 * delete button, an indent margin and an alternating background. Theme colors are resolved once in
 * the constructor, and setQuestionInstance binds the data. Both buttons pass the bound form
 * control instance to one listener, so setQuestionInstance must run before any click, and clicks
 * are ignored while no listener is set. A view that is GONE reports zero height when measured.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.SurveyActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.FormControlInstancePresenter;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.util.StringUtils;

/**
 * View of a single Question, rendered via data on a FormControl
 */
public class SurveyQuestionView extends RelativeLayout
{
    private final View _surveyInnerView;
    private final View _surveyOuterView;
    private final View _surveyView;
    private final TextView _questionText;
    private final TextView _margin;
    private final Button _responseButton;
    private final Button _deleteButton;
    private final View _questionContentLayout;
    /**
     * This field and the next hold theme colors, used for even and odd repetition numbers
     * respectively.
     */
    private final int _backgroundColor;
    private final int _secondaryBackgroundColor;
    /**
     * Stays null until setQuestionInstance runs; both click handlers dereference it.
     */
    private SurveyActivity.FormControlInstanceData _formControlInstanceData;
    private OnQuestionResponseClickListener _questionResponseClickListener;

    public SurveyQuestionView(Context context)
    {
        super(context);

        // Inflating with this view as root attaches the layout and returns the root, so
        // _surveyView is this row itself.
        _surveyView = LayoutInflater.from(getContext()).inflate(com.zenverix.mobile.amx.lib.R.layout.view_surveyquestion_response, this);
        _questionText = (TextView) findViewById(com.zenverix.mobile.amx.lib.R.id.question_text);
        _responseButton = (Button) findViewById(com.zenverix.mobile.amx.lib.R.id.response_value);
        _responseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (_questionResponseClickListener == null)
                {
                    return;
                }

                // The listener receives the whole instance, not just the question, so it can tell
                // which repetition was clicked.
                _questionResponseClickListener.onQuestionResponseClicked(_formControlInstanceData.getFormControlInstance());
            }
        });

        _deleteButton = (Button) findViewById(R.id.delete);
        _deleteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (_questionResponseClickListener == null)
                {
                    return;
                }

                // The delete button reports the same bound instance, through the listener's other
                // callback.
                _questionResponseClickListener.onQuestionDeleteClicked(_formControlInstanceData.getFormControlInstance());
            }
        });

        _margin = (TextView) findViewById(com.zenverix.mobile.amx.lib.R.id.margin);

        _questionContentLayout = findViewById(com.zenverix.mobile.amx.lib.R.id.question_content_layout);

        _surveyInnerView = findViewById(com.zenverix.mobile.amx.lib.R.id.inner_response);
        _surveyOuterView = findViewById(com.zenverix.mobile.amx.lib.R.id.outer_response);

        TypedValue backgroundColorTypedValue = new TypedValue();
        TypedValue secondaryBackgroundColorTypedValue = new TypedValue();
        // With resolveRefs true, a color attribute that points to a resource resolves to its final
        // value, so data can be read as the color.
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, backgroundColorTypedValue, true);
        getContext().getTheme().resolveAttribute(com.zenverix.mobile.amx.lib.R.attr.listBackgroundColorAlternate, secondaryBackgroundColorTypedValue, true);
        _backgroundColor = backgroundColorTypedValue.data;
        _secondaryBackgroundColor = secondaryBackgroundColorTypedValue.data;
    }

    public void setQuestionInstance(SurveyActivity.FormControlInstanceData formControlInstanceData)
    {
        _formControlInstanceData = formControlInstanceData;

        // The instance's form control must be a Question, or this cast throws.
        Question question = (Question) formControlInstanceData.getFormControlInstance().getFormControl();
        FormControlInstancePresenter presenter = new FormControlInstancePresenter(formControlInstanceData.getFormControlInstance());
        _questionText.setText(presenter.getQuestionText());
        // Required styling applies if either a response or an attachment is required.
        _questionText.setTextAppearance(getContext(), (question.isResponseRequired()
                || question.isAttachmentRequired()) ? R.style.required_survey_question
                : R.style.survey_question);

        _responseButton.setText(presenter.getAnswerText());

        LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams) _margin.getLayoutParams();
        // The indent weight is the number of dots in the full sequence. For example, "2.3.1" gives
        // 2 and "4" gives 0, so nested questions sit further in.
        marginLayoutParams.weight = StringUtils.countOccurrences(question.getFullSequence(), ".");
        _margin.setLayoutParams(marginLayoutParams);

        // Repetitions alternate colors: 0 and 2 get the plain background, while 1 and 3 get the
        // alternate one.
        if (formControlInstanceData.getFormControlInstance().getRepetitionNumber() % 2 == 0)
        {
            _questionContentLayout.setBackgroundColor(_backgroundColor);
        }
        else
        {
            _questionContentLayout.setBackgroundColor(_secondaryBackgroundColor);
        }

        _deleteButton.setVisibility(_formControlInstanceData.isDeleteEnabled() ? VISIBLE : GONE);
    }

    public void setQuestionResponseClickListener(OnQuestionResponseClickListener listener)
    {
        _questionResponseClickListener = listener;
    }

    /**
     * Each target is null-checked. Because _surveyView is this row, hiding it hides the whole row,
     * and onMeasure then gives zero height.
     */
    public void setQuestionContentLayoutVisibility(boolean visible)
    {
        if (_surveyOuterView != null)
        {
            _surveyOuterView.setVisibility(visible ? VISIBLE : GONE);
        }

        if (_surveyInnerView != null)
        {
            _surveyInnerView.setVisibility(visible ? VISIBLE : GONE);
        }

        if (_margin != null)
        {
            _margin.setVisibility(visible ? VISIBLE : GONE);
        }

        if (_surveyView != null)
        {
            _surveyView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A hidden row reports zero height so it takes no vertical space in its parent.
        if (getVisibility() == GONE)
        {
            setMeasuredDimension(widthMeasureSpec, 0);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public interface OnQuestionResponseClickListener
    {
        void onQuestionResponseClicked(FormControlInstance formControlInstance);

        void onQuestionDeleteClicked(FormControlInstance formControlInstance);
    }
}
