/*
 * Holds a Thrift struct of seven fields, one string and six 32-bit integers, and converts it to
 * and from Apache Thrift protocols. Presence of each integer is kept as one bit in a byte, while
 * the string counts as present when it is non-null. read and write look up a serializer by the
 * protocol's scheme class. The standard scheme tags each field with its id and type; the tuple
 * scheme sends a seven-bit presence mask and then only the present values. Java serialization goes
 * through the same write and read using the compact protocol.
 */
package com.zenverix.mobile.base.grant.generated;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class OSDItem implements org.apache.thrift.TBase<OSDItem, OSDItem._Fields>, java.io.Serializable, Cloneable, Comparable<OSDItem> {
  /**
   * Struct header passed to writeStructBegin by the standard scheme; the tuple scheme writes no
   * header.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("OSDItem");

  /**
   * Each descriptor pairs a wire id with a type. Ids 1 to 7 must match the _Fields ids and the
   * case labels in the standard scheme's read, or values land in the wrong field or are skipped on
   * read.
   */
  private static final org.apache.thrift.protocol.TField LINE_ITEM_NUMBER_FIELD_DESC = new org.apache.thrift.protocol.TField("lineItemNumber", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField PRODUCT_NUMBER_FIELD_DESC = new org.apache.thrift.protocol.TField("productNumber", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField OVER_QUANTITY_FIELD_DESC = new org.apache.thrift.protocol.TField("overQuantity", org.apache.thrift.protocol.TType.I32, (short)3);
  private static final org.apache.thrift.protocol.TField SHORT_QUANTITY_FIELD_DESC = new org.apache.thrift.protocol.TField("shortQuantity", org.apache.thrift.protocol.TType.I32, (short)4);
  private static final org.apache.thrift.protocol.TField WRONG_QUANTITY_FIELD_DESC = new org.apache.thrift.protocol.TField("wrongQuantity", org.apache.thrift.protocol.TType.I32, (short)5);
  private static final org.apache.thrift.protocol.TField DAMAGED_QUANTITY_FIELD_DESC = new org.apache.thrift.protocol.TField("damagedQuantity", org.apache.thrift.protocol.TType.I32, (short)6);
  private static final org.apache.thrift.protocol.TField REFUSED_QUANTITY_FIELD_DESC = new org.apache.thrift.protocol.TField("refusedQuantity", org.apache.thrift.protocol.TType.I32, (short)7);

  /**
   * Maps a protocol's scheme class to the factory that builds its serializer. It is filled once in
   * the static block below with StandardScheme and TupleScheme only, and nothing else adds to it.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new OSDItemStandardSchemeFactory());
    schemes.put(TupleScheme.class, new OSDItemTupleSchemeFactory());
  }

  /**
   * Fields are public, so assigning one directly skips the isset bookkeeping. For the integers the
   * bit in __isset_bitfield stays as it was, which changes what the tuple scheme sends and how
   * compareTo orders. It does not change equals or the standard scheme output, which use the
   * stored numbers only.
   */
  public int lineItemNumber;
  public String productNumber;
  public int overQuantity;
  public int shortQuantity;
  public int wrongQuantity;
  public int damagedQuantity;
  public int refusedQuantity;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries its Thrift field id and wire name; ids run 1 to 7 in declaration
     * order.
     */
    LINE_ITEM_NUMBER((short)1, "lineItemNumber"),
    PRODUCT_NUMBER((short)2, "productNumber"),
    OVER_QUANTITY((short)3, "overQuantity"),
    SHORT_QUANTITY((short)4, "shortQuantity"),
    WRONG_QUANTITY((short)5, "wrongQuantity"),
    DAMAGED_QUANTITY((short)6, "damagedQuantity"),
    REFUSED_QUANTITY((short)7, "refusedQuantity");

    /**
     * Name lookup table for findByName, filled from every constant's field name when the enum
     * loads.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Only ids 1 to 7 resolve; any other id, including 0 or a negative one, yields null, which
      // fieldForId passes on unchanged.
      switch(fieldId) {
        case 1: // LINE_ITEM_NUMBER
          return LINE_ITEM_NUMBER;
        case 2: // PRODUCT_NUMBER
          return PRODUCT_NUMBER;
        case 3: // OVER_QUANTITY
          return OVER_QUANTITY;
        case 4: // SHORT_QUANTITY
          return SHORT_QUANTITY;
        case 5: // WRONG_QUANTITY
          return WRONG_QUANTITY;
        case 6: // DAMAGED_QUANTITY
          return DAMAGED_QUANTITY;
        case 7: // REFUSED_QUANTITY
          return REFUSED_QUANTITY;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null from findByThriftId into an exception whose message names the id, e.g. 9
      // gives "Field 9 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __LINEITEMNUMBER_ISSET_ID = 0;
  private static final int __OVERQUANTITY_ISSET_ID = 1;
  private static final int __SHORTQUANTITY_ISSET_ID = 2;
  private static final int __WRONGQUANTITY_ISSET_ID = 3;
  private static final int __DAMAGEDQUANTITY_ISSET_ID = 4;
  private static final int __REFUSEDQUANTITY_ISSET_ID = 5;
  /**
   * One presence bit per integer field, at the positions given by the ISSET_ID constants. For
   * example, after setOverQuantity(5) alone the byte is 2, which is bit 1. A byte holds eight
   * flags and six are used. productNumber has no bit here.
   */
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields order. Every field is DEFAULT requirement, so none is
    // enforced by validate.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.LINE_ITEM_NUMBER, new FieldMetaData("lineItemNumber", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.PRODUCT_NUMBER, new FieldMetaData("productNumber", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.OVER_QUANTITY, new FieldMetaData("overQuantity", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.SHORT_QUANTITY, new FieldMetaData("shortQuantity", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.WRONG_QUANTITY, new FieldMetaData("wrongQuantity", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.DAMAGED_QUANTITY, new FieldMetaData("damagedQuantity", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.REFUSED_QUANTITY, new FieldMetaData("refusedQuantity", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    // Wrapped read-only, then registered under OSDItem.class with FieldMetaData so the struct's
    // field metadata can be found by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(OSDItem.class, metaDataMap);
  }

  /**
   * Leaves every integer at 0 with its bit clear and productNumber null, so no field counts as
   * set.
   */
  public OSDItem() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public OSDItem(OSDItem other) {
    // The presence byte is copied whole, so each integer keeps both its number and its flag even
    // when unset. productNumber is copied only when non-null, which leaves it null exactly when
    // other's is null.
    __isset_bitfield = other.__isset_bitfield;
    this.lineItemNumber = other.lineItemNumber;
    if (other.isSetProductNumber()) {
      this.productNumber = other.productNumber;
    }
    this.overQuantity = other.overQuantity;
    this.shortQuantity = other.shortQuantity;
    this.wrongQuantity = other.wrongQuantity;
    this.damagedQuantity = other.damagedQuantity;
    this.refusedQuantity = other.refusedQuantity;
  }

  /**
   * Marks all six integers as set. productNumber is stored as given, so passing null leaves it
   * unset and it is then left out of both schemes' output.
   */
  public OSDItem(
    int lineItemNumber,
    String productNumber,
    int overQuantity,
    int shortQuantity,
    int wrongQuantity,
    int damagedQuantity,
    int refusedQuantity)
  {
    this();
    this.lineItemNumber = lineItemNumber;
    setLineItemNumberIsSet(true);
    this.productNumber = productNumber;
    this.overQuantity = overQuantity;
    setOverQuantityIsSet(true);
    this.shortQuantity = shortQuantity;
    setShortQuantityIsSet(true);
    this.wrongQuantity = wrongQuantity;
    setWrongQuantityIsSet(true);
    this.damagedQuantity = damagedQuantity;
    setDamagedQuantityIsSet(true);
    this.refusedQuantity = refusedQuantity;
    setRefusedQuantityIsSet(true);
  }

  public OSDItem deepCopy() {
    return new OSDItem(this);
  }

  /**
   * Ends in the same state as new OSDItem(): flags cleared, integers zeroed and productNumber
   * null.
   */
  @Override
  public void clear() {
    setLineItemNumberIsSet(false);
    this.lineItemNumber = 0;
    this.productNumber = null;
    setOverQuantityIsSet(false);
    this.overQuantity = 0;
    setShortQuantityIsSet(false);
    this.shortQuantity = 0;
    setWrongQuantityIsSet(false);
    this.wrongQuantity = 0;
    setDamagedQuantityIsSet(false);
    this.damagedQuantity = 0;
    setRefusedQuantityIsSet(false);
    this.refusedQuantity = 0;
  }

  public int getLineItemNumber() {
    return this.lineItemNumber;
  }

  /**
   * Each integer setter raises the field's bit and returns this for chaining, e.g. new
   * OSDItem().setLineItemNumber(1).setOverQuantity(2).
   */
  public OSDItem setLineItemNumber(int lineItemNumber) {
    this.lineItemNumber = lineItemNumber;
    setLineItemNumberIsSet(true);
    return this;
  }

  /**
   * Clears only the flag; lineItemNumber keeps its number, the getter still returns it and the
   * standard scheme still writes it. Only isSet, compareTo and the tuple scheme see the change,
   * and the other integer unset methods behave the same way.
   */
  public void unsetLineItemNumber() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LINEITEMNUMBER_ISSET_ID);
  }

  /** Returns true if field lineItemNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetLineItemNumber() {
    return EncodingUtils.testBit(__isset_bitfield, __LINEITEMNUMBER_ISSET_ID);
  }

  /**
   * setBit with true sets the bit and with false clears it. Setters, clear, the all-fields
   * constructor and both readers all go through these methods.
   */
  public void setLineItemNumberIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LINEITEMNUMBER_ISSET_ID, value);
  }

  public String getProductNumber() {
    return this.productNumber;
  }

  /**
   * Presence follows the reference, so passing null here is the same as unsetProductNumber.
   */
  public OSDItem setProductNumber(String productNumber) {
    this.productNumber = productNumber;
    return this;
  }

  public void unsetProductNumber() {
    this.productNumber = null;
  }

  /** Returns true if field productNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetProductNumber() {
    return this.productNumber != null;
  }

  /**
   * Passing true does nothing, because presence is just non-null. The readers call it with true
   * after storing the string, where it has no effect.
   */
  public void setProductNumberIsSet(boolean value) {
    if (!value) {
      this.productNumber = null;
    }
  }

  public int getOverQuantity() {
    return this.overQuantity;
  }

  public OSDItem setOverQuantity(int overQuantity) {
    this.overQuantity = overQuantity;
    setOverQuantityIsSet(true);
    return this;
  }

  public void unsetOverQuantity() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __OVERQUANTITY_ISSET_ID);
  }

  /** Returns true if field overQuantity is set (has been assigned a value) and false otherwise */
  public boolean isSetOverQuantity() {
    return EncodingUtils.testBit(__isset_bitfield, __OVERQUANTITY_ISSET_ID);
  }

  public void setOverQuantityIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __OVERQUANTITY_ISSET_ID, value);
  }

  public int getShortQuantity() {
    return this.shortQuantity;
  }

  public OSDItem setShortQuantity(int shortQuantity) {
    this.shortQuantity = shortQuantity;
    setShortQuantityIsSet(true);
    return this;
  }

  public void unsetShortQuantity() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SHORTQUANTITY_ISSET_ID);
  }

  /** Returns true if field shortQuantity is set (has been assigned a value) and false otherwise */
  public boolean isSetShortQuantity() {
    return EncodingUtils.testBit(__isset_bitfield, __SHORTQUANTITY_ISSET_ID);
  }

  public void setShortQuantityIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SHORTQUANTITY_ISSET_ID, value);
  }

  public int getWrongQuantity() {
    return this.wrongQuantity;
  }

  public OSDItem setWrongQuantity(int wrongQuantity) {
    this.wrongQuantity = wrongQuantity;
    setWrongQuantityIsSet(true);
    return this;
  }

  public void unsetWrongQuantity() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __WRONGQUANTITY_ISSET_ID);
  }

  /** Returns true if field wrongQuantity is set (has been assigned a value) and false otherwise */
  public boolean isSetWrongQuantity() {
    return EncodingUtils.testBit(__isset_bitfield, __WRONGQUANTITY_ISSET_ID);
  }

  public void setWrongQuantityIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __WRONGQUANTITY_ISSET_ID, value);
  }

  public int getDamagedQuantity() {
    return this.damagedQuantity;
  }

  public OSDItem setDamagedQuantity(int damagedQuantity) {
    this.damagedQuantity = damagedQuantity;
    setDamagedQuantityIsSet(true);
    return this;
  }

  public void unsetDamagedQuantity() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DAMAGEDQUANTITY_ISSET_ID);
  }

  /** Returns true if field damagedQuantity is set (has been assigned a value) and false otherwise */
  public boolean isSetDamagedQuantity() {
    return EncodingUtils.testBit(__isset_bitfield, __DAMAGEDQUANTITY_ISSET_ID);
  }

  public void setDamagedQuantityIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DAMAGEDQUANTITY_ISSET_ID, value);
  }

  public int getRefusedQuantity() {
    return this.refusedQuantity;
  }

  public OSDItem setRefusedQuantity(int refusedQuantity) {
    this.refusedQuantity = refusedQuantity;
    setRefusedQuantityIsSet(true);
    return this;
  }

  public void unsetRefusedQuantity() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __REFUSEDQUANTITY_ISSET_ID);
  }

  /** Returns true if field refusedQuantity is set (has been assigned a value) and false otherwise */
  public boolean isSetRefusedQuantity() {
    return EncodingUtils.testBit(__isset_bitfield, __REFUSEDQUANTITY_ISSET_ID);
  }

  public void setRefusedQuantityIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __REFUSEDQUANTITY_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields: null means unset, otherwise value is cast to Integer or
   * String. A value of another type throws ClassCastException. For integers, unset clears the flag
   * but not the stored number.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case LINE_ITEM_NUMBER:
      if (value == null) {
        unsetLineItemNumber();
      } else {
        setLineItemNumber((Integer)value);
      }
      break;

    case PRODUCT_NUMBER:
      if (value == null) {
        unsetProductNumber();
      } else {
        setProductNumber((String)value);
      }
      break;

    case OVER_QUANTITY:
      if (value == null) {
        unsetOverQuantity();
      } else {
        setOverQuantity((Integer)value);
      }
      break;

    case SHORT_QUANTITY:
      if (value == null) {
        unsetShortQuantity();
      } else {
        setShortQuantity((Integer)value);
      }
      break;

    case WRONG_QUANTITY:
      if (value == null) {
        unsetWrongQuantity();
      } else {
        setWrongQuantity((Integer)value);
      }
      break;

    case DAMAGED_QUANTITY:
      if (value == null) {
        unsetDamagedQuantity();
      } else {
        setDamagedQuantity((Integer)value);
      }
      break;

    case REFUSED_QUANTITY:
      if (value == null) {
        unsetRefusedQuantity();
      } else {
        setRefusedQuantity((Integer)value);
      }
      break;

    }
  }

  /**
   * Integers are boxed, so an unset integer comes back as its stored number rather than null; only
   * productNumber can return null. A null field throws NullPointerException at the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case LINE_ITEM_NUMBER:
      return Integer.valueOf(getLineItemNumber());

    case PRODUCT_NUMBER:
      return getProductNumber();

    case OVER_QUANTITY:
      return Integer.valueOf(getOverQuantity());

    case SHORT_QUANTITY:
      return Integer.valueOf(getShortQuantity());

    case WRONG_QUANTITY:
      return Integer.valueOf(getWrongQuantity());

    case DAMAGED_QUANTITY:
      return Integer.valueOf(getDamagedQuantity());

    case REFUSED_QUANTITY:
      return Integer.valueOf(getRefusedQuantity());

    }
    // Not reached for any of the seven constants, since each has a case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is rejected here with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case LINE_ITEM_NUMBER:
      return isSetLineItemNumber();
    case PRODUCT_NUMBER:
      return isSetProductNumber();
    case OVER_QUANTITY:
      return isSetOverQuantity();
    case SHORT_QUANTITY:
      return isSetShortQuantity();
    case WRONG_QUANTITY:
      return isSetWrongQuantity();
    case DAMAGED_QUANTITY:
      return isSetDamagedQuantity();
    case REFUSED_QUANTITY:
      return isSetRefusedQuantity();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Any object that fails the instanceof test, null included, is unequal; the rest are compared
    // field by field.
    if (that == null)
      return false;
    if (that instanceof OSDItem)
      return this.equals((OSDItem)that);
    return false;
  }

  public boolean equals(OSDItem that) {
    if (that == null)
      return false;

    // Presence is fixed true for every integer field, so equality compares the stored numbers and
    // ignores the isset bits. An unset field holding 0 therefore equals a set field holding 0.
    boolean this_present_lineItemNumber = true;
    boolean that_present_lineItemNumber = true;
    if (this_present_lineItemNumber || that_present_lineItemNumber) {
      if (!(this_present_lineItemNumber && that_present_lineItemNumber))
        return false;
      if (this.lineItemNumber != that.lineItemNumber)
        return false;
    }

    // productNumber is the one field whose presence matters. Both null is equal and exactly one
    // null is unequal; otherwise String.equals decides, and the presence check keeps a null
    // receiver from reaching it.
    boolean this_present_productNumber = true && this.isSetProductNumber();
    boolean that_present_productNumber = true && that.isSetProductNumber();
    if (this_present_productNumber || that_present_productNumber) {
      if (!(this_present_productNumber && that_present_productNumber))
        return false;
      if (!this.productNumber.equals(that.productNumber))
        return false;
    }

    boolean this_present_overQuantity = true;
    boolean that_present_overQuantity = true;
    if (this_present_overQuantity || that_present_overQuantity) {
      if (!(this_present_overQuantity && that_present_overQuantity))
        return false;
      if (this.overQuantity != that.overQuantity)
        return false;
    }

    boolean this_present_shortQuantity = true;
    boolean that_present_shortQuantity = true;
    if (this_present_shortQuantity || that_present_shortQuantity) {
      if (!(this_present_shortQuantity && that_present_shortQuantity))
        return false;
      if (this.shortQuantity != that.shortQuantity)
        return false;
    }

    boolean this_present_wrongQuantity = true;
    boolean that_present_wrongQuantity = true;
    if (this_present_wrongQuantity || that_present_wrongQuantity) {
      if (!(this_present_wrongQuantity && that_present_wrongQuantity))
        return false;
      if (this.wrongQuantity != that.wrongQuantity)
        return false;
    }

    boolean this_present_damagedQuantity = true;
    boolean that_present_damagedQuantity = true;
    if (this_present_damagedQuantity || that_present_damagedQuantity) {
      if (!(this_present_damagedQuantity && that_present_damagedQuantity))
        return false;
      if (this.damagedQuantity != that.damagedQuantity)
        return false;
    }

    boolean this_present_refusedQuantity = true;
    boolean that_present_refusedQuantity = true;
    if (this_present_refusedQuantity || that_present_refusedQuantity) {
      if (!(this_present_refusedQuantity && that_present_refusedQuantity))
        return false;
      if (this.refusedQuantity != that.refusedQuantity)
        return false;
    }

    return true;
  }

  /**
   * Returns 0 for every instance, so any two equal items share a hash code.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(OSDItem other) {
    // Objects of different runtime classes are ordered by class name before any field is looked
    // at. A null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Fields are compared in id order, first by presence, where unset sorts before set because
    // false is less than true. The value is compared only when both are set. Presence here is the
    // isset bit for integers and non-null for productNumber.
    lastComparison = Boolean.valueOf(isSetLineItemNumber()).compareTo(other.isSetLineItemNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLineItemNumber()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lineItemNumber, other.lineItemNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProductNumber()).compareTo(other.isSetProductNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProductNumber()) {
      // Reached only when both strings are non-null, and they are compared lexicographically.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.productNumber, other.productNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOverQuantity()).compareTo(other.isSetOverQuantity());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOverQuantity()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.overQuantity, other.overQuantity);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetShortQuantity()).compareTo(other.isSetShortQuantity());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShortQuantity()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.shortQuantity, other.shortQuantity);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrongQuantity()).compareTo(other.isSetWrongQuantity());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrongQuantity()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.wrongQuantity, other.wrongQuantity);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDamagedQuantity()).compareTo(other.isSetDamagedQuantity());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDamagedQuantity()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.damagedQuantity, other.damagedQuantity);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRefusedQuantity()).compareTo(other.isSetRefusedQuantity());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRefusedQuantity()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.refusedQuantity, other.refusedQuantity);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field agrees in presence and, where set, in value.
    return 0;
  }

  /**
   * Delegates to findByThriftId, so ids outside 1 to 7 give null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Picks the serializer by the protocol's scheme class and builds a fresh scheme object from the
   * factory on each call. The result fills this instance in place.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Which wire layout is produced depends only on oprot.getScheme(); each call builds a fresh
   * scheme from the factory.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Prints every field's stored number whether or not its flag is set, and productNumber as null
   * when absent. first is false after the first field, so every later field is preceded by a
   * comma.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("OSDItem(");
    boolean first = true;

    sb.append("lineItemNumber:");
    sb.append(this.lineItemNumber);
    first = false;
    if (!first) sb.append(", ");
    sb.append("productNumber:");
    if (this.productNumber == null) {
      sb.append("null");
    } else {
      sb.append(this.productNumber);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("overQuantity:");
    sb.append(this.overQuantity);
    first = false;
    if (!first) sb.append(", ");
    sb.append("shortQuantity:");
    sb.append(this.shortQuantity);
    first = false;
    if (!first) sb.append(", ");
    sb.append("wrongQuantity:");
    sb.append(this.wrongQuantity);
    first = false;
    if (!first) sb.append(", ");
    sb.append("damagedQuantity:");
    sb.append(this.damagedQuantity);
    first = false;
    if (!first) sb.append(", ");
    sb.append("refusedQuantity:");
    sb.append(this.refusedQuantity);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so this checks nothing. Both standard scheme methods still call it,
   * before writing and after reading.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Writes the struct with TCompactProtocol over the object stream. A TException is rethrown
   * inside an IOException so it fits the writeObject signature.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Reads back what writeObject produced, so both must use the same protocol. A TException
   * surfaces as IOException.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so reset the isset flags here.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Factory registered in schemes; returns a new standard scheme on each call.
   */
  private static class OSDItemStandardSchemeFactory implements SchemeFactory {
    public OSDItemStandardScheme getScheme() {
      return new OSDItemStandardScheme();
    }
  }

  /**
   * Field-tagged layout: each field goes out with its id and type. The reader accepts fields in
   * any order and skips ids it does not know.
   */
  private static class OSDItemStandardScheme extends StandardScheme<OSDItem> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, OSDItem struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        // Loops until the STOP marker; each pass reads one field header whose id selects the
        // target field.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // LINE_ITEM_NUMBER
            // The wire type must also match. An id 1 field with a type other than I32 is skipped
            // rather than read, leaving lineItemNumber and its flag untouched. The other cases
            // follow the same rule.
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.lineItemNumber = iprot.readI32();
              struct.setLineItemNumberIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // PRODUCT_NUMBER
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.productNumber = iprot.readString();
              struct.setProductNumberIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // OVER_QUANTITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.overQuantity = iprot.readI32();
              struct.setOverQuantityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // SHORT_QUANTITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.shortQuantity = iprot.readI32();
              struct.setShortQuantityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // WRONG_QUANTITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.wrongQuantity = iprot.readI32();
              struct.setWrongQuantityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // DAMAGED_QUANTITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.damagedQuantity = iprot.readI32();
              struct.setDamagedQuantityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // REFUSED_QUANTITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.refusedQuantity = iprot.readI32();
              struct.setRefusedQuantityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown ids are skipped by type, so input with extra fields still reads. Fields absent
          // from the input keep whatever numbers and flags struct already had.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs only after the closing struct marker, so the whole struct is consumed first.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, OSDItem struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // lineItemNumber and the other integers are written even when their bit is clear. A reader
      // of this output therefore marks all six as set.
      oprot.writeFieldBegin(LINE_ITEM_NUMBER_FIELD_DESC);
      oprot.writeI32(struct.lineItemNumber);
      oprot.writeFieldEnd();
      // productNumber is the only field this writer may leave out; a null string writes no header
      // at all.
      if (struct.productNumber != null) {
        oprot.writeFieldBegin(PRODUCT_NUMBER_FIELD_DESC);
        oprot.writeString(struct.productNumber);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(OVER_QUANTITY_FIELD_DESC);
      oprot.writeI32(struct.overQuantity);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(SHORT_QUANTITY_FIELD_DESC);
      oprot.writeI32(struct.shortQuantity);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(WRONG_QUANTITY_FIELD_DESC);
      oprot.writeI32(struct.wrongQuantity);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(DAMAGED_QUANTITY_FIELD_DESC);
      oprot.writeI32(struct.damagedQuantity);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(REFUSED_QUANTITY_FIELD_DESC);
      oprot.writeI32(struct.refusedQuantity);
      oprot.writeFieldEnd();
      // The STOP marker ends the field list that the reader's loop waits for.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Factory registered in schemes; returns a new tuple scheme on each call.
   */
  private static class OSDItemTupleSchemeFactory implements SchemeFactory {
    public OSDItemTupleScheme getScheme() {
      return new OSDItemTupleScheme();
    }
  }

  /**
   * Layout with no field headers: a seven-bit presence mask, then only the present values in id
   * order. Writer and reader must agree exactly on field order and count.
   */
  private static class OSDItemTupleScheme extends TupleScheme<OSDItem> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, OSDItem struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Mask bit i stands for field id i+1. These positions differ from the ISSET_ID constants:
      // mask bit 1 is productNumber, while isset bit 1 is overQuantity.
      BitSet optionals = new BitSet();
      if (struct.isSetLineItemNumber()) {
        optionals.set(0);
      }
      if (struct.isSetProductNumber()) {
        optionals.set(1);
      }
      if (struct.isSetOverQuantity()) {
        optionals.set(2);
      }
      if (struct.isSetShortQuantity()) {
        optionals.set(3);
      }
      if (struct.isSetWrongQuantity()) {
        optionals.set(4);
      }
      if (struct.isSetDamagedQuantity()) {
        optionals.set(5);
      }
      if (struct.isSetRefusedQuantity()) {
        optionals.set(6);
      }
      // Worked case: with only lineItemNumber and refusedQuantity set, the mask has bits 0 and 6,
      // and just two I32 values follow it. Unlike the standard scheme, an integer with a clear
      // flag is not sent.
      oprot.writeBitSet(optionals, 7);
      // Values follow in the same order as the mask bits, which is the order read expects.
      if (struct.isSetLineItemNumber()) {
        oprot.writeI32(struct.lineItemNumber);
      }
      if (struct.isSetProductNumber()) {
        oprot.writeString(struct.productNumber);
      }
      if (struct.isSetOverQuantity()) {
        oprot.writeI32(struct.overQuantity);
      }
      if (struct.isSetShortQuantity()) {
        oprot.writeI32(struct.shortQuantity);
      }
      if (struct.isSetWrongQuantity()) {
        oprot.writeI32(struct.wrongQuantity);
      }
      if (struct.isSetDamagedQuantity()) {
        oprot.writeI32(struct.damagedQuantity);
      }
      if (struct.isSetRefusedQuantity()) {
        oprot.writeI32(struct.refusedQuantity);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, OSDItem struct) throws org.apache.thrift.TException {
      // The cast requires a TTupleProtocol; any other protocol reaching this scheme throws
      // ClassCastException.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the seven-bit mask that write produced; each set bit means one value follows, taken
      // in id order.
      BitSet incoming = iprot.readBitSet(7);
      // Fields whose bit is clear are left alone, so reading into a non-empty struct keeps their
      // earlier numbers and flags.
      if (incoming.get(0)) {
        struct.lineItemNumber = iprot.readI32();
        struct.setLineItemNumberIsSet(true);
      }
      if (incoming.get(1)) {
        struct.productNumber = iprot.readString();
        struct.setProductNumberIsSet(true);
      }
      if (incoming.get(2)) {
        struct.overQuantity = iprot.readI32();
        struct.setOverQuantityIsSet(true);
      }
      if (incoming.get(3)) {
        struct.shortQuantity = iprot.readI32();
        struct.setShortQuantityIsSet(true);
      }
      if (incoming.get(4)) {
        struct.wrongQuantity = iprot.readI32();
        struct.setWrongQuantityIsSet(true);
      }
      if (incoming.get(5)) {
        struct.damagedQuantity = iprot.readI32();
        struct.setDamagedQuantityIsSet(true);
      }
      if (incoming.get(6)) {
        struct.refusedQuantity = iprot.readI32();
        struct.setRefusedQuantityIsSet(true);
      }
    }
  }

}
