/*
 * Stores per-client display preferences in the "ClientPreferences" configuration through
 * BaseConfigurationManager, reached through a single shared instance. Each value is written as a
 * string under the name of a SettingKeys constant. Booleans are written as their string form, enum
 * sets are joined with "|", and recently used items are written as "id,millis" pairs joined with
 * "|". Getters parse these back and return defaults when nothing is stored. Recently used items
 * are read, changed, trimmed and rewritten whole on each addition.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BaseConfigurationManager;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClientPreferencesManager extends BaseConfigurationManager
{
    private static final ILog _logger = LogManager.getLogger("ClientPreferencesManager");

    private final static String CONFIGURATION_NAME = "ClientPreferences";
    private static final int MAX_RECENTLY_USED_ITEMS = 5;

    public static ClientPreferencesManager getInstance()
    {
        // The holder class is initialized on the first call, which creates the one instance.
        return Singleton.instance;
    }

    public void setQuantityItemSorting(QuantityItemSorting sorting)
    {
        setValue(SettingKeys.QUANTITY_LIST_SORTING, String.valueOf(sorting));
    }

    public QuantityItemSorting getQuantityItemSorting()
    {
        // Defaults to AlphabeticalIdentifier when unset. valueOf throws IllegalArgumentException
        // if the stored text is not a constant name.
        return QuantityItemSorting.valueOf(getValue(SettingKeys.QUANTITY_LIST_SORTING,
                                                    QuantityItemSorting.AlphabeticalIdentifier.toString()));
    }

    public void setStopListGroupSelectedStops(boolean enabled)
    {
        setValue(SettingKeys.STOP_LIST_GROUP_SELECTED_STOPS, enabled);
    }

    public boolean getStopListGroupSelectedStops()
    {
        return getValue(SettingKeys.STOP_LIST_GROUP_SELECTED_STOPS, false);
    }

    public void setHideCompletedLevels(EnumSet<DetailLevel> levels)
    {
        // Joins each level's string form with "|". The getter reads the parts back with valueOf,
        // so that form must be the constant name.
        setValue(SettingKeys.HIDE_COMPLETED_LEVELS, TextUtils.join("|", levels));
    }

    @SuppressWarnings("deprecation")
    public EnumSet<DetailLevel> getHideCompletedLevels()
    {
        EnumSet<DetailLevel> levels = EnumSet.<DetailLevel>noneOf(DetailLevel.class);
        // An unset key yields "", which splits to a single empty part that the check below skips,
        // giving an empty set.
        String[] siblingList = getValue(SettingKeys.HIDE_COMPLETED_LEVELS, "").split("\\|");

        for (String level : siblingList) {
            if (!TextUtils.isEmpty(level)) {
                levels.add(DetailLevel.valueOf(level));
            }
        }

        return levels;
    }

    public void setHideCompletedGroupLevels(EnumSet<DetailLevel> levels)
    {
        setValue(SettingKeys.HIDE_COMPLETED_GROUP_LEVELS, TextUtils.join("|", levels));
    }

    @SuppressWarnings("deprecation")
    public EnumSet<DetailLevel> getHideCompletedGroupLevels() {
        EnumSet<DetailLevel> levels = EnumSet.<DetailLevel>noneOf(DetailLevel.class);
        // Same format and parsing as getHideCompletedLevels, under a separate key.
        String[] siblingList = getValue(SettingKeys.HIDE_COMPLETED_GROUP_LEVELS, "").split("\\|");

        for (String level : siblingList) {
            if (!TextUtils.isEmpty(level)) {
                levels.add(DetailLevel.valueOf(level));
            }
        }

        return levels;
    }

    public void setHideCancelledItems(boolean enabled)
    {
        setValue(SettingKeys.HIDE_CANCELLED_ITEMS, String.valueOf(enabled));
    }

    public boolean getHideCancelledItems()
    {
        return getValue(SettingKeys.HIDE_CANCELLED_ITEMS, false);
    }

    public Map<String, Date> getRecentlyUsedItems(RecentlyUsedItemType recentlyUsedItemType)
    {
        // The key comes from an enum name, so it is never empty and the check below always passes.
        String key = getKeyForEntityType(recentlyUsedItemType).name(),
                entryRaw;
        String[] entries;

        // id, date
        Map<String, Date> entities = new HashMap<String, Date>();

        if (!TextUtils.isEmpty(key))
        {
            entryRaw = getValue(key, "");
            entries = entryRaw.split("\\|");

            for (String entry : entries) {
                try {
                    // Entries without exactly two comma parts are dropped, and non-numeric times
                    // are dropped by the catch. Example: "abc,1000" gives id "abc" and Date(1000).
                    String[] entryParts = entry.split(",");
                    if (entryParts.length == 2) {
                        String id = entryParts[0];
                        String date = entryParts[1];

                        // If an id appears twice, the later entry wins.
                        entities.put(id, new Date(Long.valueOf(date)));
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        return entities;
    }

    public void addOrUpdateRecentlyUsedItem(RecentlyUsedItemType recentlyUsedItemType, String value, Date dateTime)
    {
        Map<String, Date> entities = getRecentlyUsedItems(recentlyUsedItemType);

        // Putting first means an existing id only gets its time updated instead of taking a second
        // slot. A sixth distinct id pushes the size past five, and one entry is then evicted.
        entities.put(value, dateTime);
        if (entities.size() > 5) {
            // The search starts from the new item, so the new item itself is evicted only when no
            // entry is strictly older. Ties keep the first one seen, in HashMap order.
            long oldestDateTime = dateTime.getTime();
            String oldestEntity = value;

            for (String entity : entities.keySet()) {
                if (entities.get(entity).getTime() < oldestDateTime) {
                    oldestDateTime = entities.get(entity).getTime();
                    oldestEntity = entity;
                }
            }

            entities.remove(oldestEntity);
        }

        // Save back

        StringBuilder entities_string = new StringBuilder();
        boolean first = true;
        for (String entry : entities.keySet()) {
            if (!first) {
                entities_string.append("|");
            }

            // Locale.ENGLISH keeps the digits parseable by Long.valueOf. Ids must not contain ","
            // or "|", or they split apart on read.
            entities_string.append(String.format(Locale.ENGLISH, "%s,%d", entry, entities.get(entry).getTime()));
            first = false;
        }

        // Saved in HashMap iteration order, not by recency; the getter does not depend on order.
        setValue(getKeyForEntityType(recentlyUsedItemType), entities_string.toString());
    }

    private SettingKeys getKeyForEntityType(RecentlyUsedItemType recentlyUsedItemType) {
        // Both branches map to RECENTLY_USED_SKUS.
        switch (recentlyUsedItemType) {
            case SKU:
                return SettingKeys.RECENTLY_USED_SKUS;
            default:
                return SettingKeys.RECENTLY_USED_SKUS;
        }
    }

    private String getValue(SettingKeys key, String defaultValue)
    {
        return getValue(key.name(), defaultValue);
    }

    private boolean getValue(SettingKeys key, boolean defaultValue)
    {
        return getValue(key.name(), defaultValue);
    }

    private void setValue(SettingKeys key, String value)
    {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        String keyText = key.name();

        _logger.debug("Saving " + value + " into " + key);
        editor.putString(keyText, value);

        // commit writes synchronously. A failed write is only logged, so callers are not told.
        if (editor.commit()) {
            _logger.debug(key + " updated.");
        } else {
            _logger.debug(key + " failed to update.");
        }
    }

    private void setValue(SettingKeys key, boolean value)
    {
        setValue(key, String.valueOf(value));
    }

    private ClientPreferencesManager()
    {
        super(ZenverixApplication.getInstance(), CONFIGURATION_NAME);
    }

    /**
     * These constant names are the stored keys, so renaming one leaves earlier saved values
     * unread.
     */
    private enum SettingKeys
    {
        QUANTITY_LIST_SORTING,
        HIDE_COMPLETED_LEVELS,
        HIDE_COMPLETED_GROUP_LEVELS,
        HIDE_CANCELLED_ITEMS,
        RECENTLY_USED_SKUS,
        STOP_LIST_GROUP_SELECTED_STOPS
    }

    public enum RecentlyUsedItemType {
        SKU
    }

    public enum QuantityItemSorting
    {
        None,
        AlphabeticalIdentifier,
        AlphabeticalSku,
        AlphabeticalDescription,
        Quantity
    }

    private static final class Singleton
    {
        private static final ClientPreferencesManager instance = new ClientPreferencesManager();
    }
}
