package welvatro.printer.configuration.expcl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrinterData_ExPCL {
    protected String m_Query;
    protected String m_QueryResponseHeader;
    protected String m_QueryResponseFooter;
    protected String m_QueryDescription;
    protected HashMap<String, String> m_Names = new HashMap<String, String>();
    private List<String> m_NamesOrder = new ArrayList<String>();

    private HashMap<String, NameValue_ExPCL> m_NameValuePairs_Queried = new HashMap<String, NameValue_ExPCL>();
    private HashMap<String, NameValue_ExPCL> m_NameValuePairs_Current = new HashMap<String, NameValue_ExPCL>();

    public boolean getValid() { return m_NameValuePairs_Queried.size() > 0; }
    public String getQuery() { return m_Query; }
    public String getQueryDescription() { return m_QueryDescription; }
    
    public void update(String line)
    {
        m_NameValuePairs_Queried = querySettings(line);
        m_NameValuePairs_Current.clear();
        
        for(String key : m_NameValuePairs_Queried.keySet())
        {
            m_NameValuePairs_Current.put(key, m_NameValuePairs_Queried.get(key));    
        }
    }
    
        /// <summary>
        /// Convert single-line printer settings into a name/value pair
        /// </summary>
        /// <param name="line">The raw line to be converted into a name/value pair</param>
        /// <returns>A HashMap, with the string name as the key, and the NameValue object as the collection for name/value pairs</returns>
        protected HashMap<String, NameValue_ExPCL> querySettings(String line) throws IllegalStateException
        {
            HashMap<String, NameValue_ExPCL> retval = new HashMap<String, NameValue_ExPCL>();

            Matcher m = Pattern.compile("").matcher(line);
            while (m.find())
            {
                String param = m.group(1);
                String value = m.group(2);

                if (retval.containsKey(param))
                {
                    throw new IllegalStateException("Duplicate parameter '" + param + "' found in query '" + m_Query + "': " + line);
                }
                else if (m_Names.containsKey(param))
                {
                	NameValue_ExPCL nvp = new NameValue_ExPCL(param, value);
                	retval.put(nvp.getName(), nvp);
                }
                else
                {
                	NameValue_ExPCL nvp = new NameValue_ExPCL(param, value);
                	retval.put(nvp.getName(), nvp);
                }
            }
           return retval;
        }
        
	/**
	 * 
	 * Return a list with each entry containing the translated description of the query, and the result of the query.
	 */
    public List<String> queryResults()
	{
    	ArrayList<String> results = new ArrayList<String>();
    	for(String key : m_NamesOrder)
    	{
    		if(m_NameValuePairs_Current.containsKey(key) == false)
    		{
    			continue;
    		}
    		results.add(m_Names.get(key) + "\t" + m_NameValuePairs_Current.get(key).getValue());
    	}
    	
    	for(NameValue_ExPCL nvp : m_NameValuePairs_Current.values())
    	{
    		if(m_Names.containsKey(nvp.getName()) == false)
    		{
    			results.add("Unknown1" + "\t" + nvp.getValue());
    		}
    	}
    	return results;
	}
    
	public String queryResult(String name)
	{
		if(m_NameValuePairs_Current.containsKey(name) == true)
		{
			return m_NameValuePairs_Current.get(name).getValue();
		}
		return null;
	}
	
	/// <summary>
    /// Override the default ToString method.  Returns the results of the current 
    /// dictionary of name/value pairs.
    /// </summary>
    /// <returns>A string representing the results of the name/value pairs</returns>
	@Override
    public String toString()
    {
        return this.toString("");
    }

    /// <summary>
    /// Returns the results of the current dictionary of name/value pairs.
    /// </summary>
    /// <param name="orientation">Parameter that selects the output format</param>
    /// <returns>A string representing the results of the name/value pairs</returns>
    public String toString(String orientation) {
        String retval = "";
        String unknowns = "";

		if (orientation.compareTo("") == 0) {
					retval += m_QueryDescription + "\n";
					for (String key : m_NamesOrder) {
	    				if(m_NameValuePairs_Current.containsKey(key) == false)
	    				{
	    					continue;
	    				}
						retval += m_Names.get(key) + "("
								+ m_NameValuePairs_Current.get(key).getName()
								+ ")" + ":" + m_NameValuePairs_Current.get(key).getValue() + "\n";
					}
				
				for (NameValue_ExPCL nvp : m_NameValuePairs_Current.values()) {
					if (m_Names.containsKey(nvp.getName()) == false) {
						unknowns += "\t*** Unknown Parameter("
								+ nvp.getName() + ")" + ": " + nvp.getValue() + "\n";
					}
				}
		} else if (orientation.compareTo("") == 0) {
			for (String key : m_NamesOrder) {
				if(m_NameValuePairs_Current.containsKey(key) == false)
				{
					continue;
				}
				if (key != "") {
					retval += m_NameValuePairs_Current.get(key).getName() + ": "
							+ m_NameValuePairs_Current.get(key).getValue() + "\n";
				} else {
					retval += m_NameValuePairs_Current.get(key).getValue() + "\n";
				}
			}

			for (NameValue_ExPCL nvp : m_NameValuePairs_Current.values()) {
				if (m_Names.containsKey(nvp.getName()) == false) {
					unknowns += nvp.getName() + ": " + nvp.getValue() + "\n";
				}
			}
		} else {
			throw new IllegalArgumentException(
					"toString parameter must be 'L' or 'S'");
		}

        return retval + unknowns;
    }
    
    protected boolean containsData(String key)
    {
    	return this.m_NameValuePairs_Current.containsKey(key);
    }
    
    /// <summary>
    /// Concrete object helper that qualifies whether the value of this parameter
    /// is a valid integer value
    /// </summary>
    /// <param name="p">Parameter to be parsed</param>
    /// <returns>True if the parameter is a valid integer value, false otherwise.</returns>
    protected boolean isInteger(final String p)
    {
        String value = m_NameValuePairs_Current.get(p).getValue().trim();

        int i = 0;
        while ((i < value.length()) && ((((value.charAt(i) >= '0') && (value.charAt(i) <= '9')) || (value.charAt(i) == '-'))))
        {
            i++;
        }

        if (i == 0) return false;
        value = value.substring(0, i);

        try
        {
            Integer.parseInt(value);
        }
        catch (Exception e)
        {
            return false;
        }

        return ((value != null) && (value.length() > 0));
    }

    /// <summary>
    /// Concrete object helper that qualifies whether the value of this parameter
    /// is a valid double value
    /// </summary>
    /// <param name="p">Parameter to be parsed</param>
    /// <returns>True if the parameter is a valid double value, false otherwise.</returns>
    protected boolean isDouble(final String p)
    {
        String value = m_NameValuePairs_Current.get(p).getValue().trim();

        int i = 0;
        while ((i < value.length()) && (((((value.charAt(i) >= '0') && (value.charAt(i) <= '9')) || (value.charAt(i) == '-') || (value.charAt(i) == '.'))))) { i++; }

        if (i == 0) return false;
        value = value.substring(0, i);

        try
        {
            Double.parseDouble(value);
        }
        catch (Exception e)
        {
            return false;
        }

        return ((value != null) && (value.length() > 0));
    }

    /// <summary>
    /// Concrete object helper that qualifies whether the value of this parameter
    /// is a valid string value
    /// </summary>
    /// <param name="p">Parameter to be parsed</param>
    /// <returns>True if the parameter is a valid string value, false otherwise.</returns>
    protected boolean isString(final String p)
    {
        String value = m_NameValuePairs_Current.get(p).getValue();
        return ((value != null) && (value.length() > 0));
    }
    
    
    /// <summary>
    /// Helper function to parse a boolean name value pair.
    /// </summary>
    /// <param name="parameter">The parameter key within the current name/value list</param>
    /// <param name="onValue">A string yielding a true result</param>
    /// <param name="offValue">A string yielding a false result</param>
    /// <returns>A boolean yielding the true/false value of the returned onValue or offValue</returns>
    protected boolean parse_boolean(String parameter, String onValue, String offValue) throws IllegalArgumentException
    {
        boolean retval = false;

        if (m_NameValuePairs_Current.containsKey(parameter))
        {
            String value = m_NameValuePairs_Current.get(parameter).getValue();
            
            if (value.equals(onValue)) retval = true;
            else if (value.equals(offValue)) retval = false;
            else
            {
                throw new IllegalArgumentException("Boolean value should have been \"" + onValue + "" + offValue + "\" but instead was \"" + value + "\".");
            }
        }
        return retval;
    }

    /// <summary>
    /// Helper function to parse an integer value name value pair.
    /// </summary>
    /// <param name="parameter">The parameter key within the current name value list</param>
    /// <returns>The leading integer value of the parameter, or 0 if it is missing or invalid.</returns>
    protected long parse_long(String parameter)
    {
    	long retval = 0;
        if(m_NameValuePairs_Current.containsKey(parameter))
        {
            String value = this.m_NameValuePairs_Current.get(parameter).getValue();
            
            int i = 0;
            while((i < value.length()) && (((((value.charAt(i) >= '0') && (value.charAt(i) <= '9')) || (value.charAt(i) == '-')))))
            {
                i++;
            }
            
            value = value.substring(0, i);
            
            try 
            {
                retval = Long.parseLong(value);
            }
            catch(Exception e)
            {
            	retval = 0;
            }
        }
        return retval;
   }

    /// <summary>
    /// Helper function to parse a double value name value pair.
    /// </summary>
    /// <param name="parameter">The parameter key within the current name value list</param>
    /// <returns>The leading double value of the parameter, or 0 if it is missing or invalid.</returns>
    protected double parse_double(String parameter)
    {
    	double retval = 0;
        if(m_NameValuePairs_Current.containsKey(parameter))
        {
            String value = this.m_NameValuePairs_Current.get(parameter).getValue();
            
            int i = 0;
            while((i < value.length()) && (((((value.charAt(i) >= '0') && (value.charAt(i) <= '9')) || (value.charAt(i) == '-') || (value.charAt(i) == '.')))))
            {
                i++;
            }
            
            value = value.substring(0, i);
            
            try 
            {
                retval = Double.parseDouble(value);
            }
            catch(Exception e)
            {
            	retval = 0;
            }
        }
        return retval;
   }

    /// <summary>
    /// Helper function to get a string value name value pair.
    /// </summary>
    /// <param name="parameter">The parameter key within the current name value list</param>
    /// <returns>The string value of the parameter, or null if it is missing.</returns>
    protected String parse_string(String parameter)
    {
        String retval = null;
        if (m_NameValuePairs_Current.containsKey(parameter))
        {
            retval = m_NameValuePairs_Current.get(parameter).getValue();
        }
        return retval;
    }

    /// <summary>
    /// Helper function to parse an a string hexadecimal value and convert 
    /// it to a long.
    /// </summary>
    /// <param name="parameter">The parameter key within the current name value list</param>
    /// <returns>The parsed hexadecimal value, or 0 if the parameter is missing.</returns>
    protected long parse_hex(String parameter)
    {
        long retval = 0;
        if (m_NameValuePairs_Current.containsKey(parameter))
        {
            retval = Long.parseLong(m_NameValuePairs_Current.get(parameter).getValue(), 16);
        }
        return retval;
    }
    
    /// <summary>
    /// Helper method to add a name/value pair to the specific dictionary
    /// </summary>
    /// <param name="name">The key name of the given dictionary</param>
    /// <param name="value">The description of the dictionary item with the given name</param>
    protected void addName(String name, String value)
    {
        m_Names.put(name, value);
        m_NamesOrder.add(name);
    }
    
    /// <summary>
    /// Nested class holding a single name/value pair.
    /// </summary>
    @SuppressWarnings("unused")
    protected class NameValue_ExPCL
    {
        public String m_Name;
        public String m_Value;
        
        public String getName() {return m_Name; }
        public String getValue() {return m_Value;}
        
        public NameValue_ExPCL(String name, String value) 
        { 
            m_Name = name;
            m_Value = value; 
        }
    }
}
