/*
 * Shows one repeat group of a survey form as a title row with an indent margin and a repeat
 * button. setRepeatGroup binds the instance data: it indents by the depth of the control's
 * sequence, sets the title through a presenter, and enables the button from the data. A tap hands
 * the bound form control instance to the listener, once both the data and the listener are set.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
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
import com.zenverix.mobile.base.util.StringUtils;

public class FormControlRepeatGroupView extends RelativeLayout {

    private View _groupInfoView;
    private Button _repeatButton;
    private SurveyActivity.FormControlInstanceData _formControlInstanceData;
    private OnRepeatGroupRepeatClickedListener _repeatGroupClickListener;

    /**
     * Receives the group's form control instance when the repeat button is tapped.
     */
    public interface OnRepeatGroupRepeatClickedListener {
        void onRepeatGroupRepeatClicked(FormControlInstance groupInstance);
    }

    public FormControlRepeatGroupView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_form_control_repeat_group, this);
        _groupInfoView = findViewById(R.id.group_info);
        _repeatButton = (Button)findViewById(R.id.repeat_button);
        _repeatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either may still be null, because the click handler is attached here before
                // setRepeatGroup or the listener setter runs.
                if (_repeatGroupClickListener != null && _formControlInstanceData != null){
                    _repeatGroupClickListener.onRepeatGroupRepeatClicked(_formControlInstanceData.getFormControlInstance());
                }
            }
        });


    }

    public void setRepeatGroup(SurveyActivity.FormControlInstanceData formControlInstanceData) {
        View margin = findViewById(R.id.margin);
        _formControlInstanceData = formControlInstanceData;

        // Casts the margin's params to LinearLayout params, so the layout must place the margin
        // inside a LinearLayout.
        LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams)margin.getLayoutParams();
        // The weight is the number of dots in the full sequence: "2.1.3" has two dots and gets
        // weight 2, while "4" gets 0 and no indent.
        marginLayoutParams.weight = StringUtils.countOccurrences(_formControlInstanceData.getFormControlInstance().getFormControl().getFullSequence(), ".");
        margin.setLayoutParams(marginLayoutParams);

        FormControlInstancePresenter presenter = new FormControlInstancePresenter(_formControlInstanceData.getFormControlInstance());
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(presenter.getStaticFormControlText());

        // When repetition is off, the button stays visible but is disabled.
        _repeatButton.setEnabled(_formControlInstanceData.isRepetitionEnabled());
    }

    public void setRepeatGroupViewVisibility(boolean isVisible){
        if (_groupInfoView != null){
            // GONE rather than INVISIBLE, so hidden parts give up their space.
            _groupInfoView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        if (_repeatButton != null){
            _repeatButton.setVisibility(isVisible ? View.VISIBLE: View.GONE);
        }
    }

    public void setRepeatGroupRepeatClickedListener(OnRepeatGroupRepeatClickedListener listener){
        _repeatGroupClickListener = listener;
    }
}
