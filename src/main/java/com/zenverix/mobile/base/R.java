package com.zenverix.mobile.base;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int brother_rj_custom_paper_102mm = 2131820546;
        public static int default_screen_components = 2131820547;
        public static int delivery_receipt_report_xslt = 2131820548;
        public static int location_history_schema = 2131820550;
        public static int mcp_history_schema = 2131820551;
        public static int mobilecast_schema = 2131820552;

        private raw() {
        }
    }

    public static final class string {
        public static int brother_printer_error_message = 2131886197;
        public static int demo_alert_beware_dog = 2131886411;
        public static int demo_alert_call_dispatcher = 2131886412;
        public static int demo_alert_cash_on_delivery = 2131886413;
        public static int demo_alert_side_entrance = 2131886414;
        public static int demo_alert_trip_alarm = 2131886415;
        public static int demo_aliases_location_udf_custom_fields = 2131886416;
        public static int demo_aliases_order_udf_custom_fields = 2131886417;
        public static int demo_aliases_route_custom_fields = 2131886418;
        public static int demo_aliases_trip_udf_amount_paid = 2131886419;
        public static int demo_aliases_udf_line_item_barcode = 2131886420;
        public static int demo_aliases_udf_line_item_custom_fields = 2131886421;
        public static int demo_cancel_code_behind_schedule = 2131886422;
        public static int demo_cancel_code_owner_cancelled_order = 2131886423;
        public static int demo_correspondence_message_1 = 2131886424;
        public static int demo_correspondence_message_2 = 2131886425;
        public static int demo_correspondence_message_3 = 2131886426;
        public static int demo_correspondence_message_4 = 2131886427;
        public static int demo_correspondence_message_5 = 2131886428;
        public static int demo_customer_agreement = 2131886429;
        public static int demo_dispatch_message_contact_dispatch = 2131886430;
        public static int demo_dispatch_message_driver_meeting = 2131886431;
        public static int demo_dispatch_message_paycheck = 2131886432;
        public static int demo_dispatch_message_roads_slick = 2131886433;
        public static int demo_equipment_trailer = 2131886434;
        public static int demo_equipment_type = 2131886435;
        public static int demo_instruction_avoid_dog = 2131886436;
        public static int demo_instruction_cod = 2131886437;
        public static int demo_instruction_contact_dispatch_if_issues = 2131886438;
        public static int demo_instruction_deliver_around_back = 2131886439;
        public static int demo_instruction_fragile = 2131886440;
        public static int demo_instruction_obtain_updated_contact_information = 2131886441;
        public static int demo_instruction_service_required = 2131886442;
        public static int demo_instruction_signature_required = 2131886443;
        public static int demo_instruction_update_geo = 2131886444;
        public static int demo_instruction_urgent = 2131886445;
        public static int demo_line_item_id_for_order_template = 2131886446;
        public static int demo_line_item_id_template = 2131886447;
        public static int demo_line_item_udf_customizable_fields = 2131886448;
        public static int demo_location_comment_best_time = 2131886449;
        public static int demo_location_comment_serving_drinks = 2131886450;
        public static int demo_location_comment_talk_to_jim = 2131886451;
        public static int demo_location_udf_customizable_fields = 2131886452;
        public static int demo_order_for_stop_template = 2131886453;
        public static int demo_order_id_template = 2131886454;
        public static int demo_order_udf_customizable_fields = 2131886455;
        public static int demo_origin_depot_abbreviation = 2131886456;
        public static int demo_origin_depot_full = 2131886457;
        public static int demo_package_cardboard_box = 2131886458;
        public static int demo_package_description_bag_marbles = 2131886459;
        public static int demo_package_description_box_eggs = 2131886460;
        public static int demo_package_plastic_bag = 2131886461;
        public static int demo_quantity_code_customer_refused = 2131886462;
        public static int demo_quantity_code_damaged_item = 2131886463;
        public static int demo_quantity_code_door_locked = 2131886464;
        public static int demo_quantity_code_incorrect_item = 2131886465;
        public static int demo_quantity_code_item_issue = 2131886466;
        public static int demo_question_accident_anyone_else_injured = 2131886467;
        public static int demo_question_accident_anyone_else_involved = 2131886468;
        public static int demo_question_accident_cause = 2131886469;
        public static int demo_question_accident_injuries_description = 2131886470;
        public static int demo_question_accident_scenario = 2131886471;
        public static int demo_question_accident_take_picture = 2131886472;
        public static int demo_question_accident_time = 2131886473;
        public static int demo_question_accident_vehicles_damage = 2131886474;
        public static int demo_question_accident_vehicles_involved = 2131886475;
        public static int demo_question_attach_picture = 2131886476;
        public static int demo_question_confirm_product = 2131886477;
        public static int demo_question_cooler_temperature = 2131886478;
        public static int demo_question_current_time = 2131886479;
        public static int demo_question_delivery_promptly_accepted = 2131886480;
        public static int demo_question_delivery_site_safety_hazards = 2131886481;
        public static int demo_question_did_complete_survey = 2131886482;
        public static int demo_question_first_driver_signature = 2131886483;
        public static int demo_question_freezer_temperature = 2131886484;
        public static int demo_question_fuel_level = 2131886485;
        public static int demo_question_hazards = 2131886486;
        public static int demo_question_instructions = 2131886487;
        public static int demo_question_is_truck_safe = 2131886488;
        public static int demo_question_line_item_example = 2131886489;
        public static int demo_question_loading_dock_immediate_availability = 2131886490;
        public static int demo_question_loading_dock_state = 2131886491;
        public static int demo_question_manager_on_duty_available = 2131886492;
        public static int demo_question_manager_on_duty_name = 2131886493;
        public static int demo_question_odometer = 2131886494;
        public static int demo_question_order_form_example = 2131886495;
        public static int demo_question_record_seal_dry_side_door = 2131886496;
        public static int demo_question_record_seal_freezer_door = 2131886497;
        public static int demo_question_record_seal_refrigerated_door = 2131886498;
        public static int demo_question_record_seal_trailer_door = 2131886499;
        public static int demo_question_refill_money_spent = 2131886500;
        public static int demo_question_remarks = 2131886501;
        public static int demo_question_response_accident_cause_debris = 2131886502;
        public static int demo_question_response_accident_cause_driver = 2131886503;
        public static int demo_question_response_accident_cause_external = 2131886504;
        public static int demo_question_response_accident_cause_unknown = 2131886505;
        public static int demo_question_response_fuel_level_full = 2131886506;
        public static int demo_question_response_fuel_level_half = 2131886507;
        public static int demo_question_response_fuel_level_low = 2131886508;
        public static int demo_question_response_fuel_level_quarter = 2131886509;
        public static int demo_question_response_fuel_level_three_quarters = 2131886510;
        public static int demo_question_response_loading_dock_state_clean_full = 2131886511;
        public static int demo_question_response_loading_dock_state_clean_not = 2131886512;
        public static int demo_question_response_loading_dock_state_clean_partly = 2131886513;
        public static int demo_question_response_ok = 2131886514;
        public static int demo_question_response_repair_required = 2131886515;
        public static int demo_question_second_driver_signature = 2131886516;
        public static int demo_question_setup_product = 2131886517;
        public static int demo_question_tank_pressure = 2131886518;
        public static int demo_question_trailer_readiness = 2131886519;
        public static int demo_route_description = 2131886520;
        public static int demo_route_tender_reason_code_does_not_fit_schedule = 2131886521;
        public static int demo_route_tender_reason_code_low_revenue = 2131886522;
        public static int demo_route_udf_customizable_fields = 2131886523;
        public static int demo_setup_delay_reason_lunch = 2131886524;
        public static int demo_setup_delay_reason_traffic = 2131886525;
        public static int demo_survey_delivery_setup_tasks = 2131886526;
        public static int demo_survey_dock_conditions = 2131886527;
        public static int demo_survey_dvir = 2131886528;
        public static int demo_survey_info_bill_of_lading = 2131886529;
        public static int demo_survey_info_load = 2131886530;
        public static int demo_survey_info_load_id = 2131886531;
        public static int demo_survey_mobile_line_item_forms = 2131886532;
        public static int demo_survey_mobile_order_forms = 2131886533;
        public static int demo_survey_part_air_compressor = 2131886534;
        public static int demo_survey_part_air_lines = 2131886535;
        public static int demo_survey_part_brakes = 2131886536;
        public static int demo_survey_part_king_pin = 2131886537;
        public static int demo_survey_part_lights_markers = 2131886538;
        public static int demo_survey_part_locking_pins = 2131886539;
        public static int demo_survey_part_rails = 2131886540;
        public static int demo_survey_part_sliders = 2131886541;
        public static int demo_survey_part_tie_downs = 2131886542;
        public static int demo_survey_part_wheels_rims = 2131886543;
        public static int demo_survey_postroute_description_post_route = 2131886544;
        public static int demo_survey_preroute_description_pre_route = 2131886545;
        public static int demo_survey_preroute_question_clock_in = 2131886546;
        public static int demo_survey_preroute_question_concerns_start = 2131886547;
        public static int demo_survey_preroute_question_pallet_barcode = 2131886548;
        public static int demo_survey_preroute_question_papers = 2131886549;
        public static int demo_survey_preroute_question_time = 2131886550;
        public static int demo_survey_stop = 2131886551;
        public static int demo_survey_trailer_pickup_details = 2131886552;
        public static int demo_survey_truck_damage = 2131886553;
        public static int demo_text_message_cathing_zs = 2131886554;
        public static int demo_text_message_dog_on_premises = 2131886555;
        public static int demo_text_message_flat_tire = 2131886556;
        public static int demo_text_message_gone_surfing = 2131886557;
        public static int demo_text_message_no = 2131886558;
        public static int demo_text_message_running_late = 2131886559;
        public static int demo_text_message_siesta_time = 2131886560;
        public static int demo_text_message_traffic_jam = 2131886561;
        public static int demo_text_message_yes = 2131886562;
        public static int demo_trip_description = 2131886563;
        public static int demo_trip_description_tendered = 2131886564;
        public static int demo_udf_customize_optional = 2131886565;
        public static int demo_udf_example = 2131886566;
        public static int demo_udf_link_to_external_sites = 2131886567;
        public static int demo_undeliverable_code_another_truck_unloading = 2131886568;
        public static int demo_undeliverable_code_door_locked = 2131886569;
        public static int environment_default = 2131886637;
        public static int error_unknown_host_format = 2131886704;
        public static int messaging_client_error_occurred = 2131886915;
        public static int messaging_client_error_response_code_received = 2131886916;
        public static int messaging_client_messages_expected = 2131886917;
        public static int network_io_error = 2131887005;
        public static int no_networks_available = 2131887041;
        public static int no_printer_is_available = 2131887042;
        public static int stop_type_name_break = 2131886225;
        public static int stop_type_name_delay = 2131886226;
        public static int stop_type_name_layover = 2131886227;
        public static int stop_type_name_wait = 2131886228;
        public static int unable_to_create_custom_paper_settings_file = 2131887478;
        public static int unable_to_retrieve_print_head_data = 2131887484;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131951629;
        public static int AppTheme = 2131951630;

        private style() {
        }
    }

}
