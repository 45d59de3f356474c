/*
 * Carries four numbers as a Thrift struct (three 32-bit widths and a double focal length) that can
 * be built, copied, compared, hashed and encoded. Each field has a public value plus a bit in a
 * one-byte isset mask. The constructors, setters, clear and both readers keep the value and its
 * bit in step, while direct writes to the public fields do not. read and write pick a scheme by
 * the protocol's scheme class: the standard scheme tags every field with its id and type, while
 * the tuple scheme sends a four-bit presence mask followed by only the set values. Java
 * serialization is routed through the compact protocol.
 */
package com.ralrotor.firemarshal.thrift.generated.mapd;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class ThreePanelParams implements org.apache.thrift.TBase<ThreePanelParams, ThreePanelParams._Fields>, java.io.Serializable, Cloneable, Comparable<ThreePanelParams> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ThreePanelParams");

  /**
   * These descriptors are used only by the standard scheme's write, and each id and type must
   * match the case labels in its read and the _Fields constants, or written fields would be
   * skipped on reading.
   */
  private static final org.apache.thrift.protocol.TField LEFT_WIDTH_FIELD_DESC = new org.apache.thrift.protocol.TField("left_width", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField CENTER_WIDTH_FIELD_DESC = new org.apache.thrift.protocol.TField("center_width", org.apache.thrift.protocol.TType.I32, (short)2);
  private static final org.apache.thrift.protocol.TField RIGHT_WIDTH_FIELD_DESC = new org.apache.thrift.protocol.TField("right_width", org.apache.thrift.protocol.TType.I32, (short)3);
  private static final org.apache.thrift.protocol.TField FOCAL_LEN_FIELD_DESC = new org.apache.thrift.protocol.TField("focal_len", org.apache.thrift.protocol.TType.DOUBLE, (short)4);

  /**
   * Maps the scheme class a protocol reports to the factory for this struct's matching scheme, and
   * read and write look it up on every call. A protocol reporting any class not registered below
   * gets a null factory and fails with a NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ThreePanelParamsStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ThreePanelParamsTupleSchemeFactory());
  }

  /**
   * Assigning these public fields directly leaves the matching isset bit unchanged: a struct made
   * with the no-arg constructor and then given left_width = 5 by assignment still reports it
   * unset, and the tuple scheme would not send it.
   */
  public int left_width;
  public int center_width;
  public int right_width;
  public double focal_len;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    LEFT_WIDTH((short)1, "left_width"),
    CENTER_WIDTH((short)2, "center_width"),
    RIGHT_WIDTH((short)3, "right_width"),
    FOCAL_LEN((short)4, "focal_len");

    /**
     * Filled once in the static block below from every constant, so findByName is a single map
     * lookup and returns null for any unknown name.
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
      // Maps the wire ids 1 to 4 to constants, and any other id gives null, which fieldForId
      // passes on unchanged.
      switch(fieldId) {
        case 1: // LEFT_WIDTH
          return LEFT_WIDTH;
        case 2: // CENTER_WIDTH
          return CENTER_WIDTH;
        case 3: // RIGHT_WIDTH
          return RIGHT_WIDTH;
        case 4: // FOCAL_LEN
          return FOCAL_LEN;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns a null lookup into an IllegalArgumentException naming the id, so id 7 gives "Field 7
      // doesn't exist!".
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
  private static final int __LEFT_WIDTH_ISSET_ID = 0;
  private static final int __CENTER_WIDTH_ISSET_ID = 1;
  private static final int __RIGHT_WIDTH_ISSET_ID = 2;
  private static final int __FOCAL_LEN_ISSET_ID = 3;
  /**
   * Bit n of this byte is the isset flag for the field with isset id n, and only the low four bits
   * are used. After the four-argument constructor it is 0b1111 (15), and after unsetCenter_width
   * it becomes 0b1101 (13).
   */
  private byte __isset_bitfield = 0;
  /**
   * Per-field metadata keyed by _Fields, exposed read-only and registered with FieldMetaData under
   * this class so generic Thrift code can look it up by struct class; every field has DEFAULT
   * requirement.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.LEFT_WIDTH, new FieldMetaData("left_width", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.CENTER_WIDTH, new FieldMetaData("center_width", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.RIGHT_WIDTH, new FieldMetaData("right_width", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.FOCAL_LEN, new FieldMetaData("focal_len", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.DOUBLE)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ThreePanelParams.class, metaDataMap);
  }

  /**
   * Leaves every value at 0 or 0.0 and every isset bit clear.
   */
  public ThreePanelParams() {
  }

  public ThreePanelParams(
      int left_width,
      int center_width,
      int right_width,
      double focal_len)
  {
    // Each assignment is paired with its isset setter so all four fields count as set, which
    // decides what the tuple scheme sends.
    this();
    this.left_width = left_width;
    setLeft_widthIsSet(true);
    this.center_width = center_width;
    setCenter_widthIsSet(true);
    this.right_width = right_width;
    setRight_widthIsSet(true);
    this.focal_len = focal_len;
    setFocal_lenIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ThreePanelParams(ThreePanelParams other) {
    // Copies the isset mask along with the values; every field is a primitive, so later changes to
    // either struct do not affect the other.
    __isset_bitfield = other.__isset_bitfield;
    this.left_width = other.left_width;
    this.center_width = other.center_width;
    this.right_width = other.right_width;
    this.focal_len = other.focal_len;
  }

  public ThreePanelParams deepCopy() {
    return new ThreePanelParams(this);
  }

  @Override
  public void clear() {
    // Clears each flag and zeroes each value, returning the struct to the no-arg constructor's
    // state.
    setLeft_widthIsSet(false);
    this.left_width = 0;
    setCenter_widthIsSet(false);
    this.center_width = 0;
    setRight_widthIsSet(false);
    this.right_width = 0;
    setFocal_lenIsSet(false);
    this.focal_len = 0.0;
  }

  public int getLeft_width() {
    return this.left_width;
  }

  /**
   * Returns this so setters can be chained: new
   * ThreePanelParams().setLeft_width(1).setFocal_len(2.0) has bits 0 and 3 set, a mask of 9.
   */
  public ThreePanelParams setLeft_width(int left_width) {
    this.left_width = left_width;
    setLeft_widthIsSet(true);
    return this;
  }

  /**
   * Clears only the flag; the stored value stays as it was and getLeft_width still returns it.
   */
  public void unsetLeft_width() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LEFT_WIDTH_ISSET_ID);
  }

  /** Returns true if field left_width is set (has been assigned a value) and false otherwise */
  public boolean isSetLeft_width() {
    return EncodingUtils.testBit(__isset_bitfield, __LEFT_WIDTH_ISSET_ID);
  }

  /**
   * Sets or clears only bit 0 of the mask, leaving the other three flags as they were.
   */
  public void setLeft_widthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LEFT_WIDTH_ISSET_ID, value);
  }

  public int getCenter_width() {
    return this.center_width;
  }

  public ThreePanelParams setCenter_width(int center_width) {
    this.center_width = center_width;
    setCenter_widthIsSet(true);
    return this;
  }

  public void unsetCenter_width() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CENTER_WIDTH_ISSET_ID);
  }

  /** Returns true if field center_width is set (has been assigned a value) and false otherwise */
  public boolean isSetCenter_width() {
    return EncodingUtils.testBit(__isset_bitfield, __CENTER_WIDTH_ISSET_ID);
  }

  public void setCenter_widthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CENTER_WIDTH_ISSET_ID, value);
  }

  public int getRight_width() {
    return this.right_width;
  }

  public ThreePanelParams setRight_width(int right_width) {
    this.right_width = right_width;
    setRight_widthIsSet(true);
    return this;
  }

  public void unsetRight_width() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __RIGHT_WIDTH_ISSET_ID);
  }

  /** Returns true if field right_width is set (has been assigned a value) and false otherwise */
  public boolean isSetRight_width() {
    return EncodingUtils.testBit(__isset_bitfield, __RIGHT_WIDTH_ISSET_ID);
  }

  public void setRight_widthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __RIGHT_WIDTH_ISSET_ID, value);
  }

  public double getFocal_len() {
    return this.focal_len;
  }

  public ThreePanelParams setFocal_len(double focal_len) {
    this.focal_len = focal_len;
    setFocal_lenIsSet(true);
    return this;
  }

  public void unsetFocal_len() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __FOCAL_LEN_ISSET_ID);
  }

  /** Returns true if field focal_len is set (has been assigned a value) and false otherwise */
  public boolean isSetFocal_len() {
    return EncodingUtils.testBit(__isset_bitfield, __FOCAL_LEN_ISSET_ID);
  }

  public void setFocal_lenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __FOCAL_LEN_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by field: null clears the field's flag without touching its value, and
   * any other value is cast to Integer or Double, so a wrong box type such as a Long for
   * LEFT_WIDTH throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case LEFT_WIDTH:
      if (value == null) {
        unsetLeft_width();
      } else {
        setLeft_width((Integer)value);
      }
      break;

    case CENTER_WIDTH:
      if (value == null) {
        unsetCenter_width();
      } else {
        setCenter_width((Integer)value);
      }
      break;

    case RIGHT_WIDTH:
      if (value == null) {
        unsetRight_width();
      } else {
        setRight_width((Integer)value);
      }
      break;

    case FOCAL_LEN:
      if (value == null) {
        unsetFocal_len();
      } else {
        setFocal_len((Double)value);
      }
      break;

    }
  }

  /**
   * Returns the boxed value whether or not the field is set, so an unset field reads as 0 or 0.0;
   * a null field throws NullPointerException from the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case LEFT_WIDTH:
      return Integer.valueOf(getLeft_width());

    case CENTER_WIDTH:
      return Integer.valueOf(getCenter_width());

    case RIGHT_WIDTH:
      return Integer.valueOf(getRight_width());

    case FOCAL_LEN:
      return Double.valueOf(getFocal_len());

    }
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
    case LEFT_WIDTH:
      return isSetLeft_width();
    case CENTER_WIDTH:
      return isSetCenter_width();
    case RIGHT_WIDTH:
      return isSetRight_width();
    case FOCAL_LEN:
      return isSetFocal_len();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ThreePanelParams)
      return this.equals((ThreePanelParams)that);
    return false;
  }

  /**
   * Compares the four values with != and treats every field as present, so the isset flags play no
   * part: a struct with left_width unset and one with it set to 0 are equal.
   */
  public boolean equals(ThreePanelParams that) {
    if (that == null)
      return false;

    boolean this_present_left_width = true;
    boolean that_present_left_width = true;
    if (this_present_left_width || that_present_left_width) {
      if (!(this_present_left_width && that_present_left_width))
        return false;
      if (this.left_width != that.left_width)
        return false;
    }

    boolean this_present_center_width = true;
    boolean that_present_center_width = true;
    if (this_present_center_width || that_present_center_width) {
      if (!(this_present_center_width && that_present_center_width))
        return false;
      if (this.center_width != that.center_width)
        return false;
    }

    boolean this_present_right_width = true;
    boolean that_present_right_width = true;
    if (this_present_right_width || that_present_right_width) {
      if (!(this_present_right_width && that_present_right_width))
        return false;
      if (this.right_width != that.right_width)
        return false;
    }

    boolean this_present_focal_len = true;
    boolean that_present_focal_len = true;
    if (this_present_focal_len || that_present_focal_len) {
      if (!(this_present_focal_len && that_present_focal_len))
        return false;
      if (this.focal_len != that.focal_len)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the list [true, left_width, true, center_width, true, right_width, true, focal_len]
    // with boxed values, so like equals it ignores the isset flags.
    List<Object> list = new ArrayList<Object>();

    boolean present_left_width = true;
    list.add(present_left_width);
    if (present_left_width)
      list.add(left_width);

    boolean present_center_width = true;
    list.add(present_center_width);
    if (present_center_width)
      list.add(center_width);

    boolean present_right_width = true;
    list.add(present_right_width);
    if (present_right_width)
      list.add(right_width);

    boolean present_focal_len = true;
    list.add(present_focal_len);
    if (present_focal_len)
      list.add(focal_len);

    return list.hashCode();
  }

  @Override
  public int compareTo(ThreePanelParams other) {
    // A null other throws NullPointerException here; differing runtime classes are ordered by
    // class name before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // For each field in id order, an unset field sorts before a set one (false before true), and
    // values are compared only when both are set; this with left_width unset against other with it
    // set gives a negative result without reading the values.
    lastComparison = Boolean.valueOf(isSetLeft_width()).compareTo(other.isSetLeft_width());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLeft_width()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.left_width, other.left_width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCenter_width()).compareTo(other.isSetCenter_width());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCenter_width()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.center_width, other.center_width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRight_width()).compareTo(other.isSetRight_width());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRight_width()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.right_width, other.right_width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFocal_len()).compareTo(other.isSetFocal_len());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFocal_len()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.focal_len, other.focal_len);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Each call takes a fresh scheme object from the factory registered for the protocol's scheme
    // class.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Prints all four values whatever their isset flags, so unset fields show as 0 or 0.0; first
    // only controls where separators go.
    StringBuilder sb = new StringBuilder("ThreePanelParams(");
    boolean first = true;

    sb.append("left_width:");
    sb.append(this.left_width);
    first = false;
    if (!first) sb.append(", ");
    sb.append("center_width:");
    sb.append(this.center_width);
    first = false;
    if (!first) sb.append(", ");
    sb.append("right_width:");
    sb.append(this.right_width);
    first = false;
    if (!first) sb.append(", ");
    sb.append("focal_len:");
    sb.append(this.focal_len);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Performs no checks, so encoding and decoding accept any values, including negative widths.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the struct's Thrift encoding through the compact protocol over
      // the object stream instead of the default field layout, and a TException is rethrown
      // wrapped in IOException.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization doesn't run the default constructor, so the isset flags are reset here.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ThreePanelParamsStandardSchemeFactory implements SchemeFactory {
    public ThreePanelParamsStandardScheme getScheme() {
      return new ThreePanelParamsStandardScheme();
    }
  }

  private static class ThreePanelParamsStandardScheme extends StandardScheme<ThreePanelParams> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, ThreePanelParams struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      // Reads fields until a STOP marker: a known id with the expected type is stored and flagged,
      // while an unknown id or a mismatched type is skipped. Fields absent from the input are not
      // cleared, so reading into a reused struct can leave earlier values and flags in place.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          case 1: // LEFT_WIDTH
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.left_width = iprot.readI32();
              struct.setLeft_widthIsSet(true);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // CENTER_WIDTH
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.center_width = iprot.readI32();
              struct.setCenter_widthIsSet(true);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // RIGHT_WIDTH
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.right_width = iprot.readI32();
              struct.setRight_widthIsSet(true);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // FOCAL_LEN
            if (schemeField.type == org.apache.thrift.protocol.TType.DOUBLE) {
              struct.focal_len = iprot.readDouble();
              struct.setFocal_lenIsSet(true);
            } else {
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // validate runs only after the STOP marker, once every field has been read.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, ThreePanelParams struct) throws org.apache.thrift.TException {
      // Writes all four fields with their ids regardless of their isset flags, so an unset field
      // goes out as 0 or 0.0 and the reader then marks it set.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(LEFT_WIDTH_FIELD_DESC);
      oprot.writeI32(struct.left_width);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CENTER_WIDTH_FIELD_DESC);
      oprot.writeI32(struct.center_width);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(RIGHT_WIDTH_FIELD_DESC);
      oprot.writeI32(struct.right_width);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(FOCAL_LEN_FIELD_DESC);
      oprot.writeDouble(struct.focal_len);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ThreePanelParamsTupleSchemeFactory implements SchemeFactory {
    public ThreePanelParamsTupleScheme getScheme() {
      return new ThreePanelParamsTupleScheme();
    }
  }

  private static class ThreePanelParamsTupleScheme extends TupleScheme<ThreePanelParams> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, ThreePanelParams struct) throws org.apache.thrift.TException {
      // The cast requires a TTupleProtocol, and any other protocol object throws
      // ClassCastException.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit n marks the field with id n+1 as present: with only left_width and focal_len set, bits
      // 0 and 3 are written, followed by one i32 and one double. The value order must match read
      // below, since nothing in the stream carries field ids.
      BitSet optionals = new BitSet();
      if (struct.isSetLeft_width()) {
        optionals.set(0);
      }
      if (struct.isSetCenter_width()) {
        optionals.set(1);
      }
      if (struct.isSetRight_width()) {
        optionals.set(2);
      }
      if (struct.isSetFocal_len()) {
        optionals.set(3);
      }
      oprot.writeBitSet(optionals, 4);
      if (struct.isSetLeft_width()) {
        oprot.writeI32(struct.left_width);
      }
      if (struct.isSetCenter_width()) {
        oprot.writeI32(struct.center_width);
      }
      if (struct.isSetRight_width()) {
        oprot.writeI32(struct.right_width);
      }
      if (struct.isSetFocal_len()) {
        oprot.writeDouble(struct.focal_len);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, ThreePanelParams struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the same four-bit mask, then each flagged value in the writer's order; fields whose
      // bit is clear keep their current value and flag.
      BitSet incoming = iprot.readBitSet(4);
      if (incoming.get(0)) {
        struct.left_width = iprot.readI32();
        struct.setLeft_widthIsSet(true);
      }
      if (incoming.get(1)) {
        struct.center_width = iprot.readI32();
        struct.setCenter_widthIsSet(true);
      }
      if (incoming.get(2)) {
        struct.right_width = iprot.readI32();
        struct.setRight_widthIsSet(true);
      }
      if (incoming.get(3)) {
        struct.focal_len = iprot.readDouble();
        struct.setFocal_lenIsSet(true);
      }
    }
  }

}
