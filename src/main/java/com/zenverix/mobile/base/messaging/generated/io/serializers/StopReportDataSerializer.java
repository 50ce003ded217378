/*
 * Assembles a complete stop report by writing nested elements for the route, stop details,
 * employee, survey responses, survey assignments, surveys and signature. Each nested element is
 * delegated to its own serializer class.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.StopReportData;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class StopReportDataSerializer implements IXMLSerializer<StopReportData> {
    private static final String STOP_DETAILS_TAG = "StopDetails";
    private static final String EMPLOYEE_TAG = "Employee";
    private static final String ROUTE_TAG = "Route";
    private static final String SIGNATURE_TAG = "Signature";
    private static final String SURVEY_RESPONSES_TAG ="SurveyResponses";
    private static final String SURVEY_ASSIGNMENTS_TAG ="SurveyAssignments";
    private static final String SURVEYS_TAG ="Surveys";

    @Override
    public <U extends StopReportData> void writeObject(IXMLWriter writer, U data)
            throws XMLSerializerException {
        // The route uses RouteSerializer, so the full route, with all its timestamps and
        // locations, is embedded in every report.
        writer.write(null, ROUTE_TAG, RouteSerializer.class, data.getRoute());
        writer.write(null, STOP_DETAILS_TAG, StopWithOrdersWithLineItemsSerializer.class, data.getStopDetails());
        writer.write(null, EMPLOYEE_TAG, EmployeeSerializer.class, data.getEmployee());
        // The three survey collections go through array serializers. Each one presumably writes
        // one element per item using the single-item serializers in this package.
        writer.write(null, SURVEY_RESPONSES_TAG, ArrayOfQuestionResponseSerializer.class, data.getSurveyResponses());
        writer.write(null, SURVEY_ASSIGNMENTS_TAG, ArrayOfSurveyAssignmentSerializer.class, data.getSurveyAssignments());
        writer.write(null, SURVEYS_TAG, ArrayOfSurveySerializer.class, data.getSurveys());
        // The signature is the last element written, after all survey data.
        writer.write(null, SIGNATURE_TAG, VectorImageSerializer.class, data.getSignature());
    }
}
