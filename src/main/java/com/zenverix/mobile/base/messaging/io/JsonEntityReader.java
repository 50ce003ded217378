/*
 * Parses one JSON document at construction and turns two optional arrays in it into a single flat
 * list of screen components. readScreenComponents reads "AtStopConfiguration" entries first, then
 * "ScreenConfiguration" entries. It builds each entry with readScreenComponent, which fills
 * required and optional fields from the entry. At-stop entries then have their configuration type
 * forced to AtStop. A missing required field or an unknown enum name raises an exception and
 * aborts the whole read.
 */
package com.zenverix.mobile.base.messaging.io;

import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntityReader
{
  private final JSONObject _rootObject;

  public JsonEntityReader(String jsonData) throws JSONException
  {
    _rootObject = new JSONObject(jsonData);
  }

  public List<ScreenComponent> readScreenComponents() throws JSONException
  {
    final List<ScreenComponent> screenComponents = new ArrayList<>();
    JSONArray array;
    JSONObject jsonObject;

    // Either array may be absent; with neither present the method returns an empty list.
    if(getRootObject().has("AtStopConfiguration"))
    {
      array = getRootObject().getJSONArray("AtStopConfiguration");
      for(int index = 0; index < array.length(); index++)
      {
        jsonObject = array.getJSONObject(index);
        ScreenComponent screenComponent = readScreenComponent(jsonObject);
        // Set after readScreenComponent so it overrides any ConfigurationType given inside an
        // at-stop entry.
        screenComponent.setConfigurationType(ScreenConfigurationType.AtStop);
        screenComponents.add(screenComponent);
      }
    }

    if(getRootObject().has("ScreenConfiguration"))
    {
      array = getRootObject().getJSONArray("ScreenConfiguration");
      for(int index = 0; index < array.length(); index++)
      {
        jsonObject = array.getJSONObject(index);
        screenComponents.add(readScreenComponent(jsonObject));
      }
    }

    return screenComponents;
  }

  private JSONObject getRootObject()
  {
    return _rootObject;
  }

  private ScreenComponent readScreenComponent(JSONObject node) throws JSONException
  {
    final ScreenComponent screenComponent = new ScreenComponent();
    screenComponent.setAlias(safeGetString(node, "Alias"));
    // Priority, Type and Display are required: getInt/getString throw JSONException when the key
    // is missing. Enum valueOf throws IllegalArgumentException unless the text exactly matches a
    // constant name.
    screenComponent.setPriority(node.getInt("Priority"));
    screenComponent.setType(ScreenComponentType.valueOf(node.getString("Type")));
    screenComponent.setDisplay(ScreenComponentDisplay.valueOf(node.getString("Display")));

    if(node.has("RelatedEntityKey"))
    {
      screenComponent.setRelatedServerEntityKey(node.getLong("RelatedEntityKey"));
    }

    if(node.has("ConfigurationType"))
    {
      screenComponent.setConfigurationType(ScreenConfigurationType.valueOf(node.getString("ConfigurationType")));
    }

    return screenComponent;
  }

  private String safeGetString(JSONObject node, String field)
  {
    String value = null;
    // Returns null both for an absent key and for an explicit JSON null, so a JSON null never
    // reaches optString and is never turned into text.
    if(node.has(field) && !node.isNull(field))
    {
      value = node.optString(field);
    }

    return value;
  }
}
