/*
 * Request of type RouteSharingStopUpdateRequest that batches updates to shared stops with group
 * survey responses and signatures. All three are lists, each created empty in the constructor and
 * swapped whole by its setter. Because the getters return the stored list, callers can add entries
 * directly.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.SharedStopUpdate;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SurveyResponse;

import java.util.ArrayList;
import java.util.List;

public class RouteSharingStopUpdateRequestMessage extends Message {

	private List<SharedStopUpdate> _sharedStopUpdates;
	private List<SurveyResponse> _groupSurveyResponses;
	private List<Signature> _signatures;

	public RouteSharingStopUpdateRequestMessage() {
		super(MessageType.RouteSharingStopUpdateRequest);

		// Creating all three lists here lets callers append to a new message without null checks;
		// a setter given null removes that guarantee for its list.
		_sharedStopUpdates = new ArrayList<SharedStopUpdate>();
		_groupSurveyResponses = new ArrayList<SurveyResponse>();
		_signatures = new ArrayList<Signature>();
	}
	
	public List<SharedStopUpdate> getSharedStopUpdates() {
		return _sharedStopUpdates;
	}
	
	public void setSharedStopUpdates( List<SharedStopUpdate> sharedStopUpdates ) {
		_sharedStopUpdates = sharedStopUpdates;
	}
	
	public List<SurveyResponse> getGroupSurveyResponses() {
		return _groupSurveyResponses;
	}
	
	public void setGroupSurveyResponses( List<SurveyResponse> groupSurveyResponses ) {
		_groupSurveyResponses = groupSurveyResponses;
	}
	
	public List<Signature> getSignatures() {
		return _signatures;
	}
	
	public void setSignatures( List<Signature> signatures ) {
		_signatures = signatures;
	}
}
