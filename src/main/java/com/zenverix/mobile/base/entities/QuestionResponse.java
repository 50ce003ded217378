/*
 * Holds one answer to a question: its text value, whether it counts as positive, when it was
 * given, extra data and an optional attachment path.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import java.util.Date;

public class QuestionResponse {
	
	private String _value;
	private boolean _isPositive;
	private Date _answerTime;
	private String _extraData;
	private String _attachmentPath;

	public QuestionResponse() {
		super();
	}
	
	public String getValue() {
		return _value;
	}
	
	public void setValue(String value) {
		_value = value;
	}
	
	public boolean isPositive() {
		return _isPositive;
	}

	public void setPositive(boolean value) {
		_isPositive = value;
	}

	public Date getAnswerTime() {
		return _answerTime;
	}
	
	public void setAnswerTime(Date value) {
		_answerTime = value;
	}

    /**
     * Returns an empty string instead of null when no time is set, otherwise the default Date
     * toString form.
     */
    public String getAnswerTimeString() {
        if (_answerTime == null) {
            return "";
        }
        return _answerTime.toString();
    }

	public String getExtraData() {
		return _extraData;
	}

	public void setExtraData(String extraData) {
		_extraData = extraData;
	}

	public String getAttachmentPath() {
		return _attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		_attachmentPath = attachmentPath;
	}

	public boolean hasAttachment() {
		return getAttachmentPath() != null && !getAttachmentPath().isEmpty();
	}

	/**
	 * A response with an attachment is never empty, and without one it is empty when the value is
	 * null or has length zero.
	 */
	public boolean isEmpty() {
		return !hasAttachment() && TextUtils.isEmpty(getValue());
	}
}
