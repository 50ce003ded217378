/*
 * Carries the data a user gets when starting the day, as a StartDay message: a manifest with its
 * details, the region options and the maintenance items.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;

import java.util.ArrayList;

public class StartDayMessage extends Message
{
    private ManifestWithDetails _manifest;

    private RegionOptions _regionOptions;

    private MaintenanceItems _maintenanceItems;

    /**
     * Fills all three fields with new objects, so the getters return non-null values unless a
     * setter later passes null. The manifest starts with a new Route and an empty list.
     */
    public StartDayMessage()
    {
        super(MessageType.StartDay);

        _manifest = new ManifestWithDetails(new Route(), new ArrayList<>());
        _regionOptions = new RegionOptions();
        _maintenanceItems = new MaintenanceItems();
    }

    /**
     * The Manifest for the User starting the Day.
     */
    public ManifestWithDetails getManifest()
    {
        return _manifest;
    }

    public void setManifest(ManifestWithDetails manifest)
    {
        _manifest = manifest;
    }

    public RegionOptions getRegionOptions()
    {
        return _regionOptions;
    }

    public void setRegionOptions(RegionOptions regionOptions)
    {
        _regionOptions = regionOptions;
    }

    public MaintenanceItems getMaintenanceItems()
    {
        return _maintenanceItems;
    }

    public void setMaintenanceItems(MaintenanceItems maintenanceItems)
    {
        _maintenanceItems = maintenanceItems;
    }
}
