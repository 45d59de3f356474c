/*
 * Carries one panel record of fourteen fields and moves it through Apache Thrift protocols: four
 * shorts for size and offset, two enum modes, an optional string, three optional doubles and four
 * optional nested parameter structs. The seven primitive fields record whether they were assigned
 * in one shared bit byte, while every object field counts as assigned exactly when it is non-null.
 * equals, hashCode, compareTo, toString and both wire schemes all read that assigned state. read
 * and write choose a scheme by the protocol's scheme class: the standard scheme tags each value
 * with its id and type, and the tuple scheme sends a 14-bit presence mask followed by the present
 * values in field order. Java serialization is routed through the compact protocol.
 */
package com.ralrotor.firemarshal.thrift.generated.video;

import com.ralrotor.firemarshal.thrift.generated.mapd.CylParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.EquiParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.RectParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.ThreePanelParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The fields are public and can be assigned directly, but a direct write to one of the seven
 * primitive fields does not set its bit in __isset_bitfield. isSet, compareTo, the tuple scheme
 * and the standard scheme's writes of hpan, vpan and rotation will then still treat that field as
 * unassigned.
 */
public class PanelInfo implements TBase<PanelInfo, PanelInfo._Fields>, Serializable, Cloneable, Comparable<PanelInfo> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme.
   */
  private static final TStruct STRUCT_DESC = new TStruct("PanelInfo");

  /**
   * Each descriptor pairs a field name and type code with the numeric id used on the wire. The id
   * must match a case label in PanelInfoStandardScheme.read, and the type code must match the
   * TType that case checks for, or a reader of this class skips the value.
   */
  private static final TField WIDTH_FIELD_DESC = new TField("width", (byte)6, (short)1);
  private static final TField HEIGHT_FIELD_DESC = new TField("height", (byte)6, (short)2);
  private static final TField X_OFFSET_FIELD_DESC = new TField("xOffset", (byte)6, (short)3);
  private static final TField Y_OFFSET_FIELD_DESC = new TField("yOffset", (byte)6, (short)4);
  private static final TField MODE_FIELD_DESC = new TField("mode", (byte)8, (short)5);
  private static final TField DEWARP_MODE_FIELD_DESC = new TField("dewarpMode", (byte)8, (short)6);
  private static final TField DEWARP_MAP_FIELD_DESC = new TField("dewarpMap", (byte)11, (short)7);
  private static final TField HPAN_FIELD_DESC = new TField("hpan", (byte)4, (short)8);
  private static final TField VPAN_FIELD_DESC = new TField("vpan", (byte)4, (short)9);
  private static final TField ROTATION_FIELD_DESC = new TField("rotation", (byte)4, (short)10);
  private static final TField RECT_PARAMS_FIELD_DESC = new TField("rect_params", (byte)12, (short)11);
  private static final TField EQUI_PARAMS_FIELD_DESC = new TField("equi_params", (byte)12, (short)12);
  private static final TField CYL_PARAMS_FIELD_DESC = new TField("cyl_params", (byte)12, (short)13);
  private static final TField THREEPANEL_PARAMS_FIELD_DESC = new TField("threepanel_params", (byte)12, (short)14);

  /**
   * Keyed by scheme class so that read and write can find a factory from TProtocol.getScheme(); it
   * is filled once in the static block below and only read afterward.
   */
  private static final Map<java.lang.Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<java.lang.Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new PanelInfoStandardSchemeFactory());
    schemes.put(TupleScheme.class, new PanelInfoTupleSchemeFactory());
  }

  /**
   * The four shorts have no null state, so their assigned flags live in bits 0 to 3 of
   * __isset_bitfield.
   */
  public short width;
  public short height;
  public short xOffset;
  public short yOffset;
  /**
   * Enum, string and struct fields have no bit: each is unassigned exactly when it is null.
   */
  public CompositorMode mode;
  public DewarpMode dewarpMode;
  public String dewarpMap;
  /**
   * The three doubles use bits 4 to 6 of __isset_bitfield. An unassigned double still reads as
   * 0.0.
   */
  public double hpan;
  public double vpan;
  public double rotation;
  public RectParams rect_params;
  public EquiParams equi_params;
  public CylParams cyl_params;
  public ThreePanelParams threepanel_params;

  /**
   * Links each field to its wire id and its name. It serves as the key type for metaDataMap and
   * drives setFieldValue, getFieldValue, isSet and fieldForId.
   */
  public enum _Fields implements TFieldIdEnum {
    WIDTH((short)1, "width"),
    HEIGHT((short)2, "height"),
    X_OFFSET((short)3, "xOffset"),
    Y_OFFSET((short)4, "yOffset"),
    MODE((short)5, "mode"),
    DEWARP_MODE((short)6, "dewarpMode"),
    DEWARP_MAP((short)7, "dewarpMap"),
    HPAN((short)8, "hpan"),
    VPAN((short)9, "vpan"),
    ROTATION((short)10, "rotation"),
    RECT_PARAMS((short)11, "rect_params"),
    EQUI_PARAMS((short)12, "equi_params"),
    CYL_PARAMS((short)13, "cyl_params"),
    THREEPANEL_PARAMS((short)14, "threepanel_params");

    /**
     * Filled from every constant in the static block below, so findByName matches only the exact
     * second constructor argument: "xOffset" finds X_OFFSET, while "x_offset" gives null.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Used by fieldForId to turn a wire id into a constant. For example, 7 gives DEWARP_MAP, while
     * 0 or 15 falls to default and yields null rather than an exception.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1:
          return WIDTH;
        case 2:
          return HEIGHT;
        case 3:
          return X_OFFSET;
        case 4:
          return Y_OFFSET;
        case 5:
          return MODE;
        case 6:
          return DEWARP_MODE;
        case 7:
          return DEWARP_MAP;
        case 8:
          return HPAN;
        case 9:
          return VPAN;
        case 10:
          return ROTATION;
        case 11:
          return RECT_PARAMS;
        case 12:
          return EQUI_PARAMS;
        case 13:
          return CYL_PARAMS;
        case 14:
          return THREEPANEL_PARAMS;
        default:
          return null;
      }
    }

    /**
     * Same lookup, but an unknown id such as 15 raises IllegalArgumentException naming the id
     * instead of returning null.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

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

  /**
   * Bit positions inside __isset_bitfield. Seven positions fit in the single byte. For example,
   * after only setWidth and setHpan the byte holds bits 0 and 4, which is the value 17.
   */
  private static final int __WIDTH_ISSET_ID = 0;
  private static final int __HEIGHT_ISSET_ID = 1;
  private static final int __XOFFSET_ISSET_ID = 2;
  private static final int __YOFFSET_ISSET_ID = 3;
  private static final int __HPAN_ISSET_ID = 4;
  private static final int __VPAN_ISSET_ID = 5;
  private static final int __ROTATION_ISSET_ID = 6;
  /**
   * Starts at 0, so a new instance reports every primitive field as unassigned even though each
   * holds 0 or 0.0.
   */
  private byte __isset_bitfield = 0;
  /**
   * Lists the eight fields after dewarpMode, which are the same fields whose metadata below
   * carries a different requirement code from the first six.
   */
  private static final _Fields optionals[] = {_Fields.DEWARP_MAP,_Fields.HPAN,_Fields.VPAN,_Fields.ROTATION,_Fields.RECT_PARAMS,_Fields.EQUI_PARAMS,_Fields.CYL_PARAMS,_Fields.THREEPANEL_PARAMS};
  /**
   * Read-only, field-ordered metadata for every member, registered with FieldMetaData under
   * PanelInfo.class so generic Thrift code can look it up by class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps the entries in _Fields declaration order. The two enum entries record their
    // type names as strings, and the four struct entries record the nested class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.WIDTH, new FieldMetaData("width", (byte)3, 
        new FieldValueMetaData((byte)6)));
    tmpMap.put(_Fields.HEIGHT, new FieldMetaData("height", (byte)3, 
        new FieldValueMetaData((byte)6)));
    tmpMap.put(_Fields.X_OFFSET, new FieldMetaData("xOffset", (byte)3, 
        new FieldValueMetaData((byte)6)));
    tmpMap.put(_Fields.Y_OFFSET, new FieldMetaData("yOffset", (byte)3, 
        new FieldValueMetaData((byte)6)));
    tmpMap.put(_Fields.MODE, new FieldMetaData("mode", (byte)3, 
        new FieldValueMetaData((byte)16, "CompositorModeType")));
    tmpMap.put(_Fields.DEWARP_MODE, new FieldMetaData("dewarpMode", (byte)3, 
        new FieldValueMetaData((byte)16, "DewarpModeType")));
    tmpMap.put(_Fields.DEWARP_MAP, new FieldMetaData("dewarpMap", (byte)2, 
        new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.HPAN, new FieldMetaData("hpan", (byte)2, 
        new FieldValueMetaData((byte)4)));
    tmpMap.put(_Fields.VPAN, new FieldMetaData("vpan", (byte)2, 
        new FieldValueMetaData((byte)4)));
    tmpMap.put(_Fields.ROTATION, new FieldMetaData("rotation", (byte)2, 
        new FieldValueMetaData((byte)4)));
    tmpMap.put(_Fields.RECT_PARAMS, new FieldMetaData("rect_params", (byte)2, 
        new StructMetaData((byte)12, RectParams.class)));
    tmpMap.put(_Fields.EQUI_PARAMS, new FieldMetaData("equi_params", (byte)2, 
        new StructMetaData((byte)12, EquiParams.class)));
    tmpMap.put(_Fields.CYL_PARAMS, new FieldMetaData("cyl_params", (byte)2, 
        new StructMetaData((byte)12, CylParams.class)));
    tmpMap.put(_Fields.THREEPANEL_PARAMS, new FieldMetaData("threepanel_params", (byte)2, 
        new StructMetaData((byte)12, ThreePanelParams.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registration happens once, during class initialization, after the map has been wrapped
    // read-only.
    FieldMetaData.addStructMetaDataMap(PanelInfo.class, metaDataMap);
  }

  /**
   * Leaves every field null, 0 or 0.0 with all bits clear. Both scheme readers fill an instance in
   * this state.
   */
  public PanelInfo() {
  }

  /**
   * Sets and marks the four shorts as assigned. mode and dewarpMode count as assigned only if
   * non-null arguments are passed, because their state is their non-null value. Every optional
   * field stays unassigned.
   */
  public PanelInfo(
    short width,
    short height,
    short xOffset,
    short yOffset,
    CompositorMode mode,
    DewarpMode dewarpMode)
  {
    this();
    this.width = width;
    setWidthIsSet(true);
    this.height = height;
    setHeightIsSet(true);
    this.xOffset = xOffset;
    setXOffsetIsSet(true);
    this.yOffset = yOffset;
    setYOffsetIsSet(true);
    this.mode = mode;
    this.dewarpMode = dewarpMode;
  }

  /**
   * The bit byte is copied whole, so all seven primitive assigned flags match other's, and
   * primitive values are copied even when unassigned. The four nested structs are rebuilt through
   * their own copy constructors, so edits to the copy's sub-structs do not reach other. The String
   * is shared as-is, since Java strings are immutable, and the enum constants are shared
   * singletons.
   */
  public PanelInfo(PanelInfo other) {
    __isset_bitfield = other.__isset_bitfield;
    this.width = other.width;
    this.height = other.height;
    this.xOffset = other.xOffset;
    this.yOffset = other.yOffset;
    if (other.isSetMode()) {
      this.mode = other.mode;
    }
    if (other.isSetDewarpMode()) {
      this.dewarpMode = other.dewarpMode;
    }
    if (other.isSetDewarpMap()) {
      this.dewarpMap = other.dewarpMap;
    }
    this.hpan = other.hpan;
    this.vpan = other.vpan;
    this.rotation = other.rotation;
    if (other.isSetRect_params()) {
      this.rect_params = new RectParams(other.rect_params);
    }
    if (other.isSetEqui_params()) {
      this.equi_params = new EquiParams(other.equi_params);
    }
    if (other.isSetCyl_params()) {
      this.cyl_params = new CylParams(other.cyl_params);
    }
    if (other.isSetThreepanel_params()) {
      this.threepanel_params = new ThreePanelParams(other.threepanel_params);
    }
  }

  /**
   * Same as the copy constructor, exposed through the TBase interface.
   */
  public PanelInfo deepCopy() {
    return new PanelInfo(this);
  }

  /**
   * Resets every field to null, 0 or 0.0 and clears all seven bits, which returns the instance to
   * the state the no-argument constructor produces.
   */
  public void clear() {
    setWidthIsSet(false);
    this.width = 0;
    setHeightIsSet(false);
    this.height = 0;
    setXOffsetIsSet(false);
    this.xOffset = 0;
    setYOffsetIsSet(false);
    this.yOffset = 0;
    this.mode = null;
    this.dewarpMode = null;
    this.dewarpMap = null;
    setHpanIsSet(false);
    this.hpan = 0.0;
    setVpanIsSet(false);
    this.vpan = 0.0;
    setRotationIsSet(false);
    this.rotation = 0.0;
    this.rect_params = null;
    this.equi_params = null;
    this.cyl_params = null;
    this.threepanel_params = null;
  }

  public short getWidth() {
    return this.width;
  }

  /**
   * Stores the value and sets bit 0, then returns this so calls can be chained, for example new
   * PanelInfo().setWidth((short)640).setHeight((short)480).
   */
  public PanelInfo setWidth(short width) {
    this.width = width;
    setWidthIsSet(true);
    return this;
  }

  /**
   * Clears only the bit; the stored number stays. getWidth still returns the old value, and the
   * standard scheme, which writes width whether assigned or not, still sends it.
   */
  public void unsetWidth() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __WIDTH_ISSET_ID);
  }

  /** Returns true if field width is set (has been assigned a value) and false otherwise */
  public boolean isSetWidth() {
    return EncodingUtils.testBit(__isset_bitfield, __WIDTH_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without touching the value. Passing true after a direct write to the
   * public field makes that write count as assigned.
   */
  public void setWidthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __WIDTH_ISSET_ID, value);
  }

  public short getHeight() {
    return this.height;
  }

  public PanelInfo setHeight(short height) {
    this.height = height;
    setHeightIsSet(true);
    return this;
  }

  public void unsetHeight() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HEIGHT_ISSET_ID);
  }

  /** Returns true if field height is set (has been assigned a value) and false otherwise */
  public boolean isSetHeight() {
    return EncodingUtils.testBit(__isset_bitfield, __HEIGHT_ISSET_ID);
  }

  public void setHeightIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HEIGHT_ISSET_ID, value);
  }

  public short getXOffset() {
    return this.xOffset;
  }

  public PanelInfo setXOffset(short xOffset) {
    this.xOffset = xOffset;
    setXOffsetIsSet(true);
    return this;
  }

  public void unsetXOffset() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __XOFFSET_ISSET_ID);
  }

  /** Returns true if field xOffset is set (has been assigned a value) and false otherwise */
  public boolean isSetXOffset() {
    return EncodingUtils.testBit(__isset_bitfield, __XOFFSET_ISSET_ID);
  }

  public void setXOffsetIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __XOFFSET_ISSET_ID, value);
  }

  public short getYOffset() {
    return this.yOffset;
  }

  public PanelInfo setYOffset(short yOffset) {
    this.yOffset = yOffset;
    setYOffsetIsSet(true);
    return this;
  }

  public void unsetYOffset() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __YOFFSET_ISSET_ID);
  }

  /** Returns true if field yOffset is set (has been assigned a value) and false otherwise */
  public boolean isSetYOffset() {
    return EncodingUtils.testBit(__isset_bitfield, __YOFFSET_ISSET_ID);
  }

  public void setYOffsetIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __YOFFSET_ISSET_ID, value);
  }

  /**
   * 
   * @see CompositorMode
   */
  public CompositorMode getMode() {
    return this.mode;
  }

  /**
   * 
   * @see CompositorMode
   */
  public PanelInfo setMode(CompositorMode mode) {
    this.mode = mode;
    return this;
  }

  /**
   * Nulling the reference is the whole unset, because mode has no bit.
   */
  public void unsetMode() {
    this.mode = null;
  }

  /** Returns true if field mode is set (has been assigned a value) and false otherwise */
  public boolean isSetMode() {
    return this.mode != null;
  }

  /**
   * Only false has an effect. True cannot mark a null mode as assigned, because for this field
   * being assigned means being non-null.
   */
  public void setModeIsSet(boolean value) {
    if (!value) {
      this.mode = null;
    }
  }

  /**
   * 
   * @see DewarpMode
   */
  public DewarpMode getDewarpMode() {
    return this.dewarpMode;
  }

  /**
   * 
   * @see DewarpMode
   */
  public PanelInfo setDewarpMode(DewarpMode dewarpMode) {
    this.dewarpMode = dewarpMode;
    return this;
  }

  public void unsetDewarpMode() {
    this.dewarpMode = null;
  }

  /** Returns true if field dewarpMode is set (has been assigned a value) and false otherwise */
  public boolean isSetDewarpMode() {
    return this.dewarpMode != null;
  }

  /**
   * Like setModeIsSet, true is a no-op and false nulls the field.
   */
  public void setDewarpModeIsSet(boolean value) {
    if (!value) {
      this.dewarpMode = null;
    }
  }

  public String getDewarpMap() {
    return this.dewarpMap;
  }

  /**
   * Passing null has the same effect as unsetDewarpMap.
   */
  public PanelInfo setDewarpMap(String dewarpMap) {
    this.dewarpMap = dewarpMap;
    return this;
  }

  public void unsetDewarpMap() {
    this.dewarpMap = null;
  }

  /** Returns true if field dewarpMap is set (has been assigned a value) and false otherwise */
  public boolean isSetDewarpMap() {
    return this.dewarpMap != null;
  }

  public void setDewarpMapIsSet(boolean value) {
    if (!value) {
      this.dewarpMap = null;
    }
  }

  /**
   * Returns 0.0 when never assigned; use isSetHpan to tell that apart from an assigned zero.
   */
  public double getHpan() {
    return this.hpan;
  }

  public PanelInfo setHpan(double hpan) {
    this.hpan = hpan;
    setHpanIsSet(true);
    return this;
  }

  /**
   * Unlike width, an unassigned hpan is left out of the standard scheme's output, so clearing this
   * bit also drops the value from the wire.
   */
  public void unsetHpan() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HPAN_ISSET_ID);
  }

  /** Returns true if field hpan is set (has been assigned a value) and false otherwise */
  public boolean isSetHpan() {
    return EncodingUtils.testBit(__isset_bitfield, __HPAN_ISSET_ID);
  }

  public void setHpanIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HPAN_ISSET_ID, value);
  }

  public double getVpan() {
    return this.vpan;
  }

  public PanelInfo setVpan(double vpan) {
    this.vpan = vpan;
    setVpanIsSet(true);
    return this;
  }

  public void unsetVpan() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VPAN_ISSET_ID);
  }

  /** Returns true if field vpan is set (has been assigned a value) and false otherwise */
  public boolean isSetVpan() {
    return EncodingUtils.testBit(__isset_bitfield, __VPAN_ISSET_ID);
  }

  public void setVpanIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VPAN_ISSET_ID, value);
  }

  public double getRotation() {
    return this.rotation;
  }

  public PanelInfo setRotation(double rotation) {
    this.rotation = rotation;
    setRotationIsSet(true);
    return this;
  }

  public void unsetRotation() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ROTATION_ISSET_ID);
  }

  /** Returns true if field rotation is set (has been assigned a value) and false otherwise */
  public boolean isSetRotation() {
    return EncodingUtils.testBit(__isset_bitfield, __ROTATION_ISSET_ID);
  }

  public void setRotationIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ROTATION_ISSET_ID, value);
  }

  public RectParams getRect_params() {
    return this.rect_params;
  }

  /**
   * Stores the caller's reference, not a copy, so later changes to the passed object show through
   * this instance. Only the copy constructor and deepCopy clone it.
   */
  public PanelInfo setRect_params(RectParams rect_params) {
    this.rect_params = rect_params;
    return this;
  }

  public void unsetRect_params() {
    this.rect_params = null;
  }

  /** Returns true if field rect_params is set (has been assigned a value) and false otherwise */
  public boolean isSetRect_params() {
    return this.rect_params != null;
  }

  public void setRect_paramsIsSet(boolean value) {
    if (!value) {
      this.rect_params = null;
    }
  }

  public EquiParams getEqui_params() {
    return this.equi_params;
  }

  public PanelInfo setEqui_params(EquiParams equi_params) {
    this.equi_params = equi_params;
    return this;
  }

  public void unsetEqui_params() {
    this.equi_params = null;
  }

  /** Returns true if field equi_params is set (has been assigned a value) and false otherwise */
  public boolean isSetEqui_params() {
    return this.equi_params != null;
  }

  public void setEqui_paramsIsSet(boolean value) {
    if (!value) {
      this.equi_params = null;
    }
  }

  public CylParams getCyl_params() {
    return this.cyl_params;
  }

  public PanelInfo setCyl_params(CylParams cyl_params) {
    this.cyl_params = cyl_params;
    return this;
  }

  public void unsetCyl_params() {
    this.cyl_params = null;
  }

  /** Returns true if field cyl_params is set (has been assigned a value) and false otherwise */
  public boolean isSetCyl_params() {
    return this.cyl_params != null;
  }

  public void setCyl_paramsIsSet(boolean value) {
    if (!value) {
      this.cyl_params = null;
    }
  }

  public ThreePanelParams getThreepanel_params() {
    return this.threepanel_params;
  }

  public PanelInfo setThreepanel_params(ThreePanelParams threepanel_params) {
    this.threepanel_params = threepanel_params;
    return this;
  }

  public void unsetThreepanel_params() {
    this.threepanel_params = null;
  }

  /** Returns true if field threepanel_params is set (has been assigned a value) and false otherwise */
  public boolean isSetThreepanel_params() {
    return this.threepanel_params != null;
  }

  public void setThreepanel_paramsIsSet(boolean value) {
    if (!value) {
      this.threepanel_params = null;
    }
  }

  /**
   * Generic setter keyed by _Fields. A null value unsets the field; any other value is cast to the
   * field's boxed or declared type, so an Integer passed for WIDTH throws ClassCastException
   * instead of being converted. A null field argument makes the switch throw NullPointerException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case WIDTH:
      if (value == null) {
        unsetWidth();
      } else {
        // Unboxes the Short and goes through setWidth, so the assigned bit is set as well.
        setWidth((Short)value);
      }
      break;

    case HEIGHT:
      if (value == null) {
        unsetHeight();
      } else {
        setHeight((Short)value);
      }
      break;

    case X_OFFSET:
      if (value == null) {
        unsetXOffset();
      } else {
        setXOffset((Short)value);
      }
      break;

    case Y_OFFSET:
      if (value == null) {
        unsetYOffset();
      } else {
        setYOffset((Short)value);
      }
      break;

    case MODE:
      if (value == null) {
        unsetMode();
      } else {
        setMode((CompositorMode)value);
      }
      break;

    case DEWARP_MODE:
      if (value == null) {
        unsetDewarpMode();
      } else {
        setDewarpMode((DewarpMode)value);
      }
      break;

    case DEWARP_MAP:
      if (value == null) {
        unsetDewarpMap();
      } else {
        setDewarpMap((String)value);
      }
      break;

    case HPAN:
      if (value == null) {
        unsetHpan();
      } else {
        // Goes through setHpan, so bit 4 is set; a Float here would fail the cast rather than
        // widen.
        setHpan((Double)value);
      }
      break;

    case VPAN:
      if (value == null) {
        unsetVpan();
      } else {
        setVpan((Double)value);
      }
      break;

    case ROTATION:
      if (value == null) {
        unsetRotation();
      } else {
        setRotation((Double)value);
      }
      break;

    case RECT_PARAMS:
      if (value == null) {
        unsetRect_params();
      } else {
        setRect_params((RectParams)value);
      }
      break;

    case EQUI_PARAMS:
      if (value == null) {
        unsetEqui_params();
      } else {
        setEqui_params((EquiParams)value);
      }
      break;

    case CYL_PARAMS:
      if (value == null) {
        unsetCyl_params();
      } else {
        setCyl_params((CylParams)value);
      }
      break;

    case THREEPANEL_PARAMS:
      if (value == null) {
        unsetThreepanel_params();
      } else {
        setThreepanel_params((ThreePanelParams)value);
      }
      break;

    }
  }

  /**
   * Boxes primitives and returns their stored value even when unassigned, for example Short 0 on a
   * fresh instance. Object fields return null when unassigned.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case WIDTH:
      return Short.valueOf(getWidth());

    case HEIGHT:
      return Short.valueOf(getHeight());

    case X_OFFSET:
      return Short.valueOf(getXOffset());

    case Y_OFFSET:
      return Short.valueOf(getYOffset());

    case MODE:
      return getMode();

    case DEWARP_MODE:
      return getDewarpMode();

    case DEWARP_MAP:
      return getDewarpMap();

    case HPAN:
      return Double.valueOf(getHpan());

    case VPAN:
      return Double.valueOf(getVpan());

    case ROTATION:
      return Double.valueOf(getRotation());

    case RECT_PARAMS:
      return getRect_params();

    case EQUI_PARAMS:
      return getEqui_params();

    case CYL_PARAMS:
      return getCyl_params();

    case THREEPANEL_PARAMS:
      return getThreepanel_params();

    }
    // Reached only if a _Fields constant has no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Checked before the switch so a null argument gives IllegalArgumentException instead of the
    // NullPointerException a switch on null would throw.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case WIDTH:
      return isSetWidth();
    case HEIGHT:
      return isSetHeight();
    case X_OFFSET:
      return isSetXOffset();
    case Y_OFFSET:
      return isSetYOffset();
    case MODE:
      return isSetMode();
    case DEWARP_MODE:
      return isSetDewarpMode();
    case DEWARP_MAP:
      return isSetDewarpMap();
    case HPAN:
      return isSetHpan();
    case VPAN:
      return isSetVpan();
    case ROTATION:
      return isSetRotation();
    case RECT_PARAMS:
      return isSetRect_params();
    case EQUI_PARAMS:
      return isSetEqui_params();
    case CYL_PARAMS:
      return isSetCyl_params();
    case THREEPANEL_PARAMS:
      return isSetThreepanel_params();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    // Any other type, including a subclass-free unrelated TBase, compares unequal.
    if (that instanceof PanelInfo)
      return this.equals((PanelInfo)that);
    return false;
  }

  /**
   * Compares fields in declaration order and returns false at the first difference. The four
   * shorts are compared by value with presence fixed at true, so their assigned bits play no part.
   * Every later field matters only when it is assigned on at least one side, and if it is assigned
   * on one side but not the other the objects are unequal.
   */
  public boolean equals(PanelInfo that) {
    if (that == null)
      return false;

    // Both flags are the constant true, so the outer test always passes and only the two values
    // decide.
    boolean this_present_width = true;
    boolean that_present_width = true;
    if (this_present_width || that_present_width) {
      if (!(this_present_width && that_present_width))
        return false;
      if (this.width != that.width)
        return false;
    }

    boolean this_present_height = true;
    boolean that_present_height = true;
    if (this_present_height || that_present_height) {
      if (!(this_present_height && that_present_height))
        return false;
      if (this.height != that.height)
        return false;
    }

    boolean this_present_xOffset = true;
    boolean that_present_xOffset = true;
    if (this_present_xOffset || that_present_xOffset) {
      if (!(this_present_xOffset && that_present_xOffset))
        return false;
      if (this.xOffset != that.xOffset)
        return false;
    }

    boolean this_present_yOffset = true;
    boolean that_present_yOffset = true;
    if (this_present_yOffset || that_present_yOffset) {
      if (!(this_present_yOffset && that_present_yOffset))
        return false;
      if (this.yOffset != that.yOffset)
        return false;
    }

    // Presence here is non-null, so two instances that both left mode null still match on this
    // field.
    boolean this_present_mode = true && this.isSetMode();
    boolean that_present_mode = true && that.isSetMode();
    if (this_present_mode || that_present_mode) {
      if (!(this_present_mode && that_present_mode))
        return false;
      // Reached only when both modes are non-null, so the equals call always has a receiver.
      if (!this.mode.equals(that.mode))
        return false;
    }

    boolean this_present_dewarpMode = true && this.isSetDewarpMode();
    boolean that_present_dewarpMode = true && that.isSetDewarpMode();
    if (this_present_dewarpMode || that_present_dewarpMode) {
      if (!(this_present_dewarpMode && that_present_dewarpMode))
        return false;
      if (!this.dewarpMode.equals(that.dewarpMode))
        return false;
    }

    boolean this_present_dewarpMap = true && this.isSetDewarpMap();
    boolean that_present_dewarpMap = true && that.isSetDewarpMap();
    if (this_present_dewarpMap || that_present_dewarpMap) {
      if (!(this_present_dewarpMap && that_present_dewarpMap))
        return false;
      if (!this.dewarpMap.equals(that.dewarpMap))
        return false;
    }

    // An hpan assigned on only one side makes the objects unequal even if the other side's stored
    // value is the same number.
    boolean this_present_hpan = true && this.isSetHpan();
    boolean that_present_hpan = true && that.isSetHpan();
    if (this_present_hpan || that_present_hpan) {
      if (!(this_present_hpan && that_present_hpan))
        return false;
      // Doubles are compared with !=, so NaN on both sides counts as a difference and 0.0 matches
      // -0.0.
      if (this.hpan != that.hpan)
        return false;
    }

    boolean this_present_vpan = true && this.isSetVpan();
    boolean that_present_vpan = true && that.isSetVpan();
    if (this_present_vpan || that_present_vpan) {
      if (!(this_present_vpan && that_present_vpan))
        return false;
      if (this.vpan != that.vpan)
        return false;
    }

    boolean this_present_rotation = true && this.isSetRotation();
    boolean that_present_rotation = true && that.isSetRotation();
    if (this_present_rotation || that_present_rotation) {
      if (!(this_present_rotation && that_present_rotation))
        return false;
      if (this.rotation != that.rotation)
        return false;
    }

    boolean this_present_rect_params = true && this.isSetRect_params();
    boolean that_present_rect_params = true && that.isSetRect_params();
    if (this_present_rect_params || that_present_rect_params) {
      if (!(this_present_rect_params && that_present_rect_params))
        return false;
      // Delegates to the nested struct's own equality.
      if (!this.rect_params.equals(that.rect_params))
        return false;
    }

    boolean this_present_equi_params = true && this.isSetEqui_params();
    boolean that_present_equi_params = true && that.isSetEqui_params();
    if (this_present_equi_params || that_present_equi_params) {
      if (!(this_present_equi_params && that_present_equi_params))
        return false;
      if (!this.equi_params.equals(that.equi_params))
        return false;
    }

    boolean this_present_cyl_params = true && this.isSetCyl_params();
    boolean that_present_cyl_params = true && that.isSetCyl_params();
    if (this_present_cyl_params || that_present_cyl_params) {
      if (!(this_present_cyl_params && that_present_cyl_params))
        return false;
      if (!this.cyl_params.equals(that.cyl_params))
        return false;
    }

    boolean this_present_threepanel_params = true && this.isSetThreepanel_params();
    boolean that_present_threepanel_params = true && that.isSetThreepanel_params();
    if (this_present_threepanel_params || that_present_threepanel_params) {
      if (!(this_present_threepanel_params && that_present_threepanel_params))
        return false;
      if (!this.threepanel_params.equals(that.threepanel_params))
        return false;
    }

    return true;
  }

  /**
   * Appends a presence flag and then, if present, the value for each field in the same order and
   * under the same presence rules as equals. The result is List.hashCode over that list. Shorts
   * and doubles are autoboxed when added.
   */
  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_width = true;
    list.add(present_width);
    if (present_width)
      list.add(width);

    boolean present_height = true;
    list.add(present_height);
    if (present_height)
      list.add(height);

    boolean present_xOffset = true;
    list.add(present_xOffset);
    if (present_xOffset)
      list.add(xOffset);

    boolean present_yOffset = true;
    list.add(present_yOffset);
    if (present_yOffset)
      list.add(yOffset);

    // The enum contributes its getValue() number rather than the enum object.
    boolean present_mode = true && (isSetMode());
    list.add(present_mode);
    if (present_mode)
      list.add(mode.getValue());

    boolean present_dewarpMode = true && (isSetDewarpMode());
    list.add(present_dewarpMode);
    if (present_dewarpMode)
      list.add(dewarpMode.getValue());

    boolean present_dewarpMap = true && (isSetDewarpMap());
    list.add(present_dewarpMap);
    if (present_dewarpMap)
      list.add(dewarpMap);

    boolean present_hpan = true && (isSetHpan());
    list.add(present_hpan);
    if (present_hpan)
      list.add(hpan);

    boolean present_vpan = true && (isSetVpan());
    list.add(present_vpan);
    if (present_vpan)
      list.add(vpan);

    boolean present_rotation = true && (isSetRotation());
    list.add(present_rotation);
    if (present_rotation)
      list.add(rotation);

    boolean present_rect_params = true && (isSetRect_params());
    list.add(present_rect_params);
    // The nested struct contributes its own hashCode.
    if (present_rect_params)
      list.add(rect_params);

    boolean present_equi_params = true && (isSetEqui_params());
    list.add(present_equi_params);
    if (present_equi_params)
      list.add(equi_params);

    boolean present_cyl_params = true && (isSetCyl_params());
    list.add(present_cyl_params);
    if (present_cyl_params)
      list.add(cyl_params);

    boolean present_threepanel_params = true && (isSetThreepanel_params());
    list.add(present_threepanel_params);
    if (present_threepanel_params)
      list.add(threepanel_params);

    return list.hashCode();
  }

  /**
   * When the classes differ, ordering falls back to class names. Otherwise fields are compared in
   * declaration order: an unassigned side sorts before an assigned one, because Boolean false
   * compares below true, and values are compared only when both sides are assigned. Unlike equals,
   * the four shorts count their assigned bits here. A null other throws NullPointerException at
   * getClass.
   */
  public int compareTo(PanelInfo other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Example: if this width is unassigned and other's is assigned, Boolean.FALSE.compareTo(TRUE)
    // is negative, so this sorts first whatever the stored numbers are.
    lastComparison = Boolean.valueOf(isSetWidth()).compareTo(other.isSetWidth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Both sides are known to agree on assignment at this point, so checking only this side
    // suffices.
    if (isSetWidth()) {
      lastComparison = TBaseHelper.compareTo(this.width, other.width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHeight()).compareTo(other.isSetHeight());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHeight()) {
      lastComparison = TBaseHelper.compareTo(this.height, other.height);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetXOffset()).compareTo(other.isSetXOffset());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetXOffset()) {
      lastComparison = TBaseHelper.compareTo(this.xOffset, other.xOffset);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetYOffset()).compareTo(other.isSetYOffset());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetYOffset()) {
      lastComparison = TBaseHelper.compareTo(this.yOffset, other.yOffset);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMode()).compareTo(other.isSetMode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMode()) {
      lastComparison = TBaseHelper.compareTo(this.mode, other.mode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDewarpMode()).compareTo(other.isSetDewarpMode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDewarpMode()) {
      lastComparison = TBaseHelper.compareTo(this.dewarpMode, other.dewarpMode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDewarpMap()).compareTo(other.isSetDewarpMap());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDewarpMap()) {
      lastComparison = TBaseHelper.compareTo(this.dewarpMap, other.dewarpMap);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHpan()).compareTo(other.isSetHpan());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHpan()) {
      // Example: with every earlier field tied, hpan 1.5 against other's 2.0 returns a negative
      // number and no later field is examined.
      lastComparison = TBaseHelper.compareTo(this.hpan, other.hpan);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVpan()).compareTo(other.isSetVpan());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVpan()) {
      lastComparison = TBaseHelper.compareTo(this.vpan, other.vpan);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRotation()).compareTo(other.isSetRotation());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRotation()) {
      lastComparison = TBaseHelper.compareTo(this.rotation, other.rotation);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRect_params()).compareTo(other.isSetRect_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRect_params()) {
      lastComparison = TBaseHelper.compareTo(this.rect_params, other.rect_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEqui_params()).compareTo(other.isSetEqui_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEqui_params()) {
      lastComparison = TBaseHelper.compareTo(this.equi_params, other.equi_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCyl_params()).compareTo(other.isSetCyl_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCyl_params()) {
      lastComparison = TBaseHelper.compareTo(this.cyl_params, other.cyl_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetThreepanel_params()).compareTo(other.isSetThreepanel_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreepanel_params()) {
      lastComparison = TBaseHelper.compareTo(this.threepanel_params, other.threepanel_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field ties in both assigned state and value.
    return 0;
  }

  /**
   * Wraps _Fields.findByThriftId, so an unknown id yields null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Picks the factory registered for the protocol's scheme class; each factory builds a new scheme
   * object per call, so no scheme state is shared between reads.
   */
  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Uses the same lookup as read, so a protocol decodes what the matching scheme wrote.
   */
  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * The six fields up to dewarpMode are always printed, even when unassigned; the eight after them
   * appear only when assigned. For example, new
   * PanelInfo((short)640,(short)480,(short)0,(short)0,null,null) prints PanelInfo(width:640,
   * height:480, xOffset:0, yOffset:0, mode:null, dewarpMode:null).
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("PanelInfo(");
    boolean first = true;

    sb.append("width:");
    sb.append(this.width);
    // From here on first is false, so each later entry is preceded by a comma and a space.
    first = false;
    if (!first) sb.append(", ");
    sb.append("height:");
    sb.append(this.height);
    first = false;
    if (!first) sb.append(", ");
    sb.append("xOffset:");
    sb.append(this.xOffset);
    first = false;
    if (!first) sb.append(", ");
    sb.append("yOffset:");
    sb.append(this.yOffset);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mode:");
    if (this.mode == null) {
      sb.append("null");
    } else {
      sb.append(this.mode);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("dewarpMode:");
    if (this.dewarpMode == null) {
      sb.append("null");
    } else {
      sb.append(this.dewarpMode);
    }
    first = false;
    if (isSetDewarpMap()) {
      if (!first) sb.append(", ");
      sb.append("dewarpMap:");
      if (this.dewarpMap == null) {
        sb.append("null");
      } else {
        sb.append(this.dewarpMap);
      }
      first = false;
    }
    if (isSetHpan()) {
      if (!first) sb.append(", ");
      sb.append("hpan:");
      sb.append(this.hpan);
      first = false;
    }
    if (isSetVpan()) {
      if (!first) sb.append(", ");
      sb.append("vpan:");
      sb.append(this.vpan);
      first = false;
    }
    if (isSetRotation()) {
      if (!first) sb.append(", ");
      sb.append("rotation:");
      sb.append(this.rotation);
      first = false;
    }
    if (isSetRect_params()) {
      if (!first) sb.append(", ");
      sb.append("rect_params:");
      if (this.rect_params == null) {
        sb.append("null");
      } else {
        sb.append(this.rect_params);
      }
      first = false;
    }
    if (isSetEqui_params()) {
      if (!first) sb.append(", ");
      sb.append("equi_params:");
      if (this.equi_params == null) {
        sb.append("null");
      } else {
        sb.append(this.equi_params);
      }
      first = false;
    }
    if (isSetCyl_params()) {
      if (!first) sb.append(", ");
      sb.append("cyl_params:");
      if (this.cyl_params == null) {
        sb.append("null");
      } else {
        sb.append(this.cyl_params);
      }
      first = false;
    }
    if (isSetThreepanel_params()) {
      if (!first) sb.append(", ");
      sb.append("threepanel_params:");
      if (this.threepanel_params == null) {
        sb.append("null");
      } else {
        sb.append(this.threepanel_params);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks nothing on this struct itself, including the six non-optional fields. It only recurses
   * into each nested struct that is non-null, and any TException they raise propagates to the
   * caller of read or write.
   */
  public void validate() throws TException {
    // check for sub-struct validity
    if (rect_params != null) {
      rect_params.validate();
    }
    if (equi_params != null) {
      equi_params.validate();
    }
    if (cyl_params != null) {
      cyl_params.validate();
    }
    if (threepanel_params != null) {
      threepanel_params.validate();
    }
  }

  /**
   * Java serialization hook. The whole struct is written as compact-protocol bytes onto the object
   * stream in place of default field serialization, and a TException is rethrown wrapped in
   * IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so reset the isset bits
      __isset_bitfield = 0;
      // Must use the same protocol as writeObject, since the bytes carry no marker saying which
      // protocol produced them.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Registered under StandardScheme.class in the static block.
   */
  private static class PanelInfoStandardSchemeFactory implements SchemeFactory {
    public PanelInfoStandardScheme getScheme() {
      return new PanelInfoStandardScheme();
    }
  }

  /**
   * Field-tagged encoding: each value is preceded by its id and type, so fields may arrive in any
   * order and ids this class does not know can be skipped.
   */
  private static class PanelInfoStandardScheme extends StandardScheme<PanelInfo> {

    /**
     * Loops until a STOP marker and dispatches on field id. A known id with an unexpected type,
     * and any unknown id, are skipped rather than treated as errors. The struct is not cleared
     * first, so fields absent from the input keep whatever they already held; validate runs only
     * after the whole struct is consumed.
     */
    public void read(TProtocol iprot, PanelInfo struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // The STOP marker ends the loop before any readFieldEnd for it, matching writeFieldStop on
        // the writing side.
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // WIDTH
            if (schemeField.type == TType.I16) {
              // Reading stores the value and then sets its bit, so a decoded width counts as
              // assigned for compareTo and for the tuple scheme.
              struct.width = iprot.readI16();
              struct.setWidthIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // HEIGHT
            if (schemeField.type == TType.I16) {
              struct.height = iprot.readI16();
              struct.setHeightIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // X_OFFSET
            if (schemeField.type == TType.I16) {
              struct.xOffset = iprot.readI16();
              struct.setXOffsetIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // Y_OFFSET
            if (schemeField.type == TType.I16) {
              struct.yOffset = iprot.readI16();
              struct.setYOffsetIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // MODE
            if (schemeField.type == TType.I32) {
              // findByValue maps the wire integer to a constant. The following setModeIsSet(true)
              // changes nothing, since mode's assigned state is its non-null value.
              struct.mode = CompositorMode.findByValue(iprot.readI32());
              struct.setModeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // DEWARP_MODE
            if (schemeField.type == TType.I32) {
              struct.dewarpMode = DewarpMode.findByValue(iprot.readI32());
              struct.setDewarpModeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // DEWARP_MAP
            if (schemeField.type == TType.STRING) {
              // Storing a non-null string is what marks the field assigned; the IsSet(true) call
              // after it has no effect.
              struct.dewarpMap = iprot.readString();
              struct.setDewarpMapIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // HPAN
            if (schemeField.type == TType.DOUBLE) {
              // The double is stored and bit 4 is set, so the value survives a later standard
              // write, which sends hpan only when assigned.
              struct.hpan = iprot.readDouble();
              struct.setHpanIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // VPAN
            if (schemeField.type == TType.DOUBLE) {
              struct.vpan = iprot.readDouble();
              struct.setVpanIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // ROTATION
            if (schemeField.type == TType.DOUBLE) {
              struct.rotation = iprot.readDouble();
              struct.setRotationIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // RECT_PARAMS
            if (schemeField.type == TType.STRUCT) {
              // A fresh RectParams is made before reading, so nested data never merges into an
              // object that was held before.
              struct.rect_params = new RectParams();
              struct.rect_params.read(iprot);
              struct.setRect_paramsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // EQUI_PARAMS
            if (schemeField.type == TType.STRUCT) {
              struct.equi_params = new EquiParams();
              struct.equi_params.read(iprot);
              struct.setEqui_paramsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // CYL_PARAMS
            if (schemeField.type == TType.STRUCT) {
              struct.cyl_params = new CylParams();
              struct.cyl_params.read(iprot);
              struct.setCyl_paramsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 14: // THREEPANEL_PARAMS
            if (schemeField.type == TType.STRUCT) {
              struct.threepanel_params = new ThreePanelParams();
              struct.threepanel_params.read(iprot);
              struct.setThreepanel_paramsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids outside 1 to 14 are skipped by type, so input carrying extra ids still decodes.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Called for every handled or skipped field, keeping the protocol's field framing
        // balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after readStructEnd, so a failing nested struct is reported only after all of its
      // bytes are consumed.
      struct.validate();
    }

    /**
     * Validates first, so a failing nested struct aborts before any bytes are written. The four
     * shorts are always written, assigned or not; mode and dewarpMode are written when non-null;
     * the eight optional fields are written only when assigned. Fields go out in id order and end
     * with a STOP marker, which read's loop needs in order to finish.
     */
    public void write(TProtocol oprot, PanelInfo struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(WIDTH_FIELD_DESC);
      oprot.writeI16(struct.width);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(HEIGHT_FIELD_DESC);
      oprot.writeI16(struct.height);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(X_OFFSET_FIELD_DESC);
      oprot.writeI16(struct.xOffset);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(Y_OFFSET_FIELD_DESC);
      oprot.writeI16(struct.yOffset);
      oprot.writeFieldEnd();
      // A null mode is simply omitted, so a reader of this class leaves its own mode as it was.
      if (struct.mode != null) {
        oprot.writeFieldBegin(MODE_FIELD_DESC);
        oprot.writeI32(struct.mode.getValue());
        oprot.writeFieldEnd();
      }
      if (struct.dewarpMode != null) {
        oprot.writeFieldBegin(DEWARP_MODE_FIELD_DESC);
        oprot.writeI32(struct.dewarpMode.getValue());
        oprot.writeFieldEnd();
      }
      if (struct.dewarpMap != null) {
        // The outer null test and isSetDewarpMap check the same condition, so the field is written
        // exactly when dewarpMap is non-null.
        if (struct.isSetDewarpMap()) {
          oprot.writeFieldBegin(DEWARP_MAP_FIELD_DESC);
          oprot.writeString(struct.dewarpMap);
          oprot.writeFieldEnd();
        }
      }
      // hpan, vpan and rotation are sent only when their bit is set, so a value stored through the
      // public field without setting the bit is not sent.
      if (struct.isSetHpan()) {
        oprot.writeFieldBegin(HPAN_FIELD_DESC);
        oprot.writeDouble(struct.hpan);
        oprot.writeFieldEnd();
      }
      if (struct.isSetVpan()) {
        oprot.writeFieldBegin(VPAN_FIELD_DESC);
        oprot.writeDouble(struct.vpan);
        oprot.writeFieldEnd();
      }
      if (struct.isSetRotation()) {
        oprot.writeFieldBegin(ROTATION_FIELD_DESC);
        oprot.writeDouble(struct.rotation);
        oprot.writeFieldEnd();
      }
      if (struct.rect_params != null) {
        if (struct.isSetRect_params()) {
          oprot.writeFieldBegin(RECT_PARAMS_FIELD_DESC);
          // The nested struct writes its own field list and STOP marker inside this field's
          // framing.
          struct.rect_params.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.equi_params != null) {
        if (struct.isSetEqui_params()) {
          oprot.writeFieldBegin(EQUI_PARAMS_FIELD_DESC);
          struct.equi_params.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.cyl_params != null) {
        if (struct.isSetCyl_params()) {
          oprot.writeFieldBegin(CYL_PARAMS_FIELD_DESC);
          struct.cyl_params.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.threepanel_params != null) {
        if (struct.isSetThreepanel_params()) {
          oprot.writeFieldBegin(THREEPANEL_PARAMS_FIELD_DESC);
          struct.threepanel_params.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      // Terminates the field list; without it the reader would keep reading into whatever follows.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Registered under TupleScheme.class in the static block.
   */
  private static class PanelInfoTupleSchemeFactory implements SchemeFactory {
    public PanelInfoTupleScheme getScheme() {
      return new PanelInfoTupleScheme();
    }
  }

  /**
   * Positional encoding with no per-field ids: a 14-bit presence mask is followed by the present
   * values in a fixed order, so the writer and reader must share exactly this field list and
   * order.
   */
  private static class PanelInfoTupleScheme extends TupleScheme<PanelInfo> {

    /**
     * Bit i of the mask stands for the i-th field in declaration order, from width at 0 to
     * threepanel_params at 13. Example: with only width, height and mode assigned, bits 0, 1 and 4
     * are set and the body holds two shorts followed by one int. Unlike the standard scheme, an
     * unassigned width is left out here.
     */
    @Override
    public void write(TProtocol prot, PanelInfo struct) throws TException {
      // The cast throws ClassCastException if this scheme is handed any protocol other than
      // TTupleProtocol.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetWidth()) {
        optionals.set(0);
      }
      if (struct.isSetHeight()) {
        optionals.set(1);
      }
      if (struct.isSetXOffset()) {
        optionals.set(2);
      }
      if (struct.isSetYOffset()) {
        optionals.set(3);
      }
      if (struct.isSetMode()) {
        optionals.set(4);
      }
      if (struct.isSetDewarpMode()) {
        optionals.set(5);
      }
      if (struct.isSetDewarpMap()) {
        optionals.set(6);
      }
      if (struct.isSetHpan()) {
        optionals.set(7);
      }
      if (struct.isSetVpan()) {
        optionals.set(8);
      }
      if (struct.isSetRotation()) {
        optionals.set(9);
      }
      if (struct.isSetRect_params()) {
        optionals.set(10);
      }
      if (struct.isSetEqui_params()) {
        optionals.set(11);
      }
      if (struct.isSetCyl_params()) {
        optionals.set(12);
      }
      if (struct.isSetThreepanel_params()) {
        optionals.set(13);
      }
      // The bit count 14 must equal the count passed to readBitSet in read.
      oprot.writeBitSet(optionals, 14);
      // Values must follow in the same order as the mask bits; reordering these blocks would make
      // the reader assign bytes to the wrong fields.
      if (struct.isSetWidth()) {
        oprot.writeI16(struct.width);
      }
      if (struct.isSetHeight()) {
        oprot.writeI16(struct.height);
      }
      if (struct.isSetXOffset()) {
        oprot.writeI16(struct.xOffset);
      }
      if (struct.isSetYOffset()) {
        oprot.writeI16(struct.yOffset);
      }
      if (struct.isSetMode()) {
        oprot.writeI32(struct.mode.getValue());
      }
      if (struct.isSetDewarpMode()) {
        oprot.writeI32(struct.dewarpMode.getValue());
      }
      if (struct.isSetDewarpMap()) {
        oprot.writeString(struct.dewarpMap);
      }
      if (struct.isSetHpan()) {
        oprot.writeDouble(struct.hpan);
      }
      if (struct.isSetVpan()) {
        oprot.writeDouble(struct.vpan);
      }
      if (struct.isSetRotation()) {
        oprot.writeDouble(struct.rotation);
      }
      if (struct.isSetRect_params()) {
        // Nested structs are written by their own write method on the same protocol, so they use
        // the tuple encoding as well.
        struct.rect_params.write(oprot);
      }
      if (struct.isSetEqui_params()) {
        struct.equi_params.write(oprot);
      }
      if (struct.isSetCyl_params()) {
        struct.cyl_params.write(oprot);
      }
      if (struct.isSetThreepanel_params()) {
        struct.threepanel_params.write(oprot);
      }
    }

    /**
     * Reads the 14-bit mask, then each present value in the same order as write. Fields whose bit
     * is clear are left untouched, and unlike the standard scheme no validate call follows.
     */
    @Override
    public void read(TProtocol prot, PanelInfo struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(14);
      if (incoming.get(0)) {
        struct.width = iprot.readI16();
        struct.setWidthIsSet(true);
      }
      if (incoming.get(1)) {
        struct.height = iprot.readI16();
        struct.setHeightIsSet(true);
      }
      if (incoming.get(2)) {
        struct.xOffset = iprot.readI16();
        struct.setXOffsetIsSet(true);
      }
      if (incoming.get(3)) {
        struct.yOffset = iprot.readI16();
        struct.setYOffsetIsSet(true);
      }
      if (incoming.get(4)) {
        // Same mapping as the standard reader; the IsSet(true) call is again a no-op for this
        // non-null-tracked field.
        struct.mode = CompositorMode.findByValue(iprot.readI32());
        struct.setModeIsSet(true);
      }
      if (incoming.get(5)) {
        struct.dewarpMode = DewarpMode.findByValue(iprot.readI32());
        struct.setDewarpModeIsSet(true);
      }
      if (incoming.get(6)) {
        struct.dewarpMap = iprot.readString();
        struct.setDewarpMapIsSet(true);
      }
      if (incoming.get(7)) {
        struct.hpan = iprot.readDouble();
        struct.setHpanIsSet(true);
      }
      if (incoming.get(8)) {
        struct.vpan = iprot.readDouble();
        struct.setVpanIsSet(true);
      }
      if (incoming.get(9)) {
        struct.rotation = iprot.readDouble();
        struct.setRotationIsSet(true);
      }
      if (incoming.get(10)) {
        // Each present nested struct is rebuilt from scratch and read through the same tuple
        // protocol.
        struct.rect_params = new RectParams();
        struct.rect_params.read(iprot);
        struct.setRect_paramsIsSet(true);
      }
      if (incoming.get(11)) {
        struct.equi_params = new EquiParams();
        struct.equi_params.read(iprot);
        struct.setEqui_paramsIsSet(true);
      }
      if (incoming.get(12)) {
        struct.cyl_params = new CylParams();
        struct.cyl_params.read(iprot);
        struct.setCyl_paramsIsSet(true);
      }
      if (incoming.get(13)) {
        struct.threepanel_params = new ThreePanelParams();
        struct.threepanel_params.read(iprot);
        struct.setThreepanel_paramsIsSet(true);
      }
    }
  }

}
