/*
 * Holds one print template record (local key, server key, name, hash and text contents) and lets
 * Android pass it between components as a Parcelable. The CREATOR sends each parcel to the private
 * Parcel constructor, which must read values in the same order writeToParcel writes them. Contents
 * are not part of the parcel and are filled only through setContents.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

public class PrintTemplate implements IPrimaryKeyed, Parcelable, IHashable {
	public static final Parcelable.Creator<PrintTemplate> CREATOR = new Parcelable.Creator<PrintTemplate>()
	{
		public PrintTemplate createFromParcel(Parcel source)
		{
			return new PrintTemplate(source);
		}
		
		public PrintTemplate[] newArray(int size)
		{
			return new PrintTemplate[size];
		}
	};
	
	private String _contents;
	private PrimaryKey _key;
	private String _name;
	private PlatformIndependentHash _hash;
	private PrimaryKey _serverKey;
	
	public PrintTemplate()
	{
		// Starts with fresh keys, an empty name and a new hash; contents stay null until
		// setContents is called.
		this(new PrimaryKey(), "", new PrimaryKey(), new PlatformIndependentHash());
	}	
	
	public PrintTemplate(PrimaryKey key, String name, PrimaryKey serverKey, PlatformIndependentHash hash)
	{
		_key = key;
		_name = name;
		_serverKey = serverKey;
		_hash = hash;
	}
	
	public PrintTemplate(PrintTemplate entity){
	    // Shares the same key, server key and hash objects with the source instead of creating new
	    // ones, and leaves contents null.
	    this(entity._key, entity._name, entity._serverKey, entity._hash);
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
	
	private PrintTemplate(Parcel source)
	{
		// Reads key, name, server key, then the hash string; this order has to match writeToParcel
		// or each field picks up another field's value.
		this(new PrimaryKey(source.readLong()), 
			 source.readString(), 
			 new PrimaryKey(source.readLong()),
			 PlatformIndependentHash.fromString(source.readString()));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(_key.getValue());
		dest.writeString(_name);
		dest.writeLong(_serverKey.getValue());
		// The hash travels as its string form and is rebuilt with
		// PlatformIndependentHash.fromString on the reading side.
		dest.writeString(_hash.getValueAsString());
	}

	@Override
	public PlatformIndependentHash getHash()
	{
		return _hash;
	}

	@Override
	public PrimaryKey getKey()
	{
		return _key;
	}

	public void setKey(PrimaryKey key) {
        _key = key;	    
	}
	
	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setHash(PlatformIndependentHash hash)
	{
		_hash = hash;
	}

	public void setContents(String contents) {
		_contents = contents;
	}
	
	public String getContents() {
		return _contents;
	}
	
	public void setServerKey(PrimaryKey serverKey) {
		_serverKey = serverKey;
	}
	
	public PrimaryKey getServerKey() {
		return _serverKey;
	}
}
