package com.zenverix.mobile.base.entities;

/**
  * @class ScreenComponentIdentity
  *
  * @brief This class houses the fields and definitions of a specific entity related to the screen component.
 */
public class ScreenComponentIdentity
{
    private final ScreenConfigurationType _config;
    private final ScreenComponentType _type;

    /**
     * @brief The ScreenComponentIdentity function is the class constructor used to create new ScreenConfigurationType
     * and ScreenComponentType objects.
     *
     * @param config the ScreenConfigurationType to be used for the object
     * @param type   the ScreenComponentType to be used for the object
     */
    public ScreenComponentIdentity(ScreenConfigurationType config, ScreenComponentType type)
    {
        // Both fields take part in equals and hashCode, so nulls are refused here rather than
        // failing later.
        if (config == null || type == null)
            throw new IllegalArgumentException("ScreenComponentIdentity fields can't be null.");

        _config = config;
        _type = type;
    }

    @Override
    public String toString()
    {
        return String.format("Config: %s, type: %s", _config.toString(), _type.toString());
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;

        // Object.equals is an identity test, so this is a fast path for the same instance.
        if (super.equals(o))
            return true;

        if (!(o instanceof ScreenComponentIdentity))
            return false;

        ScreenComponentIdentity sci = (ScreenComponentIdentity)o;

        // Enum constants are singletons, so comparing by reference is the same as comparing by
        // value.
        return _config == sci._config && _type == sci._type;
    }

    @Override
    public int hashCode()
    {
        // Combines both fields so equal identities always hash alike, as map keys need.
        final int prime = 31;
        int result = 1;
        result = prime * result + _config.hashCode();
        return prime * result + _type.hashCode();
    }
}
