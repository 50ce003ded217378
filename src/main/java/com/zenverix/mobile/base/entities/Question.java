/*
 * A form question holding its prompt text, response type, allowed responses and validation
 * settings such as required flags, numeric bounds and a regular expression. Response type and pick
 * list source convert to and from integers by enum ordinal, and toString renders a pipe-separated
 * line unless the inherited type is RepeatGroup.
 */
package com.zenverix.mobile.base.entities;

import java.math.BigDecimal;
import java.util.Locale;

public class Question extends FormControl {
	
	public enum ResponseType {
		None,
		Text,
		Numeric,
		Boolean,
	    PickList,
	    Inspection,
	    DateTime,
	    SafeToOperate,
	    Signature,
	    Image,
	    DynamicPickList,
	    ServiceLocation;
		
		/**
		 * The integer is an ordinal, so it must lie in 0 to 11; any other value throws
		 * ArrayIndexOutOfBoundsException, and reordering the constants changes the mapping.
		 */
		public static ResponseType fromInteger(int value) {
			return ResponseType.values()[value];
		}
	}
	
	public enum DynamicPickListSourceEntity {
	    None,
	    StopServiceLocation;

		/**
		 * Uses the same ordinal mapping as toInteger, so the only valid inputs are 0 and 1.
		 */
		public static DynamicPickListSourceEntity fromInteger(int value) {
			return DynamicPickListSourceEntity.values()[value];
		}
		
		public int toInteger() {
			return this.ordinal();
		}
	}

	private String _text;
	private ResponseType _responseType;
	private String _validResponses;
	private boolean _responseRequired;
	private boolean _attachmentRequired;
	private DynamicPickListSourceEntity _sourceEntity;
	private int _propertyIndex;
	private BigDecimal _minValue;
	private BigDecimal _maxValue;
	private String _validationRegularExpression;

	public Question() {
		this(new PrimaryKey());
	}

	/**
	 * Defaults the response type and pick list source to None so those getters do not start out
	 * null, while text, valid responses and bounds start null.
	 */
	public Question(PrimaryKey key) {
		super(key, Type.Question);
		_sourceEntity = DynamicPickListSourceEntity.None;
		_responseType = ResponseType.None;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		_text = text;
	}
	
	@Override
	public ResponseType getResponseType() {
		return _responseType;
	}
	
	public void setResponseType(ResponseType responseType) {
		_responseType = responseType;
	}
	
	public String getValidResponses() {
		return _validResponses;
	}
	
	public void setValidResponses(String validResponses) {
		_validResponses = validResponses;
	}
	
	public boolean isResponseRequired() {
		return _responseRequired;
	}
	
	public void setResponseRequired(boolean responseRequired) {
		_responseRequired = responseRequired;
	}
	
	public boolean isAttachmentRequired() {
		return _attachmentRequired;
	}
	
	public void setAttachmentRequired(boolean attachmentRequired) {
		_attachmentRequired = attachmentRequired;
	}

	public DynamicPickListSourceEntity getSourceEntity() {
		return _sourceEntity;
	}

	public void setSourceEntity(DynamicPickListSourceEntity sourceEntity) {
		_sourceEntity = sourceEntity;
	}

	public int getPropertyIndex() {
		return _propertyIndex;
	}

	public void setPropertyIndex(int propertyIndex) {
		_propertyIndex = propertyIndex;
	}

	public BigDecimal getMinValue() {
		return _minValue;
	}

	public void setMinValue(BigDecimal minValue) {
		_minValue = minValue;
	}

	public BigDecimal getMaxValue() {
		return _maxValue;
	}

	public void setMaxValue(BigDecimal maxValue) {
		_maxValue = maxValue;
	}

	public String getValidationRegularExpression() {
		return _validationRegularExpression;
	}

	public void setValidationRegularExpression(String validationRegularExpression) {
		_validationRegularExpression = validationRegularExpression;
	}

    /**
     * Returns positive response for inspection type.
     * @return positive response or null if not an inspection or unable to parse.
     */
    public String getPositiveResponse() {
        if (getResponseType() != ResponseType.Inspection) {
            return null;
        }
        // Valid responses form a comma-separated list whose first entry counts as positive, so
        // "Pass,Fail" yields "Pass"; String.split drops trailing empty strings, so input made only
        // of commas gives an empty array and null.
        String[] validResponses = getValidResponses().split(",");
        if (validResponses.length == 0) {
            return null;
        }

        return validResponses[0];
    }

	@Override
	public String toString() {
		if (getType() == Type.RepeatGroup) {
			return super.toString();
		}
		// Null strings are written as empty and booleans as True or False; survey code S1,
		// descriptor D, sequence 3, text Oil?, Boolean type, no valid responses and only a
		// response required gives S1|D|3|Oil?|Boolean||True|False.
		return String.format(Locale.US, "%s|%s|%d|%s|%s|%s|%s|%s",
				getSurveyCode() == null ? "" : getSurveyCode(),
				getDescriptor() == null ? "" : getDescriptor(),
				getSequence(),
				getText() == null ? "" : getText(),
				getResponseType().toString(),
				getValidResponses() != null ? getValidResponses() : "",
				isResponseRequired() ? "True" : "False",
				isAttachmentRequired() ? "True" : "False");
	}
}
