package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.PrintTemplateList;
import com.zenverix.mobile.base.entities.SurveyIdentity;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesType;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateEquipmentAssignmentsResponseMessage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains low level helpers/utilities for reading messaging entities from XML.
 */
public class MessagingEntityReader
{
    /**
     * All readers share this one parser and each moves its position forward, so an instance reads
     * one document at a time and each reader must start exactly where the previous one stopped.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * @param tagName tag name.
     * @return DrivingDirection.Instruction
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private DrivingDirection.Instruction readDrivingDirectionInstruction(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final DrivingDirection.Instruction instruction = new DrivingDirection.Instruction();

        // require throws XmlPullParserException unless the parser is on a start tag named exactly
        // tagName. The comparison is case-sensitive, but the names passed in come from getName(),
        // so case-insensitive dispatch still matches here. The namespace is not checked.
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        // The loop relies on every branch leaving the parser on the end tag of the child it
        // handled. The next nextTag() then lands on the next sibling or on this element's end tag,
        // which ends the loop. nextTag() throws if it meets non-whitespace text between tags.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();
            if ("Description".equalsIgnoreCase(subTagName))
            {
                instruction.setDescription(safeNextText());
            }
            else if ("IsForARamp".equalsIgnoreCase(subTagName))
            {
                // Boolean.parseBoolean gives true only for "true" in any letter case. Anything
                // else, including an empty value or null, reads as false instead of failing.
                instruction.setIsForARamp(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Path".equalsIgnoreCase(subTagName))
            {
                _parser.require(XmlPullParser.START_TAG, null, subTagName);
                // Path gets no closing require. The inner loop stops on Path's own end tag, which
                // is where the outer loop expects to be.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerTagName = _parser.getName();

                    if ("Coordinate".equalsIgnoreCase(innerTagName))
                    {
                        // Coordinates are appended in document order, so the path keeps the order
                        // the points were sent in.
                        instruction.getPath().add(readCoordinate(innerTagName));
                    }
                    else
                    {
                        ignoreTag(innerTagName);
                    }
                }
            }
            else if ("StreetName".equalsIgnoreCase(subTagName))
            {
                instruction.setStreetName(safeNextText());
            }
            else //Ignore the unknown
            {
                // Unknown child elements are skipped with their whole subtree, so extra fields
                // from the sender do not break parsing.
                ignoreTag(subTagName);
            }
        }

        return instruction;
    }

    /**
     * @param tagName tag name.
     * @return PrintTemplateList
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private PrintTemplateList readPrintTemplateList(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final PrintTemplateList printTemplateList = new PrintTemplateList();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("List".equalsIgnoreCase(subTagName))
            {
                // Every child of List is read as a print template whatever its tag name. The
                // template reader only checks that its start and end tags match the name it was
                // given.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerTagName = _parser.getName();
                    printTemplateList.getList().add(readPrintTemplate(innerTagName));
                    // Each template must finish on its own end tag. A reader that stops early or
                    // late fails here instead of shifting where the next item is read from.
                    _parser.require(XmlPullParser.END_TAG, null, innerTagName);
                }
                // The inner loop exits on List's end tag. This confirms it before the outer loop
                // moves on.
                _parser.require(XmlPullParser.END_TAG, null, subTagName);
            }
            else if ("IsUpdated".equalsIgnoreCase(subTagName))
            {
                printTemplateList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
            }
            else //Ignore the unknown
            {
                ignoreTag(subTagName);
            }
        }
        // This confirms the loop stopped on this element's own end tag, which is where the
        // caller's loop expects the parser to be.
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return printTemplateList;
    }

    /**
     * @param tagName tag name.
     * @return PrintTemplate
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private PrintTemplate readPrintTemplate(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final PrintTemplate result = new PrintTemplate();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Key".equalsIgnoreCase(subTagName))
            {
                result.setServerKey(readPrimaryKey(subTagName));
            }
            else if ("Name".equalsIgnoreCase(subTagName))
            {
                result.setName(safeNextText());
            }
            else if ("Contents".equalsIgnoreCase(subTagName))
            {
                result.setContents(safeNextText());
            }
            else if ("Hash".equalsIgnoreCase(subTagName))
            {
                result.setHash(readPlatformIndependentHash(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return result;
    }

    /**
     * @param tagName tag name.
     * @return EquipmentTypeList
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private EquipmentTypeList readEquipmentTypeList(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final EquipmentTypeList equipmentTypeList = new EquipmentTypeList();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("List".equalsIgnoreCase(subTagName))
            {
                // Like print templates, every child of List is read as an equipment type
                // regardless of its tag name.
                while (XmlPullParser.START_TAG == _parser.nextTag())
                {
                    final String innerTagName = _parser.getName();
                    equipmentTypeList.getList().add(readEquipmentType(innerTagName));
                    _parser.require(XmlPullParser.END_TAG, null, innerTagName);
                }
                _parser.require(XmlPullParser.END_TAG, null, subTagName);
            }
            else if ("IsUpdated".equalsIgnoreCase(subTagName))
            {
                equipmentTypeList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return equipmentTypeList;
    }

    /**
     * @param tagName tag name.
     * @return EquipmentType
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private EquipmentType readEquipmentType(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final EquipmentType equipmentType = new EquipmentType();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Description".equalsIgnoreCase(subTagName))
            {
                equipmentType.setDescription(safeNextText());
            }
            else if ("Weight".equalsIgnoreCase(subTagName))
            {
                // Double.parseDouble throws NumberFormatException on empty or non-numeric text,
                // and that aborts the whole read. Weight, Length, Width and Height all behave this
                // way.
                equipmentType.setWeight(Double.parseDouble(safeNextText()));
            }
            else if ("Length".equalsIgnoreCase(subTagName))
            {
                equipmentType.setLength(Double.parseDouble(safeNextText()));
            }
            else if ("Width".equalsIgnoreCase(subTagName))
            {
                equipmentType.setWidth(Double.parseDouble(safeNextText()));
            }
            else if ("Height".equalsIgnoreCase(subTagName))
            {
                equipmentType.setHeight(Double.parseDouble(safeNextText()));
            }
            else if ("HasCommercialRestrictions".equalsIgnoreCase(subTagName))
            {
                equipmentType.setHasCommercialRestrictions(Boolean.parseBoolean(safeNextText()));
            }
            else if ("IsPowerUnit".equalsIgnoreCase(subTagName))
            {
                equipmentType.setIsPowerUnit(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Id".equalsIgnoreCase(subTagName))
            {
                equipmentType.setId(safeNextText());
            }
            else if ("ServerKey".equalsIgnoreCase(subTagName))
            {
                // Long.parseLong allows no decimal point or surrounding spaces. "12.0" or " 12"
                // throws NumberFormatException, while "12" gives 12.
                equipmentType.setServerKey(Long.parseLong(safeNextText()));
            }
            else if ("CopilotPathSettings".equalsIgnoreCase(subTagName))
            {
                equipmentType.setCopilotEquipmentType(readCopilotEquipmentType(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return equipmentType;
    }

    /**
     * @param tagName tag name.
     * @return CopilotEquipmentType
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private CopilotEquipmentType readCopilotEquipmentType(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final CopilotEquipmentType copilotEquipmentType = new CopilotEquipmentType();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("VehicleType".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setVehicleType(safeNextText());
            }
            else if ("RoutingType".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setRoutingType(safeNextText());
            }
            else if ("InternationalBorders".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setAllowInternationalBorders(Boolean.parseBoolean(safeNextText()));
            }
            else if ("TollRoadUsage".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setTollRoadUsage(safeNextText());
            }
            else if ("AvoidFerries".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setAvoidFerries(Boolean.parseBoolean(safeNextText()));
            }
            else if ("ElevationDiscouragedAbove".equalsIgnoreCase(subTagName))
            {
                // Units follow the setter names: feet here and miles per hour for the governor
                // limit. Values are stored as sent, with no conversion.
                copilotEquipmentType.setElevationDiscouragedAboveInFeet(Double.parseDouble(safeNextText()));
            }
            else if ("GovernorSpeedLimit".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setGovernorSpeedLimitInMph(Double.parseDouble(safeNextText()));
            }
            else if ("HazmatType".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setHazmatType(safeNextText());
            }
            else if ("DisplayRoadRestrictionOnMap".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setDisplayRoadRestrictionOnMap(safeNextText());
            }
            else if ("FavorStateAndNationalNetwork".equalsIgnoreCase(subTagName))
            {
                copilotEquipmentType.setFavorStateAndNationalNetwork(Boolean.parseBoolean(safeNextText()));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return copilotEquipmentType;
    }

    /**
     * @param tagName tag name.
     * @return UserDefinedFieldsMetadataSettings
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UserDefinedFieldsMetadataSettings readUserDefinedFieldsMetadataSettings(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final UserDefinedFieldsMetadataSettings settings = new UserDefinedFieldsMetadataSettings();

        // Unlike the other readers, this one checks neither the opening nor the closing tag. The
        // caller must leave the parser on the opening tag of the settings element. The loop ends
        // when nextTag() reaches that element's end tag.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();
            if ("RouteUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setRouteUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("LocationUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setLocationUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("StopUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setStopUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("OrderUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setOrderUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else if ("LineItemUdfMetadata".equalsIgnoreCase(subTagName))
            {
                settings.setLineItemUdfMetadata(readUserDefinedFieldsMetadata(subTagName));
            }
            else //Ignore the unknown
            {
                ignoreTag(subTagName);
            }
        }

        return settings;
    }

    /**
     * @param tagName tag name.
     * @return UserDefinedFieldsMetadata
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UserDefinedFieldsMetadata readUserDefinedFieldsMetadata(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final UserDefinedFieldsMetadata userDefinedFieldsMetadata = new UserDefinedFieldsMetadata();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Field1Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField1Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field2Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField2Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field3Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField3Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field4Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField4Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field5Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField5Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else if ("Field6Metadata".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField6Metadata(readUserDefinedFieldMetadata(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return userDefinedFieldsMetadata;
    }

    /**
     * @param tagName tag name.
     * @return UserDefinedFieldMetadata
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UserDefinedFieldMetadata readUserDefinedFieldMetadata(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final UserDefinedFieldMetadata userDefinedFieldsMetadata = new UserDefinedFieldMetadata();
        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Alias".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setAlias(safeNextText());
            }
            else if ("Length".equalsIgnoreCase(subTagName))
            {
                // "Length" and "MaxLength" both set the maximum length. If both are present, the
                // one that comes later in the element wins.
                userDefinedFieldsMetadata.setMaxLength(Integer.parseInt(safeNextText()));
            }
            else if ("RegularExpression".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setRegularExpression(safeNextText());
            }
            else if ("MinValue".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setMinValue(readBigDecimal());
            }
            else if ("MaxValue".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setMaxValue(readBigDecimal());
            }
            else if ("Datatype".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setDataType(readEnum(UserDefinedFieldMetadata.DataType.Unknown));
            }
            else if ("Field".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setField(readEnum(UserDefined.Type.LineItemUDF1));
            }
            else if ("MaxLength".equalsIgnoreCase(subTagName))
            {
                userDefinedFieldsMetadata.setMaxLength(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return userDefinedFieldsMetadata;
    }

    /**
     * @param tagName tag name.
     * @return UpdateEquipmentAssignmentsRequestMessage
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UpdateEquipmentAssignmentsRequestMessage readUpdateEquipmentAssignmentsRequest(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final UpdateEquipmentAssignmentsRequestMessage message = new UpdateEquipmentAssignmentsRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Equipment".equalsIgnoreCase(subTagName))
            {
                message.setAssignedEquipment(readEquipmentIdentityList(subTagName));
            }
            else if ("ExistingSurveys".equalsIgnoreCase(subTagName))
            {
                message.setExistingSurveys(readSurveyIdentityList(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;SurveyIdentity&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<SurveyIdentity> readSurveyIdentityList(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<SurveyIdentity> surveyIdentities = new ArrayList<SurveyIdentity>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();

            if ("SurveyIdentity".equalsIgnoreCase(subTagName))
            {
                // Each SurveyIdentity element adds one entry. Duplicates are kept as they come,
                // and other child tags are skipped.
                surveyIdentities.add(new SurveyIdentity(readSurveyKey(subTagName)));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return surveyIdentities;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;EquipmentIdentity&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<EquipmentIdentity> readEquipmentIdentityList(String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<EquipmentIdentity> equipmentIdentities = new ArrayList<EquipmentIdentity>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String subTagName = _parser.getName();

            if ("EquipmentIdentity".equalsIgnoreCase(subTagName))
            {
                // Entries keep document order, and duplicate identities are not merged.
                equipmentIdentities.add(readEquipmentIdentity(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return equipmentIdentities;
    }

    /**
     * @param tagName tag name.
     * @return UpdateEquipmentAssignmentsResponseMessage
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private UpdateEquipmentAssignmentsResponseMessage readUpdateEquipmentAssignmentsResponse(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final UpdateEquipmentAssignmentsResponseMessage message = new UpdateEquipmentAssignmentsResponseMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Id".equalsIgnoreCase(subTagName))
            {
                message.setId(readLong());
            }
            else if ("Surveys".equalsIgnoreCase(subTagName))
            {
                message.setNewSurveys(readSurveyList(subTagName));
            }
            else if ("SurveyAssignments".equalsIgnoreCase(subTagName))
            {
                message.setSurveyAssignments(readSurveyAssignments(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;SurveyWithQuestions&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<SurveyWithQuestions> readSurveyList(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<SurveyWithQuestions> surveyWithQuestions = new ArrayList<SurveyWithQuestions>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        // Every child is read as a survey whatever its tag name. readSurvey must stop on that
        // child's end tag, which the next require checks.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            _parser.require(XmlPullParser.START_TAG, null, subTagName);
            surveyWithQuestions.add(readSurvey(subTagName));
            _parser.require(XmlPullParser.END_TAG, null, subTagName);
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return surveyWithQuestions;
    }

    /**
     * @param tagName tag name.
     * @return List&lt;Employee&gt;
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private List<Employee> readArrayOfEmployee(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<Employee> employees = new ArrayList<Employee>();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Employee".equalsIgnoreCase(subTagName))
            {
                // Employees are kept in document order. Children with other names are skipped
                // without stopping the list.
                employees.add(readEmployee(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return employees;
    }

    /**
     * @param tagName tag name.
     * @return Employee
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private Employee readEmployee(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Employee employee = new Employee();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            if ("Region".equalsIgnoreCase(subTagName))
            {
                employee.setRegion(readRegionId(subTagName));
            }
            else if ("Id".equalsIgnoreCase(subTagName))
            {
                employee.setId(safeNextText());
            }
            else if ("IsDriver".equalsIgnoreCase(subTagName))
            {
                employee.setDriver(Boolean.parseBoolean(safeNextText()));
            }
            else if ("FirstName".equalsIgnoreCase(subTagName))
            {
                employee.setFirstName(safeNextText());
            }
            else if ("LastName".equalsIgnoreCase(subTagName))
            {
                employee.setLastName(safeNextText());
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return employee;
    }

    /**
     * @param tagName tag name.
     * @return Message
     * @throws NumberFormatException
     * @throws XmlPullParserException on Xml parsing error.
     * @throws IOException            on general input output errors.
     */
    private Message readRetrieveRoutesRequestMessage(final String tagName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final RetrieveRoutesRequestMessage message = new RetrieveRoutesRequestMessage();

        _parser.require(XmlPullParser.START_TAG, null, tagName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            String subTagName = _parser.getName();
            // Tags in this message are matched with case-sensitive equals, unlike the other
            // readers here. A tag such as "id" or "retrieveType" falls through to ignoreTag and is
            // skipped.
            if ("Id".equals(subTagName))
            {
                // An empty or non-integer Id throws NumberFormatException and the message is not
                // returned.
                message.setId(Long.parseLong(safeNextText()));
            }
            else if ("RetrieveType".equals(subTagName))
            {
                message.setRetrieveType(readEnum(RetrieveRoutesType.LoadableRoutes));
            }
            else if ("ParentRouteId".equals(subTagName))
            {
                // A ParentRouteId makes this a child-route request and replaces any RetrieveType
                // read before it. A RetrieveType element that comes after it still overwrites
                // ChildRoutes, so element order decides the final retrieve type.
                message.setRetrieveType(RetrieveRoutesType.ChildRoutes);
                message.setParentRouteId(safeNextText());
            }
            else if ("UserId".equals(subTagName))
            {
                message.setUserId(safeNextText());
            }
            else if ("EquipmentIds".equals(subTagName))
            {
                // The literal equals subTagName in this branch, so the start and end checks inside
                // the list reader match this element.
                message.setEquipmentIds(readEquipmentIdentityList("EquipmentIds"));
            }
            else if ("CurrentPosition".equals(subTagName))
            {
                message.setCurrentPosition(readCoordinate(subTagName));
            }
            else if ("CoDriverLoginList".equals(subTagName))
            {
                message.setCoDriverLoginList(readArrayOfString(subTagName));
            }
            else
            {
                ignoreTag(subTagName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, tagName);

        return message;
    }

}
