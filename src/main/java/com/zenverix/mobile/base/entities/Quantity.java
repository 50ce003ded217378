/*
 * Keeps one QuantityPart per ComponentPart, each holding a value per Size, plus a QuantityType.
 * Every constructor fills all parts, so get returns null for a part only if set stored null. The
 * redelivery, reset and increment methods copy values between parts, and when one size changes the
 * other sizes are rederived from the ratios of the planned part through ratioSizeAtoB. The primary
 * size used by increment and the pre-delivery scan option come from RouteRules.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.entities.QuantityPart.Size;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Quantity
{
	private Map<ComponentPart, QuantityPart> _quantityParts;
	private QuantityType _type;
	
	/**
	 * Upper bound that increment will not let any size of a part pass.
	 */
	private static final double MAX_QUANTITY = 999999999;

	public enum ComponentPart
	{
		Planned,
		Actual,
		UnloadedForDelivery,
		Over,
		Short, 
		Damaged,
        Loaded, 
        Unloaded;
		
		/**
		 * Over, Short and Damaged; like the other helpers it builds a new EnumSet on each call, so
		 * callers may modify the result.
		 */
		public static EnumSet<ComponentPart> getOSDSet()
		{
			return EnumSet.of(ComponentPart.Over, ComponentPart.Short, ComponentPart.Damaged);
		}
		
		public static EnumSet<ComponentPart> getNonPlannedSet()
		{
		    EnumSet<ComponentPart> complementOfPlanned = EnumSet.allOf(ComponentPart.class);
		    complementOfPlanned.remove(ComponentPart.Planned);
		    return complementOfPlanned;
		}
		
		public static EnumSet<ComponentPart> getActualSet()
		{
			EnumSet<ComponentPart> actualSet = EnumSet.of(ComponentPart.Actual);
			actualSet.addAll(getOSDSet());
			return actualSet;
		}
		
		public static EnumSet<ComponentPart> getPreDeliverySet()
		{
			EnumSet<ComponentPart> preDeliverySet = EnumSet.of(ComponentPart.UnloadedForDelivery);
			preDeliverySet.addAll(getOSDSet());
			return preDeliverySet;
		}
		
		public static EnumSet<ComponentPart> getLoadedSet()
        {
            EnumSet<ComponentPart> loadedSet = EnumSet.of(ComponentPart.Loaded);
            loadedSet.addAll(getOSDSet());
            return loadedSet;
        }
		
		/**
		 * Maps Actual, UnloadedForDelivery and Loaded to a set made of that part plus Over, Short
		 * and Damaged; any other part throws InvalidParameterException.
		 */
		public static EnumSet<ComponentPart> getComponentSetForPrimaryPart(ComponentPart primaryPart)
		{
			switch(primaryPart)
			{
				case Actual:
					return getActualSet();
				case UnloadedForDelivery:
					return getPreDeliverySet();
                case Loaded:
                    return getLoadedSet();
				default:
					throw new InvalidParameterException("Primary part does not have associated set");
			}
		}
		
		public static EnumSet<ComponentPart> getPrimaryPartSet()
		{
			EnumSet<ComponentPart> primaryPart = EnumSet.of(ComponentPart.Actual);
			primaryPart.add(ComponentPart.Loaded);
			primaryPart.add(ComponentPart.Unloaded);
			primaryPart.add(ComponentPart.UnloadedForDelivery);
			return primaryPart;
		}
	}
	
	public Quantity() 
	{
		this(QuantityType.None);
	}

	public Quantity(QuantityType type)
	{
		_type = type;
		
		// An empty QuantityPart goes under every ComponentPart so that later get calls find a part
		// for each key.
		_quantityParts = new HashMap<Quantity.ComponentPart, QuantityPart>();
		for (ComponentPart quantityPartName : ComponentPart.values())
		{
			_quantityParts.put(quantityPartName, new QuantityPart());
		}
	}
	
	/**
	 * Stores a new QuantityPart built from each source part rather than the source's own objects,
	 * then removes the planned reason code from the copy.
	 */
	public Quantity(Quantity copyFrom)
	{
	    this(copyFrom._type);
		for (ComponentPart quantityPartName : ComponentPart.values())
		{
			set(quantityPartName, new QuantityPart(copyFrom.get(quantityPartName)));
		}
		
		get(ComponentPart.Planned).setReasonCode(null);
	}
	
	public QuantityPart get(ComponentPart quantityPart)
	{
		return _quantityParts.get(quantityPart);
	}
	
	public void set(ComponentPart quantityPart, QuantityPart quantitySize)
	{
		_quantityParts.put(quantityPart, quantitySize);
	}

	/**
	 * Adds the other quantity's values into this one, part by part and size by size. The type is
	 * merged only when planned values are combined: None takes the other type, and two different
	 * non-None types become Both; e.g. None with T gives T, and T with None stays T.
	 */
	public void combine(Quantity quantity, boolean combinePlanned)
	{
		if (combinePlanned)
		{
			if (_type == QuantityType.None)
			{
				_type = quantity._type;
			}
			else if ((quantity._type != QuantityType.None) && (_type != quantity._type))
			{
				_type = QuantityType.Both;
			}
		}
		
		for (ComponentPart part : ComponentPart.values())
		{
			// Skipping Planned keeps this quantity's planned values when only the non-planned
			// amounts are summed.
			if (part == ComponentPart.Planned && !combinePlanned)
			{
				continue;
			}
		
			QuantityPart thisQuantity = get(part);
			QuantityPart thatQuantity = quantity.get(part);
			
			for (Size size : Size.values())
			{
				thisQuantity.set(size, thisQuantity.get(size) +  thatQuantity.get(size));
			}
		}
	}
	
	/**
	 * Copies planned into actual for every size, empties Over, Short and Damaged, and removes the
	 * reason codes of actual and of those three parts.
	 */
	public void setAsPlanned()
	{
		QuantityPart actual = get(ComponentPart.Actual);
		QuantityPart planned = get(ComponentPart.Planned);

		for (Size size : Size.values())
		{
			actual.set(size, planned.get(size));
			
			for (ComponentPart osdPart : ComponentPart.getOSDSet())
			{
				get(osdPart).clear(size);
			}
		}
		
		actual.setReasonCode(null);
		
		for (ComponentPart osdPart : ComponentPart.getOSDSet())
		{
			get(osdPart).setReasonCode(null);
		}
	}
	
	/**
	 * Actual takes both the values and the reason code of UnloadedForDelivery.
	 */
	public void setActualToUnloadedForDelivery()
	{
		QuantityPart actual = get(ComponentPart.Actual);
		QuantityPart unloadedForDelivery = get(ComponentPart.UnloadedForDelivery);

		for (Size size : Size.values())
		{
			actual.set(size, unloadedForDelivery.get(size));
		}
		
		actual.setReasonCode(unloadedForDelivery.getReasonCode());
	}
	
	/**
	 * Only values are copied here; actual keeps its own reason code.
	 */
	public void setActualToLoaded()
	{
	    QuantityPart actual = get(ComponentPart.Actual);
	    QuantityPart loaded = get(ComponentPart.Loaded);
	    
	    for (Size size : Size.values())
	    {
	        actual.set(size, loaded.get(size));
	    }
	}
	
	/**
	 * Takes actual plus damaged off planned and loaded, never going below 0, then sets actual to
	 * what remains if accepted or empties it otherwise. The ratios are read from planned before
	 * any change; e.g. planned One=10, Two=20, actual One=3, damaged One=1 with
	 * wasSizeOneQuantityChanged gives planned One=6 and Two=6*2=12.
	 */
	public void updateForRedeliver(boolean wasAccepted, boolean wasSizeOneQuantityChanged)
    {
        QuantityPart planned = get(ComponentPart.Planned);
        QuantityPart actual = get(ComponentPart.Actual);
        QuantityPart loaded = get(ComponentPart.Loaded);
        QuantityPart damaged = get(ComponentPart.Damaged);
        QuantityPart unloadedForDelivery = get(ComponentPart.UnloadedForDelivery);
        
        double sizeTwoSizeOneRatio= ratioSizeAtoB(Size.Two, Size.One);
        double sizeThreeSizeOneRatio= ratioSizeAtoB(Size.Three, Size.One);
        
        // Only size One is reduced directly here; the other sizes of planned and loaded are
        // rederived from it with the ratios taken above.
        if (wasSizeOneQuantityChanged)
        {
            double deductFromSizeOneOnly = actual.get(Size.One) + damaged.get(Size.One);
            planned.set(Size.One, Math.max(planned.get(Size.One) - deductFromSizeOneOnly, 0));
            loaded.set(Size.One, Math.max(loaded.get(Size.One) - deductFromSizeOneOnly, 0));
        
            // Update loaded and planned to reflect size change in ratio of primary size also
            planned.set(Size.Two, planned.get(Size.One) * sizeTwoSizeOneRatio);
            planned.set(Size.Three, planned.get(Size.One) * sizeThreeSizeOneRatio);
            loaded.set(Size.Two, loaded.get(Size.One) * sizeTwoSizeOneRatio);
            loaded.set(Size.Three, loaded.get(Size.One) * sizeThreeSizeOneRatio);
        }
        
        for (Size size : Size.values())
        {
            if (!wasSizeOneQuantityChanged)
            {
                // For each size the deduction runs before actual for that size is overwritten
                // below, so it uses the old actual value.
                double deductedFromPlaneedAngLoaded = actual.get(size) + damaged.get(size);
                planned.set(size,  Math.max(planned.get(size) - deductedFromPlaneedAngLoaded, 0));
                loaded.set(size,  Math.max(loaded.get(size) - deductedFromPlaneedAngLoaded, 0));
            }
            if (wasAccepted)
            {
                actual.set(size, planned.get(size));
                
                // UnloadedForDelivery follows the new actual only when RouteRules reports
                // pre-delivery scan enabled; when not accepted it is cleared either way.
                if (RouteRules.isPreDeliveryScanEnabled())
                {
                    unloadedForDelivery.set(size, planned.get(size));
                }
            }
            else
            {
                actual.clear(size);
                unloadedForDelivery.clear(size);
            }
        }
        // Reason codes and all Over, Short and Damaged values are removed in every case.
        actual.setReasonCode(null);
        unloadedForDelivery.setReasonCode(null);
        
        for (ComponentPart osdPart : ComponentPart.getOSDSet())
        {
            get(osdPart).clear(true); 
        }
    }
	
	/**
	 * With a primary size change, loaded size One becomes exactly actual plus damaged, not an
	 * addition to the old loaded value, and the other sizes follow planned's ratios; e.g. actual
	 * One=3, damaged One=1 and a Two/One ratio of 2 give loaded One=4, Two=8. Otherwise each size
	 * of loaded drops by actual plus damaged, floored at 0.
	 */
	public void adjustLoadedForRedelivery(boolean wasPrimarySizeChanged)
	{
	    QuantityPart actual = get(ComponentPart.Actual);
        QuantityPart loaded = get(ComponentPart.Loaded);
        QuantityPart damaged = get(ComponentPart.Damaged);
        
        double sizeTwoSizeOneRatio= ratioSizeAtoB(Size.Two, Size.One);
        double sizeThreeSizeOneRatio= ratioSizeAtoB(Size.Three, Size.One);
	    
	    if (wasPrimarySizeChanged)
	    {
	        double quantityToAddToLoaded = actual.get(Size.One) + damaged.get(Size.One);
	        loaded.set(Size.One, quantityToAddToLoaded);
	        
            // Update ratios for primary size also
            loaded.set(Size.Two, loaded.get(Size.One) * sizeTwoSizeOneRatio);
            loaded.set(Size.Three, loaded.get(Size.One) * sizeThreeSizeOneRatio);
        }
        else
        {
            for (Size size : Size.values())
            {
                double quantityToDeductFromLoaded = actual.get(size) + damaged.get(size);
                loaded.set(size, Math.max(loaded.get(size) - quantityToDeductFromLoaded, 0));
            }
        }
	}
	
	/**
	 * Adds 1 to the primary size given by RouteRules.getUnitOfService and rederives the other two
	 * sizes from planned ratios. Returns false and changes nothing when the primary value already
	 * equals MAX_QUANTITY or when any derived size would exceed it.
	 */
	public boolean increment(ComponentPart part)
	{
	    boolean wasIncremented = true;
	    
	    QuantityPart partToIncrement = get(part);
	    Size primarySize = RouteRules.getUnitOfService();
	    
	    List<Size> otherSizes = new ArrayList<Size>();
	    switch(primarySize)
	    {
	        case One:
	            otherSizes.add(Size.Two);
	            otherSizes.add(Size.Three);
	            break;
	            
            case Two:
                otherSizes.add(Size.One);
                otherSizes.add(Size.Three);
                break;
                
            case Three:
                otherSizes.add(Size.One);
                otherSizes.add(Size.Two);
                break;
	    }
	    
	    if (partToIncrement.get(primarySize) == MAX_QUANTITY)
	    {
	        wasIncremented = false;
	    }
	    else
	    {
    	    //  Check to make sure not at max value for any related quantity value
	        for (Size otherSize : otherSizes)
	        {
	            // E.g. with planned One=1 and Two=12, raising One from 83333333 to 83333334 would
	            // give Two=1000000008, above the limit, so nothing changes.
	            if ((partToIncrement.get(primarySize) + 1) * ratioSizeAtoB(otherSize, primarySize) > MAX_QUANTITY)
	            {
	                wasIncremented = false;
	                break;
	            }
	        }
	    }
	    
	    if (wasIncremented)
	    {
	        partToIncrement.set(primarySize, partToIncrement.get(primarySize) + 1);
	       //  Auto update quantity for related sizes
	        for (Size otherSize : otherSizes)
	        {
	            // If planned holds 0 for the primary size the ratio is 0, so the other sizes
	            // become 0.
	            partToIncrement.set(otherSize, partToIncrement.get(primarySize) * ratioSizeAtoB(otherSize, primarySize));
	        }
	    }
	    
	    return wasIncremented;
	}
	
	/**
	 * Empties Actual, Over, Short and Damaged together with their reason codes, then, if asked,
	 * refills actual from planned.
	 */
	public void clearForRedeliver(boolean useOriginalQuantities)
	{
		clearActuals();
		if (useOriginalQuantities)
		{
			QuantityPart actual = get(ComponentPart.Actual);
			QuantityPart planned = get(ComponentPart.Planned);
			
			for (Size size : Size.values())
			{
				actual.set(size, planned.get(size));
			}
		}
	}
	
	/**
	 * Clears every part, or every part except Planned when clearPlanned is false.
	 */
	public void clear(boolean clearPlanned)
	{
	    EnumSet<ComponentPart> componentPartsToClear = EnumSet.allOf(ComponentPart.class);
	    
		if (!clearPlanned)
		{
			componentPartsToClear.remove(ComponentPart.Planned);
		}
		
		clear(componentPartsToClear);
	}
	
	public void clearActuals()
	{
		clear(ComponentPart.getActualSet());
	}
	
	public void clearUnloadedForDelivery()
	{
		clear(ComponentPart.getPreDeliverySet());
	}

	/**
	 * Both the values and the reason code of each listed part are cleared.
	 */
	private void clear(EnumSet<ComponentPart> parts)
	{
		for (ComponentPart part : parts)
		{
			get(part).clear(true);
			get(part).setReasonCode(null);
		}
	}
	
	public void set(ComponentPart part, Size size, Double value)
	{
		get(part).set(size,  value);
	}

	/**
	 * Loaded becomes a copy of planned, or 0 for every size.
	 */
	public void resetLoaded(boolean useOriginalQuantities)
	{
	    QuantityPart loaded = get(ComponentPart.Loaded);
	    QuantityPart planned = get(ComponentPart.Planned);
	    
	    for (Size size : Size.values())
	    {
	        loaded.set(size, useOriginalQuantities ? planned.get(size) : 0.0D);
	    }
	}
	
	public void resetUnloadedForDelivery(boolean useOriginalQuantities)
	{
	    QuantityPart unloadedForDelivery = get(ComponentPart.UnloadedForDelivery);
	    QuantityPart planned = get(ComponentPart.Planned);
	    QuantityPart loaded = get(ComponentPart.Loaded);

	    for (Size size : Size.values())
	    {
	        // Planned is the source unless planned is empty while loaded is not, in which case
	        // loaded is used; the test does not depend on size, so one source serves every size.
	        if (!planned.isEmpty() || loaded.isEmpty())
	        {
	            unloadedForDelivery.set(size, useOriginalQuantities ? planned.get(size) : 0.0D);
	        }
	        else
	        {
	            unloadedForDelivery.set(size, useOriginalQuantities ? loaded.get(size) : 0.0D);
	        }
	    }
	}
	
	public void setReasonCode(ComponentPart part, QuantityReasonCode reasonCode)
	{
		get(part).setReasonCode(reasonCode);
	}

	public QuantityType getType()
	{
		return _type;
	}
	
	public void setType(QuantityType type)
	{
		_type = type;
	}

	/**
	 * A null part, possible only through set, counts as empty.
	 */
	public boolean isEmpty()
	{
		for (ComponentPart part : ComponentPart.values())
        {
		    if (get(part) != null && get(part).isEmpty() == false)
		    {
                return false;
		    }
		}
		return true;
	}
	
	public boolean hasReasonCode()
	{	
		for (ComponentPart part : ComponentPart.values())
		{
		    if (get(part) != null && get(part).getReasonCode() != null)
		    {
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * True when any of Over, Short or Damaged holds a non-empty value.
	 */
	public boolean hasOSD()
	{
		for (ComponentPart part : ComponentPart.getOSDSet())
		{
		    if (get(part) != null && get(part).isEmpty() == false)
		    {
		        return true;
		    }
		}
		return false;
	}

	/**
	 * Combines each part's hash in enum order and then the type, the same fields equals compares.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		for (ComponentPart part : ComponentPart.values())
		{
			QuantityPart quantity = get(part);
			result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
		}
		result = prime * result + ((_type == null) ? 0 : _type.hashCode());
		return result;
	}

	/**
	 * Equal when every part compares equal in enum order and the types match, a null type matching
	 * only a null type.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		if (!(object instanceof Quantity))
			return false;
		Quantity thatQuantity = (Quantity) object;
		
		for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
		{
			if (this.get(part) == null && thatQuantity.get(part) != null)
			{
				return false;
			}
			if (!this.get(part).equals(thatQuantity.get(part)))
			{
				return false;
			}
		}
		
		if (_type == null)
		{
			if (thatQuantity._type != null)
			{
				return false;
			}
		}
		else if (!_type.equals(thatQuantity._type))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		String quantityString = "Quantity [_type=" + _type;
		for (ComponentPart part : ComponentPart.values())
		{
			quantityString += ", " + part.name() + "=" + get(part);
		}
		quantityString += "]";
		return quantityString;
	}

	/**
	 * Divides planned sizeA by planned sizeB, returning 0 when planned sizeB is 0; e.g. planned
	 * One=4, Two=10 gives ratioSizeAtoB(Two, One)=2.5.
	 */
	private double ratioSizeAtoB(Size sizeA, Size sizeB)
    {
        double ratio = 0;
        
        QuantityPart planned = get(ComponentPart.Planned);
        
        if (planned.get(sizeB) != 0)
        {
            ratio = planned.get(sizeA) / planned.get(sizeB);
        }
        return ratio;
    }
}
