/*
 * Wraps a list of print templates with an updated flag and computes one hash for the whole list by
 * combining the hash of each template.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PrintTemplateList implements IHashable{
	private boolean _isUpdated;
    private List<PrintTemplate> _list;
    
    
    public PrintTemplateList()
    {
        _list = new ArrayList<PrintTemplate>();
		_isUpdated = false;
    		
    }
    
 
    public PrintTemplateList(List<PrintTemplate> list, boolean updated) {
    	_list = new ArrayList<PrintTemplate>();
    	_isUpdated = updated;
    	// Keeps the caller's list object itself, so later changes made through either reference
    	// are seen by both.
    	_list = list;
    }
   
	public boolean isUpdated() {
		return _isUpdated;
	}

	public void setIsUpdated(boolean updated) {
		_isUpdated = updated;
	}

	public List<PrintTemplate> getList() {
		return _list;
	}
	
	public void setList(List<PrintTemplate> list) {
		_list = list;
	}
	
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException,
		NoSuchAlgorithmException {
		// Starts from the hash of an empty string and XORs every template's hash bytes into it, so
		// the order of the list does not change the result and two equal template hashes cancel
		// each other out.
		PlatformIndependentHash listHash = PlatformIndependentHash.create("");

		for(PrintTemplate printT: getList())
		{	
	        PlatformIndependentHash hash = printT.getHash();
	
	        for (int i = 0; i < listHash.getValue().length; i++){
	            listHash.getValue()[i] ^= hash.getValue()[i];	
			}
		}

        return listHash;
	}  
   
}
