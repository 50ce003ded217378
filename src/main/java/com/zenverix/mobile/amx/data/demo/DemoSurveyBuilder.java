/*
 * Builds the demo set of surveys and the assignments that attach them to a route. Each builder
 * returns a SurveyWithQuestions: a Survey with a fixed numeric key and a short code, plus its
 * ordered form controls. The text comes from string resources when the application instance is
 * non-null and from English literals otherwise. setupSurveys calls the builders, appends their
 * surveys to the caller's list, and returns assignments for pre-route, post-route, per-stop and,
 * when configured, anytime use. Per-stop assignments come from createSurveyAssignmentsForStop,
 * which reads surveys from a map keyed by survey key value. createSurveyAssignmentsForAddedStop
 * fills that map from ManifestProvider, so its keys must match the constants the builders stamp on
 * their surveys.
 */
package com.zenverix.mobile.amx.data.demo;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.ProductFamily;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.util.ListExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members. The key constants are read both when a builder stamps its survey and
 * when the assignment code looks that survey up again, so changing one constant moves both sides
 * together.
 */
public class DemoSurveyBuilder {
    /**
     * Survey key values for the route-level surveys. Together with the later constants, the eleven
     * keys in this class run from 0 to 10 and no two share a value, so each survey gets a distinct
     * PrimaryKey.
     */
    private static long PreRoute = 0;
    private static long PostRoute = 1;
    private static long LoadInfo = 2;
    private static long DVIR = 3;
    private static long OTStop = 4;

    /**
     * Appends every built survey to the passed list, so that list must accept additions. Returns
     * assignments grouped in this order: pre-route, post-route, one batch per stop in the order
     * the stops are given, then anytime.
     */
    static List<SurveyAssignment> setupSurveys(List<SurveyWithQuestions> surveys, List<StopWithOrdersWithLineItems> stops) {

        // Collects every assignment built here. Nothing else holds it until it is returned.
        List<SurveyAssignment> surveyAssignments = new ArrayList<>();
        // Each call builds fresh Survey and Question objects, so repeated calls to setupSurveys
        // produce separate instances with the same keys.
        SurveyWithQuestions preRouteDriverSetSurvey = createPreRouteSurvey();
        SurveyWithQuestions postRouteDriverSetSurvey = createPostRouteSurvey();
        SurveyWithQuestions deliveryTasks = createStopSurvey1();
        SurveyWithQuestions dockConditions = createStopSurvey2();
        SurveyWithQuestions trailerDetails = createStopSurvey3();
        SurveyWithQuestions dvirSurvey = createDVIRSurvey();
        SurveyWithQuestions orderSurvey = createOrderFormSurvey();
        SurveyWithQuestions lineItemSurvey = createLineItemFormSurvey();
        SurveyWithQuestions anyTimeSurvey = createAnytimeFormSurvey();

        // The nine surveys are appended in this fixed order whether or not they get an assignment.
        // For example, the anytime survey is added even when anytime surveys are not supported,
        // and the load-info survey is appended later only for the long-haul demo.
        surveys.add(preRouteDriverSetSurvey);
        surveys.add(postRouteDriverSetSurvey);
        surveys.add(deliveryTasks);
        surveys.add(dockConditions);
        surveys.add(trailerDetails);
        surveys.add(dvirSurvey);
        surveys.add(orderSurvey);
        surveys.add(lineItemSurvey);
        surveys.add(anyTimeSurvey);

        // These lists decide which surveys get route-level assignments. The order of adds here
        // becomes the order of assignments in the result.
        List<PrimaryKey> preRouteSurveyKeys = new ArrayList<>();
        List<PrimaryKey> postRouteSurveyKeys = new ArrayList<>();
        List<PrimaryKey> anyTimeSurveyKeys = new ArrayList<>();

        // Pre-route gets two surveys: the driver pre-route survey first, then the DVIR inspection.
        preRouteSurveyKeys.add(preRouteDriverSetSurvey.getSurvey().getSurveyKey());
        preRouteSurveyKeys.add(dvirSurvey.getSurvey().getSurveyKey());
        postRouteSurveyKeys.add(postRouteDriverSetSurvey.getSurvey().getSurveyKey());
        anyTimeSurveyKeys.add(anyTimeSurvey.getSurvey().getSurveyKey());

        // Only the long-haul demo gets the load-info survey. It is both appended to the survey
        // list and assigned pre-route, after the DVIR, so that case has three pre-route
        // assignments instead of two.
        if (DemoFactory.isLongHaulDemo()) {
            SurveyWithQuestions loadInfo = createLoadInfoSurvey();
            surveys.add(loadInfo);
            preRouteSurveyKeys.add(loadInfo.getSurvey().getSurveyKey());
        }

        for (PrimaryKey surveyKey : preRouteSurveyKeys) {
            // Route-level assignments pass null for the stop because they are not tied to any
            // stop.
            surveyAssignments.add(new SurveyAssignment(PerformedAt.PreRoute, null, surveyKey));
        }

        for (PrimaryKey surveyKey : postRouteSurveyKeys) {
            surveyAssignments.add(new SurveyAssignment(PerformedAt.PostRoute, null, surveyKey));
        }

        // Keyed by the raw long value of each survey key, so createSurveyAssignmentsForStop can
        // look surveys up with the StopSurvey1 to LineItemForm constants. The autoboxed Long keys
        // compare by value.
        HashMap<Long, Survey> surveyCollection = new HashMap<>();

        // Only these five surveys go into the stop map. The pre-route, post-route, DVIR, load-info
        // and anytime surveys are absent, so stop assignment can never pick them up.
        ListExt<SurveyWithQuestions> surveyCollectionForStopSurveys = ListExt.toListExt(deliveryTasks, dockConditions, trailerDetails, orderSurvey, lineItemSurvey);
        for (SurveyWithQuestions survey : surveyCollectionForStopSurveys) {
            surveyCollection.put(survey.getSurvey().getSurveyKey().getValue(), survey.getSurvey());
        }

        // Example: with three stops, each holding one order with two line items, and group and
        // order features enabled, each stop yields 2 stop + 1 group + 1 order + 2 line-item
        // assignments. That is six per stop and eighteen in all.
        for (StopWithOrdersWithLineItems stop : stops) {
            surveyAssignments.addAll(createSurveyAssignmentsForStop(stop, surveyCollection));
        }

        // Anytime surveys
        if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isAnytimeSurveySupported()) {
            // The list holds only the anytime survey key, so at most one anytime assignment is
            // added, again with a null stop.
            for (PrimaryKey surveyKey : anyTimeSurveyKeys) {
                surveyAssignments.add(new SurveyAssignment(PerformedAt.Anytime, null, surveyKey));
            }
        }

        // Example: outside the long-haul demo, with no stops and anytime support on, the result
        // has two pre-route, one post-route and one anytime assignment, four in total.
        return surveyAssignments;
    }

    /**
     * Creates SurveyAssignments for a Stop that was added at runtime.
     */
    public static List<SurveyAssignment> createSurveyAssignmentsForAddedStop(StopWithOrdersWithLineItems stop) {
        // Uses the same five keys that setupSurveys puts into its stop map, so a stop added later
        // gets the same kinds of assignment as stops present at setup.
        ListExt<Long> factoryCreatedSurveyKeys = new ListExt<>();
        factoryCreatedSurveyKeys.add(StopSurvey1);
        factoryCreatedSurveyKeys.add(StopSurvey2);
        factoryCreatedSurveyKeys.add(StopSurvey3);
        factoryCreatedSurveyKeys.add(OrderForm);
        factoryCreatedSurveyKeys.add(LineItemForm);

        // The surveys are read back from the manifest rather than rebuilt, so the assignments
        // point at the survey objects the manifest returns for these keys.
        ManifestProvider manifest = new ManifestProvider();
        HashMap<Long, Survey> surveyCollection = new HashMap<>();

        for (Long surveyKey : factoryCreatedSurveyKeys) {
            // Whatever getSurvey returns is stored as is. If it yields null for a key,
            // createSurveyAssignmentsForStop skips that survey, and no assignment is made for it.
            surveyCollection.put(surveyKey, manifest.getSurvey(new PrimaryKey(surveyKey)));
        }

        return createSurveyAssignmentsForStop(stop, surveyCollection);
    }

    /**
     * Creates SurveyAssignments for a Stop, its first order and that order's line items,
     * using the surveys keyed by survey key value.
     */
    public static List<SurveyAssignment> createSurveyAssignmentsForStop(StopWithOrdersWithLineItems stop, HashMap<Long, Survey> surveyCollection) {
        ManifestProvider manifest = new ManifestProvider();
        List<SurveyAssignment> surveyAssignments = new ArrayList<>();

        // The long constants autobox to Long and match the keys both callers put into the map. Any
        // key missing from the map comes back null and is filtered by the checks below.
        Survey stopSurvey1 = surveyCollection.get(StopSurvey1);
        Survey stopSurvey2 = surveyCollection.get(StopSurvey2);
        Survey stopSurvey3 = surveyCollection.get(StopSurvey3);
        Survey orderSurvey = surveyCollection.get(OrderForm);
        Survey lineItemSurvey = surveyCollection.get(LineItemForm);

        // Stop Surveys 1 and 2
        if (stopSurvey1 != null) {
            // Both plain stop surveys are attached to the stop entity itself with
            // PerformedAt.Stop, independent of any configuration flag.
            surveyAssignments.add(new SurveyAssignment(PerformedAt.Stop, stop.getStop(), stopSurvey1.getSurveyKey()));
        }

        if (stopSurvey2 != null) {
            surveyAssignments.add(new SurveyAssignment(PerformedAt.Stop, stop.getStop(), stopSurvey2.getSurveyKey()));
        }

        // Stop or Group Survey
        if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isGroupStopSurveySupported()) {
            if (stopSurvey3 != null) {
                surveyAssignments.add(new SurveyAssignment(PerformedAt.StopOrGroup, stop.getStop(), stopSurvey3.getSurveyKey()));
            }
        }

        // Order Survey
        if (ConfigurationManager.getInstance().getProductFamily().getConfiguration().isOrderAndLineItemSurveySupported()) {
            // Line-item assignments sit inside this check, so they need both the
            // order-and-line-item feature and a non-null order survey. A map with a line-item
            // survey but no order survey yields neither kind.
            if (orderSurvey != null) {
                // A null or empty order list yields no order assignment. When there are several
                // orders, only the first one gets an order survey, carrying its identifier and a
                // null line item.
                if (stop.getOrdersWithLineItems() != null && stop.getOrdersWithLineItems().size() > 0) {
                    // stop has at least one order
                    surveyAssignments.add(new SurveyAssignment(PerformedAt.Order,
                            stop.getStop(),
                            orderSurvey.getSurveyKey(),
                            new PrimaryKey(),
                            stop.getOrdersWithLineItems().get(0).getOrder().getIdentifier(),
                            null));
                }

                // LineItems
                if (stop.getOrdersWithLineItems() != null && stop.getOrdersWithLineItems().size() > 0 && lineItemSurvey != null) {
                    // Only the first order's line items are walked. Line items on a second or
                    // later order get no assignment. Each line-item assignment carries both the
                    // first order's identifier and the line item's own identifier.
                    OrderWithLineItems firstOrder = stop.getOrdersWithLineItems().get(0);
                    for (LineItem lineItem : stop.getOrdersWithLineItems().get(0).getLineItems()) {
                        // A new PrimaryKey is created for each assignment. For example, a first
                        // order with three line items produces three line-item assignments, each
                        // with a different key object.
                        surveyAssignments.add(new SurveyAssignment(PerformedAt.LineItem,
                                stop.getStop(),
                                lineItemSurvey.getSurveyKey(),
                                new PrimaryKey(),
                                firstOrder.getOrder().getIdentifier(),
                                lineItem.getIdentifier()));
                    }
                }
            }
        }

        return surveyAssignments;
    }

    /**
     * Builds the pre-route survey with key 0 and code PRE: five optional questions covering a
     * time, two yes/no checks, a scanned text entry and free-text concerns.
     */
    private static SurveyWithQuestions createPreRouteSurvey() {
        Survey survey = new Survey();
        List<FormControl> formControls = new ArrayList<>();

        String stopDescription;
        String stopQuestion1;
        String stopQuestion2;
        String stopQuestion3;
        String stopQuestion4;
        String stopQuestion6;

        // The application instance may be null, so every builder falls back to English literals.
        // This lets the surveys still be built where no application Context exists.
        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            stopDescription = context.getString(R.string.demo_survey_preroute_description_pre_route);
            stopQuestion1 = context.getString(R.string.demo_survey_preroute_question_time);
            stopQuestion2 = context.getString(R.string.demo_survey_preroute_question_clock_in);
            stopQuestion3 = context.getString(R.string.demo_survey_preroute_question_papers);
            stopQuestion4 = context.getString(R.string.demo_survey_preroute_question_pallet_barcode);
            stopQuestion6 = context.getString(R.string.demo_survey_preroute_question_concerns_start);
        } else {
            stopDescription = "Pre-Route";
            stopQuestion1 = "What time is it?";
            stopQuestion2 = "Did you clock in?";
            stopQuestion3 = "Did you pick up paperwork?";
            stopQuestion4 = "Enter the barcode of the pallet jack";
            stopQuestion6 = "Any concerns before starting your route?";
        }

        // Every question repeats the survey's code through setSurveyCode, so the code on the
        // survey and on its questions must be changed together.
        survey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.PreRoute));
        survey.setCode("PRE");
        survey.setDescription(stopDescription);

        // The descriptors TIME, CLOCKIN, PAPERS, PALLET_TRUCK and CONCERNS identify answers within
        // the survey. None of the five questions requires a response.
        Question question;
        question = new Question();
        question.setSurveyCode("PRE");
        question.setDescriptor("TIME");
        question.setText(stopQuestion1);
        question.setResponseType(Question.ResponseType.DateTime);
        question.setResponseRequired(false);
        formControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("PRE");
        question2.setDescriptor("CLOCKIN");
        question2.setText(stopQuestion2);
        question2.setResponseType(Question.ResponseType.Boolean);
        question2.setResponseRequired(false);
        formControls.add(question2);

        Question question3 = new Question();
        question3.setSurveyCode("PRE");
        question3.setDescriptor("PAPERS");
        question3.setText(stopQuestion3);
        question3.setResponseType(Question.ResponseType.Boolean);
        question3.setResponseRequired(false);
        formControls.add(question3);

        Question question4 = new Question();
        question4.setSurveyCode("PRE");
        question4.setDescriptor("PALLET_TRUCK");
        question4.setText(stopQuestion4);
        question4.setResponseType(Question.ResponseType.Text);
        question4.setResponseRequired(false);
        formControls.add(question4);

        Question question6 = new Question();
        question6.setSurveyCode("PRE");
        question6.setDescriptor("CONCERNS");
        question6.setText(stopQuestion6);
        question6.setResponseType(Question.ResponseType.Text);
        question6.setResponseRequired(false);
        formControls.add(question6);

        // List.indexOf returns the first element equal to the control, so this numbers the
        // controls by their list position only while no two controls compare equal. Here that
        // gives TIME 0, CLOCKIN 1, PAPERS 2, PALLET_TRUCK 3 and CONCERNS 4.
        for (FormControl formControl : formControls) {
            formControl.setSequence(formControls.indexOf(formControl));
        }

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(survey);
        surveyWithQuestions.setFormControls(formControls);
        return surveyWithQuestions;
    }

    /**
     * Builds the load-info survey with key 2 and code LOD. It has an image question BILL and a
     * text question LOAD, both optional, numbered 0 and 1 by the loop below.
     */
    private static SurveyWithQuestions createLoadInfoSurvey() {
        Survey survey = new Survey();
        List<FormControl> formControls = new ArrayList<>();

        String loadInfoDescription;
        String loadInfoQuestion1;
        String loadInfoQuestion2;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            loadInfoDescription = context.getString(R.string.demo_survey_info_load);
            loadInfoQuestion1 = context.getString(R.string.demo_survey_info_bill_of_lading);
            loadInfoQuestion2 = context.getString(R.string.demo_survey_info_load_id);
        } else {
            loadInfoDescription = "Load Information";
            loadInfoQuestion1 = "Bill of Lading";
            loadInfoQuestion2 = "Load Id";
        }

        survey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.LoadInfo));
        survey.setCode("LOD");
        survey.setDescription(loadInfoDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("LOD");
        question.setDescriptor("BILL");
        question.setText(loadInfoQuestion1);
        question.setResponseType(Question.ResponseType.Image);
        question.setResponseRequired(false);
        formControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("LOD");
        question2.setDescriptor("LOAD");
        question2.setText(loadInfoQuestion2);
        question2.setResponseType(Question.ResponseType.Text);
        question2.setResponseRequired(false);
        formControls.add(question2);


        for (FormControl formControl : formControls) {
            formControl.setSequence(formControls.indexOf(formControl));
        }

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(survey);
        surveyWithQuestions.setFormControls(formControls);
        return surveyWithQuestions;
    }

    /**
     * Builds the DVIR survey with key 3 and code DVR. It holds fourteen questions: an odometer
     * reading, ten component inspections, a completion check, remarks, and a safe-to-operate
     * control. Descriptors run Q01 to Q14 and sequences 0 to 13.
     */
    private static SurveyWithQuestions createDVIRSurvey() {
        String dvirDescription;
        String dvirQuestion1;
        String dvirQuestion2;
        String dvirQuestion3;
        String dvirQuestion4;
        String dvirQuestion5;
        String dvirQuestion6;
        String dvirQuestion7;
        String dvirQuestion8;
        String dvirQuestion9;
        String dvirQuestion10;
        String dvirQuestion11;
        String dvirQuestion12;
        String dvirQuestion13;
        String responseOk;
        String responseIssue;
        String responses;
        String[] questions;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            dvirDescription = context.getString(R.string.demo_survey_dvir);
            dvirQuestion1 = context.getString(R.string.demo_survey_part_brakes);
            dvirQuestion2 = context.getString(R.string.demo_survey_part_lights_markers);
            dvirQuestion3 = context.getString(R.string.demo_survey_part_wheels_rims);
            dvirQuestion4 = context.getString(R.string.demo_survey_part_air_compressor);
            dvirQuestion5 = context.getString(R.string.demo_survey_part_air_lines);
            dvirQuestion6 = context.getString(R.string.demo_survey_part_king_pin);
            dvirQuestion7 = context.getString(R.string.demo_survey_part_rails);
            dvirQuestion8 = context.getString(R.string.demo_survey_part_tie_downs);
            dvirQuestion9 = context.getString(R.string.demo_survey_part_locking_pins);
            dvirQuestion10 = context.getString(R.string.demo_survey_part_sliders);
            dvirQuestion11 = context.getString(R.string.demo_question_odometer);
            dvirQuestion12 = context.getString(R.string.demo_question_did_complete_survey);
            dvirQuestion13 = context.getString(R.string.demo_question_remarks);
            responseOk = context.getString(R.string.demo_question_response_ok);
            responseIssue = context.getString(R.string.demo_question_response_repair_required);
        } else {
            dvirDescription = "DVIR";
            dvirQuestion1 = "Brakes";
            dvirQuestion2 = "Lights and Markers";
            dvirQuestion3 = "Wheels and rims";
            dvirQuestion4 = "Air compressor";
            dvirQuestion5 = "Air lines";
            dvirQuestion6 = "King pin";
            dvirQuestion7 = "Rails";
            dvirQuestion8 = "Tie downs";
            dvirQuestion9 = "Locking pins";
            dvirQuestion10 = "Sliders";
            dvirQuestion11 = "Odometer";
            dvirQuestion12 = "Did you complete the survey?";
            dvirQuestion13 = "Remarks";
            responseOk = "OK";
            responseIssue = "Repair Required";
        }

        // The two inspection answers are joined by a comma, giving "OK,Repair Required" in the
        // English fallback. All ten inspection questions share this one list.
        responses = responseOk + "," + responseIssue;

        // The ten component names. Their array order becomes the order of the inspection
        // questions, with sequences 1 through 10.
        questions = new String[]
                {
                        dvirQuestion1,
                        dvirQuestion2,
                        dvirQuestion3,
                        dvirQuestion4,
                        dvirQuestion5,
                        dvirQuestion6,
                        dvirQuestion7,
                        dvirQuestion8,
                        dvirQuestion9,
                        dvirQuestion10,
                };

        // One counter feeds both the sequence and the descriptor number of every question in this
        // survey, so the questions must be built in this order.
        int sequence = 0;

        Survey survey = new Survey();
        survey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.DVIR));
        survey.setCode("DVR");
        survey.setDescription(dvirDescription);

        List<FormControl> formControls = new ArrayList<>();

        Question questionFirst = new Question();
        questionFirst.setSurveyCode("DVR");
        // The sequence is set before the pre-increment, so the odometer question gets sequence 0
        // and descriptor Q01.
        questionFirst.setSequence(sequence);
        // Locale.US keeps the digits ASCII and zero-padded to two places, so the descriptors read
        // Q01 to Q14 whatever the device locale.
        questionFirst.setDescriptor(String.format(Locale.US, "Q%02d", ++sequence));
        questionFirst.setText(dvirQuestion11);
        questionFirst.setResponseType(Question.ResponseType.Numeric);
        questionFirst.setResponseRequired(false);
        formControls.add(questionFirst);

        // The counter is already 1 after the increment above. This assignment pins the loop's
        // starting sequence, so the first inspection question gets sequence 1 even if the odometer
        // question changes.
        sequence = 1;

        // descriptors are numbered one ahead of the sequence
        for (String question : questions) {
            // Worked through: the first inspection question gets sequence 1 and descriptor Q02,
            // and the tenth gets sequence 10 and Q11. The counter leaves the loop at 11.
            Question questionInspection = new Question();
            questionInspection.setSurveyCode("DVR");
            questionInspection.setSequence(sequence);
            questionInspection.setDescriptor(String.format(Locale.US, "Q%02d", ++sequence));
            questionInspection.setText(question);
            // Inspection questions take their allowed answers from the shared comma list rather
            // than the PickList type used in other surveys.
            questionInspection.setValidResponses(responses);
            questionInspection.setResponseType(Question.ResponseType.Inspection);
            questionInspection.setResponseRequired(false);
            formControls.add(questionInspection);
        }

        // The completion check continues the counter: sequence 11, descriptor Q12.
        Question question12 = new Question();
        question12.setSurveyCode("DVR");
        question12.setSequence(sequence);
        question12.setDescriptor(String.format(Locale.US, "Q%02d", ++sequence));
        question12.setText(dvirQuestion12);
        question12.setResponseType(Question.ResponseType.Boolean);
        question12.setResponseRequired(false);
        formControls.add(question12);

        // Free-text remarks: sequence 12, descriptor Q13.
        Question question13 = new Question();
        question13.setSurveyCode("DVR");
        question13.setSequence(sequence);
        question13.setDescriptor(String.format(Locale.US, "Q%02d", ++sequence));
        question13.setText(dvirQuestion13);
        question13.setResponseType(Question.ResponseType.Text);
        question13.setResponseRequired(false);
        formControls.add(question13);

        // The last control, with sequence 13 and descriptor Q14, has empty text. Its meaning comes
        // from the SafeToOperate response type rather than from a prompt.
        Question questionSTO = new Question();
        questionSTO.setSurveyCode("DVR");
        questionSTO.setSequence(sequence);
        questionSTO.setDescriptor(String.format(Locale.US, "Q%02d", ++sequence));
        questionSTO.setText("");
        questionSTO.setResponseType(Question.ResponseType.SafeToOperate);
        questionSTO.setResponseRequired(false);
        formControls.add(questionSTO);

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(survey);
        surveyWithQuestions.setFormControls(formControls);
        return surveyWithQuestions;
    }

    /**
     * Builds the post-route survey with key 1 and code PST: a fuel-level pick list and a numeric
     * refuel amount, both optional.
     */
    private static SurveyWithQuestions createPostRouteSurvey() {
        Survey postRouteSurvey = new Survey();
        List<FormControl> postRouteFormControls = new ArrayList<>();

        String postRouteDescription;
        String postRouteQuestion1;
        String postRouteQuestion2;
        String postRouteQuestionResponse1;
        String postRouteQuestionResponse2;
        String postRouteQuestionResponse3;
        String postRouteQuestionResponse4;
        String postRouteQuestionResponse5;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            postRouteDescription = context.getString(R.string.demo_survey_postroute_description_post_route);
            postRouteQuestion1 = context.getString(R.string.demo_question_fuel_level);
            postRouteQuestion2 = context.getString(R.string.demo_question_refill_money_spent);
            postRouteQuestionResponse1 = context.getString(R.string.demo_question_response_fuel_level_low);
            postRouteQuestionResponse2 = context.getString(R.string.demo_question_response_fuel_level_quarter);
            postRouteQuestionResponse3 = context.getString(R.string.demo_question_response_fuel_level_half);
            postRouteQuestionResponse4 = context.getString(R.string.demo_question_response_fuel_level_three_quarters);
            postRouteQuestionResponse5 = context.getString(R.string.demo_question_response_fuel_level_full);
        } else {
            postRouteDescription = "Post-Route";
            postRouteQuestion1 = "What is the fuel level?";
            postRouteQuestion2 = "Money spent for refueling ($):";
            postRouteQuestionResponse1 = "LOW";
            postRouteQuestionResponse2 = "1/4";
            postRouteQuestionResponse3 = "1/2";
            postRouteQuestionResponse4 = "3/4";
            postRouteQuestionResponse5 = "FULL";
        }

        // Five fuel levels joined by commas, which in the English fallback gives
        // "LOW,1/4,1/2,3/4,FULL". Their order is the order the pick list offers.
        String responses = postRouteQuestionResponse1 + "," +
                postRouteQuestionResponse2 + "," +
                postRouteQuestionResponse3 + "," +
                postRouteQuestionResponse4 + "," +
                postRouteQuestionResponse5;

        postRouteSurvey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.PostRoute));
        postRouteSurvey.setCode("PST");
        postRouteSurvey.setDescription(postRouteDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("PST");
        // This builder sets sequences by hand instead of with the indexOf loop, so adding a
        // question means numbering it explicitly after REFILL's 1.
        question.setSequence(0);
        question.setDescriptor("FUEL");
        question.setText(postRouteQuestion1);
        question.setResponseType(Question.ResponseType.PickList);
        question.setValidResponses(responses);
        question.setResponseRequired(false);
        postRouteFormControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("PST");
        question2.setSequence(1);
        question2.setDescriptor("REFILL");
        question2.setText(postRouteQuestion2);
        question2.setResponseType(Question.ResponseType.Numeric);
        question2.setResponseRequired(false);
        postRouteFormControls.add(question2);

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(postRouteSurvey);
        surveyWithQuestions.setFormControls(postRouteFormControls);
        return surveyWithQuestions;
    }

    /**
     * Builds a one-question stop survey with key 4 and code STP, asking about safety hazards as an
     * optional yes/no. setupSurveys neither builds nor assigns it, and the map-based stop
     * assignment has no constant for key 4.
     */
    public static SurveyWithQuestions createOTStopSurvey() {
        Survey stopSurvey = new Survey();
        // Unlike the other surveys here, this one is marked as the default for PerformedAt.Stop.
        stopSurvey.setDefaultFor(PerformedAt.Stop);
        List<FormControl> stopFormControls = new ArrayList<>();

        String stopDescription;
        String stopQuestion;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            stopDescription = context.getString(R.string.demo_survey_stop);
            stopQuestion = context.getString(R.string.demo_question_hazards);
        } else {
            stopDescription = "Stop survey";
            stopQuestion = "Were there any safety hazards at the delivery site?";
        }

        stopSurvey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.OTStop));
        stopSurvey.setCode("STP");
        stopSurvey.setDescription(stopDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("STP");
        question.setSequence(0);
        question.setDescriptor("HAZARD");
        question.setText(stopQuestion);
        question.setResponseType(Question.ResponseType.Boolean);
        question.setResponseRequired(false);
        stopFormControls.add(question);

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(stopSurvey);
        surveyWithQuestions.setFormControls(stopFormControls);
        return surveyWithQuestions;
    }

    /**
     * Key 5, shared by createStopSurvey1 and by both stop-assignment paths, which look the survey
     * up through this field.
     */
    private static long StopSurvey1 = 5;

    /**
     * Builds the delivery-setup stop survey with code DST. Questions Q1 to Q4 are always present.
     * Q5 to Q7 (an image and two signatures) are added only for the Apex product family.
     */
    private static SurveyWithQuestions createStopSurvey1() {
        Survey stopSurvey = new Survey();
        List<FormControl> stopFormControls = new ArrayList<>();

        String stopDescription;
        String stopQuestion1;
        String stopQuestion2;
        String stopQuestion3;
        String stopQuestion4;
        String stopQuestion5;
        String stopQuestion6;
        String stopQuestion7;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            stopDescription = context.getString(R.string.demo_survey_delivery_setup_tasks);
            stopQuestion1 = context.getString(R.string.demo_question_setup_product);
            stopQuestion2 = context.getString(R.string.demo_question_confirm_product);
            stopQuestion3 = context.getString(R.string.demo_question_tank_pressure);
            stopQuestion4 = context.getString(R.string.demo_question_instructions);
            stopQuestion5 = context.getString(R.string.demo_question_attach_picture);
            stopQuestion6 = context.getString(R.string.demo_question_first_driver_signature);
            stopQuestion7 = context.getString(R.string.demo_question_second_driver_signature);
        } else {
            stopDescription = "Delivery setup tasks";
            stopQuestion1 = "Was the product setup completely?";
            stopQuestion2 = "Did you confirm product worked?";
            stopQuestion3 = "Enter tank pressure";
            stopQuestion4 = "Did you provide instructions to the customer to use the tank?";
            stopQuestion5 = "Attach picture of delivered product.";
            stopQuestion6 = "Driver Signature";
            stopQuestion7 = "Second Driver Signature";
        }

        stopSurvey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.StopSurvey1));
        stopSurvey.setCode("DST");
        stopSurvey.setDescription(stopDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("DST");
        question.setDescriptor("Q1");
        question.setText(stopQuestion1);
        question.setResponseType(Question.ResponseType.Boolean);
        question.setResponseRequired(false);
        stopFormControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("DST");
        question2.setDescriptor("Q2");
        question2.setText(stopQuestion2);
        question2.setResponseType(Question.ResponseType.Boolean);
        question2.setResponseRequired(false);
        stopFormControls.add(question2);

        Question question3 = new Question();
        question3.setSurveyCode("DST");
        question3.setDescriptor("Q3");
        question3.setText(stopQuestion3);
        question3.setResponseType(Question.ResponseType.Numeric);
        question3.setResponseRequired(false);
        stopFormControls.add(question3);

        Question question4 = new Question();
        question4.setSurveyCode("DST");
        question4.setDescriptor("Q4");
        question4.setText(stopQuestion4);
        question4.setResponseType(Question.ResponseType.Boolean);
        question4.setResponseRequired(false);
        stopFormControls.add(question4);

        // The context check comes first, so getInstance() is dereferenced only when it returned
        // non-null. Without an application instance the survey has just four questions.
        if (context != null && ZenverixApplication.getInstance().getProductFamily() == ProductFamily.Apex) {
            Question question5 = new Question();
            question5.setSurveyCode("DST");
            question5.setDescriptor("Q5");
            question5.setText(stopQuestion5);
            question5.setResponseType(Question.ResponseType.Image);
            question5.setResponseRequired(false);
            stopFormControls.add(question5);

            Question question6 = new Question();
            question6.setSurveyCode("DST");
            question6.setDescriptor("Q6");
            question6.setText(stopQuestion6);
            question6.setResponseType(Question.ResponseType.Signature);
            question6.setResponseRequired(false);
            stopFormControls.add(question6);

            Question question7 = new Question();
            question7.setSurveyCode("DST");
            question7.setDescriptor("Q7");
            question7.setText(stopQuestion7);
            question7.setResponseType(Question.ResponseType.Signature);
            question7.setResponseRequired(false);
            stopFormControls.add(question7);
        }

        // Numbers the controls by position: four controls get sequences 0 to 3, while the Apex
        // variant gets 0 to 6, with Q7 last at 6.
        for (FormControl formControl : stopFormControls) {
            formControl.setSequence(stopFormControls.indexOf(formControl));
        }

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(stopSurvey);
        surveyWithQuestions.setFormControls(stopFormControls);
        return surveyWithQuestions;
    }

    /**
     * Key 6, used for the dock-conditions survey and looked up through this field when stops are
     * assigned.
     */
    private static long StopSurvey2 = 6;

    /**
     * Builds the dock-conditions stop survey with code DCN and six questions. Q1 (dock
     * availability) and Q4 (delivery accepted) are the only ones that require a response.
     */
    private static SurveyWithQuestions createStopSurvey2() {
        Survey surveyDock = new Survey();
        List<FormControl> surveyDockFormControls = new ArrayList<>();

        String dockDescription;
        String dockQuestion1;
        String dockQuestion2;
        String dockQuestion3;
        String dockQuestion4;
        String dockQuestion5;
        String dockQuestion6;
        String dockQuestionResponse1;
        String dockQuestionResponse2;
        String dockQuestionResponse3;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            dockDescription = context.getString(R.string.demo_survey_dock_conditions);
            dockQuestion1 = context.getString(R.string.demo_question_loading_dock_immediate_availability);
            dockQuestion2 = context.getString(R.string.demo_question_loading_dock_state);
            dockQuestion3 = context.getString(R.string.demo_question_delivery_site_safety_hazards);
            dockQuestion4 = context.getString(R.string.demo_question_delivery_promptly_accepted);
            dockQuestion5 = context.getString(R.string.demo_question_manager_on_duty_available);
            dockQuestion6 = context.getString(R.string.demo_question_manager_on_duty_name);
            dockQuestionResponse1 = context.getString(R.string.demo_question_response_loading_dock_state_clean_full);
            dockQuestionResponse2 = context.getString(R.string.demo_question_response_loading_dock_state_clean_partly);
            dockQuestionResponse3 = context.getString(R.string.demo_question_response_loading_dock_state_clean_not);
        } else {
            dockDescription = "Dock Conditions";
            dockQuestion1 = "Was the loading dock immediately available?";
            dockQuestion2 = "What was the state of the loading dock?";
            dockQuestion3 = "Were there any safety hazards at the delivery site?";
            dockQuestion4 = "Was your delivery promptly accepted?";
            dockQuestion5 = "Was the manager on duty available?";
            dockQuestion6 = "Manager you spoke to?";
            dockQuestionResponse1 = "Clean";
            dockQuestionResponse2 = "Somewhat clean";
            dockQuestionResponse3 = "Not Clean";
        }

        // Three cleanliness options joined by commas for the Q2 pick list, which in the English
        // fallback gives "Clean,Somewhat clean,Not Clean".
        String surveyDockResponses = dockQuestionResponse1 + "," + dockQuestionResponse2 + "," + dockQuestionResponse3;

        surveyDock.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.StopSurvey2));
        surveyDock.setCode("DCN");
        surveyDock.setDescription(dockDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("DCN");
        question.setDescriptor("Q1");
        question.setText(dockQuestion1);
        question.setResponseType(Question.ResponseType.Boolean);
        question.setResponseRequired(true);
        surveyDockFormControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("DCN");
        question2.setDescriptor("Q2");
        question2.setText(dockQuestion2);
        question2.setResponseType(Question.ResponseType.PickList);
        question2.setValidResponses(surveyDockResponses);
        question2.setResponseRequired(false);
        surveyDockFormControls.add(question2);

        Question question3 = new Question();
        question3.setSurveyCode("DCN");
        question3.setDescriptor("Q3");
        question3.setText(dockQuestion3);
        question3.setResponseType(Question.ResponseType.Boolean);
        question3.setResponseRequired(false);
        surveyDockFormControls.add(question3);

        Question question4 = new Question();
        question4.setSurveyCode("DCN");
        question4.setDescriptor("Q4");
        question4.setText(dockQuestion4);
        question4.setResponseType(Question.ResponseType.Boolean);
        question4.setResponseRequired(true);
        surveyDockFormControls.add(question4);

        Question question5 = new Question();
        question5.setSurveyCode("DCN");
        question5.setDescriptor("Q5");
        question5.setText(dockQuestion5);
        question5.setResponseType(Question.ResponseType.Boolean);
        question5.setResponseRequired(false);
        surveyDockFormControls.add(question5);

        Question question6 = new Question();
        question6.setSurveyCode("DCN");
        question6.setDescriptor("Q6");
        question6.setText(dockQuestion6);
        question6.setResponseType(Question.ResponseType.Text);
        question6.setResponseRequired(false);
        surveyDockFormControls.add(question6);

        // Gives the six controls sequences 0 to 5 in the order they were added, Q1 through Q6.
        for (FormControl formControl : surveyDockFormControls) {
            formControl.setSequence(surveyDockFormControls.indexOf(formControl));
        }

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(surveyDock);
        surveyWithQuestions.setFormControls(surveyDockFormControls);
        return surveyWithQuestions;
    }

    /**
     * Key 7. The survey under this key is the one assigned with PerformedAt.StopOrGroup when group
     * stop surveys are supported.
     */
    private static long StopSurvey3 = 7;

    /**
     * Builds the trailer pick-up survey with code TPD and eight optional questions. Q1 to Q6 are
     * all free text, the temperatures included, while Q7 is yes/no and Q8 is a date-time. The
     * indexOf loop numbers them 0 to 7.
     */
    private static SurveyWithQuestions createStopSurvey3() {
        Survey trailerPickupSurvey = new Survey();
        List<FormControl> trailerPickupFormControls = new ArrayList<>();

        String trailerPickupDescription;
        String trailerPickupQuestion1;
        String trailerPickupQuestion2;
        String trailerPickupQuestion3;
        String trailerPickupQuestion4;
        String trailerPickupQuestion5;
        String trailerPickupQuestion6;
        String trailerPickupQuestion7;
        String trailerPickupQuestion8;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            trailerPickupDescription = context.getString(R.string.demo_survey_trailer_pickup_details);
            trailerPickupQuestion1 = context.getString(R.string.demo_question_record_seal_freezer_door);
            trailerPickupQuestion2 = context.getString(R.string.demo_question_freezer_temperature);
            trailerPickupQuestion3 = context.getString(R.string.demo_question_record_seal_dry_side_door);
            trailerPickupQuestion4 = context.getString(R.string.demo_question_record_seal_refrigerated_door);
            trailerPickupQuestion5 = context.getString(R.string.demo_question_cooler_temperature);
            trailerPickupQuestion6 = context.getString(R.string.demo_question_record_seal_trailer_door);
            trailerPickupQuestion7 = context.getString(R.string.demo_question_trailer_readiness);
            trailerPickupQuestion8 = context.getString(R.string.demo_question_current_time);
        } else {
            trailerPickupDescription = "Trailer Pick-up Details";
            trailerPickupQuestion1 = "Record seal for Freezer Door";
            trailerPickupQuestion2 = "Freezer product temperature";
            trailerPickupQuestion3 = "Record seal for Dry Side Door";
            trailerPickupQuestion4 = "Record seal for Refrigerated Door";
            trailerPickupQuestion5 = "Cooler product temperature";
            trailerPickupQuestion6 = "Record seal for Rear Trailer Door";
            trailerPickupQuestion7 = "Was trailer ready to be pulled?";
            trailerPickupQuestion8 = "Current Time";
        }

        trailerPickupSurvey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.StopSurvey3));
        trailerPickupSurvey.setCode("TPD");
        trailerPickupSurvey.setDescription(trailerPickupDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("TPD");
        question.setDescriptor("Q1");
        question.setText(trailerPickupQuestion1);
        question.setResponseType(Question.ResponseType.Text);
        question.setResponseRequired(false);
        trailerPickupFormControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("TPD");
        question2.setDescriptor("Q2");
        question2.setText(trailerPickupQuestion2);
        question2.setResponseType(Question.ResponseType.Text);
        question2.setResponseRequired(false);
        trailerPickupFormControls.add(question2);

        Question question3 = new Question();
        question3.setSurveyCode("TPD");
        question3.setDescriptor("Q3");
        question3.setText(trailerPickupQuestion3);
        question3.setResponseType(Question.ResponseType.Text);
        question3.setResponseRequired(false);
        trailerPickupFormControls.add(question3);

        Question question4 = new Question();
        question4.setSurveyCode("TPD");
        question4.setDescriptor("Q4");
        question4.setText(trailerPickupQuestion4);
        question4.setResponseType(Question.ResponseType.Text);
        question4.setResponseRequired(false);
        trailerPickupFormControls.add(question4);

        Question question5 = new Question();
        question5.setSurveyCode("TPD");
        question5.setDescriptor("Q5");
        question5.setText(trailerPickupQuestion5);
        question5.setResponseType(Question.ResponseType.Text);
        question5.setResponseRequired(false);
        trailerPickupFormControls.add(question5);

        Question question6 = new Question();
        question6.setSurveyCode("TPD");
        question6.setDescriptor("Q6");
        question6.setText(trailerPickupQuestion6);
        question6.setResponseType(Question.ResponseType.Text);
        question6.setResponseRequired(false);
        trailerPickupFormControls.add(question6);

        Question question7 = new Question();
        question7.setSurveyCode("TPD");
        question7.setDescriptor("Q7");
        question7.setText(trailerPickupQuestion7);
        question7.setResponseType(Question.ResponseType.Boolean);
        question7.setResponseRequired(false);
        trailerPickupFormControls.add(question7);

        Question question8 = new Question();
        question8.setSurveyCode("TPD");
        question8.setDescriptor("Q8");
        question8.setText(trailerPickupQuestion8);
        question8.setResponseType(Question.ResponseType.DateTime);
        question8.setResponseRequired(false);
        trailerPickupFormControls.add(question8);

        for (FormControl formControl : trailerPickupFormControls) {
            formControl.setSequence(trailerPickupFormControls.indexOf(formControl));
        }

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(trailerPickupSurvey);
        surveyWithQuestions.setFormControls(trailerPickupFormControls);
        return surveyWithQuestions;
    }

    /**
     * Key 8, the order-level survey looked up through this field when a stop's first order is
     * assigned.
     */
    private static long OrderForm = 8;

    /**
     * Builds a one-question order survey with code OF and descriptor Q. No sequence is set here,
     * unlike the multi-question builders.
     */
    private static SurveyWithQuestions createOrderFormSurvey() {
        Survey orderFormSurvey = new Survey();
        List<FormControl> orderFormFormControls = new ArrayList<>();

        String orderFormSurveyDescription;
        String orderFormSurveyQuestion;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            orderFormSurveyDescription = context.getString(R.string.demo_survey_mobile_order_forms);
            orderFormSurveyQuestion = context.getString(R.string.demo_question_order_form_example);
        } else {
            orderFormSurveyDescription = "Mobile Order Forms";
            orderFormSurveyQuestion = "Example Order Form question.";
        }

        orderFormSurvey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.OrderForm));
        orderFormSurvey.setCode("OF");
        orderFormSurvey.setDescription(orderFormSurveyDescription);

        Question orderFormQuestion;
        orderFormQuestion = new Question();
        orderFormQuestion.setSurveyCode("OF");
        orderFormQuestion.setDescriptor("Q");
        orderFormQuestion.setText(orderFormSurveyQuestion);
        orderFormQuestion.setResponseType(Question.ResponseType.Text);
        orderFormQuestion.setResponseRequired(false);
        orderFormFormControls.add(orderFormQuestion);

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(orderFormSurvey);
        surveyWithQuestions.setFormControls(orderFormFormControls);
        return surveyWithQuestions;
    }

    /**
     * Key 9, the survey assigned once per line item of a stop's first order.
     */
    private static long LineItemForm = 9;

    /**
     * Builds a one-question line-item survey with code LF and descriptor Q, again without setting
     * a sequence.
     */
    private static SurveyWithQuestions createLineItemFormSurvey() {
        Survey line = new Survey();
        List<FormControl> lineItemFormControls = new ArrayList<>();

        String lineDescription;
        String lineQuestion;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            lineDescription = context.getString(R.string.demo_survey_mobile_line_item_forms);
            lineQuestion = context.getString(R.string.demo_question_line_item_example);
        } else {
            lineDescription = "Mobile Line Item Forms";
            lineQuestion = "Example Line Item Form question.";
        }

        line.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.LineItemForm));
        line.setCode("LF");
        line.setDescription(lineDescription);

        Question q;
        q = new Question();
        q.setSurveyCode("LF");
        q.setDescriptor("Q");
        q.setText(lineQuestion);
        q.setResponseType(Question.ResponseType.Text);
        q.setResponseRequired(false);
        lineItemFormControls.add(q);

        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(line);
        surveyWithQuestions.setFormControls(lineItemFormControls);
        return surveyWithQuestions;
    }

    /**
     * Key 10, used only in the anytime assignment that setupSurveys adds when anytime surveys are
     * supported.
     */
    private static long AnytimeForm = 10;

    /**
     * Builds the truck-damage anytime survey with code AF as a tree of controls. Top-level items
     * carry sequences 0 to 5, and child items name their parent by a dotted parentSequence path.
     * The sequences are set by hand because the indexOf loop would renumber the children by list
     * position and break those paths.
     */
    private static SurveyWithQuestions createAnytimeFormSurvey() {
        Survey anytimeSurvey = new Survey();
        List<FormControl> anytimeFormControls = new ArrayList<>();

        String anytimeFormDescription;
        String anytimeFormSafeToOperate;
        String anytimeFormCause;
        String anytimeFormScenario;
        String anytimeFormAnyoneElseHurt;
        String anytimeFormAnyoneElseInjured;
        String anytimeFormInjuryDetails;
        String anytimeFormOtherVehicles;
        String anytimeFormVehicleDetails;
        String anytimeFormAccidentTime;
        String anytimeFormPicture;
        String responseDrivers;
        String responseExternal;
        String responseWeather;
        String responseUnknown;

        Context context = ZenverixApplication.getInstance();
        if (context != null) {
            anytimeFormDescription = context.getString(R.string.demo_survey_truck_damage);
            anytimeFormSafeToOperate = context.getString(R.string.demo_question_is_truck_safe);
            anytimeFormCause = context.getString(R.string.demo_question_accident_cause);
            anytimeFormScenario = context.getString(R.string.demo_question_accident_scenario);
            anytimeFormAnyoneElseHurt = context.getString(R.string.demo_question_accident_anyone_else_involved);
            anytimeFormAnyoneElseInjured = context.getString(R.string.demo_question_accident_anyone_else_injured);
            anytimeFormInjuryDetails = context.getString(R.string.demo_question_accident_injuries_description);
            anytimeFormOtherVehicles = context.getString(R.string.demo_question_accident_vehicles_involved);
            anytimeFormVehicleDetails = context.getString(R.string.demo_question_accident_vehicles_damage);
            anytimeFormAccidentTime = context.getString(R.string.demo_question_accident_time);
            anytimeFormPicture = context.getString(R.string.demo_question_accident_take_picture);
            responseDrivers = context.getString(R.string.demo_question_response_accident_cause_driver);
            responseExternal = context.getString(R.string.demo_question_response_accident_cause_external);
            responseWeather = context.getString(R.string.demo_question_response_accident_cause_debris);
            responseUnknown = context.getString(R.string.demo_question_response_accident_cause_unknown);
        } else {
            anytimeFormDescription = "Truck Damage Report";
            anytimeFormSafeToOperate = "Is Truck safe to operate?";
            anytimeFormCause = "Cause of accident";
            anytimeFormScenario = "Describe scenario:";
            anytimeFormAnyoneElseHurt = "Was anyone else involved?";
            anytimeFormAnyoneElseInjured = "Was anyone else injured?";
            anytimeFormInjuryDetails = "Describe the injuries:";
            anytimeFormOtherVehicles = "Were any other vehicles involved";
            anytimeFormVehicleDetails = "Describe any damage to the other vehicles:";
            anytimeFormAccidentTime = "Time of incident";
            anytimeFormPicture = "Take a picture of damage:";
            responseDrivers = "Driver Collision";
            responseExternal = "External Collision";
            responseWeather = "Falling Debris";
            responseUnknown = "Unknown";
        }

        // Four accident causes joined by commas for the Q2 pick list.
        String truckDamageResponses = responseDrivers + "," + responseExternal + "," + responseWeather + "," + responseUnknown;

        anytimeSurvey.setSurveyKey(new PrimaryKey(DemoSurveyBuilder.AnytimeForm));
        anytimeSurvey.setCode("AF");
        anytimeSurvey.setDescription(anytimeFormDescription);

        Question question;
        question = new Question();
        question.setSurveyCode("AF");
        question.setDescriptor("Q1");
        question.setText(anytimeFormSafeToOperate);
        question.setResponseType(Question.ResponseType.Boolean);
        question.setResponseRequired(true);
        // Top-level sequences: Q1 0, Q2 1, Q3 2, Q4 3, Q5 4, repeat group 5. Children restart at 0
        // within their parent.
        question.setSequence(0);
        anytimeFormControls.add(question);

        Question question2 = new Question();
        question2.setSurveyCode("AF");
        question2.setDescriptor("Q2");
        question2.setText(anytimeFormCause);
        question2.setResponseType(Question.ResponseType.PickList);
        question2.setValidResponses(truckDamageResponses);
        question2.setResponseRequired(true);
        question2.setSequence(1);
        anytimeFormControls.add(question2);

        Question question3 = new Question();
        question3.setSurveyCode("AF");
        question3.setDescriptor("Q3");
        question3.setText(anytimeFormScenario);
        question3.setResponseType(Question.ResponseType.Text);
        question3.setResponseRequired(false);
        question3.setSequence(2);
        anytimeFormControls.add(question3);

        Question question4 = new Question();
        question4.setSurveyCode("AF");
        question4.setDescriptor("Q4");
        question4.setText(anytimeFormAnyoneElseHurt);
        question4.setResponseType(Question.ResponseType.Boolean);
        question4.setResponseRequired(true);
        question4.setSequence(3);
        anytimeFormControls.add(question4);

        // A child of the top-level control with sequence 3, which is Q4. Its condition "==true"
        // ties it to Q4's Boolean answer. It is the first child, with sequence 0.
        Question question4_1 = new Question();
        question4_1.setSurveyCode("AF");
        question4_1.setDescriptor("Q4.1");
        question4_1.setText(anytimeFormAnyoneElseInjured);
        question4_1.setResponseType(Question.ResponseType.Boolean);
        question4_1.setResponseRequired(true);
        question4_1.setParentSequence("3");
        question4_1.setCondition("==true");
        question4_1.setSequence(0);
        anytimeFormControls.add(question4_1);

        // The path "3.0" names the child with sequence 0 under top-level 3, which is Q4.1. So this
        // injury description hangs one level deeper, under the injured question.
        Question question4_1_1 = new Question();
        question4_1_1.setSurveyCode("AF");
        question4_1_1.setDescriptor("Q4.1.1");
        question4_1_1.setText(anytimeFormInjuryDetails);
        question4_1_1.setResponseType(Question.ResponseType.Text);
        question4_1_1.setResponseRequired(true);
        question4_1_1.setParentSequence("3.0");
        question4_1_1.setCondition("==true");
        question4_1_1.setSequence(0);
        anytimeFormControls.add(question4_1_1);

        // The second child of Q4, with sequence 1, so its own children are addressed as "3.1".
        Question question4_2 = new Question();
        question4_2.setSurveyCode("AF");
        question4_2.setDescriptor("Q4.2");
        question4_2.setText(anytimeFormOtherVehicles);
        question4_2.setResponseType(Question.ResponseType.Boolean);
        question4_2.setResponseRequired(true);
        question4_2.setParentSequence("3");
        question4_2.setCondition("==true");
        question4_2.setSequence(1);
        anytimeFormControls.add(question4_2);

        // Although the descriptor says Q4.1.2, parentSequence "3.1" places it under Q4.2, the
        // other-vehicles question. Placement follows the sequence path, not the descriptor text.
        Question question4_1_2 = new Question();
        question4_1_2.setSurveyCode("AF");
        question4_1_2.setDescriptor("Q4.1.2");
        question4_1_2.setText(anytimeFormVehicleDetails);
        question4_1_2.setResponseType(Question.ResponseType.Text);
        question4_1_2.setResponseRequired(true);
        question4_1_2.setParentSequence("3.1");
        question4_1_2.setCondition("==true");
        question4_1_2.setSequence(0);
        anytimeFormControls.add(question4_1_2);

        // Added after the nested controls but numbered 4, so the list order differs from the tree
        // order. This is one more reason the indexOf loop is not used here.
        Question question5 = new Question();
        question5.setSurveyCode("AF");
        question5.setDescriptor("Q5");
        question5.setText(anytimeFormAccidentTime);
        question5.setResponseType(Question.ResponseType.DateTime);
        question5.setResponseRequired(true);
        question5.setSequence(4);
        anytimeFormControls.add(question5);

        // A plain FormControl rather than a Question: it has no text or response type, and its
        // type RepeatGroup makes it a container at top-level sequence 5.
        FormControl questionGroup = new FormControl();
        questionGroup.setSurveyCode("AF");
        questionGroup.setDescriptor("Q7");
        questionGroup.setType(FormControl.Type.RepeatGroup);
        questionGroup.setSequence(5);
        anytimeFormControls.add(questionGroup);

        // The only child of the repeat group, which is addressed by parentSequence "5". It takes
        // an optional image, and its descriptor Q6 does not match the group's Q7.
        Question question7_1 = new Question();
        question7_1.setSurveyCode("AF");
        question7_1.setDescriptor("Q6");
        question7_1.setText(anytimeFormPicture);
        question7_1.setResponseType(Question.ResponseType.Image);
        question7_1.setResponseRequired(false);
        question7_1.setSequence(0);
        question7_1.setParentSequence("5");
        anytimeFormControls.add(question7_1);

        // The controls list is passed in insertion order. Nesting and display order are carried by
        // the sequence and parentSequence values, not by list position.
        SurveyWithQuestions surveyWithQuestions = new SurveyWithQuestions();
        surveyWithQuestions.setSurvey(anytimeSurvey);
        surveyWithQuestions.setFormControls(anytimeFormControls);
        return surveyWithQuestions;
    }
}
