/*
 * Asks for equipment that matches a substring, optionally including power units. The no-argument
 * constructor leaves the substring null and the flag false, and the two-argument one sets both
 * directly.
 */
package com.zenverix.mobile.base.messaging.entities;

public class MatchingEquipmentRequestMessage extends Message {
  private String _substring;
  private boolean _includePowerUnits;

  public MatchingEquipmentRequestMessage() {
    super(MessageType.MatchingEquipmentRequest);
  }

  public MatchingEquipmentRequestMessage(String substring, boolean includePowerUnits) {
    this();
    _substring = substring;
    _includePowerUnits = includePowerUnits;
  }

  public String getSubstring() {
    return _substring;
  }

  public void setSubstring(String substring) {
    _substring = substring;
  }

  public boolean isIncludePowerUnits() {
    return _includePowerUnits;
  }

  public void setIncludePowerUnits(boolean includePowerUnits) {
    _includePowerUnits = includePowerUnits;
  }

  /**
   * Prints only the two request fields, not the base message fields.
   */
  @Override
  public String toString() {
    return "MatchingEquipmentRequestMessage [_substring=" + _substring + " _includePowerUnits=" + _includePowerUnits + "]";
  }

}
