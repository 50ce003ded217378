/*
 * The base form control, holding its key, type, survey code, descriptor, sequence, parent sequence
 * and condition. getFullSequence builds the dotted path that children use as their parent sequence
 * and that FormControlInstance splits to order instances. toString joins the identifying fields
 * with pipes, and getHash hashes that text. So two controls with the same code, descriptor,
 * sequence and type hash alike, whatever their key, parent or condition.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * One control of a survey form: a question or a repeat group. Controls are nested through their
 * parent sequence, a dotted path of the sequence numbers above them (e.g. "3.0").
 */
public class FormControl implements IPrimaryKeyed, IHashable {

	public enum Type {
		Question,
		RepeatGroup;

		public static Type fromInteger(int value) {
			// Stored by ordinal, so new values must go at the end.
			return Type.values()[value];
		}
	}

	private PrimaryKey _key;
	private Type _type;
	private String _surveyCode;
	private String _descriptor;
	private int _sequence;
	private String _parentSequence;
	private String _condition;

	public FormControl() {
		// A plain control is a repeat group; questions are built as Question.
		this(new PrimaryKey(), Type.RepeatGroup);
	}

	public FormControl(PrimaryKey key, Type type) {
		_key = key;
		_type = type;
	}

	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	public void setKey(PrimaryKey key) {
		_key = key;
	}

	public Type getType() {
		return _type;
	}

	public void setType(Type type) {
		_type = type;
	}

	public String getSurveyCode() {
		return _surveyCode;
	}

	public void setSurveyCode(String surveyCode) {
		_surveyCode = surveyCode;
	}

	public String getDescriptor() {
		return _descriptor;
	}

	public void setDescriptor(String descriptor) {
		_descriptor = descriptor;
	}

	public int getSequence() {
		return _sequence;
	}

	public void setSequence(int sequence) {
		_sequence = sequence;
	}

	public String getParentSequence() {
		return _parentSequence;
	}

	public void setParentSequence(String parentSequence) {
		_parentSequence = parentSequence;
	}

	/**
	 * The parent sequence and this control's sequence joined with a dot, e.g. "3.0" for sequence 0
	 * under "3"; a top-level control gives just its sequence. Children name this as their parent
	 * sequence.
	 */
	public String getFullSequence() {
		if (TextUtils.isEmpty(_parentSequence)) {
			// A null parent sequence and an empty one both count as top level, e.g. sequence 4
			// gives "4".
			return String.valueOf(_sequence);
		}
		return _parentSequence + "." + _sequence;
	}

	/**
	 * The condition on the parent's response under which this control applies, e.g. "==true".
	 */
	public String getCondition() {
		return _condition;
	}

	public void setCondition(String condition) {
		_condition = condition;
	}

	/**
	 * Only questions take a response; Question overrides this.
	 */
	public Question.ResponseType getResponseType() {
		// Returns None here, so a repeat group reports no response type.
		return Question.ResponseType.None;
	}

	@Override
	public String toString() {
		// Locale.US keeps the digits from %d the same on every device, so the hash does not depend
		// on the user's locale. Null text prints as empty, e.g. code "S1", no descriptor, sequence
		// 2 and type Question give "S1||2|Question".
		return String.format(Locale.US, "%s|%s|%d|%s",
				_surveyCode == null ? "" : _surveyCode,
				_descriptor == null ? "" : _descriptor,
				_sequence,
				_type);
	}

	/**
	 * Hashes the pipe-separated text of toString, which Question overrides with its own fields.
	 */
	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		return PlatformIndependentHash.create(toString());
	}
}
