package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.List;

/**
  * @class SharedStopUpdate
  *
  * @brief The SharedStopUpdate class houses the updates made to a shared stop. 
 */
public class SharedStopUpdate
{
	private long _internalStopId;
	/**
	 * Every field starts non-null; the setters below do not copy lists and do not check for null.
	 */
	private PrimaryKey _stopSignatureKey = new PrimaryKey();
	private String _consignee;
	private List<DeliveryDetailItem> _deliveryDetailItems = new ArrayList<DeliveryDetailItem>();
	
	private List<Order> _addedOrders = new ArrayList<Order>();
	private List<Order> _modifiedOrders = new ArrayList<Order>();
	
	private List<LineItem> _addedLineItems = new ArrayList<LineItem>();
	private List<LineItem> _modifiedLineItems = new ArrayList<LineItem>();

	private List<SurveyResponse> _surveyResponses = new ArrayList<SurveyResponse>();
	
	/**
	 * The stop id defaults to 0 until it is set.
	 */
	public SharedStopUpdate()
	{
		super();
	}
	
	public SharedStopUpdate(long stopId)
	{
		this();
		_internalStopId = stopId;
	}
	
	/**
	 * @brief An accessor method that returns the stored value of the _deliveryDetailItems property.
	 * 
	 * 
	 * @return The <b>List<DeliveryDetailItem></b> value representing the _deliveryDetailItems property.
	 */
	public List<DeliveryDetailItem> getDeliveryDetailItems() { return _deliveryDetailItems; }
	
	/**
	 * @brief A mutator method used to set the _deliveryDetailItems property.
	 * 
	 * @param deliveryDetailItems The <b>List<DeliveryDetailItem></b> value to be assigned to the _deliveryDetailItems property.
	 */
	public void setDeliveryDetailItems(List<DeliveryDetailItem> deliveryDetailItems) {_deliveryDetailItems = deliveryDetailItems; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _modifiedOrders property.
	 * 
	 * 
	 * @return The <b>List<Order></b> value representing the _modifiedOrders property.
	 */
	public List<Order> getModifiedOrders() { return _modifiedOrders; }
	
	/**
	 * @brief A mutator method used to set the _modifiedOrders property.
	 * 
	 * @param modifiedOrders The <b>List<Order></b> value to be assigned to the _modifiedOrders property.
	 */
	public void setModifiedOrders(List<Order> modifiedOrders) { _modifiedOrders = modifiedOrders; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _modifiedLineItems property.
	 * 
	 * 
	 * @return The <b>List<LineItem></b> value representing the _modifiedLineItems property.
	 */
	public List<LineItem> getModifiedLineItems() { return _modifiedLineItems; }
	
	/**
	 * @brief A mutator method used to set the ModifiedLineItems property.
	 * 
	 * @param modifiedLineItems The <b>List<LineItem></b> value to be assigned to the _modifiedLineItems property.
	 */
	public void setModifiedLineItems(List<LineItem> modifiedLineItems) { _modifiedLineItems = modifiedLineItems; }

	/**
	 * @brief An accessor method that returns the stored value of the _internalStopId property.
	 * 
	 * 
	 * @return The <b>long</b> value of the StopId.
	 */
	public long getInternalStopId() { return _internalStopId; }
	
	/**
	 * @brief A mutator method used to set the _internalStopId property.
	 * 
	 * @param internalStopId the <b>long</b> value for the stop ID
	 */
	public void setInternalStopId(long internalStopId) { _internalStopId = internalStopId; }

	/**
	 * @brief An accessor method that returns the stored value of the _stopSignatureKey property.
	 * 
	 * 
	 * @return The <b>PrimaryKey</b> value of the _stopSignatureKey property.
	 */
	public PrimaryKey getStopSignatureKey() { return _stopSignatureKey; }
	
	/**
	 * @brief A mutator method used to set the _stopSignatureKey property.
	 * 
	 * @param stopSignatureKey the <b>PrimaryKey</b> value for the stop signature
	 */
	public void setStopSignatureKey(PrimaryKey stopSignatureKey) { _stopSignatureKey = stopSignatureKey; }

	/**
	 * @brief An accessor method that returns the stored value of the _consignee property.
	 * 
	 * 
	 * @return The <b>String</b> value of the _consignee property.
	 */
	public String getConsignee() { return _consignee; }
	
	/**
	 * @brief A mutator method used to set the _consignee property.
	 * 
	 * @param consignee The <b>String</b> value to be assigned to the _consignee property.
	 */
	public void setConsignee(String consignee) { _consignee = consignee; }

	/**
	 * @brief An accessor method that returns the stored value of the _surveyResponses property.
	 * 
	 * 
	 * @return The <b>List<SurveyResponses></b> value of the _surveyResponses property.
	 */
	public List<SurveyResponse> getSurveyResponses() { return _surveyResponses; }
	
	/**
	 * @brief A mutator method used to set the _surveyResponses property.
	 * 
	 * @param surveyResponses The <b>List<SurveyResponses></b> value to assign to the _surveyResponses property.
	 */
	public void setSurveyResponses(List<SurveyResponse> surveyResponses) { _surveyResponses = surveyResponses; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _addedLineItems property.
	 * 
	 * 
	 * @return The <b>List<LineItem></b> value representing _addedLineItems property.
	 */
	public List<LineItem> getAddedLineItems() { return _addedLineItems; }
	
	/**
	 * @brief A mutator method used to set the _addedLineItems property.
	 * 
	 * @param addedLineItems The <b>List<LineItem></b> value to assign to the _addedLineItems property.
	 */
	public void setAddedLineItems(List<LineItem> addedLineItems) { _addedLineItems = addedLineItems; }
	
	/**
	 * @brief An accessor method that retrieves the current list of added orders.
	 * 
	 * 
	 * @return The <b>List<Order></b> value representing the _addedOrders property.
	 */
	public List<Order> getAddedOrders() { return _addedOrders; }
	
	/**
	 * @brief Method used to set the current list of added orders.
	 * 
	 * @param addedOrders The list of orders to be assigned to the _addedOrders property.
	 */
	public void setAddedOrders(List<Order> addedOrders) { _addedOrders = addedOrders; }
}
