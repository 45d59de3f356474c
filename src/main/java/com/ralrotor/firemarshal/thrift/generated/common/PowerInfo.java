/*
 * Holds nine optional readings (eight short or byte values and one boolean) as an Apache Thrift
 * struct, and moves them to and from Thrift protocols. Each value lives in a public primitive
 * field, and its presence lives in one bit of a shared short mask. Setters, unsetters, equals,
 * hashCode, compareTo, toString and both wire formats all check that mask rather than the raw
 * value. read and write pick a scheme from the protocol: the standard scheme tags each present
 * field with its id and type, while the tuple scheme writes a 9-bit presence set and then the
 * present values in id order. Java serialization goes through the compact protocol along the same
 * path.
 */
package com.ralrotor.firemarshal.thrift.generated.common;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class PowerInfo implements org.apache.thrift.TBase<PowerInfo, PowerInfo._Fields>, java.io.Serializable, Cloneable, Comparable<PowerInfo> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme. The tuple scheme does not write
   * it.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("PowerInfo");

  /**
   * Each descriptor pairs a field name with its wire type and id. The standard writer emits the
   * descriptor before each present value. The ids here must stay in step with _Fields,
   * findByThriftId, the reader's switch cases and metaDataMap, or values will land in the wrong
   * field.
   */
  private static final org.apache.thrift.protocol.TField GG_VBAT_FIELD_DESC = new org.apache.thrift.protocol.TField("gg_vbat", org.apache.thrift.protocol.TType.I16, (short)1);
  private static final org.apache.thrift.protocol.TField GG_CHARGE_CURRENT_FIELD_DESC = new org.apache.thrift.protocol.TField("gg_charge_current", org.apache.thrift.protocol.TType.I16, (short)2);
  private static final org.apache.thrift.protocol.TField GG_SOC_FIELD_DESC = new org.apache.thrift.protocol.TField("gg_soc", org.apache.thrift.protocol.TType.I16, (short)3);
  private static final org.apache.thrift.protocol.TField SOLAR_VSOLAR_FIELD_DESC = new org.apache.thrift.protocol.TField("solar_vsolar", org.apache.thrift.protocol.TType.I16, (short)4);
  /**
   * solar_die_temp is the only field carried as TType.BYTE. Both schemes use readByte and
   * writeByte for it, and setFieldValue expects a Byte for it rather than a Short.
   */
  private static final org.apache.thrift.protocol.TField SOLAR_DIE_TEMP_FIELD_DESC = new org.apache.thrift.protocol.TField("solar_die_temp", org.apache.thrift.protocol.TType.BYTE, (short)5);
  private static final org.apache.thrift.protocol.TField SOLAR_TEMP_FIELD_DESC = new org.apache.thrift.protocol.TField("solar_temp", org.apache.thrift.protocol.TType.I16, (short)6);
  private static final org.apache.thrift.protocol.TField SOLAR_ISOLAR_FIELD_DESC = new org.apache.thrift.protocol.TField("solar_isolar", org.apache.thrift.protocol.TType.I16, (short)7);
  /**
   * batt_battery_trap is the only TType.BOOL field, so it uses readBool and writeBool, and its
   * getter is named isBatt_battery_trap rather than get.
   */
  private static final org.apache.thrift.protocol.TField BATT_BATTERY_TRAP_FIELD_DESC = new org.apache.thrift.protocol.TField("batt_battery_trap", org.apache.thrift.protocol.TType.BOOL, (short)8);
  private static final org.apache.thrift.protocol.TField TBAT_FIELD_DESC = new org.apache.thrift.protocol.TField("tbat", org.apache.thrift.protocol.TType.I16, (short)9);

  /**
   * Maps the scheme class a protocol reports from getScheme() to a factory. Each factory call
   * builds a new scheme object that holds no state between calls.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // The standard scheme handles field-tagged protocols, and the tuple scheme handles
    // TTupleProtocol. Both are registered once when the class loads.
    schemes.put(StandardScheme.class, new PowerInfoStandardSchemeFactory());
    schemes.put(TupleScheme.class, new PowerInfoTupleSchemeFactory());
  }

  /**
   * These fields are public and can be assigned directly. A direct assignment does not set the
   * presence bit, though: after info.gg_vbat = 5 without setGg_vbatIsSet(true), write, equals,
   * hashCode and toString all still treat gg_vbat as absent.
   */
  public short gg_vbat; // optional
  public short gg_charge_current; // optional
  public short gg_soc; // optional
  public short solar_vsolar; // optional
  public byte solar_die_temp; // optional
  public short solar_temp; // optional
  public short solar_isolar; // optional
  public boolean batt_battery_trap; // optional
  public short tbat; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries its wire id and the name used for lookup by findByName. Declaration
     * order matches ids 1 through 9, and EnumMap and EnumSet iteration follow that order.
     */
    GG_VBAT((short)1, "gg_vbat"),
    GG_CHARGE_CURRENT((short)2, "gg_charge_current"),
    GG_SOC((short)3, "gg_soc"),
    SOLAR_VSOLAR((short)4, "solar_vsolar"),
    SOLAR_DIE_TEMP((short)5, "solar_die_temp"),
    SOLAR_TEMP((short)6, "solar_temp"),
    SOLAR_ISOLAR((short)7, "solar_isolar"),
    BATT_BATTERY_TRAP((short)8, "batt_battery_trap"),
    TBAT((short)9, "tbat");

    /**
     * Filled once in the static block below from every constant's field name. Lookups need an
     * exact, case-sensitive match, and an unknown name gives null.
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
      // Ids outside 1 through 9, including 0 and negative values, fall to default and give null.
      // fieldForId passes that null straight on to its caller.
      switch(fieldId) {
        case 1: // GG_VBAT
          return GG_VBAT;
        case 2: // GG_CHARGE_CURRENT
          return GG_CHARGE_CURRENT;
        case 3: // GG_SOC
          return GG_SOC;
        case 4: // SOLAR_VSOLAR
          return SOLAR_VSOLAR;
        case 5: // SOLAR_DIE_TEMP
          return SOLAR_DIE_TEMP;
        case 6: // SOLAR_TEMP
          return SOLAR_TEMP;
        case 7: // SOLAR_ISOLAR
          return SOLAR_ISOLAR;
        case 8: // BATT_BATTERY_TRAP
          return BATT_BATTERY_TRAP;
        case 9: // TBAT
          return TBAT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null miss into an IllegalArgumentException that names the id. For example, 10
      // gives "Field 10 doesn't exist!".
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

    /**
     * Fixed per constant at enum creation. getThriftFieldId returns it as a short even though the
     * lookup methods take an int.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __GG_VBAT_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bitfield are the field id minus one. For example, gg_charge_current
   * with id 2 uses bit 1. The tuple scheme's BitSet uses the same positions.
   */
  private static final int __GG_CHARGE_CURRENT_ISSET_ID = 1;
  private static final int __GG_SOC_ISSET_ID = 2;
  private static final int __SOLAR_VSOLAR_ISSET_ID = 3;
  private static final int __SOLAR_DIE_TEMP_ISSET_ID = 4;
  private static final int __SOLAR_TEMP_ISSET_ID = 5;
  private static final int __SOLAR_ISOLAR_ISSET_ID = 6;
  private static final int __BATT_BATTERY_TRAP_ISSET_ID = 7;
  private static final int __TBAT_ISSET_ID = 8;
  /**
   * One presence bit per field, at positions 0 through 8, so 9 of the 16 bits are in use. Example:
   * from 0, setGg_soc sets bit 2, giving 4. setTbat then sets bit 8, giving 260. unsetGg_soc then
   * clears bit 2, leaving 256. A new instance starts at 0, with every field absent.
   */
  private short __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.GG_VBAT,_Fields.GG_CHARGE_CURRENT,_Fields.GG_SOC,_Fields.SOLAR_VSOLAR,_Fields.SOLAR_DIE_TEMP,_Fields.SOLAR_TEMP,_Fields.SOLAR_ISOLAR,_Fields.BATT_BATTERY_TRAP,_Fields.TBAT};
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps the entries in enum order. The map is wrapped as unmodifiable before it is
    // published, then registered with FieldMetaData under PowerInfo.class so library code can look
    // up field names, requirement types and value types by struct class.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    // Every field is marked OPTIONAL, which matches the presence-bit handling. The TType given
    // here must agree with the type in the matching field descriptor above.
    tmpMap.put(_Fields.GG_VBAT, new org.apache.thrift.meta_data.FieldMetaData("gg_vbat", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.GG_CHARGE_CURRENT, new org.apache.thrift.meta_data.FieldMetaData("gg_charge_current", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.GG_SOC, new org.apache.thrift.meta_data.FieldMetaData("gg_soc", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.SOLAR_VSOLAR, new org.apache.thrift.meta_data.FieldMetaData("solar_vsolar", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.SOLAR_DIE_TEMP, new org.apache.thrift.meta_data.FieldMetaData("solar_die_temp", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.SOLAR_TEMP, new org.apache.thrift.meta_data.FieldMetaData("solar_temp", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.SOLAR_ISOLAR, new org.apache.thrift.meta_data.FieldMetaData("solar_isolar", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    tmpMap.put(_Fields.BATT_BATTERY_TRAP, new org.apache.thrift.meta_data.FieldMetaData("batt_battery_trap", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    tmpMap.put(_Fields.TBAT, new org.apache.thrift.meta_data.FieldMetaData("tbat", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I16)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(PowerInfo.class, metaDataMap);
  }

  /**
   * Leaves every value at 0 or false and every presence bit clear. Writing a fresh instance
   * therefore emits no fields, only the struct framing.
   */
  public PowerInfo() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public PowerInfo(PowerInfo other) {
    // Copying the mask along with the values keeps presence identical to the source. Every field
    // is a primitive, so plain assignment is a complete copy, and the two instances share nothing
    // afterward.
    __isset_bitfield = other.__isset_bitfield;
    this.gg_vbat = other.gg_vbat;
    this.gg_charge_current = other.gg_charge_current;
    this.gg_soc = other.gg_soc;
    this.solar_vsolar = other.solar_vsolar;
    this.solar_die_temp = other.solar_die_temp;
    this.solar_temp = other.solar_temp;
    this.solar_isolar = other.solar_isolar;
    this.batt_battery_trap = other.batt_battery_trap;
    this.tbat = other.tbat;
  }

  @Override
  public PowerInfo deepCopy() {
    // Delegates to the copy constructor, so presence and values both carry over.
    return new PowerInfo(this);
  }

  @Override
  public void clear() {
    // Unlike the unset methods, which clear only the flag, clear resets both the flag and the
    // value. Afterward every getter returns 0 or false, and the instance equals new PowerInfo().
    setGg_vbatIsSet(false);
    this.gg_vbat = 0;
    setGg_charge_currentIsSet(false);
    this.gg_charge_current = 0;
    setGg_socIsSet(false);
    this.gg_soc = 0;
    setSolar_vsolarIsSet(false);
    this.solar_vsolar = 0;
    setSolar_die_tempIsSet(false);
    this.solar_die_temp = 0;
    setSolar_tempIsSet(false);
    this.solar_temp = 0;
    setSolar_isolarIsSet(false);
    this.solar_isolar = 0;
    setBatt_battery_trapIsSet(false);
    this.batt_battery_trap = false;
    setTbatIsSet(false);
    this.tbat = 0;
  }

  /**
   * Returns the stored value whether or not the field is set. An absent field reads as its last
   * assigned value or as 0, so call isSetGg_vbat to tell an absent reading from a real zero.
   */
  public short getGg_vbat() {
    return this.gg_vbat;
  }

  /**
   * Stores the value, marks it present and returns this so calls can be chained. For example, new
   * PowerInfo().setGg_vbat((short)1).setTbat((short)2) leaves mask bits 0 and 8 set.
   */
  public PowerInfo setGg_vbat(short gg_vbat) {
    this.gg_vbat = gg_vbat;
    setGg_vbatIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit and leaves the stored value in place. A later
   * setGg_vbatIsSet(true) would make that old value visible again.
   */
  public void unsetGg_vbat() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __GG_VBAT_ISSET_ID);
  }

  /** Returns true if field gg_vbat is set (has been assigned a value) and false otherwise */
  public boolean isSetGg_vbat() {
    return EncodingUtils.testBit(__isset_bitfield, __GG_VBAT_ISSET_ID);
  }

  /**
   * A true argument sets the bit and false clears it. No other field's bit is touched.
   */
  public void setGg_vbatIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __GG_VBAT_ISSET_ID, value);
  }

  public short getGg_charge_current() {
    return this.gg_charge_current;
  }

  /**
   * The parameter is a Java short, range -32768 to 32767. Int expressions need a cast, and
   * out-of-range values wrap: (short)40000 becomes -25536.
   */
  public PowerInfo setGg_charge_current(short gg_charge_current) {
    this.gg_charge_current = gg_charge_current;
    setGg_charge_currentIsSet(true);
    return this;
  }

  public void unsetGg_charge_current() {
    // Same flag-only clearing as unsetGg_vbat, using bit 1.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __GG_CHARGE_CURRENT_ISSET_ID);
  }

  /** Returns true if field gg_charge_current is set (has been assigned a value) and false otherwise */
  public boolean isSetGg_charge_current() {
    return EncodingUtils.testBit(__isset_bitfield, __GG_CHARGE_CURRENT_ISSET_ID);
  }

  public void setGg_charge_currentIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __GG_CHARGE_CURRENT_ISSET_ID, value);
  }

  public short getGg_soc() {
    return this.gg_soc;
  }

  /**
   * Marks bit 2 present. Both the standard and the tuple writer read that bit before sending
   * gg_soc.
   */
  public PowerInfo setGg_soc(short gg_soc) {
    this.gg_soc = gg_soc;
    setGg_socIsSet(true);
    return this;
  }

  public void unsetGg_soc() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __GG_SOC_ISSET_ID);
  }

  /** Returns true if field gg_soc is set (has been assigned a value) and false otherwise */
  public boolean isSetGg_soc() {
    return EncodingUtils.testBit(__isset_bitfield, __GG_SOC_ISSET_ID);
  }

  public void setGg_socIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __GG_SOC_ISSET_ID, value);
  }

  public short getSolar_vsolar() {
    return this.solar_vsolar;
  }

  /**
   * Setting bit 3 makes solar_vsolar count in equals, hashCode, compareTo and toString, as well as
   * on the wire.
   */
  public PowerInfo setSolar_vsolar(short solar_vsolar) {
    this.solar_vsolar = solar_vsolar;
    setSolar_vsolarIsSet(true);
    return this;
  }

  public void unsetSolar_vsolar() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SOLAR_VSOLAR_ISSET_ID);
  }

  /** Returns true if field solar_vsolar is set (has been assigned a value) and false otherwise */
  public boolean isSetSolar_vsolar() {
    return EncodingUtils.testBit(__isset_bitfield, __SOLAR_VSOLAR_ISSET_ID);
  }

  public void setSolar_vsolarIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SOLAR_VSOLAR_ISSET_ID, value);
  }

  /**
   * Returns a Java byte in the range -128 to 127. Callers that need an unsigned reading must mask
   * it themselves.
   */
  public byte getSolar_die_temp() {
    return this.solar_die_temp;
  }

  /**
   * Values must fit a signed byte. For example, (byte)200 becomes -56 before it is stored and
   * sent.
   */
  public PowerInfo setSolar_die_temp(byte solar_die_temp) {
    this.solar_die_temp = solar_die_temp;
    setSolar_die_tempIsSet(true);
    return this;
  }

  public void unsetSolar_die_temp() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SOLAR_DIE_TEMP_ISSET_ID);
  }

  /** Returns true if field solar_die_temp is set (has been assigned a value) and false otherwise */
  public boolean isSetSolar_die_temp() {
    return EncodingUtils.testBit(__isset_bitfield, __SOLAR_DIE_TEMP_ISSET_ID);
  }

  public void setSolar_die_tempIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SOLAR_DIE_TEMP_ISSET_ID, value);
  }

  public short getSolar_temp() {
    return this.solar_temp;
  }

  /**
   * Sets bit 5. The value is sent as I16 like the other short fields.
   */
  public PowerInfo setSolar_temp(short solar_temp) {
    this.solar_temp = solar_temp;
    setSolar_tempIsSet(true);
    return this;
  }

  public void unsetSolar_temp() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SOLAR_TEMP_ISSET_ID);
  }

  /** Returns true if field solar_temp is set (has been assigned a value) and false otherwise */
  public boolean isSetSolar_temp() {
    return EncodingUtils.testBit(__isset_bitfield, __SOLAR_TEMP_ISSET_ID);
  }

  public void setSolar_tempIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SOLAR_TEMP_ISSET_ID, value);
  }

  public short getSolar_isolar() {
    return this.solar_isolar;
  }

  /**
   * Sets bit 6. Chaining works as for the other setters.
   */
  public PowerInfo setSolar_isolar(short solar_isolar) {
    this.solar_isolar = solar_isolar;
    setSolar_isolarIsSet(true);
    return this;
  }

  public void unsetSolar_isolar() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SOLAR_ISOLAR_ISSET_ID);
  }

  /** Returns true if field solar_isolar is set (has been assigned a value) and false otherwise */
  public boolean isSetSolar_isolar() {
    return EncodingUtils.testBit(__isset_bitfield, __SOLAR_ISOLAR_ISSET_ID);
  }

  public void setSolar_isolarIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SOLAR_ISOLAR_ISSET_ID, value);
  }

  /**
   * getFieldValue uses this getter for BATT_BATTERY_TRAP and boxes the result as a Boolean.
   */
  public boolean isBatt_battery_trap() {
    return this.batt_battery_trap;
  }

  /**
   * A stored false still counts as present once this is called. write then sends false explicitly,
   * so "set to false" and "absent" stay distinct on the wire and in equals.
   */
  public PowerInfo setBatt_battery_trap(boolean batt_battery_trap) {
    this.batt_battery_trap = batt_battery_trap;
    setBatt_battery_trapIsSet(true);
    return this;
  }

  public void unsetBatt_battery_trap() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __BATT_BATTERY_TRAP_ISSET_ID);
  }

  /** Returns true if field batt_battery_trap is set (has been assigned a value) and false otherwise */
  public boolean isSetBatt_battery_trap() {
    return EncodingUtils.testBit(__isset_bitfield, __BATT_BATTERY_TRAP_ISSET_ID);
  }

  public void setBatt_battery_trapIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __BATT_BATTERY_TRAP_ISSET_ID, value);
  }

  public short getTbat() {
    return this.tbat;
  }

  /**
   * Sets bit 8, the highest bit in use. It is the last bit written and read in both schemes.
   */
  public PowerInfo setTbat(short tbat) {
    this.tbat = tbat;
    setTbatIsSet(true);
    return this;
  }

  public void unsetTbat() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TBAT_ISSET_ID);
  }

  /** Returns true if field tbat is set (has been assigned a value) and false otherwise */
  public boolean isSetTbat() {
    return EncodingUtils.testBit(__isset_bitfield, __TBAT_ISSET_ID);
  }

  public void setTbatIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TBAT_ISSET_ID, value);
  }

  @Override
  public void setFieldValue(_Fields field, Object value) {
    // Generic setter keyed by _Fields. A null value only clears the flag. A non-null value must be
    // the exact box type, because the casts do not widen: a Short for short fields, a Byte for
    // solar_die_temp and a Boolean for batt_battery_trap. Passing an Integer throws
    // ClassCastException.
    switch (field) {
    case GG_VBAT:
      if (value == null) {
        unsetGg_vbat();
      } else {
        setGg_vbat((Short)value);
      }
      break;

    case GG_CHARGE_CURRENT:
      if (value == null) {
        unsetGg_charge_current();
      } else {
        setGg_charge_current((Short)value);
      }
      break;

    case GG_SOC:
      if (value == null) {
        unsetGg_soc();
      } else {
        setGg_soc((Short)value);
      }
      break;

    case SOLAR_VSOLAR:
      if (value == null) {
        unsetSolar_vsolar();
      } else {
        setSolar_vsolar((Short)value);
      }
      break;

    case SOLAR_DIE_TEMP:
      if (value == null) {
        unsetSolar_die_temp();
      } else {
        // This field needs a Byte. A Short here fails the cast even when the number would fit.
        setSolar_die_temp((Byte)value);
      }
      break;

    case SOLAR_TEMP:
      if (value == null) {
        unsetSolar_temp();
      } else {
        setSolar_temp((Short)value);
      }
      break;

    case SOLAR_ISOLAR:
      if (value == null) {
        unsetSolar_isolar();
      } else {
        setSolar_isolar((Short)value);
      }
      break;

    case BATT_BATTERY_TRAP:
      if (value == null) {
        unsetBatt_battery_trap();
      } else {
        // Needs a Boolean. It is unboxed and then marked present, even when the value is false.
        setBatt_battery_trap((Boolean)value);
      }
      break;

    case TBAT:
      if (value == null) {
        unsetTbat();
      } else {
        setTbat((Short)value);
      }
      break;

    }
  }

  @Override
  public Object getFieldValue(_Fields field) {
    // Returns the boxed stored value without checking presence. An unset field still yields a
    // Short, Byte or Boolean, typically 0 or false or whatever was last stored, so pair this with
    // isSet.
    switch (field) {
    case GG_VBAT:
      return getGg_vbat();

    case GG_CHARGE_CURRENT:
      return getGg_charge_current();

    case GG_SOC:
      return getGg_soc();

    case SOLAR_VSOLAR:
      return getSolar_vsolar();

    case SOLAR_DIE_TEMP:
      return getSolar_die_temp();

    case SOLAR_TEMP:
      return getSolar_temp();

    case SOLAR_ISOLAR:
      return getSolar_isolar();

    case BATT_BATTERY_TRAP:
      return isBatt_battery_trap();

    case TBAT:
      return getTbat();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // A null field is rejected up front with IllegalArgumentException before the switch runs.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case GG_VBAT:
      return isSetGg_vbat();
    case GG_CHARGE_CURRENT:
      return isSetGg_charge_current();
    case GG_SOC:
      return isSetGg_soc();
    case SOLAR_VSOLAR:
      return isSetSolar_vsolar();
    case SOLAR_DIE_TEMP:
      return isSetSolar_die_temp();
    case SOLAR_TEMP:
      return isSetSolar_temp();
    case SOLAR_ISOLAR:
      return isSetSolar_isolar();
    case BATT_BATTERY_TRAP:
      return isSetBatt_battery_trap();
    case TBAT:
      return isSetTbat();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Anything that is not a PowerInfo, including null, is unequal. A PowerInfo goes to the typed
    // overload.
    if (that == null)
      return false;
    if (that instanceof PowerInfo)
      return this.equals((PowerInfo)that);
    return false;
  }

  public boolean equals(PowerInfo that) {
    if (that == null)
      return false;

    // For each field: if either side has it, both must have it and the values must match. If
    // neither has it, the stored values are ignored. Example: a with gg_vbat unset but holding 9
    // equals b with gg_vbat unset holding 0.
    boolean this_present_gg_vbat = true && this.isSetGg_vbat();
    boolean that_present_gg_vbat = true && that.isSetGg_vbat();
    if (this_present_gg_vbat || that_present_gg_vbat) {
      if (!(this_present_gg_vbat && that_present_gg_vbat))
        return false;
      if (this.gg_vbat != that.gg_vbat)
        return false;
    }

    boolean this_present_gg_charge_current = true && this.isSetGg_charge_current();
    boolean that_present_gg_charge_current = true && that.isSetGg_charge_current();
    if (this_present_gg_charge_current || that_present_gg_charge_current) {
      if (!(this_present_gg_charge_current && that_present_gg_charge_current))
        return false;
      if (this.gg_charge_current != that.gg_charge_current)
        return false;
    }

    boolean this_present_gg_soc = true && this.isSetGg_soc();
    boolean that_present_gg_soc = true && that.isSetGg_soc();
    if (this_present_gg_soc || that_present_gg_soc) {
      if (!(this_present_gg_soc && that_present_gg_soc))
        return false;
      if (this.gg_soc != that.gg_soc)
        return false;
    }

    boolean this_present_solar_vsolar = true && this.isSetSolar_vsolar();
    boolean that_present_solar_vsolar = true && that.isSetSolar_vsolar();
    if (this_present_solar_vsolar || that_present_solar_vsolar) {
      if (!(this_present_solar_vsolar && that_present_solar_vsolar))
        return false;
      if (this.solar_vsolar != that.solar_vsolar)
        return false;
    }

    boolean this_present_solar_die_temp = true && this.isSetSolar_die_temp();
    boolean that_present_solar_die_temp = true && that.isSetSolar_die_temp();
    if (this_present_solar_die_temp || that_present_solar_die_temp) {
      if (!(this_present_solar_die_temp && that_present_solar_die_temp))
        return false;
      if (this.solar_die_temp != that.solar_die_temp)
        return false;
    }

    boolean this_present_solar_temp = true && this.isSetSolar_temp();
    boolean that_present_solar_temp = true && that.isSetSolar_temp();
    if (this_present_solar_temp || that_present_solar_temp) {
      if (!(this_present_solar_temp && that_present_solar_temp))
        return false;
      if (this.solar_temp != that.solar_temp)
        return false;
    }

    boolean this_present_solar_isolar = true && this.isSetSolar_isolar();
    boolean that_present_solar_isolar = true && that.isSetSolar_isolar();
    if (this_present_solar_isolar || that_present_solar_isolar) {
      if (!(this_present_solar_isolar && that_present_solar_isolar))
        return false;
      if (this.solar_isolar != that.solar_isolar)
        return false;
    }

    boolean this_present_batt_battery_trap = true && this.isSetBatt_battery_trap();
    boolean that_present_batt_battery_trap = true && that.isSetBatt_battery_trap();
    if (this_present_batt_battery_trap || that_present_batt_battery_trap) {
      if (!(this_present_batt_battery_trap && that_present_batt_battery_trap))
        return false;
      // The boolean is compared by value only after both sides are known to have it set.
      if (this.batt_battery_trap != that.batt_battery_trap)
        return false;
    }

    boolean this_present_tbat = true && this.isSetTbat();
    boolean that_present_tbat = true && that.isSetTbat();
    if (this_present_tbat || that_present_tbat) {
      if (!(this_present_tbat && that_present_tbat))
        return false;
      if (this.tbat != that.tbat)
        return false;
    }

    // Reached only when all nine fields agree on presence and on value wherever present.
    return true;
  }

  @Override
  public int hashCode() {
    // Builds a list with, for each field in id order, its presence flag followed by its boxed
    // value when present. The list's hashCode is returned. Unset fields add only false, so values
    // that equals ignores never change the hash, and equal instances hash alike.
    List<Object> list = new ArrayList<Object>();

    boolean present_gg_vbat = true && (isSetGg_vbat());
    list.add(present_gg_vbat);
    if (present_gg_vbat)
      list.add(gg_vbat);

    boolean present_gg_charge_current = true && (isSetGg_charge_current());
    list.add(present_gg_charge_current);
    if (present_gg_charge_current)
      list.add(gg_charge_current);

    boolean present_gg_soc = true && (isSetGg_soc());
    list.add(present_gg_soc);
    if (present_gg_soc)
      list.add(gg_soc);

    boolean present_solar_vsolar = true && (isSetSolar_vsolar());
    list.add(present_solar_vsolar);
    if (present_solar_vsolar)
      list.add(solar_vsolar);

    boolean present_solar_die_temp = true && (isSetSolar_die_temp());
    list.add(present_solar_die_temp);
    if (present_solar_die_temp)
      list.add(solar_die_temp);

    boolean present_solar_temp = true && (isSetSolar_temp());
    list.add(present_solar_temp);
    if (present_solar_temp)
      list.add(solar_temp);

    boolean present_solar_isolar = true && (isSetSolar_isolar());
    list.add(present_solar_isolar);
    if (present_solar_isolar)
      list.add(solar_isolar);

    boolean present_batt_battery_trap = true && (isSetBatt_battery_trap());
    list.add(present_batt_battery_trap);
    if (present_batt_battery_trap)
      list.add(batt_battery_trap);

    boolean present_tbat = true && (isSetTbat());
    list.add(present_tbat);
    if (present_tbat)
      list.add(tbat);

    // List.hashCode mixes the elements in order, so the same values in different fields give
    // different hashes.
    return list.hashCode();
  }

  @Override
  public int compareTo(PowerInfo other) {
    // Instances of different runtime classes are ordered by class name. Within one class the
    // fields are compared in id order, and the first difference decides. A null argument fails at
    // other.getClass().
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so an instance lacking a field sorts before one
    // that has it. Example: a without gg_vbat against b with gg_vbat 5 returns a negative number
    // at once.
    lastComparison = Boolean.valueOf(isSetGg_vbat()).compareTo(other.isSetGg_vbat());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGg_vbat()) {
      // Reached only when both sides have the field. The shorts are compared numerically, so
      // gg_vbat 3 against 5 returns a negative number no matter what later fields hold.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.gg_vbat, other.gg_vbat);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGg_charge_current()).compareTo(other.isSetGg_charge_current());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGg_charge_current()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.gg_charge_current, other.gg_charge_current);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGg_soc()).compareTo(other.isSetGg_soc());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGg_soc()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.gg_soc, other.gg_soc);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSolar_vsolar()).compareTo(other.isSetSolar_vsolar());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSolar_vsolar()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.solar_vsolar, other.solar_vsolar);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSolar_die_temp()).compareTo(other.isSetSolar_die_temp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSolar_die_temp()) {
      // The byte field is compared as a signed number, so -56 sorts before 10.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.solar_die_temp, other.solar_die_temp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSolar_temp()).compareTo(other.isSetSolar_temp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSolar_temp()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.solar_temp, other.solar_temp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSolar_isolar()).compareTo(other.isSetSolar_isolar());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSolar_isolar()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.solar_isolar, other.solar_isolar);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBatt_battery_trap()).compareTo(other.isSetBatt_battery_trap());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBatt_battery_trap()) {
      // For the boolean field, false sorts before true once both sides have it set.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.batt_battery_trap, other.batt_battery_trap);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTbat()).compareTo(other.isSetTbat());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTbat()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.tbat, other.tbat);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when presence and set values match for all nine fields, which agrees with equals.
    return 0;
  }

  @Override
  public _Fields fieldForId(int fieldId) {
    // Uses the id switch in _Fields and returns null for ids that no field uses.
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Picks the standard or tuple scheme by the protocol's reported scheme class and fills this
    // instance in place.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  @Override
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Uses the same lookup as read, so the reader and writer for a protocol use the same format.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Lists only the set fields, in id order, separated by ", ". The first flag keeps out a
    // leading comma when earlier fields are absent. Example: with only gg_soc 3 and tbat 7 set,
    // the result is "PowerInfo(gg_soc:3, tbat:7)". With nothing set, it is "PowerInfo()".
    StringBuilder sb = new StringBuilder("PowerInfo(");
    boolean first = true;

    if (isSetGg_vbat()) {
      sb.append("gg_vbat:");
      sb.append(this.gg_vbat);
      first = false;
    }
    if (isSetGg_charge_current()) {
      if (!first) sb.append(", ");
      sb.append("gg_charge_current:");
      sb.append(this.gg_charge_current);
      first = false;
    }
    if (isSetGg_soc()) {
      if (!first) sb.append(", ");
      sb.append("gg_soc:");
      sb.append(this.gg_soc);
      first = false;
    }
    if (isSetSolar_vsolar()) {
      if (!first) sb.append(", ");
      sb.append("solar_vsolar:");
      sb.append(this.solar_vsolar);
      first = false;
    }
    if (isSetSolar_die_temp()) {
      if (!first) sb.append(", ");
      sb.append("solar_die_temp:");
      sb.append(this.solar_die_temp);
      first = false;
    }
    if (isSetSolar_temp()) {
      if (!first) sb.append(", ");
      sb.append("solar_temp:");
      sb.append(this.solar_temp);
      first = false;
    }
    if (isSetSolar_isolar()) {
      if (!first) sb.append(", ");
      sb.append("solar_isolar:");
      sb.append(this.solar_isolar);
      first = false;
    }
    if (isSetBatt_battery_trap()) {
      if (!first) sb.append(", ");
      sb.append("batt_battery_trap:");
      sb.append(this.batt_battery_trap);
      first = false;
    }
    if (isSetTbat()) {
      if (!first) sb.append(", ");
      sb.append("tbat:");
      sb.append(this.tbat);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * The body is empty, so it never throws. The standard scheme calls it after reading and before
   * writing.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization writes the struct with TCompactProtocol over the object stream rather than
   * writing fields by default. A TException is wrapped in IOException so ObjectOutputStream
   * callers see the exception type they expect.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Deserialization does not run field initializers, so reset the isset flags first.
      __isset_bitfield = 0;
      // Reads the same compact encoding that writeObject produces. A TException during the read
      // surfaces as IOException.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Builds a new standard scheme on each request. The schemes map holds one instance of this
   * factory.
   */
  private static class PowerInfoStandardSchemeFactory implements SchemeFactory {
    @Override
    public PowerInfoStandardScheme getScheme() {
      return new PowerInfoStandardScheme();
    }
  }

  /**
   * Field-tagged format: every present value is preceded by its id and type, and the struct ends
   * with a stop marker, so the reader can skip fields it does not know.
   */
  private static class PowerInfoStandardScheme extends StandardScheme<PowerInfo> {

    @Override
    public void read(org.apache.thrift.protocol.TProtocol iprot, PowerInfo struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      // Reads field headers in a loop until the STOP type appears. Fields may arrive in any order,
      // because each one is routed by its id.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // A known id with an unexpected type is skipped, just like an unknown id in default, so
        // such input is consumed without failing. Nothing clears the flags before this loop, so
        // fields absent from the input keep whatever value and presence the instance already had.
        switch (schemeField.id) {
          case 1: // GG_VBAT
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              // The value is stored first and then marked present, the same two steps setGg_vbat
              // performs.
              struct.gg_vbat = iprot.readI16();
              struct.setGg_vbatIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // GG_CHARGE_CURRENT
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.gg_charge_current = iprot.readI16();
              struct.setGg_charge_currentIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // GG_SOC
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.gg_soc = iprot.readI16();
              struct.setGg_socIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // SOLAR_VSOLAR
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.solar_vsolar = iprot.readI16();
              struct.setSolar_vsolarIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // SOLAR_DIE_TEMP
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              // Accepted only when the header says BYTE. An I16 value tagged with id 5 is skipped
              // and leaves solar_die_temp as it was.
              struct.solar_die_temp = iprot.readByte();
              struct.setSolar_die_tempIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // SOLAR_TEMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.solar_temp = iprot.readI16();
              struct.setSolar_tempIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // SOLAR_ISOLAR
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.solar_isolar = iprot.readI16();
              struct.setSolar_isolarIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // BATT_BATTERY_TRAP
            if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
              struct.batt_battery_trap = iprot.readBool();
              struct.setBatt_battery_trapIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // TBAT
            if (schemeField.type == org.apache.thrift.protocol.TType.I16) {
              struct.tbat = iprot.readI16();
              struct.setTbatIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown ids are skipped by their declared type, so the next header is read from the
            // correct position.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Ends each field, whether it was read or skipped, before the loop reads the next header.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after the struct end so the whole struct has been read before the check.
      struct.validate();
    }

    @Override
    public void write(org.apache.thrift.protocol.TProtocol oprot, PowerInfo struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Only set fields are emitted. Unset fields are left out entirely, so the receiver sees them
      // as absent rather than as zero.
      if (struct.isSetGg_vbat()) {
        oprot.writeFieldBegin(GG_VBAT_FIELD_DESC);
        oprot.writeI16(struct.gg_vbat);
        oprot.writeFieldEnd();
      }
      if (struct.isSetGg_charge_current()) {
        oprot.writeFieldBegin(GG_CHARGE_CURRENT_FIELD_DESC);
        oprot.writeI16(struct.gg_charge_current);
        oprot.writeFieldEnd();
      }
      if (struct.isSetGg_soc()) {
        oprot.writeFieldBegin(GG_SOC_FIELD_DESC);
        oprot.writeI16(struct.gg_soc);
        oprot.writeFieldEnd();
      }
      if (struct.isSetSolar_vsolar()) {
        oprot.writeFieldBegin(SOLAR_VSOLAR_FIELD_DESC);
        oprot.writeI16(struct.solar_vsolar);
        oprot.writeFieldEnd();
      }
      if (struct.isSetSolar_die_temp()) {
        oprot.writeFieldBegin(SOLAR_DIE_TEMP_FIELD_DESC);
        oprot.writeByte(struct.solar_die_temp);
        oprot.writeFieldEnd();
      }
      if (struct.isSetSolar_temp()) {
        oprot.writeFieldBegin(SOLAR_TEMP_FIELD_DESC);
        oprot.writeI16(struct.solar_temp);
        oprot.writeFieldEnd();
      }
      if (struct.isSetSolar_isolar()) {
        oprot.writeFieldBegin(SOLAR_ISOLAR_FIELD_DESC);
        oprot.writeI16(struct.solar_isolar);
        oprot.writeFieldEnd();
      }
      if (struct.isSetBatt_battery_trap()) {
        oprot.writeFieldBegin(BATT_BATTERY_TRAP_FIELD_DESC);
        oprot.writeBool(struct.batt_battery_trap);
        oprot.writeFieldEnd();
      }
      if (struct.isSetTbat()) {
        oprot.writeFieldBegin(TBAT_FIELD_DESC);
        oprot.writeI16(struct.tbat);
        oprot.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop. Without it, a reader would keep reading
      // field headers past this struct.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Builds a new tuple scheme on each request, registered under TupleScheme.class.
   */
  private static class PowerInfoTupleSchemeFactory implements SchemeFactory {
    @Override
    public PowerInfoTupleScheme getScheme() {
      return new PowerInfoTupleScheme();
    }
  }

  /**
   * Dense format with no ids or types on the wire. Writer and reader must agree on the field list,
   * its order and each field's type.
   */
  private static class PowerInfoTupleScheme extends TupleScheme<PowerInfo> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, PowerInfo struct) throws org.apache.thrift.TException {
      // The cast holds because schemes supplies this scheme only when the protocol reports
      // TupleScheme, as TTupleProtocol does.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i is set when the field with id i+1 is present, the same positions as
      // __isset_bitfield.
      BitSet optionals = new BitSet();
      if (struct.isSetGg_vbat()) {
        optionals.set(0);
      }
      if (struct.isSetGg_charge_current()) {
        optionals.set(1);
      }
      if (struct.isSetGg_soc()) {
        optionals.set(2);
      }
      if (struct.isSetSolar_vsolar()) {
        optionals.set(3);
      }
      if (struct.isSetSolar_die_temp()) {
        optionals.set(4);
      }
      if (struct.isSetSolar_temp()) {
        optionals.set(5);
      }
      if (struct.isSetSolar_isolar()) {
        optionals.set(6);
      }
      if (struct.isSetBatt_battery_trap()) {
        optionals.set(7);
      }
      if (struct.isSetTbat()) {
        optionals.set(8);
      }
      // Writes exactly 9 bits of presence. Example: with only gg_soc and tbat set, bits 2 and 8 go
      // out, followed by two I16 values in that order.
      oprot.writeBitSet(optionals, 9);
      // Values are written in the same order as the bits, and the reader depends on that order to
      // match each value to its field.
      if (struct.isSetGg_vbat()) {
        oprot.writeI16(struct.gg_vbat);
      }
      if (struct.isSetGg_charge_current()) {
        oprot.writeI16(struct.gg_charge_current);
      }
      if (struct.isSetGg_soc()) {
        oprot.writeI16(struct.gg_soc);
      }
      if (struct.isSetSolar_vsolar()) {
        oprot.writeI16(struct.solar_vsolar);
      }
      if (struct.isSetSolar_die_temp()) {
        // The byte field takes one byte here, unlike its I16 neighbors. A reader that expected I16
        // at this point would misalign every value after it.
        oprot.writeByte(struct.solar_die_temp);
      }
      if (struct.isSetSolar_temp()) {
        oprot.writeI16(struct.solar_temp);
      }
      if (struct.isSetSolar_isolar()) {
        oprot.writeI16(struct.solar_isolar);
      }
      if (struct.isSetBatt_battery_trap()) {
        oprot.writeBool(struct.batt_battery_trap);
      }
      if (struct.isSetTbat()) {
        oprot.writeI16(struct.tbat);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, PowerInfo struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // The width must match the writer's 9. The bits returned decide which values follow.
      BitSet incoming = iprot.readBitSet(9);
      // A clear bit leaves that field untouched, value and flag alike. There is no type check
      // here, so the next read must match what the writer wrote at this position.
      if (incoming.get(0)) {
        struct.gg_vbat = iprot.readI16();
        struct.setGg_vbatIsSet(true);
      }
      if (incoming.get(1)) {
        struct.gg_charge_current = iprot.readI16();
        struct.setGg_charge_currentIsSet(true);
      }
      if (incoming.get(2)) {
        struct.gg_soc = iprot.readI16();
        struct.setGg_socIsSet(true);
      }
      if (incoming.get(3)) {
        struct.solar_vsolar = iprot.readI16();
        struct.setSolar_vsolarIsSet(true);
      }
      if (incoming.get(4)) {
        // Read as a single byte, matching writeByte on the writing side.
        struct.solar_die_temp = iprot.readByte();
        struct.setSolar_die_tempIsSet(true);
      }
      if (incoming.get(5)) {
        struct.solar_temp = iprot.readI16();
        struct.setSolar_tempIsSet(true);
      }
      if (incoming.get(6)) {
        struct.solar_isolar = iprot.readI16();
        struct.setSolar_isolarIsSet(true);
      }
      if (incoming.get(7)) {
        struct.batt_battery_trap = iprot.readBool();
        struct.setBatt_battery_trapIsSet(true);
      }
      if (incoming.get(8)) {
        // The last value in the tuple. Nothing follows it, so no end marker is read.
        struct.tbat = iprot.readI16();
        struct.setTbatIsSet(true);
      }
    }
  }

}
