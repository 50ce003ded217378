/*
 * Queries a DPL printer over a connection and splits the raw reply into name/value pairs keyed by
 * parameter name. queryPrinter hands off to update, which clears the read buffer, writes the
 * query, waits, reads, and passes the text on to update(String). querySettings drops everything up
 * to the response header and then parses in one of three ways. If m_Names holds an empty-string
 * name, the whole remainder becomes one value. If m_Query is empty, the reply is read as a module
 * and font listing; otherwise it is read as a semicolon-separated list. Only names found in
 * m_Names are kept, a repeated name throws IllegalStateException, and wireless replies also set
 * m_moduleType.
 */
package welvatro.printer.configuration.dpl;

import welvatro.connection.ConnectionBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class PrinterState_DPL extends PrinterData_DPL 
{
	/**
	 * Does nothing beyond calling update with the same connection and timeout, so both entry
	 * points behave the same.
	 */
	public void queryPrinter(ConnectionBase conn, int timeout)
																throws Exception
	{
		update(conn, timeout);
	}

	/**
	 * Sends the query to the printer and parses the response.
	 */
	public void update(ConnectionBase conn, int timeout)
																throws Exception
	{
		// Clearing first drops bytes left over from earlier exchanges, so the read below only sees
		// the reply to this query.
		conn.clearReadBuffer();
		conn.write(this.getQuery());
		// This fixed 800 ms pause blocks the calling thread and gives the printer time to start
		// answering before the read begins.
		Thread.sleep(800);
		// The timeout is passed through unchanged, and whatever text arrives is handed whole to
		// update(String) for parsing.
		String s = conn.read("", timeout);
		update(s);
	}

    /**
     * Convert single-line printer settings into a name/value pair
     */
	@Override
    protected HashMap<String, NameValue> querySettings(String line)
                                                                              throws IllegalStateException
    {
        // A fresh map is built on every call, so pairs from an earlier reply never carry over.
        HashMap<String, NameValue> retval = new HashMap<String, NameValue>();

        int startIndex = line.indexOf(m_QueryResponseHeader);
        // A reply without the header yields an empty map rather than an exception.
        if (startIndex == -1)
        {
            return retval;
        }

       // Keeps only the text after the first header occurrence; with header "HDR", the line
       // "xxHDRabc" becomes "abc".
       line = line.substring(startIndex + m_QueryResponseHeader.length());

       // When a name is registered as the empty string, the whole remainder is stored under it
       // unsplit and no other parsing is done.
       if (m_Names.containsKey(""))
       {
    	   NameValue nvp = new NameValue("", line);
    	   retval.put(nvp.getName(), nvp);
    	   return retval;
       }
       
        if (m_Query.equals(""))
        {
            // Text before the first "Module: " is discarded. If that marker is absent, nothing is
            // parsed and the map stays empty.
            startIndex = line.indexOf("Module: ");
            if (startIndex != -1)
            {
                line = line.substring(startIndex + ("Module: ").length());
                // The font section must follow the modules; without the "INTERNAL FONTS:\r"
                // marker, no module is added either.
                startIndex = line.indexOf("INTERNAL FONTS:\r");
                if (startIndex != -1)
                {
                    String fonts = line.substring(startIndex);
                    line = line.substring(0, startIndex);
                    // The font block is cut off before splitting and then appended as the last
                    // part. For example, "A:x Module: B:y INTERNAL FONTS:\rF1" gives parts "A:x ",
                    // "B:y " and "INTERNAL FONTS:\rF1".
                    List<String> moduleParts = new ArrayList<String>(Arrays.asList(line.split("Module: ")));
                    moduleParts.add(fonts);
                    for (String modulePart : moduleParts)
                    {
                        String moduleID = "";
                        String moduleValue = "";

                        startIndex = modulePart.indexOf("INTERNAL FONTS:\r");
                        if (startIndex != -1)
                        {
                            // The font text after the marker is stored under the fixed name
                            // "Internal Fonts".
                            moduleID = "Internal Fonts";
                            moduleValue = modulePart.substring(startIndex + ("INTERNAL FONTS:\r").length());
                        }
                        else
                        {
                            // The module ID is the first character, and the value starts at index
                            // 2, skipping one separator, so "A:x " gives ID "A" and value "x ". A
                            // part shorter than two characters makes substring throw.
                            moduleID = modulePart.substring(0, 1);
                            moduleValue = modulePart.substring(2);
                        }
                        if (retval.containsKey(moduleID))
                        {
                            // The message carries the header-stripped text, which here has been
                            // cut down to the module section.
                            throw new IllegalStateException("Duplicate parameter '" + moduleID + "' found in query '" + m_Query + "': " + line);
                        }
                        else if (m_Names.containsKey(moduleID))
                        {
                        	NameValue nvp = new NameValue(moduleID, moduleValue);
                        	retval.put(nvp.getName(), nvp);
                        }
                    }
                }
            }
        }
        else
        {
	        // i counts stored pairs. The loop stops early once it reaches the number of names in
	        // m_Names.
	        int i = 0;
	
	        line = line.trim();
	
	        line = line.replaceAll("", "");
	
	        // Each semicolon-separated segment holds one parameter. The branches below decide how
	        // many leading characters form its name.
	        ArrayList<String> parts = new ArrayList<String>(Arrays.asList(line.split(";")));
	
	        for(String params : parts)
	        {
	            String parameter = "";
	            String value = "";
	
	            if ((params.indexOf("") != -1) && (params.indexOf("") == 0))
	            {
	                parameter = params.substring(0, "".length() + 2);
	                value = params.substring("".length() + 2);
	            }
	            else if (params.indexOf("") != -1)
	            {
	                parameter = params.substring(0, "".length() + 1);
	                value = params.substring("".length() + 1);
	            }
	            else if (params.indexOf("") != -1)
	            {
	                if ((params.indexOf("") != -1))
	                {
	                    params = params.replace(" ", "");
	                    parameter = params.substring(0, "".length() - 1);
	                    value = params.substring("".length() + 1);                                
	                }
	                else
	                {
	                    parameter = params.substring(params.indexOf(""), params.indexOf("") + "".length() - 1);
	                    value = params.substring(params.indexOf("") + "".length() + 1);
	                }
	            }
	            else if ((params.indexOf("") != -1) || (params.indexOf("") != -1) || (params.indexOf("") != -1) 
	                || (params.indexOf("") != -1) || (params.indexOf("") != -1) || (params.indexOf("GMT") != -1) 
	                || (params.indexOf("") != -1) || (params.indexOf("") != -1))
	            {
	                // Treats the first three characters as the name and the rest as the value. A
	                // segment shorter than three characters makes substring throw.
	                parameter = params.substring(0, 3);
	                value = params.substring(3);
	            }
	            else
	            {
	                // The default split treats the first two characters as the name, so "AB123"
	                // gives name "AB" and value "123".
	                parameter = params.substring(0, 2);
	                value = params.substring(2);
	            }
	
	            // A name that occurs twice in one reply aborts the whole parse, and the message
	            // includes the trimmed line.
	            if (retval.containsKey(parameter))
	            {
	                throw new IllegalStateException("Duplicate parameter '" + parameter + "' found in query '" + m_Query + "': " + line);
	            }
	            else if (m_Names.containsKey(parameter))
	            {
	            	NameValue nvp = new NameValue(parameter, value);
	            	retval.put(nvp.getName(), nvp);
	                // Only pairs that are actually stored count toward the early stop.
	                i++;
	            }
	            else
	            { 
	                // An unknown name is treated as a bracketed container whose value is narrowed
	                // to the text between the first "[" and the last "]". For example,
	                // "X[a,1:b,2]" becomes "a,1:b,2".
	                int startIndex_ = value.indexOf("[");
	                if (value.length() != 0)
	                {
	                    if (startIndex_ != -1) value = value.substring(startIndex_ + ("[").length());
	                }
	                int endIndex_ = value.lastIndexOf("]");
	                if (endIndex_ != -1) value = value.substring(0, endIndex_);
	
	                // Process the Avalanche Enabler, AutoUpdate and Bluetooth information
	                if ((parameter.equals("") && (m_QueryDataType == QueryDataType.AvalancheEnabler)) 
	                    || (parameter.equals("") && (m_QueryDataType == QueryDataType.AutoUpdate))
	                    || (parameter.equals("") && (m_QueryDataType == QueryDataType.Bluetooth)))
	                {
	                    // Sub-entries are separated by ":" and each must read "name,value", so
	                    // "a,1:b,2" gives a=1 and b=2. A non-empty sub-entry without a comma makes
	                    // substring throw.
	                    for (String subparm : value.split(":"))
	                    {
	                        if (!subparm.equals(""))
	                        {
	                            int j = subparm.indexOf(",");
	                            String subname = subparm.substring(0, j);
	                            String subvalue = subparm.substring(j + 1);
	
	                            if (retval.containsKey(subname))
	                            {
	                                // The duplicate is detected on the sub-name, but the message
	                                // reports the outer parameter.
	                                throw new IllegalStateException("Duplicate parameter '" + parameter + "' found in query '" + m_Query + "': " + line);
	                            }
	                            else if (m_Names.containsKey(subname))
	                            {
	                            	NameValue nvp = new NameValue(subname, subvalue);
	                            	retval.put(nvp.getName(), nvp);
	                                i++;
	                            }
	                        }
	                    }
	                }
	                // Process the Network information
	                else if (parameter.equals(""))
	                {
	                    // General network data is narrowed again between markers. If the first end
	                    // marker is missing, the value stops before "]WIFI" instead.
	                    if (m_QueryDataType == QueryDataType.NetworkGeneral)
	                    {
	                        startIndex_ = value.indexOf("");
	                        if ((value.length() != 0) && (startIndex_ != -1)) value = value.substring(startIndex_ + ("").length());
	
	                        endIndex_ = value.indexOf("");
	                        if (endIndex_ != -1)
	                        {
	                            value = value.substring(0, endIndex_);
	                        }
	                        else
	                        {
	                        	endIndex_ = value.indexOf("]WIFI");
	                        	if (endIndex_ != -1) value = value.substring(0, endIndex_);
	                        }
	                    }
	                    else if (m_QueryDataType == QueryDataType.NetworkEthernet)
	                    {
	                        // Ethernet data keeps the text after the begin pattern and up to the
	                        // first "]".
	                        String beginPattern = "";
	                        startIndex_ = value.indexOf(beginPattern);
	
	                        if (value.length() != 0)
	                        {
	                            if (startIndex_ != -1) value = value.substring(startIndex_ + (beginPattern).length());
	                        }
	                        endIndex_ = value.indexOf("]");
	                        if (endIndex_ != -1) value = value.substring(0, endIndex_);
	                    }
	                    else if (m_QueryDataType == QueryDataType.NetworkWireless)
	                    {
	                        // The WiFi patterns are tried in a fixed order, and the first one
	                        // found both sets m_moduleType and marks where the settings begin. If
	                        // none matches, m_moduleType is left as it was.
	                        String beginPattern = "WIFI[G[";
	                        int p = value.indexOf(beginPattern);
	                        if (p != -1)
	                        {
	                            // Despite its name, endIndex_ here holds the start of the matched
	                            // pattern; the substring further down skips past the pattern
	                            // itself.
	                            endIndex_ = value.indexOf(beginPattern);
	                            this.m_moduleType = WiFiModuleTypeValue.General;
	                        }
	                        else
	                        {
	                            beginPattern = "WIFI[DO1[";
	                            p = value.indexOf(beginPattern);
	                            if (p != -1)
	                            {
	                                endIndex_ = value.indexOf(beginPattern);
	                                this.m_moduleType = WiFiModuleTypeValue.DO1;
	                            }
	                            else
	                            {
	                                beginPattern = "WIFI[SV1[";
	                                p = value.indexOf(beginPattern);
	                                if (p != -1)
	                                {
	                                    endIndex_ = value.indexOf(beginPattern);
	                                    this.m_moduleType = WiFiModuleTypeValue.Silex;
	                                }
	                                else
	                                {
	                                    beginPattern = "WIFI[DV1[";
	                                    p = value.indexOf(beginPattern);
	                                    if (p != -1)
	                                    {
	                                        endIndex_ = value.indexOf(beginPattern);
	                                        this.m_moduleType = WiFiModuleTypeValue.DPAC1;
	                                    }
	                                    else
	                                    {
	                                        beginPattern = "WIFI[DV2[";
	                                        p = value.indexOf(beginPattern);
	                                        if (p != -1)
	                                        {
	                                            endIndex_ = value.indexOf(beginPattern);
	                                            this.m_moduleType = WiFiModuleTypeValue.DPAC2;
	                                        }
	                                        else
	                                        {
	                                            beginPattern = "";
	                                        }
	                                    }
	                                }
	                            }
	                        }
	
	                        // With no pattern matched, endIndex_ still holds the last "]" position
	                        // found earlier, which equals the truncated value's length. The value
	                        // therefore becomes empty if it had a "]", and stays unchanged if it
	                        // had none.
	                        if (value.length() != 0)
	                        {
	                            if (endIndex_ != -1) value = value.substring(endIndex_ + (beginPattern).length());
	                        }
	                        endIndex_ = value.indexOf("]");
	                        // For example, "WIFI[G[a,1:b,2]]" loses its 7-character pattern and is
	                        // then cut at the first "]", leaving "a,1:b,2".
	                        if (endIndex_ != -1) value = value.substring(0, endIndex_);
	                    }
	
	                    // Process the parameters for the Network information
	                    if ((m_QueryDataType == QueryDataType.NetworkEthernet) 
	                    	|| (m_QueryDataType == QueryDataType.NetworkGeneral)
	                    	|| (m_QueryDataType == QueryDataType.NetworkWireless))
	                    {
	                        // The network sub-entries follow the same "name,value" and ":" rules,
	                        // the same duplicate check and the same m_Names filter as the
	                        // sub-entries above.
	                        for (String subparm : value.split(":"))
	                        {
	                            if (!subparm.equals(""))
	                            {
	                                int j = subparm.indexOf(",");
	                                String subname = subparm.substring(0, j);
	                                String subvalue = subparm.substring(j + 1);
	
	                                if (retval.containsKey(subname))
	                                {
	                                    throw new IllegalStateException("Duplicate parameter '" + parameter + "' found in query '" + m_Query + "': " + line);
	                                }
	                                else if (m_Names.containsKey(subname))
	                                {
	                                	NameValue nvp = new NameValue(subname, subvalue);
	                                	retval.put(nvp.getName(), nvp);
	                                    i++;
	                                }
	                            }
	                        }
	                    } 
	                }
	            }
	
	            // The early stop also ends the loop over segments, so later segments are not
	            // checked for duplicates.
	            if (i >= m_Names.size())
	            {
	                break;
	            }
	        }
        }
        // The map may be empty; nothing here checks that every name in m_Names was found.
        return retval;
    }
}
