/*
 * Carries one navigation request to a provider: the target (a destination or a bare coordinate),
 * whether to view or navigate, optional driving directions and route key, and the vehicle profile.
 * The vehicle profile is filled by setEquipment, which sums and maxes dimensions over the matched
 * equipment types and records the last matched type key. setCopilotEquipmentType then looks up
 * that key, so it must be called after setEquipment. Hazmat types start as an empty set rather
 * than null.
 */
package com.zenverix.mobile.amx.navigation;

import android.text.TextUtils;

import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.EnumSet;
import java.util.List;

public class NavigationInformation {
	private Coordinate _coordinate = null;
	private Destination _destination = null;
	private NavigatorAction _action = null;
	private DrivingDirection _directions = null;
	private PrimaryKey _routeKey = null;
	/**
	 * Vehicle figures stay 0 until setEquipment or the individual setters fill them.
	 */
	private double _totalWeight = 0;
	private double _totalLength = 0;
    private double _maxWidth = 0;
    private double _maxHeight = 0;
    private boolean _hasCommercialRestrictions= false;
    private boolean _hasEquipment = false;
    private String _equipmentId = "";
    private String _equipmentTypeId = "";
    /**
     * -1 means no equipment type matched; setCopilotEquipmentType skips its lookup for any
     * negative key.
     */
    private long _equipmentTypeKey = -1;
    private CopilotEquipmentType _copilotEquipmentType;
    private EnumSet<HazmatType> _hazmatTypes = EnumSet.noneOf(HazmatType.class);
    private final ILog _logger = LogManager.getLogger("NavigationInformation");

    public NavigationInformation () {
    }

	public NavigationInformation(Destination destination, NavigatorAction action) {
        this();

		_destination = destination;
		_action = action;
	}

	public void setCoordinate(Coordinate coordinate) {
		_coordinate = coordinate;
	}

	/**
	 * A set destination wins over a coordinate given to setCoordinate, so that coordinate is only
	 * used when no destination is present.
	 */
	public Coordinate getCoordinate() {
		if (getDestination() != null) {
			return getDestination().getLocation().getCoordinate();
		}

		return _coordinate;
	}

	public Destination getDestination() {
		return _destination;
	}

    public void setDestination(Destination destination) {
        _destination = destination;
    }

    public NavigatorAction getAction() {
		return _action;
	}

    public void setAction(NavigatorAction action) {
        _action = action;
    }

	public DrivingDirection getDirections() {
		return _directions;
	}

	public void setDirections(DrivingDirection directions) {
		_directions = directions;
	}

	public PrimaryKey getRouteKey() {
		return _routeKey;
	}

	public void setRouteKey(PrimaryKey routeKey) {
		_routeKey = routeKey;
	}

	public double getTotalWeight() {
		return _totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		_totalWeight = totalWeight;
	}

	public double getTotalLength() {
		return _totalLength;
	}

	public void setTotalLength(double totalLength) {
		_totalLength = totalLength;
	}

	public double getMaxWidth() {
		return _maxWidth;
	}

	public void setMaxWidth(double maxWidth) {
		_maxWidth = maxWidth;
	}

	public double getMaxHeight() {
		return _maxHeight;
	}

	public void setMaxHeight(double maxHeight) {
		_maxHeight = maxHeight;
	}

	public boolean hasCommercialRestrictions() {
		return _hasCommercialRestrictions;
	}

	public void setHasCommercialRestrictions(boolean hasCommercialRestrictions) {
		_hasCommercialRestrictions = hasCommercialRestrictions;
	}

	public boolean hasEquipment() {
		return _hasEquipment;
	}

	public String getEquipmentId() {
		return _equipmentId;
	}

    /**
     * Every derived field is reset first, so a call replaces the previous profile instead of
     * adding to it, and a null list leaves it empty with hasEquipment false. Example: two pieces
     * whose types weigh 30000 and 20000, are 40 and 25 long, and are 8 and 8.5 wide give a total
     * weight of 50000, a total length of 65 and a max width of 8.5. The equipment id comes from
     * the first piece with a non-empty id. The type id and key come from the last piece whose type
     * matched.
     */
    public void setEquipment(List<Equipment> travelEquipment, List<EquipmentType> equipmentTypes) {
        _totalWeight = 0;
        _totalLength = 0;
        _maxWidth = 0;
        _maxHeight = 0;
        _hasEquipment = false;
        _hasCommercialRestrictions = false;
        _equipmentId = "";
        _equipmentTypeId = "";
        _equipmentTypeKey = -1;

        if (travelEquipment != null) {
            for (Equipment equipment : travelEquipment) {
                if (!_hasEquipment) {
                    _hasEquipment = true;
                }

                // Keeps the first non-empty id; later pieces never replace it.
                if (TextUtils.isEmpty(_equipmentId) && !TextUtils.isEmpty(equipment.getId()))
                    _equipmentId = equipment.getId();

                // Find the equipment type for this piece of equipment. Weights and lengths add up
                // over all pieces, while width and height take the largest value found.
                for (EquipmentType equipmentType: equipmentTypes) {
                    if (equipmentType.getId().equals(equipment.getEquipmentTypeId())) {
                        _equipmentTypeId = equipmentType.getId();
                        _equipmentTypeKey = equipmentType.getKey().getValue();
                        _totalWeight += equipmentType.getWeight();
                        _totalLength += equipmentType.getLength();
                        _maxWidth = Math.max(_maxWidth, equipmentType.getWidth());
                        _maxHeight = Math.max(_maxHeight, equipmentType.getHeight());
                        // One restricted type is enough to flag the whole combination.
                        _hasCommercialRestrictions |= equipmentType.hasCommercialRestrictions();
                        // Stops at the first type with this id, so a duplicate id in the type list
                        // is never counted twice for one piece.
                        break;
                    }
                }
            }
        }

        _logger.info("Found equipment type id {" +_equipmentTypeId +"} for equipment {" + _equipmentId +"}");
	}

    public CopilotEquipmentType getCopilotEquipmentType() {
        return _copilotEquipmentType;
    }

    /**
     * Relies on _equipmentTypeKey from setEquipment; it stores a copy of the first copilot type
     * whose key matches, and logs a warning when none is set.
     */
    public void setCopilotEquipmentType(List<CopilotEquipmentType> copilotEquipmentTypes) {

        if (_equipmentTypeKey >= 0) {
            for (CopilotEquipmentType copilotEquipmentType : copilotEquipmentTypes){
                if (copilotEquipmentType.getEquipmentTypeKey() == _equipmentTypeKey) {
                    _copilotEquipmentType = new CopilotEquipmentType(copilotEquipmentType);
                    break;
                }
            }
        }

        if (_copilotEquipmentType == null) {
            _logger.warnFormat("Could not find copilot equipment type for equipmentTypeKey: %s", _equipmentTypeKey);
        }
    }

	public EnumSet<HazmatType> getHazmatTypes() {
		return _hazmatTypes;
	}

	public void setHazmatTypes(EnumSet<HazmatType> hazmatTypes) {
		_hazmatTypes = hazmatTypes;
	}

}
