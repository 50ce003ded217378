/*
 * Resolves display text for Android string and array resource IDs, applying per-device text
 * overrides and, when the route alias setting is anything other than Route, trip-worded
 * substitutes for route-worded strings. A single instance is built eagerly when the class loads.
 * Its constructor reads every TextAlias record through a pooled database transaction, maps each
 * recognized alias key to a string resource ID, caches the current route alias, fills the
 * route-to-trip table and registers itself for configuration updates. Callers then ask getString
 * or getArrayResourceId for text. updateTextAliases replaces the override set, and
 * configurationUpdated re-reads the route alias.
 */
package com.zenverix.mobile.amx.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.TextAliasDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.RouteAlias;
import com.zenverix.mobile.base.entities.TextAlias;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.List;

/**
 * Responsible for assigning custom resource text labels and descriptions for fields in the app based on whether or
 * not the route alias configuration setting has been enabled. Essentially if the route alias is on, then certain
 * text fields are overriden with new values, otherwise they are left alone. These overrides come from TextAliasRecords
 * that may or may not exist locally on the device. If they do, then they are used. If they do not, the default values
 * are tried.
 */
public class TextAliasHelper implements ConfigurationManager.ConfigurationUpdateListener
{
    /**
     * Static initialization runs the constructor, including its database read and listener
     * registration, while the class loads. That happens before the first getInstance call can
     * return, and the JVM's class initialization ensures only this one instance is created.
     */
    private static TextAliasHelper _instance = new TextAliasHelper();
    /**
     * Keyed by string resource ID and holding override text taken from TextAlias records. Only
     * entries whose key matches a case in addTextAliasToMap and whose value is non-empty are ever
     * stored here.
     */
    private SparseArray<String> _textAliasMap = new SparseArray<>();

    /**
     * Maps a route-worded string resource ID to its trip-worded counterpart. It is filled once by
     * setupRouteAliasResources in the constructor and read only when the cached route alias is not
     * Route.
     */
    private SparseIntArray _routeResourceMap = new SparseIntArray();

    //region Private Members
    private static final String START_SERVICE_BUTTON_CAPTION_ALIAS_KEY = "START_SERVICE_BUTTON_CAPTION";

    /**
     * These constant values are the exact strings matched against TextAlias.getAliasKey in the
     * switch of addTextAliasToMap. A stored key that is not among them is logged as unrecognized
     * and ignored.
     */
    private static final String END_SERVICE_BUTTON_CAPTION_ALIAS_KEY = "END_SERVICE_BUTTON_CAPTION";
    private static final String START_ROUTE_BUTTON_CAPTION_ALIAS_KEY = "START_ROUTE_BUTTON_CAPTION";

    private static final String ARRIVE_ROUTE_BUTTON_CAPTION_ALIAS_KEY = "ARRIVE_ROUTE_BUTTON_CAPTION";
    private static final String DEPART_ROUTE_BUTTON_CAPTION_ALIAS_KEY = "DEPART_ROUTE_BUTTON_CAPTION";
    private static final String COMPLETE_ROUTE_BUTTON_CAPTION_ALIAS_KEY = "COMPLETE_ROUTE_BUTTON_CAPTION";
    private static final String START_DELAY_BUTTON_CAPTION_ALIAS_KEY = "START_DELAY_BUTTON_CAPTION";
    private static final String END_DELAY_BUTTON_CAPTION_ALIAS_KEY = "END_DELAY_BUTTON_CAPTION";
    private static final String START_BREAK_BUTTON_CAPTION_ALIAS_KEY = "START_BREAK_BUTTON_CAPTION";
    private static final String END_BREAK_BUTTON_CAPTION_ALIAS_KEY = "END_BREAK_BUTTON_CAPTION";
    private static final String ARRIVE_STOP_BUTTON_CAPTION_ALIAS_KEY = "ARRIVE_STOP_BUTTON_CAPTION";
    private static final String DEPART_STOP_BUTTON_CAPTION_ALIAS_KEY = "DEPART_STOP_BUTTON_CAPTION";
    private static final String ARRIVE_AND_WAIT_BUTTON_CAPTION_ALIAS_KEY = "ARRIVE_AND_WAIT_BUTTON_CAPTION";
    private static final String START_LAYOVER_BUTTON_CAPTION_ALIAS_KEY = "START_LAYOVER_BUTTON_CAPTION";
    private static final String END_LAYOVER_BUTTON_CAPTION_ALIAS_KEY = "END_LAYOVER_BUTTON_CAPTION";
    private static final String CREATE_GROUP_STOP_BUTTON_CAPTION_ALIAS_KEY = "CREATE_GROUP_STOP_BUTTON_CAPTION";
    private static final String EDIT_GROUP_STOP_BUTTON_CAPTION_ALIAS_KEY = "EDIT_GROUP_STOP_BUTTON_CAPTION";
    private static final String DEPART_GROUP_STOP_BUTTON_CAPTION_ALIAS_KEY = "DEPART_GROUP_STOP_BUTTON_CAPTION";
    private static final String TRANSFER_STOPS_BUTTON_CAPTION_ALIAS_KEY = "TRANSFER_STOPS_BUTTON_CAPTION";

    /**
     * Only ever compared against RouteAlias.Route: any other value enables the route-to-trip
     * substitutions in getString and getArrayResourceId. It is set in the constructor and
     * refreshed on every configurationUpdated call.
     */
    private RouteAlias _routeAlias;
    private final ILog _logger = LogManager.getLogger("TextAliasHelper");

    //endregion

    //region Public Methods

    public String getString(int resourceID, Object... formatArgs)
    {
        // The override lookup uses the ID as passed in, before any trip substitution, so overrides
        // are keyed by the route-worded IDs such as R.string.start_route.
        String alias = _textAliasMap.get(resourceID);
        // An override wins outright and is returned as stored, without formatArgs applied. For
        // example, an alias "Begin" for START_ROUTE_BUTTON_CAPTION makes
        // getString(R.string.start_route) return "Begin" whatever the route alias. An empty value
        // counts as no override.
        if (alias != null && !alias.equals(""))
        {
            return alias;
        }

        // With no override, trip wording applies whenever the alias is anything but Route. For
        // example, R.string.start_route becomes R.string.start_trip before the lookup.
        if (_routeAlias != RouteAlias.Route)
        {
            // A default of 0 signals "no mapping", since 0 is not a valid Android resource ID. IDs
            // absent from the table therefore keep their original value.
            int newId = _routeResourceMap.get(resourceID, 0);

            if (newId != 0)
            {
                resourceID = newId;
            }
        }

        // Context.getString formats the resolved resource with formatArgs, so a trip-worded
        // substitute must accept the same arguments as the route-worded string it replaces. An
        // unknown ID makes the resources lookup throw.
        return ZenverixApplication.getInstance().getApplicationContext().getString(resourceID, formatArgs);
    }

    /**
     * Only R.array.report_issue_type_labels has a trip variant. Any other array ID, or any ID
     * while the alias is Route, is returned unchanged, and text overrides never apply to arrays.
     */
    public int getArrayResourceId(int resourceId)
    {
        // A new trip alias array is needed for every new array we add.
        if (_routeAlias != RouteAlias.Route && resourceId == R.array.report_issue_type_labels)
        { return R.array.report_issue_type_labels_trip; }

        return resourceId;
    }

    /**
     * Returns the instance created during class initialization; no lazy creation happens here.
     */
    public static TextAliasHelper getInstance()
    {
        return _instance;
    }

    /**
     * Clearing first means aliases missing from the new list stop applying, so an empty list
     * removes every override. The route-to-trip table is left untouched, and a null list would
     * throw at the loop.
     */
    public void updateTextAliases(List<TextAlias> textAliases)
    {
        _textAliasMap.clear();

        for (TextAlias alias : textAliases)
        {
            addTextAliasToMap(alias);
        }
    }

    /**
     * Called through the listener registered in the constructor. It only re-reads the route alias,
     * so text overrides stay as last loaded until updateTextAliases is called.
     */
    @Override
    public void configurationUpdated()
    {
        _routeAlias = RouteRules.getRouteAlias();
    }

    //endregion

    //region Private Methods

    /**
     * Matches the alias key for a {@linkplain TextAlias} to string resource id
     * from the localization resource labels
     * @param textAlias The alias to add
     */
    private void addTextAliasToMap(TextAlias textAlias)
    {
        String aliasKey = textAlias.getAliasKey();
        String aliasValue = textAlias.getAliasValue();
        int resourceID;

        // A missing or empty key or value is skipped silently, unlike an unrecognized key, which
        // is logged below.
        if (aliasKey == null || aliasKey.equals("") || aliasValue == null || aliasValue.equals(""))
        {
            return;
        }

        // A switch on String compares with equals, so matching is case-sensitive:
        // "start_route_button_caption" falls to default. The null check above matters because
        // switching on a null String would throw.
        switch (aliasKey)
        {
            case START_SERVICE_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.start_service;
                break;
            case END_SERVICE_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.end_service;
                break;
            case START_ROUTE_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.start_route;
                break;
            case ARRIVE_ROUTE_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.arrive_route;
                break;
            case DEPART_ROUTE_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.depart_route;
                break;
            case COMPLETE_ROUTE_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.complete_route;
                break;
            case START_DELAY_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.start_delay;
                break;
            case END_DELAY_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.end_delay;
                break;
            case START_BREAK_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.start_break;
                break;
            case END_BREAK_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.end_break;
                break;
            case ARRIVE_STOP_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.arrive_stop;
                break;
            case DEPART_STOP_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.depart_stop;
                break;
            case ARRIVE_AND_WAIT_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.arrive_and_wait;
                break;
            case START_LAYOVER_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.start_layover;
                break;
            case END_LAYOVER_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.end_layover;
                break;
            case CREATE_GROUP_STOP_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.create_group_stop;
                break;
            case EDIT_GROUP_STOP_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.edit_group_stop;
                break;
            case DEPART_GROUP_STOP_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.depart_group_stop;
                break;
            case TRANSFER_STOPS_BUTTON_CAPTION_ALIAS_KEY:
                resourceID = R.string.transfer_stops;
                break;
            default:
                // The record is dropped and the map is left as it was; the remaining records are
                // still processed by the caller's loop.
                _logger.error("Unrecognized TextAlias key: " + aliasKey);
                return;
        }

        // put replaces any existing entry, so when two records share a key, the one later in list
        // order wins.
        _textAliasMap.put(resourceID, aliasValue);
    }

    /**
     * Only IDs put here get trip wording in getString. A new route-worded string needs its own
     * line here and a matching trip-worded resource.
     */
    private void setupRouteAliasResources()
    {
        // Each pair is route-worded key and trip-worded value; getString looks the key up and
        // swaps in the value.
        _routeResourceMap.put(R.string.load_route, R.string.load_trip);
        _routeResourceMap.put(R.string.start_route, R.string.start_trip);
        _routeResourceMap.put(R.string.depart_route, R.string.depart_trip);
        _routeResourceMap.put(R.string.arrive_route, R.string.arrive_trip);
        _routeResourceMap.put(R.string.complete_route, R.string.complete_trip);
        _routeResourceMap.put(R.string.updated_messaging_options_reset, R.string.updated_messaging_options_trip_reset);
        _routeResourceMap.put(R.string.error_no_route_for_credentials, R.string.error_no_trip_for_credentials);
        _routeResourceMap.put(R.string.error_no_route_for_message, R.string.error_no_trip_for_message);
        _routeResourceMap.put(R.string.error_route_already_loaded, R.string.error_trip_already_loaded);
        _routeResourceMap.put(R.string.error_malformed_route, R.string.error_malformed_trip);
        _routeResourceMap.put(R.string.error_device_already_loaded, R.string.error_device_already_loaded_trip);
        _routeResourceMap.put(R.string.error_route_already_started, R.string.error_trip_already_started);
        _routeResourceMap.put(R.string.error_driver_in_use, R.string.error_driver_in_use_trip);
        _routeResourceMap.put(R.string.error_equipment_in_use, R.string.error_equipment_in_use_trip);
        _routeResourceMap.put(R.string.error_incorrect_route_state, R.string.error_incorrect_trip_state);
        _routeResourceMap.put(R.string.route_reset_by_dispatcher, R.string.trip_reset_by_dispatcher);
        _routeResourceMap.put(R.string.reset_route, R.string.reset_trip);
        _routeResourceMap.put(R.string.clear_route, R.string.clear_trip);
        _routeResourceMap.put(R.string.route_details, R.string.trip_details);
        _routeResourceMap.put(R.string.confirm_complete_route, R.string.confirm_complete_trip);
        _routeResourceMap.put(R.string.confirm_load_route, R.string.confirm_load_trip);
        _routeResourceMap.put(R.string.confirm_preview_route, R.string.confirm_preview_trip);
        _routeResourceMap.put(R.string.confirm_reset_route, R.string.confirm_reset_trip);
        _routeResourceMap.put(R.string.confirm_start_route, R.string.confirm_start_trip);
        _routeResourceMap.put(R.string.confirm_move_stop_next, R.string.confirm_move_stop_next_trip);
        _routeResourceMap.put(R.string.aad_no_route, R.string.aad_no_trip);
        _routeResourceMap.put(R.string.suspend_route, R.string.suspend_trip);
        _routeResourceMap.put(R.string.confirm_suspend_route, R.string.confirm_suspend_trip);
        _routeResourceMap.put(R.string.suspending_route, R.string.suspending_trip);
        _routeResourceMap.put(R.string.suspend_route_failed, R.string.suspend_trip_failed);
        _routeResourceMap.put(R.string.suspend_route_suceeded, R.string.suspend_trip_suceeded);
        _routeResourceMap.put(R.string.stoptype_mid_route_depot, R.string.stoptype_mid_trip_depot);
        _routeResourceMap.put(R.string.filter_routes, R.string.filter_trips);
        _routeResourceMap.put(R.string.change_route, R.string.change_trip);
        _routeResourceMap.put(R.string.no_equipment_assigned, R.string.no_equipment_assigned_trip);
        _routeResourceMap.put(R.string.no_trailers_assigned, R.string.no_trailers_assigned_trip);
        _routeResourceMap.put(R.string.metric_projected_vs_plan_route_complete, R.string.metric_projected_vs_plan_trip_complete);
        _routeResourceMap.put(R.string.no_available_routes, R.string.no_available_trips);
        _routeResourceMap.put(R.string.time_since_route_start, R.string.time_since_trip_start);
        _routeResourceMap.put(R.string.location_comments_should_start_route, R.string.location_comments_should_start_trip);
        _routeResourceMap.put(R.string.stop_appended_format, R.string.stop_appended_format_trip);
        _routeResourceMap.put(R.string.unload_route_failed, R.string.unload_trip_failed);
        _routeResourceMap.put(R.string.error_message_not_sent, R.string.error_message_not_sent_trip);
        _routeResourceMap.put(R.string.enable_bluetooth_description, R.string.enable_bluetooth_description_trip);
        _routeResourceMap.put(R.string.unknown_stop_associate_message, R.string.unknown_stop_associate_message_trip);
        _routeResourceMap.put(R.string.route_sharing_title, R.string.trip_sharing_title);
        _routeResourceMap.put(R.string.route_sharing_settings_heading, R.string.trip_sharing_settings_heading);
        _routeResourceMap.put(R.string.suspend_route_confirmation, R.string.suspend_trip_confirmation);
        _routeResourceMap.put(R.string.select_route, R.string.select_trip);
        _routeResourceMap.put(R.string.transfer_stops_to_existing_route, R.string.transfer_stops_to_existing_trip);
        _routeResourceMap.put(R.string.transfer_stops_to_new_route, R.string.transfer_stops_to_new_trip);
        _routeResourceMap.put(R.string.stops_transferred_confirmation, R.string.stops_transferred_confirmation_trip);
        _routeResourceMap.put(R.string.stop_transfer_failure_invalid_id, R.string.stop_transfer_failure_invalid_id_trip);
        _routeResourceMap.put(R.string.stop_transfer_partial_completion, R.string.stop_transfer_partial_completion_trip);
        _routeResourceMap.put(R.string.aad_service_title, R.string.aad_service_title_trip);
        _routeResourceMap.put(R.string.new_features_overlay_version_1_screen_text_3, R.string.new_features_overlay_version_1_screen_text_3_trip);
        _routeResourceMap.put(R.string.report_issue_route, R.string.report_issue_trip);
        _routeResourceMap.put(R.string.route_list_refresh_error, R.string.trip_list_refresh_error);
        _routeResourceMap.put(R.string.accept_route, R.string.accept_trip);
        _routeResourceMap.put(R.string.accept_route_confirmation, R.string.accept_trip_confirmation);
        _routeResourceMap.put(R.string.decline_route, R.string.decline_trip);
        _routeResourceMap.put(R.string.decline_route_confirmation, R.string.decline_trip_confirmation);
        _routeResourceMap.put(R.string.route_no_longer_available, R.string.trip_no_longer_available);
        _routeResourceMap.put(R.string.confirm_accept_decline_route, R.string.confirm_accept_decline_trip);
        _routeResourceMap.put(R.string.accept_decline_routes, R.string.accept_decline_trips);
        _routeResourceMap.put(R.string.decline_route_reason_code_prompt, R.string.decline_trip_reason_code_prompt);
        _routeResourceMap.put(R.string.dispatcher_tendered_route, R.string.dispatcher_tendered_trip);
        _routeResourceMap.put(R.string.dispatcher_withdrawn_route, R.string.dispatcher_withdrawn_trip);
        _routeResourceMap.put(R.string.dispatcher_tendered_route_to_driver, R.string.dispatcher_tendered_trip_to_driver);
        _routeResourceMap.put(R.string.dispatcher_withdrawn_route_to_driver, R.string.dispatcher_withdrawn_trip_to_driver);
        _routeResourceMap.put(R.string.resetting_route, R.string.resetting_trip);
        _routeResourceMap.put(R.string.optimization_available_text_route, R.string.optimization_available_text_trip);
        _routeResourceMap.put(R.string.optimization_notification_title_route, R.string.optimization_notification_title_trip);
        _routeResourceMap.put(R.string.optimization_decline_all_route, R.string.optimization_decline_all_trip);
        _routeResourceMap.put(R.string.current_route_not_visible_error, R.string.current_trip_not_visible_error);
        _routeResourceMap.put(R.string.background_location_permission, R.string.background_location_permission_trip);
    }

    //endregion

    //region Ctor

    private TextAliasHelper()
    {
        // Declared before the try and set to null so the finally block can pass it back even when
        // getTransaction throws; in that case returnConnection receives null.
        DatabaseConnection db = null;
        try
        {
            // The pooled transaction is held only for the read below and is handed back before any
            // further setup.
            db = DatabaseConnectionPool.getTransaction();

            TextAliasDataAccess da = new TextAliasDataAccess(db);
            // The records loaded here seed the override map. Later replacement happens only
            // through updateTextAliases, which clears the map first.
            List<TextAlias> textAlias = da.retrieveAll();

            //Update the map with the alias records for the replacement text
            for (TextAlias alias : textAlias)
            {
                addTextAliasToMap(alias);
            }
        }
        finally
        {
            // Runs whether or not retrieval throws, so the pooled connection is always returned.
            // If an exception does escape, it propagates out of the static initializer.
            DatabaseConnectionPool.returnConnection(db);
        }

        // Set only after the override map is loaded. It is read here directly because no
        // configuration callback is registered yet.
        _routeAlias = RouteRules.getRouteAlias();
        setupRouteAliasResources();
        // Registration comes last so both maps and the route alias are in place before any
        // configurationUpdated callback can reach this object.
        ConfigurationManager.getInstance().addConfigurationUpdateListener(this);
    }
    //endregion
}
