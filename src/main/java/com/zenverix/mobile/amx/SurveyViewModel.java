/*
 * Holds survey screen state that outlives configuration changes: form control instances and
 * unsaved text responses, both keyed by form control key, plus the open dialog's key and the tag
 * of the field waiting for a scan.
 */
package com.zenverix.mobile.amx;

import androidx.lifecycle.ViewModel;

import com.zenverix.mobile.base.entities.FormControlInstance;

import java.util.HashMap;
import java.util.Map;

public class SurveyViewModel extends ViewModel {
    private final Map<Long, FormControlInstance> formControls = new HashMap<>();
    private final Map<Long, String> tempSurveyResponses = new HashMap<>();
    private Long activeDialogId = null;
    private String scanEditTextTag = null;

    public void setFormControl(FormControlInstance formControl) {
        // Keyed by the numeric value of the control's key, so a later control with the same key
        // replaces the earlier one.
        formControls.put(formControl.getKey().getValue(), formControl);
    }

    public FormControlInstance getFormControl(Long fciKey) {
        return formControls.get(fciKey);
    }


    public void addTempSurveyResponse(Long fciKey, String response) {
        tempSurveyResponses.put(fciKey, response);
    }

    public String getTempSurveyResponse(Long fciKey) {
        // Returns the empty string when no response is stored for the key.
        return tempSurveyResponses.getOrDefault(fciKey, "");
    }

    public void clearTempSurveyResponse(Long key) {
        tempSurveyResponses.remove(key);
    }

    public void setActiveDialogId(Long dialogKey) {
        this.activeDialogId = dialogKey;
    }

    public Long getActiveDialogId() {
        return activeDialogId;
    }

    public void clearActiveDialog() {
        this.activeDialogId = null;
    }

    public void setScanEditTextTag(String tag) {
        this.scanEditTextTag = tag;
    }

    public String getScanEditTextTag() {
        return this.scanEditTextTag;
    }

    public void clearScanEditTextTag() {
        this.scanEditTextTag = null;
    }

}
