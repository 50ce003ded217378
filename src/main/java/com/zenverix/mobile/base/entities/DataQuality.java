package com.zenverix.mobile.base.entities;

/**
 * Classifies the source or quality of a captured value.
 */
public enum DataQuality {
	Unknown(0),

	// Projections
    AssumedFromProjection(10),
    AssumedFromProjectionSparse(11),

    // Manually entered
    DriverEntered(20),
    DispatcherEntered(30),

	// Automated system
    AutoCaptured(40),
	ComplianceSystem(41),
	
	// Automated bulk entry
	AutoCapturedGroup(45),

    // Computed from location
    GeoComputed(50),
    GeoComputedSparse(51),
    GeoComputedCluster(60),
    
    TimeCaptured(70),

    Mixed(99);
    
    /**
     * These numbers are the values that toInteger and fromInteger convert to and from, so changing
     * one changes how every stored value is read back.
     */
    private int _value;

    /**
     * @return Stable integer value of this quality
     */
    public int toInteger(){
    	return _value;
    }
    
    /**
     * Returns Unknown for any number not listed, so an unrecognised stored value reads back as
     * Unknown rather than failing. A new constant needs its own case here as well, or it will read
     * back as Unknown.
     */
    public static DataQuality fromInteger(int value) {
        switch(value) {
            case 0: return Unknown;
            
            // Projections
        	case 10: return AssumedFromProjection;

        	// Automated
        	case 40: return AutoCaptured;
        	case 41: return ComplianceSystem;
        	case 50: return GeoComputed;
        	case 60: return GeoComputedCluster;

            //Manually entered
            case 20: return DriverEntered;
            case 30: return DispatcherEntered;

            case 51: return GeoComputedSparse;
            case 11: return  AssumedFromProjectionSparse;
            case 45: return AutoCapturedGroup;
            
            case 70: return TimeCaptured;

            case 99: return Mixed;
            default: return Unknown;
        }
    }
    
    private DataQuality(int value) {
    	_value = value;
    }
}
