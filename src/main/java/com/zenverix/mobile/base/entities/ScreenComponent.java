package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
  * @class ScreenComponent
  *
  * @brief The ScreenComponent class houses the attributes pertaining to the type of screen element that is present in the application. 
 */
public class ScreenComponent
	implements IPrimaryKeyed, IHashable
{
	private int _priority;
	private String _alias;

    private ScreenComponentType _type;
    private ScreenComponentDisplay _display;

	private final PrimaryKey _key;
    private ScreenConfigurationType _configurationType;
    private Long _relatedServerEntityKey;



    /**
	 * @brief ScreenComponent constructor.
	 *
	 * ScreenComponent constructor method instantiates a new ScreenComponent object with a null screen alias, a screen configuration type which is not known, component type which is not known, screen component display which is hidden, a new primary key, and a null related server entity key.
	 */
	public ScreenComponent()
	{
		this(new PrimaryKey(), ScreenConfigurationType.Unknown, ScreenComponentType.Unknown, ScreenComponentDisplay.Hidden, null, null);
	}

	/**
	 * @brief ScreenComponent constructor.
	 * 
	 * @param key defines the primary key of the ScreenComponent being instantiated
	 * @param scrnconftype screen configuration type
	 * @param type            component type
	 * @param display         screen component display
	 * @param alias           screen alias
	 * @param relatedServerEntityKey related server entity key
	 */
	public ScreenComponent(PrimaryKey key, ScreenConfigurationType scrnconftype, ScreenComponentType type, 
						   ScreenComponentDisplay display, String alias, Long relatedServerEntityKey)
	{
		// The key is stored as given, not copied, so the caller and this component share the same
		// PrimaryKey object.
		_alias = alias;
		_type = type;
		_display = display;
		_key = key;
		_configurationType = scrnconftype;
		_relatedServerEntityKey = relatedServerEntityKey;
	}	

	/**
	 * @brief An accessor method that returns the stored value of the alias property
	 * 
	 * 
	 * @return alias value of the ScreenComponent as a String
	 */
	public String getAlias() { return _alias; }

	/**
	 * @brief A mutator method used to set the alias property
	 * 
	 * 
	 * @param alias value to be assigned to the alias property
	 */
	public void setAlias(String alias) { _alias = alias; }

	/**
	 * @brief An accessor method that returns the stored value of the priority property
	 * 
	 * 
	 * @return priority value of the ScreenComponent
	 */
	public int getPriority() { return _priority; }

	/**
	 * @brief A mutator method used to set the priority property
	 * 
	 * 
	 * @param priority value to be assigned to the priority property
	 */
	public void setPriority(int priority) { _priority = priority; }

	/**
	 * @brief An accessor method that returns the stored value of the configurationType property
	 * 
	 * 
	 * @return configurationType value as a ScreenConfigurationType object
	 */
	public ScreenConfigurationType getConfigurationType() { return _configurationType; }

	/**
	 * @brief A mutator method used to set the configurationType property
	 * 
	 * 
	 * @param configurationType ScreenConfigurationType object to be assigned to the configurationType property
	 */
	public void setConfigurationType(ScreenConfigurationType configurationType) { _configurationType = configurationType; }

	/**
	 * @brief An accessor method that returns the stored value of the type property
	 * 
	 * 
	 * @return type value as a ScreenComponentType object
	 */
	public ScreenComponentType getType() { return _type; }

	/**
	 * @brief A mutator method used to set the type property
	 * 
	 * 
	 * @param type ScreenComponentType object to be assigned to the type property
	 */
	public void setType(ScreenComponentType type) { _type = type; }

	/**
	 * @brief An accessor method that returns the stored value of the display property
	 * 
	 * 
	 * @return display value as a ScreenComponentDisplay object
	 */
	public ScreenComponentDisplay getDisplay() { return _display; }

	/**
	 * @brief A mutator method used to set the display property
	 * 
	 * 
	 * @param display ScreenComponentDisplay object to be assigned to the display property
	 */
	public void setDisplay(ScreenComponentDisplay display) { _display = display; }

	/**
	 * @brief An accessor method that returns the stored value of the RelatedServerEntityKey property
	 * 
	 * 
	 * @return RelatedServerEntityKey value of the ScreenComponent as a Long
	 */
	public Long getRelatedServerEntityKey() { return _relatedServerEntityKey; }

	/**
	 * @brief A mutator method used to set the RelatedServerEntityKey property
	 * 
	 * 
	 * @param relatedServerEntityKey value to be assigned to the RelatedServerEntityKey property as a Long
	 */
	public void setRelatedServerEntityKey(Long relatedServerEntityKey) { _relatedServerEntityKey = relatedServerEntityKey; }

	/**
	 * @brief HasAlias property indicates whether the ScreenComponent specifies an alias. 
	 * 
	 * @return \b true If the _alias is not a null value and is not an empty string.
	 */
	public boolean hasAlias()
	{
		return _alias != null && !_alias.isEmpty();
	}

	@Override
	public PrimaryKey getKey()
	{
		return _key;
	}

	/**
	 * The hash covers configuration type, component type, display, alias, priority and related
	 * server key, so a change to any of them changes it; the primary key is left out, so two
	 * components with the same settings hash alike.
	 */
	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
        // The ScreenComponent entity object does not have an entry for a Hash property.
        // The return value is created based on the current property values and returned to the calling statement.

        String stringForHash = String.format("%s|%s|%s|%s|%s|%s", _configurationType, _type, 
				_display, _alias, _priority, _relatedServerEntityKey);

		return PlatformIndependentHash.create(stringForHash);
	}

	/**
	 * Only the three enum fields are shown; alias, priority and keys do not appear in this text.
	 */
	public String toString()
	{
        return String.format("%s|%s|%s", _configurationType, _type, _display);
    }
}
