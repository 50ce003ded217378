/*
 * Binds a FormControl to one survey assignment, one repetition and its response, and adds the
 * logic that works on that pair. That logic orders instances for display, names their files,
 * matches them by sequence, decides from the parent's response whether a control applies, and
 * checks required data. The visibility flags are only stored here, and callers compute and set
 * them. The comparator and equalsBySequence both build on FormControl.getFullSequence, and
 * isActive reads the value of the parent's QuestionResponse.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Locale;

/**
 * One form control of a survey assignment with its response. A control inside a repeat group has
 * one instance per repetition, told apart by the repetition number (0 for the original).
 */
public class FormControlInstance implements IPrimaryKeyed {

	/**
	 * Orders instances as the form shows them: by sequence path, each parent before its children.
	 * Among siblings the repetition number comes first, so each repetition of a group stays
	 * together.
	 */
	public static final Comparator<FormControlInstance> FORM_CONTROL_INSTANCE_COMPARATOR = new Comparator<FormControlInstance>() {
		@Override
		public int compare(FormControlInstance lhs, FormControlInstance rhs) {
			// E.g. "3" against "3.0": at the first level 3 equals 3, then the loop ends and the
			// shorter path comes first, so a parent sorts before its child.
			String[] lhsPath = lhs.getFormControl().getFullSequence().split("\\.");
			String[] rhsPath = rhs.getFormControl().getFullSequence().split("\\.");

			for (int i = 0; i < lhsPath.length && i < rhsPath.length; i++) {
				// The repetition number belongs to the last level of each path.
				int lhsRepetition = i == lhsPath.length - 1 ? lhs.getRepetitionNumber() : 0;
				int rhsRepetition = i == rhsPath.length - 1 ? rhs.getRepetitionNumber() : 0;

				int result = Integer.compare(lhsRepetition, rhsRepetition);
				if (result == 0) {
					// Integer.parseInt throws NumberFormatException when a path part is not a
					// number, such as the empty first part that a leading dot produces.
					result = Integer.compare(Integer.parseInt(lhsPath[i]), Integer.parseInt(rhsPath[i]));
				}
				if (result != 0) {
					return result;
				}
			}
			// When all shared levels are equal, the shorter path, which is the parent, goes first,
			// and equal lengths give 0.
			return Integer.compare(lhsPath.length, rhsPath.length);
		}
	};

	private final PrimaryKey _key = new PrimaryKey();
	private final PrimaryKey _surveyAssignmentKey = new PrimaryKey();
	private FormControl _formControl;
	private QuestionResponse _questionResponse;
	private int _repetitionNumber;
	private boolean _isFormVisible;
	private boolean _wasFormVisibilityComputed;

	public FormControlInstance() {
	}

	/**
	 * A question starts with an empty response; repeat groups have none.
	 */
	public FormControlInstance(FormControl formControl) {
		_formControl = formControl;
		if (formControl.getType() == FormControl.Type.Question) {
			_questionResponse = new QuestionResponse();
		}
	}

	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	public PrimaryKey getSurveyAssignmentKey() {
		return _surveyAssignmentKey;
	}

	public FormControl getFormControl() {
		return _formControl;
	}

	public void setFormControl(FormControl formControl) {
		_formControl = formControl;
	}

	public QuestionResponse getQuestionResponse() {
		return _questionResponse;
	}

	public void setQuestionResponse(QuestionResponse questionResponse) {
		_questionResponse = questionResponse;
	}

	public int getRepetitionNumber() {
		return _repetitionNumber;
	}

	public void setRepetitionNumber(int repetitionNumber) {
		_repetitionNumber = repetitionNumber;
	}

	public Question.ResponseType getResponseType() {
		return _formControl.getResponseType();
	}

	public boolean getIsFormVisible() {
		return _isFormVisible;
	}

	public void setIsFormVisible(boolean isFormVisible) {
		_isFormVisible = isFormVisible;
	}

	public boolean getWasFormVisibilityComputed() {
		return _wasFormVisibilityComputed;
	}

	public void setWasFormVisibilityComputed(boolean wasFormVisibilityComputed) {
		_wasFormVisibilityComputed = wasFormVisibilityComputed;
	}

	/**
	 * Names the attachment files of this instance: the same assignment, control and repetition
	 * always give the same prefix.
	 */
	public String getFilePrefix() {
		// E.g. assignment key 12, control key 5 and repetition 1 give "survey_12_5_1".
		return String.format(Locale.US, "survey_%d_%d_%d",
				_surveyAssignmentKey.getValue(), _formControl.getKey().getValue(), _repetitionNumber);
	}

	/**
	 * True when this instance's control has the given full sequence and the repetition matches.
	 */
	public boolean equalsBySequence(String fullSequence, int repetitionNumber) {
		return _repetitionNumber == repetitionNumber && _formControl.getFullSequence().equals(fullSequence);
	}

	/**
	 * A control applies when it has no condition or no parent; otherwise the parent's response value
	 * must meet the condition, an operator (==, !=, <, <=, >, >=) followed by a value, e.g. "==true".
	 * Values that both read as numbers compare as numbers; other values compare as text ignoring
	 * case, and only == and != apply to them.
	 */
	public boolean isActive(FormControlInstance parent) {
		String condition = _formControl.getCondition();
		if (TextUtils.isEmpty(condition) || parent == null) {
			return true;
		}
		if (parent.getQuestionResponse() == null || parent.getQuestionResponse().getValue() == null) {
			// A parent with no response or no value makes a conditioned control inactive.
			return false;
		}

		condition = condition.trim();
		String operator = "==";
		// Two-character operators are tried before "<" and ">", so "<=5" is not read as "<" with
		// "=5". A bare "=" falls to the default equality branch. With no operator, e.g. "true",
		// the operator stays "==" and the whole text is the expected value.
		for (String candidate : new String[]{"==", "!=", "<=", ">=", "<", ">", "="}) {
			if (condition.startsWith(candidate)) {
				operator = candidate;
				break;
			}
		}
		String expected = condition.substring(condition.startsWith(operator) ? operator.length() : 0).trim();
		String actual = parent.getQuestionResponse().getValue().trim();

		Integer comparison = null;
		try {
			// BigDecimal compares by value, so "5.0" and "5" give 0. If either side is not a
			// number, comparison stays null.
			comparison = new BigDecimal(actual).compareTo(new BigDecimal(expected));
		} catch (NumberFormatException e) {
			// Not numbers: compared as text below.
		}

		switch (operator) {
			case "!=":
				return comparison != null ? comparison != 0 : !actual.equalsIgnoreCase(expected);
			case "<":
				// Text values fail every ordering operator, e.g. a response "abc" under condition
				// "<b" gives false.
				return comparison != null && comparison < 0;
			case "<=":
				return comparison != null && comparison <= 0;
			case ">":
				return comparison != null && comparison > 0;
			case ">=":
				return comparison != null && comparison >= 0;
			default:
				// Covers "==" and "=", e.g. condition "==yes" with response "YES" gives true.
				return comparison != null ? comparison == 0 : actual.equalsIgnoreCase(expected);
		}
	}

	/**
	 * A required question needs a response (a value or an attachment), and a question that
	 * requires an attachment needs one. Other controls never miss data.
	 */
	public boolean isMissingRequiredData() {
		if (!(_formControl instanceof Question)) {
			return false;
		}
		Question question = (Question) _formControl;
		if (question.isResponseRequired() && (_questionResponse == null || _questionResponse.isEmpty())) {
			return true;
		}
		// A missing response object counts as having no attachment.
		return question.isAttachmentRequired() && (_questionResponse == null || !_questionResponse.hasAttachment());
	}
}
