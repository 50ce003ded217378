/*
 * Reads and writes whole files as bytes or strings. The String and File overloads funnel into
 * readBytes and writeBytes, and strings use the platform default charset in both directions. Each
 * stream is opened per call and closed in a finally block.
 */
package com.zenverix.mobile.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil
{
	
	public static String readString(String filePath) throws IOException
	{
		return readString(new File(filePath));
	}
	
	public static String readString(File file) throws IOException
	{
		return new String(readBytes(file));
	}
	
	public static byte[] readBytes(String filePath) throws IOException
	{
		return readBytes(new File(filePath));
	}
	
	public static byte[] readBytes(File file) throws IOException
	{
		// The buffer is sized from the file length at call time.
		byte[] bytes = new byte[(int)file.length()];
		FileInputStream inputStream = null;
		
        try
        {
            inputStream = new FileInputStream(file);
            inputStream.read(bytes);
        }
        finally
        {
            // The null check covers a FileInputStream constructor that threw before assignment;
            // closing happens even when the read fails.
            if (inputStream != null)
                inputStream.close();
        }
        
        return bytes;
	}
	
	public static void writeString(String filePath, String content) throws IOException
	{
		writeString(new File(filePath), content);
	}
	
	public static void writeString(File file, String content) throws IOException
	{
		writeBytes(file, content.getBytes());
	}
	
	public static void writeBytes(String filePath, byte[] fileContent) throws IOException
	{
		writeBytes(new File(filePath), fileContent);
	}
	
	public static void writeBytes(File file, byte[] fileContent) throws IOException
	{
		FileOutputStream outputStream = null;
		
        try
        {
            // Creates the file, or truncates an existing one, before writing.
            outputStream = new FileOutputStream(file);
            outputStream.write(fileContent);
        }
        finally
        {
            if (outputStream != null)
                outputStream.close();
        }
	}
}
