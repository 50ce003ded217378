/*
 * Sends an ExPCL query over a connection, optionally wrapped in an AT command mode entry and exit
 * and followed by an MCR-mode exit, then parses the CRLF-separated reply. update(conn, timeout)
 * reads until m_QueryResponseFooter or the timeout and passes the text to update(String). That
 * method replaces both the queried and current maps with querySettings' result. querySettings
 * names each line from a leading "*name:" prefix or from the query and the line's shape, keeps
 * only names found in m_Names, and throws on a repeated name.
 */
package welvatro.printer.configuration.expcl;

import welvatro.connection.ConnectionBase;

import java.util.HashMap;

public abstract  class PrinterState_ExPCL extends PrinterData_ExPCL {
	/**
	 * Simply calls update, so both entry points send and parse the same way.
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
	    if (this.getQuery().startsWith(""))
	    {
	        // AT mode is entered before the buffer is cleared, so anything the printer sent in
	        // answer to the mode switch is dropped before the query's reply is read.
	        this.enterATCommandMode(conn);
	    }
		conn.clearReadBuffer();
		conn.write(this.getQuery());
		// This one-second pause blocks the calling thread before reading starts.
		Thread.sleep(1000);
		// The read ends at the response footer or when the timeout runs out.
		String s = conn.read(this.m_QueryResponseFooter, timeout);
		// Parsing happens before any mode exit, so bytes written or received during the exits are
		// never part of the parsed text.
		update(s);
	    if (getQuery().startsWith(""))
	    {
	        this.exitATCommandMode(conn);
	    }
	
	    // The MCR exit is checked independently of the AT exit, so both can run after one query.
	    if (getQuery().contains(""))
	    {
	        this.exitMCRMode(conn);
	    }
	}

    /// <summary>
    /// Convert single-line printer settings into a name/value pair
    /// </summary>
    /// <param name="line">The raw line to be converted into a name/value pair</param>
    /// <returns>A HashMap, with the string name as the key, and the NameValue object as the collection for name/value pairs</returns>
    @Override
	protected HashMap<String, NameValue_ExPCL> querySettings(String line)
                                                                                   throws IllegalStateException
    {
        HashMap<String, NameValue_ExPCL> retval = new HashMap<String, NameValue_ExPCL>(); 

        // An empty reply yields an empty map, which makes getValid report false.
        if(line.length() > 0)
        {
            // Lines split only on CRLF; a bare "\n" stays inside a line.
            String[] parms = line.split("\r\n");

            for (int i = 0; i < parms.length; i++)
            {
                String name = "";
                String value = parms[i]; 
                
                if (value.startsWith("*")) 
                {
                    if (value.indexOf(":") >= 0)
                    {
                        // The name keeps its leading asterisk, so "*Speed:5" gives name "*Speed"
                        // and value "5".
                        name = value.substring(0, value.indexOf(":"));
                        value = value.substring(name.length() + 1);
                    }
                    else
                    {
                        name = "";
                    }
                }
                else
                {
                	
                    if (m_Query.contains(""))
                    {
                        if (value.startsWith("%/1/"))
                        {
                            // Removes the 4-character prefix and the last five characters. For
                            // example, "%/1/12345ABCDE" (length 14) becomes substring(4, 9), which
                            // is "12345"; the name is not set here.
                            value = value.substring(("%/1/").length(), value.length() - ("%/1/").length() - 1);
                        }
                        else if (value.startsWith(";/2/"))
                        {
                            value = value.substring((";/2/").length(), value.length() - (";/2/").length() - 1);
                        }
                        else if (value.startsWith("+/3/"))
                        {
                            value = value.substring(("+/3/").length(), value.length() - ("+/3/").length() - 1);
                        }
                        else if (value.startsWith(""))
                        {
                            name = "";
                        }
                    }
                    else if ((this.m_Query.charAt(0) == 0x16) && (value.length() >= 2) && (value.charAt(0) == 0x1B))
                    {
                        if ((value.charAt(1) == 'B') || (value.charAt(1) == 'V') || (value.charAt(1) == 'M') || (value.charAt(1) == 'T') || (value.charAt(1) == 'P'))
                        {
                            // The second character is passed to String.format to set the name, and
                            // the value drops the two-character prefix.
                            name = String.format("", value.charAt(1));
                            value = value.substring(2);
                        }
                    }
                    else if (m_Query.contains(""))
                    {
                        if (value.startsWith("") && (value.length() > 9))
                        {
                            name = "";
                        }
                        else if (value.contains("-"))
                        {
                            name = "";
                        }
                        else
                        {
                            name = "";
                        }
                    }
                    else
                    {
                        name = "";
                    }
                }
                
                // The duplicate check runs before the m_Names filter, so two lines that get the
                // same unknown name still throw.
                if (retval.containsKey(name))
                {
                    throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + line);
                }

                // Lines whose name is not in m_Names are discarded.
                if (m_Names.containsKey(name))
                {
                	NameValue_ExPCL nvp = new NameValue_ExPCL(name, value);
                	retval.put(nvp.getName(), nvp);
                }
            }
        }
        return retval;
    }
    
    /// <summary>
    /// Enters AT command mode.
    /// </summary>
    /// <param name="connection">The Connection object with which to communicate with the printer</param>
    private void enterATCommandMode(final ConnectionBase connection) throws Exception
    {
        // Waits 1.5 s before and after writing "///". A null connection returns only after the
        // first wait.
        Thread.sleep(1500);
        if(connection == null) return;
        
	    connection.write("///");
	    Thread.sleep(1500);
    }

    /// <summary>
    /// Exits AT command mode.
    /// </summary>
    /// <param name="connection">The Connection object with which to communicate with the printer</param>
    private void exitATCommandMode(final ConnectionBase connection) throws Exception
    {
        // Unlike entry, a null connection returns at once. "AT*ADDM\r" is sent with a 250 ms pause
        // on each side.
        if (connection == null) return;
        Thread.sleep(250);
        connection.write("AT*ADDM\r");
        Thread.sleep(250);
    }

    /// <summary>
    /// Exits the MCR mode by sending ESC 'C'
    /// </summary>
    private void exitMCRMode(final ConnectionBase connection)
    {
		// Three bytes are written: 0x1B, 0x43 and a third byte left at Java's default array value
		// of zero.
		byte[] buffer = new byte[3];
        buffer [0] = (byte) 0x1B;
        buffer [1] = (byte) 0x43;
        connection.write(buffer, 0, 3);
    }
}
