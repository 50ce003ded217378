/*
 * Carries a text message with its sender, an optional stop, order and line item, a notification
 * id, an optional picture path and an entry time. getExtraDataSize adds the picture file's size on
 * disk to the size the base Message reports. One reserved text marks a route reset:
 * getRouteResetMessage builds a message with that text, and isRouteReset recognizes it.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.io.File;
import java.util.Date;

public class TextMessage extends Message
{
	private String _messageText;
	private String _senderName;
	private long _internalStopId;
	private String _orderNumber;
	private String _lineItemId;
	private int _notificationId;
	private String _picturePath;
	private Date _enteredTime;

	/**
	 * isRouteReset matches against this text and getRouteResetMessage writes it, so changing it
	 * changes both together.
	 */
	private static final String RouteResetText = "CODE187";


	public TextMessage(){
		// Passes null text, a null sender and notification id 0; the stop id stays 0 and the other
		// fields stay null.
		this(null, null, 0);
	}
	public TextMessage(String messageText, String senderName, int notificationId){
		super(MessageType.Text);

		_messageText = messageText;
		_senderName = senderName;
		_notificationId = notificationId;

	}

	public int getNotificationId(){
		return _notificationId;
	}

	public void setNotificationId(int value){
		_notificationId = value;
	}

	public String getText(){
		return _messageText;
	}

	public void setText(String value){
		_messageText = value;
	}

	public String getSenderName(){
		return _senderName;
	}

	public void setSenderName(String value){
		this._senderName = value;
	}

	public long getInternalStopId()
	{
		return _internalStopId;
	}

	public void setInternalStopId(long value)
	{
		_internalStopId = value;
	}

	public String getOrderNumber()
	{
		return _orderNumber;
	}

	public void setOrderNumber(String value)
	{
		_orderNumber = value;
	}

	public String getLineItemId()
	{
		return _lineItemId;
	}

	public void setLineItemId(String value)
	{
		_lineItemId = value;
	}

	public String getPicturePath()
	{
		return _picturePath;
	}

	public void setPicturePath(String value)
	{
		_picturePath = value;
	}

	@Override
	public long getExtraDataSize()
	{
		// Starts from the base size and adds the picture's byte count. For example, a base of 100
		// with a 2048-byte picture gives 2148. File.length returns 0 for a missing file, so a
		// stale path adds nothing and does not throw.
		long result = super.getExtraDataSize();
		if (_picturePath != null){
			File file = new File(_picturePath);
			result = result + file.length();
		}
		return result;
	}

	public Date getEnteredTime()
	{
		return _enteredTime;
	}

	public void setEnteredTime(Date value)
	{
		_enteredTime = value;
	}

	public boolean isRouteReset()
	{
		// The comparison ignores case, so "code187" also matches, and a null text gives false
		// rather than an exception.
		return RouteResetText.equalsIgnoreCase(_messageText);
	}

	public static TextMessage getRouteResetMessage()
	{
		// Every field except the text keeps the no-argument defaults, so the stop id is 0 and the
		// sender is null.
		TextMessage message = new TextMessage();
		message.setText(RouteResetText);
		return message;
	}

	@Override
	public String toString() {
		return "TextMessage [_messageText=" + _messageText + ", _senderName="
				+ _senderName + ", _internalStopId=" + _internalStopId
				+ ", _orderNumber=" + _orderNumber + ", _lineItemId="
				+ _lineItemId + ", _notificationId=" + _notificationId
				+ ", _picturePath=" + _picturePath + ", _enteredTime="
				+ _enteredTime + "]";
	}
}
