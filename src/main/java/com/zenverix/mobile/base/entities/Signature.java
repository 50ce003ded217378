package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import com.zenverix.mobile.base.util.StringUtils;

/**
  * @class Signature
  *
  * @brief The Signature class stores all of the input by the user as they have completed a delivery on a given stop.
 */
public class Signature implements IPrimaryKeyed
{
	/**
	 * Skipping only counts while no valid signature is present; see isSignatureSkipped.
	 */
	private boolean _skipSignature = false;

    private boolean _helperCaptured = false;

	private SignatureStrokeData _signatureStrokeData;
	private String _deliveryImagePath;
	private String _deliveryDescription;
	private PrimaryKey _primaryKey;


	/**
	 * @brief Signature default constructor.
	 *
	 * The signature default constructor instantiates the new Signature with a new, empty SignatureStrokeData object.
	 */
	public Signature()
	{
		// Starts with empty stroke data, so hasSignature is false until points are added.
		this(new SignatureStrokeData());
	}


	/**
	 * @brief Signature constructor with signatureStrokeData.
	 * 
	 * Constructor that initializes the signature value with inputed parameter signatureStrokeData (contains points array)
	 * 
	 * @param signatureStrokeData A points array that will be used to structure the signature itself.
	 */
	public Signature(SignatureStrokeData signatureStrokeData)
	{
		_signatureStrokeData = signatureStrokeData;
		// Each new signature gets a fresh key; equals does not compare keys.
		_primaryKey = new PrimaryKey();
	}


	/**
	 * @brief HasSignature method indicates whether or not data is stored in the signature stroke data variable.
	 * 
	 * 
	 * @return boolean <b>true</b> if the stored _signatureStrokeData object is not null and valid; returns <b>false</b> otherwise.
	 */
	public boolean hasSignature() { return _signatureStrokeData != null ? _signatureStrokeData.isValid() : false; }

	
	/**
	 * @brief isSignatureSkipped methods indicates whether or not the user elected to skip the signature step of a pickup or delivery event.
	 * 
	 * 
	 * @return boolean <b>true</b> if the _skipSignature is true and hasSignature is false, returns <b>false otherwise</b>
	 */
	public boolean isSignatureSkipped() { return _skipSignature && !hasSignature(); }

	/**
	 * @brief An accessor method that returns the stored value of the _signatureStrokeData property.
	 * 
	 * 
	 * @return The <b>SignatureStrokeData</b> value representing the _signatureStrokeData property.
	 */
	public SignatureStrokeData getSignatureStrokeData() { return _signatureStrokeData; }

	/**
	 * @brief A mutator method used to set the signatureStrokeData property.
	 * 
	 * @param signatureStrokeData the signatureStrokeData to be assigned to the signatureStrokeData property.
	 */
	public void setSignatureStrokeData(SignatureStrokeData signatureStrokeData) { _signatureStrokeData = signatureStrokeData; }

	/**
	 * @brief An accessor method that returns the stored value of the _skipSignature property.
	 * 
	 * 
	 * @return a boolean representing the _skipSignature property.
	 */
	public boolean getSkipSignature() { return _skipSignature; }

	/**
	 * @brief A mutator method used to set the skipSignature property.
	 * 
	 * @param skipSignature status to assign to the _skipSignature property.
	 */
	public void setSkipSignature(boolean skipSignature) { _skipSignature = skipSignature; }

    /**
     * @brief An accessor method that returns the stored value of the _helperCaptured property.
     *
     *
     * @return a boolean representing the _helperCaptured property.
     */
    public boolean getHelperCaptured() { return _helperCaptured; }

    /**
     * @brief A mutator method used to set the HelperCaptured property.
     *
     * @param helperCaptured status to assign to the _helperCaptured property.
     */
    public void setHelperCaptured(boolean helperCaptured) { _helperCaptured = helperCaptured; }

	/**
	 * @brief A mutator method used to set the _DeliveryImagePath string property.
	 * 
	 * @param deliveryImagePath the image path to set.
	 */
	public void setDeliveryImagePath(String deliveryImagePath) { _deliveryImagePath = deliveryImagePath; }
	
	/**
	 * @brief An accessor method that retrieves the current delivery image path.
	 * 
	 * 
	 * @return The <b>String</b> value of the _deliveryImagePath property.
	 */
	public String getDeliveryImagePath() { return _deliveryImagePath; }
	
	/**
	 * @brief hasDeliveryImage property indicates whether or not the signature entry contains a delivery image.
	 * 
	 * 
	 * @return boolean <b>true</b> if the _deliveryImagePath property is not null and not empty.
	 */
	public boolean hasDeliveryImage() { return _deliveryImagePath != null ? !_deliveryImagePath.isEmpty(): false; }
	
	/**
	 * @brief A mutator method used to set the _deliveryDescription property.
	 * 
	 * @param deliveryDescription the <b>String</b> value to be set for the _deliveryDescription property.
	 */
	public void setDeliveryDescription(String deliveryDescription) { _deliveryDescription = deliveryDescription; }
	
	/**
	 * @brief An accessor method used to retrieve the _deliveryDescription property.
	 * 
	 * 
	 * @return The <b>String</b> value of the _deliveryDescription property.
	 */
	public String getDeliveryDescription() { return _deliveryDescription; }

	@Override
	public PrimaryKey getKey() {
		return _primaryKey;
	}	

	/**
	 * @brief equals is a helper method that determines whether or not the assessed object is the same as the reference object.
	 * 
     * <b>
	 * The assessed object must be a Signature; its _skipSignature, _signatureStrokeData, _deliveryImagePath and
	 * _deliveryDescription values are compared to the reference object's equivalent values.
     * </b>
	 * 
     *      @return boolean <b>true</b> if all of the before mentioned variables are the same
	 *@param object The implied Signature object that we are comparing the reference object to
	 */
	public boolean equals(Object object)
	{
		// Also returns false for null, because instanceof is false for null.
		if (!(object instanceof Signature)) {  
			return false;  
		}  

		Signature that =  (Signature) object;  

		// Compares the skip flag, strokes, image path and description, but not the helper flag or
		// the key.
		return this.getSkipSignature() == that.getSkipSignature()
	  			&& this.getSignatureStrokeData().equals(that.getSignatureStrokeData())
	  			&& StringUtils.equals(_deliveryImagePath, that.getDeliveryImagePath())
	  			&& StringUtils.equals(_deliveryDescription, that.getDeliveryDescription());
	}


	/**
	 * @brief isEmpty is a helper method that determines whether or not the signature holds no strokes, no delivery image path,
	 * no delivery description and is not skipped.
	 * 
	 * 
	 * @return boolean <b>true</b> if nothing has been captured for the signature
	 */
	public boolean isEmpty() {
		// Empty means no stroke points, no image path, no description and no skip.
		return _signatureStrokeData.getPoints().isEmpty() &&
				TextUtils.isEmpty(_deliveryImagePath) &&
				TextUtils.isEmpty(_deliveryDescription) &&
				!_skipSignature;

	}
}
