/*
 * Takes a snapshot of the battery state from the sticky ACTION_BATTERY_CHANGED broadcast.
 * getBatteryInfo fetches that intent, and the public constructor reads its extras. The private
 * mapping methods turn the raw BatteryManager ints into this app's ChargingStatus, Health and
 * ChargingSource enums. The object is immutable, so a new call is needed to see fresh values.
 */
package com.zenverix.mobile.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.zenverix.mobile.base.entities.Battery.ChargingSource;
import com.zenverix.mobile.base.entities.Battery.ChargingStatus;
import com.zenverix.mobile.base.entities.Battery.Health;

public class BatteryInfo
{
	
	public static BatteryInfo getBatteryInfo(Context context)
	{
		Intent batteryInfo;
		
		// Android 14/SDK 34 and later are given an export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			// With a null receiver nothing stays registered; the call just returns the last sticky
			// battery intent.
			batteryInfo = context.registerReceiver(null, BATTERY_CHANGED_INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			batteryInfo = context.registerReceiver(null, BATTERY_CHANGED_INTENT_FILTER);
		}
		
		return new BatteryInfo(batteryInfo);
	}
	
	private final ChargingStatus _chargingStatus;
	private final Health _health;
	private final ChargingSource _chargingSource;
	private final int _level;
	private final int _scale;
	private final int _temperature;
	private final int _voltage;
	private final String _technology;
	private final boolean _present;
	/**
	 * One shared filter serves both branches of getBatteryInfo.
	 */
	private static final IntentFilter BATTERY_CHANGED_INTENT_FILTER = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	
	/**
	 * batteryIntent must be non-null.
	 */
	public BatteryInfo(Intent batteryIntent)
	{
		// A missing status or health extra defaults to 1, which is BATTERY_STATUS_UNKNOWN and
		// BATTERY_HEALTH_UNKNOWN, so both map to Unknown. A missing plugged value of -1 also falls
		// through to Unknown. A missing level or scale of 0 makes getCharge return -1.
		this(ChargingStatusFromInt(batteryIntent.getIntExtra("status", 1)),
				HealthFromInt(batteryIntent.getIntExtra("health", 1)),
				ChargingSourceFromInt(batteryIntent.getIntExtra("plugged", -1)),
				batteryIntent.getIntExtra("level", 0),
				batteryIntent.getIntExtra("scale", 0),
				batteryIntent.getIntExtra("temperature", -1),
				batteryIntent.getIntExtra("voltage", -1),
				batteryIntent.getStringExtra("technology"),
				batteryIntent.getBooleanExtra("present", false));
	}
	
	private BatteryInfo(ChargingStatus chargingStatus,
			Health health,
			ChargingSource chargingSource,
			int level,
			int scale,
			int temperature,
			int voltage,
			String technology,
			boolean present)
	{
		_chargingStatus = chargingStatus;
		_health = health;
		_chargingSource = chargingSource;
		_level = level;
		_scale = scale;
		// Per BatteryManager, temperature is in tenths of a degree Celsius and voltage in
		// millivolts.
		_temperature = temperature;
		_voltage = voltage;
		_technology = technology;
		_present = present;
	}
	
	public ChargingStatus getChargingStatus()
	{
		return _chargingStatus;
	}
	
	public Health getHealth()
	{
		return _health;
	}
	
	public ChargingSource getChargingSource()
	{
		return _chargingSource;
	}
	
	public int getLevel()
	{
		return _level;
	}
	
	public int getScale()
	{
		return _scale;
	}

	public double getCharge()
	{
		// Scales level to a percentage: level 45 on scale 50 gives 90.0. A zero scale returns -1
		// instead of dividing by zero.
		if (_scale != 0)
			return (_level * 100.0) / _scale;
		else
			return -1;
	}
	
	public int getTemperature()
	{
		return _temperature;
	}
	
	public int getVoltage()
	{
		return _voltage;
	}
	
	public String getTechnology()
	{
		return _technology;
	}
	
	public boolean isPresent()
	{
		return _present;
	}
	
	@Override
	public String toString()
	{
		// Shows the computed charge percentage rather than the raw level and scale.
		return "BatteryInfo [_status=" + _chargingStatus
				+ ", health=" + _health
				+ ", plugged=" + _chargingSource
				+ ", charge=" + getCharge()
				+ ", temperature=" + _temperature
				+ ", voltage=" + _voltage
				+ ", technology=" + _technology
				+ ", present=" + _present
				+ "]";
	}

	/**
	 * Get a ChargingStatus from an intent's batteryChangedStatus int.
	 */
	private static ChargingStatus ChargingStatusFromInt(int status)
	{
		switch (status)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return ChargingStatus.Charging;
			// Both DISCHARGING and NOT_CHARGING map to NotCharging; any other value becomes
			// Unknown.
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				return ChargingStatus.NotCharging;
			case BatteryManager.BATTERY_STATUS_FULL:
				return ChargingStatus.Full;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return ChargingStatus.NotCharging;
		}
		
		return ChargingStatus.Unknown;
	}

	/**
	 * Get a Health from an intent's batteryChangedHealth int.
	 */
	private static Health HealthFromInt(int health)
	{
		switch (health)
		{
			case BatteryManager.BATTERY_HEALTH_COLD:
				return Health.Cold;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				return Health.Dead;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				return Health.Good;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				return Health.Overheat;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				return Health.Overvoltage;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				return Health.UnspecifiedFailure;
		}
		
		// BATTERY_HEALTH_UNKNOWN and any unlisted value land here.
		return Health.Unknown;
	}

	/**
	 * Get a ChargingSource from an intent's batteryChangedPlugged int.
	 */
	private static ChargingSource ChargingSourceFromInt(int plugged)
	{
		switch (plugged)
		{
			case BatteryManager.BATTERY_PLUGGED_AC:
				return ChargingSource.AC;
			case BatteryManager.BATTERY_PLUGGED_USB:
				return ChargingSource.USB;
			// Zero means the device runs on battery; sources not listed, such as wireless, become
			// Unknown.
			case 0:
				return ChargingSource.Unplugged;
		}
		
		return ChargingSource.Unknown;
	}
}
