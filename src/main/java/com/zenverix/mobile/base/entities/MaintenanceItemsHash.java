/*
 * Holds one PlatformIndependentHash per kind of maintenance list, so two snapshots of maintenance
 * data can be compared field by field through equals. An instance is built in one of three ways:
 * from a MaintenanceItems by asking each list for its hash, by filling every field with a hash
 * created from an empty string, or by copying another instance. The hashing calls can throw
 * encoding or algorithm exceptions. Each of the two hashing constructors catches and logs them
 * instead of throwing, so a failed build still returns an object, with the fields that were not
 * yet reached left null. Every field also has a plain getter and setter that store and return
 * references as given.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Generate hashes for all types of maintenancetype items.
 */
public class MaintenanceItemsHash
{
    /* Logger declaration */
    private static final ILog _logger = LogManager.getLogger("MaintenanceItemsHash");
    
    /**
     * Fifteen hash fields, one per maintenance list. Any of them may be null after a failed
     * construction, and equals treats null as matching only null.
     */
    private PlatformIndependentHash _stopCancelCodesHash;
    private PlatformIndependentHash _quantityReasonCodesHash;
    private PlatformIndependentHash _undeliverableStopCodesHash;
    private PlatformIndependentHash _delayReasonCodesHash;
    private PlatformIndependentHash _breakReasonCodesHash;
    private PlatformIndependentHash _surveysHash;
    private PlatformIndependentHash _cannedTextMessagesHash;
    private PlatformIndependentHash _printTemplatesHash;
    private PlatformIndependentHash _equipmentTypesHash;
    private PlatformIndependentHash _skuListHash;
    private PlatformIndependentHash _screenComponentsHash;
    private PlatformIndependentHash _textAliasesHash;
    private PlatformIndependentHash _routeTenderReasonCodesHash;
    private PlatformIndependentHash _routeOptimizationRejectionReasonCodesHash;
    private PlatformIndependentHash _orderCancelReasonCodesHash;

    /**
     * Builds the hash set from the lists in the given maintenance items.
     */
    public MaintenanceItemsHash(MaintenanceItems maintItems)
    {
        // The setters run in a fixed order inside one try block. If any getHash call throws, the
        // fields already set keep their hashes and every later field stays null. For example, a
        // failure on the surveys list leaves the five reason-code fields before it set and the
        // remaining ten null. maintItems and each list it returns must be non-null, because a
        // NullPointerException is not caught and leaves the constructor.
        try
        {
            // Each list supplies its own hash through getHash. The object keeps only the returned
            // hash object, not the list, so later changes to a list are not reflected until a new
            // instance is built.
            setStopCancelCodesHash(maintItems.getStopCancelCodes().getHash());
            setQuantityReasonCodesHash(maintItems.getQuantityReasonCodes().getHash());
            setUndeliverableStopCodesHash(maintItems.getUndeliverableStopCodes().getHash());
            setDelayReasonCodesHash(maintItems.getDelayReasonCodes().getHash());
            setBreakReasonCodesHash(maintItems.getBreakReasonCodes().getHash());
            setSurveysHash(maintItems.getSurveys().getHash());
            setCannedTextMessagesHash(maintItems.getCannedTextMessages().getHash());
            setPrintTemplatesHash(maintItems.getPrintTemplateList().getHash());
            setEquipmentTypesHash(maintItems.getEquipmentTypeList().getHash());
            setSkuListHash(maintItems.getSkuList().getHash());
            setScreenComponentsHash(maintItems.getScreenComponentList().getHash());
            setTextAliasesHash(maintItems.getTextAliasList().getHash());
            setRouteTenderReasonCodesHash(maintItems.getRouteTenderReasonCodes().getHash());
            setRouteOptimizationRejectionReasonCodesHash(maintItems.getRouteOptimizationRejectionReasonCodes().getHash());
            setOrderCancelReasonCodesHash(maintItems.getOrderCancelReasonCodes().getHash());
        }
        catch (UnsupportedEncodingException e)
        {
            // The exception is logged and not rethrown, so the constructor still completes
            // normally.
            _logger.error("MaintenanceItemsHash", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            _logger.error("MaintenanceItemsHash", e);
        }
        
    } 
    
    /**
     * Default constructor for creating an empty or default hash
    */
    public MaintenanceItemsHash()
    {
        // Gives each field its own hash object created from the same empty-string input, so no
        // field stays null unless create throws. The break-reason field is set first, so a failure
        // on the very first call leaves all fifteen fields null.
        try
        {
            setBreakReasonCodesHash(PlatformIndependentHash.create(""));
            setStopCancelCodesHash(PlatformIndependentHash.create(""));
            setQuantityReasonCodesHash(PlatformIndependentHash.create(""));
            setUndeliverableStopCodesHash(PlatformIndependentHash.create(""));
            setDelayReasonCodesHash(PlatformIndependentHash.create(""));
            setSurveysHash(PlatformIndependentHash.create(""));
            setCannedTextMessagesHash(PlatformIndependentHash.create(""));
            setPrintTemplatesHash(PlatformIndependentHash.create(""));
            setEquipmentTypesHash(PlatformIndependentHash.create(""));
            setSkuListHash(PlatformIndependentHash.create(""));
            setScreenComponentsHash(PlatformIndependentHash.create(""));
            setTextAliasesHash(PlatformIndependentHash.create(""));
            setRouteTenderReasonCodesHash(PlatformIndependentHash.create(""));
            setRouteOptimizationRejectionReasonCodesHash(PlatformIndependentHash.create(""));
            setOrderCancelReasonCodesHash(PlatformIndependentHash.create(""));
        }
        catch(UnsupportedEncodingException e)
        {
            _logger.error("MaintenanceItemsHash", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            _logger.error("MaintenanceItemsHash", e);
        }       
    }
    
    /**
     * Copy constructor
     * @param hash Existing hash of its type to copy.
     */
    public MaintenanceItemsHash(MaintenanceItemsHash hash)
    {        
        // Copies references, not hash contents, so the new instance points at the same
        // PlatformIndependentHash objects as the source. Replacing a field later through a setter
        // on one instance does not affect the other. A null argument throws NullPointerException
        // at the first getter call.
        _stopCancelCodesHash = hash.getStopCancelCodesHash();
        _quantityReasonCodesHash = hash.getQuantityReasonCodesHash();            
        _undeliverableStopCodesHash = hash.getUndeliverableStopCodesHash();            
        _delayReasonCodesHash = hash.getDelayReasonCodesHash();          
        _breakReasonCodesHash = hash.getBreakReasonCodesHash();
        _surveysHash = hash.getSurveysHash();
        _cannedTextMessagesHash = hash.getCannedTextMessagesHash();            
        _printTemplatesHash = hash.getPrintTemplatesHash();            
        _equipmentTypesHash = hash.getEquipmentTypesHash();            
        _skuListHash = hash.getSkuListHash();            
        _screenComponentsHash = hash.getScreenComponentsHash();
        _textAliasesHash = hash.getTextAliasesHash();
        _routeTenderReasonCodesHash = hash.getRouteTenderReasonCodesHash();
        _routeOptimizationRejectionReasonCodesHash = hash.getRouteOptimizationRejectionReasonCodesHash();
        _orderCancelReasonCodesHash = hash.getOrderCancelReasonCodesHash();
    }
    
    /**
     * Each getter returns the stored reference as is, which may be null after a failed
     * construction or after a setter was given null.
     */
    public PlatformIndependentHash getStopCancelCodesHash() 
    {
        return _stopCancelCodesHash;
    }    
    /**
     * Setters take null without any check; equals then matches this field only against another
     * null.
     */
    public void setStopCancelCodesHash(PlatformIndependentHash stopCancelCodesHash) 
    {
        _stopCancelCodesHash = stopCancelCodesHash;
    }

    public PlatformIndependentHash getQuantityReasonCodesHash() 
    {
        return _quantityReasonCodesHash;
    }    
    public void setQuantityReasonCodesHash(PlatformIndependentHash quantityReasonCodesHash) 
    {
        _quantityReasonCodesHash = quantityReasonCodesHash;
    }  
    
    public PlatformIndependentHash getUndeliverableStopCodesHash() 
    {
        return _undeliverableStopCodesHash;
    }
    public void setUndeliverableStopCodesHash(PlatformIndependentHash undeliverableStopCodesHash) 
    {
        _undeliverableStopCodesHash = undeliverableStopCodesHash;
    }

    public PlatformIndependentHash getSurveysHash() 
    {
        return _surveysHash;
    }
    public void setSurveysHash(PlatformIndependentHash surveysHash) 
    {
        _surveysHash = surveysHash;
    }
    
    public PlatformIndependentHash getCannedTextMessagesHash() 
    {
        return _cannedTextMessagesHash;
    }
    public void setCannedTextMessagesHash(PlatformIndependentHash cannedTextMessagesHash) 
    {
        this._cannedTextMessagesHash = cannedTextMessagesHash;
    }

    public PlatformIndependentHash getPrintTemplatesHash() 
    {
        return _printTemplatesHash;
    }
    public void setPrintTemplatesHash(PlatformIndependentHash printTemplatesHash) 
    {
        this._printTemplatesHash = printTemplatesHash;
    }

    public PlatformIndependentHash getEquipmentTypesHash() 
    {
        return _equipmentTypesHash;
    }
    public void setEquipmentTypesHash(PlatformIndependentHash equipmentTypesHash) 
    {
        this._equipmentTypesHash = equipmentTypesHash;
    }

    public PlatformIndependentHash getDelayReasonCodesHash() 
    {
        return _delayReasonCodesHash;
    }
    public void setDelayReasonCodesHash(PlatformIndependentHash delayReasonCodesHash) 
    {
        this._delayReasonCodesHash = delayReasonCodesHash;
    }
    
    public PlatformIndependentHash getBreakReasonCodesHash() 
    {
        return _breakReasonCodesHash;
    }
    public void setBreakReasonCodesHash(PlatformIndependentHash breakReasonCodesHash) 
    {
        this._breakReasonCodesHash = breakReasonCodesHash;
    }

    public PlatformIndependentHash getSkuListHash() 
    {
        return _skuListHash;
    }

    public void setSkuListHash(PlatformIndependentHash skuListHash) 
    {
        this._skuListHash = skuListHash;
    }

    public PlatformIndependentHash getScreenComponentsHash() 
    {
        return _screenComponentsHash;
    }

    public void setScreenComponentsHash(PlatformIndependentHash screenComponentsHash) 
    {
        this._screenComponentsHash = screenComponentsHash;
    }

    public PlatformIndependentHash getTextAliasesHash() 
    {
        return _textAliasesHash;
    }

    public void setTextAliasesHash(PlatformIndependentHash textAliasesHash)
    {
        this._textAliasesHash = textAliasesHash;
    }

    public PlatformIndependentHash getRouteTenderReasonCodesHash()
    {
        return _routeTenderReasonCodesHash;
    }
    public void setRouteTenderReasonCodesHash(PlatformIndependentHash routeTenderReasonCodesHash)
    {
        this._routeTenderReasonCodesHash = routeTenderReasonCodesHash;
    }

    public PlatformIndependentHash getRouteOptimizationRejectionReasonCodesHash()
    {
        return _routeOptimizationRejectionReasonCodesHash;
    }
    public void setRouteOptimizationRejectionReasonCodesHash(PlatformIndependentHash routeOptimizationRejectionReasonCodesHash)
    {
        this._routeOptimizationRejectionReasonCodesHash = routeOptimizationRejectionReasonCodesHash;
    }         
    
    public PlatformIndependentHash getOrderCancelReasonCodesHash() 
    {
        return _orderCancelReasonCodesHash;
    }    
    public void setOrderCancelReasonCodesHash(PlatformIndependentHash orderCancelReasonCodesHash) 
    {
        _orderCancelReasonCodesHash = orderCancelReasonCodesHash;
    }

    /**
     * Two instances are equal only when they have the same runtime class and all fifteen fields
     * match pairwise, with PlatformIndependentHash.equals deciding for non-null fields. The checks
     * return false at the first mismatch, so their order affects only how soon a difference is
     * found, not the result.
     */
    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj) 
        {
            return true;
        }
        // Because of the getClass comparison, an instance of a subclass is never equal to a plain
        // MaintenanceItemsHash, even with identical fields.
        if ((obj == null) || (getClass() != obj.getClass())) 
        {
            return false;
        }
        
        MaintenanceItemsHash other = (MaintenanceItemsHash)obj;
        
        // This null-safe pattern is used for every field. When this side is null, the pair matches
        // only if the other side is also null; otherwise the non-null hash's equals decides.
        if(_stopCancelCodesHash != null ? !_stopCancelCodesHash.equals(other._stopCancelCodesHash) 
            : other._stopCancelCodesHash != null)
        {
            return false;
        }
        
        if(_quantityReasonCodesHash != null ? !_quantityReasonCodesHash.equals(other._quantityReasonCodesHash) 
            : other._quantityReasonCodesHash != null)
        {
            return false;
        }
        
        if(_undeliverableStopCodesHash != null ? !_undeliverableStopCodesHash.equals(other._undeliverableStopCodesHash) 
            : other._undeliverableStopCodesHash != null)
        {
            return false;
        }
        
        if(_delayReasonCodesHash != null ? !_delayReasonCodesHash.equals(other._delayReasonCodesHash) 
            : other._delayReasonCodesHash != null)
        {
            return false;
        }

        if(_breakReasonCodesHash != null ? !_breakReasonCodesHash.equals(other._breakReasonCodesHash) 
            : other._breakReasonCodesHash != null)
        {
            return false;
        }

        // The checks do not follow the declaration order, but every field is covered once: the
        // route reason codes and the remaining lists below, and text aliases last.
        if(_routeTenderReasonCodesHash != null ? !_routeTenderReasonCodesHash.equals(other._routeTenderReasonCodesHash)
                : other._routeTenderReasonCodesHash != null)
        {
            return false;
        }

        if(_routeOptimizationRejectionReasonCodesHash != null
                ? !_routeOptimizationRejectionReasonCodesHash.equals(other._routeOptimizationRejectionReasonCodesHash)
                : other._routeOptimizationRejectionReasonCodesHash != null)
        {
            return false;
        }

        if(_surveysHash != null ? !_surveysHash.equals(other._surveysHash) 
                : other._surveysHash != null)
            {
                return false;
            }
        
        if(_cannedTextMessagesHash != null ? !_cannedTextMessagesHash.equals(other._cannedTextMessagesHash) 
                : other._cannedTextMessagesHash != null)
            {
                return false;
            }
        
        if(_printTemplatesHash != null ? !_printTemplatesHash.equals(other._printTemplatesHash) 
                : other._printTemplatesHash != null)
            {
                return false;
            }

        if(_equipmentTypesHash != null ? !_equipmentTypesHash.equals(other._equipmentTypesHash) 
                : other._equipmentTypesHash != null)
            {
                return false;
            }
        
        if(_skuListHash != null ? !_skuListHash.equals(other._skuListHash) 
                : other._skuListHash != null)
            {
                return false;
            }
        
        if(_screenComponentsHash != null ? !_screenComponentsHash.equals(other._screenComponentsHash) 
                : other._screenComponentsHash != null)
            {
                return false;
            }
        
        if(_orderCancelReasonCodesHash != null ? !_orderCancelReasonCodesHash.equals(other._orderCancelReasonCodesHash) 
                : other._orderCancelReasonCodesHash != null)
            {
                return false;
            }
        
        // Text aliases is the last field checked, so its comparison result is returned directly
        // rather than falling through to a final true.
        return (_textAliasesHash != null) ? _textAliasesHash.equals(other._textAliasesHash) : other._textAliasesHash == null;
    }    
}
