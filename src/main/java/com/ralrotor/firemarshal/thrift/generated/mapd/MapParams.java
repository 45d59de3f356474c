/*
 * Holds one set of projection-mapping parameters as an Apache Thrift struct and converts it to and
 * from Thrift protocols. The eleven int and double fields record whether they are present in one
 * shared short bit field. The seven object fields count as present when non-null. Every accessor,
 * equals, hashCode, compareTo, toString and both serializers go by that presence rather than by
 * the raw value. The read and write methods pick a scheme from a static map keyed by the
 * protocol's scheme class. The standard scheme writes tagged fields and skips any it does not
 * know, while the tuple scheme writes an 18-bit presence mask and then the present values in a
 * fixed order. Java serialization goes through the same write and read methods over a compact
 * protocol.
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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class MapParams implements org.apache.thrift.TBase<MapParams, MapParams._Fields>, java.io.Serializable, Cloneable, Comparable<MapParams> {
  /**
   * Struct descriptor passed to writeStructBegin at the start of the standard encoding; only its
   * name is carried.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("MapParams");

  /**
   * Each field descriptor pairs a name, a wire type and a field id. The ids run 1 to 4 and then 10
   * to 23, with nothing at 5 to 9. Any id changed here must also change in _Fields, in
   * findByThriftId and in the standard reader's switch, or written fields will no longer be
   * recognized when read back.
   */
  private static final org.apache.thrift.protocol.TField MAPN_FIELD_DESC = new org.apache.thrift.protocol.TField("mapn", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField HPAN_FIELD_DESC = new org.apache.thrift.protocol.TField("hpan", org.apache.thrift.protocol.TType.DOUBLE, (short)2);
  private static final org.apache.thrift.protocol.TField VPAN_FIELD_DESC = new org.apache.thrift.protocol.TField("vpan", org.apache.thrift.protocol.TType.DOUBLE, (short)3);
  private static final org.apache.thrift.protocol.TField ROTATION_FIELD_DESC = new org.apache.thrift.protocol.TField("rotation", org.apache.thrift.protocol.TType.DOUBLE, (short)4);
  /**
   * out_type travels as an I32 because the projection value is written through getValue() and
   * rebuilt with findByValue.
   */
  private static final org.apache.thrift.protocol.TField OUT_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("out_type", org.apache.thrift.protocol.TType.I32, (short)10);
  private static final org.apache.thrift.protocol.TField OUT_WIDTH_FIELD_DESC = new org.apache.thrift.protocol.TField("out_width", org.apache.thrift.protocol.TType.I32, (short)11);
  private static final org.apache.thrift.protocol.TField OUT_HEIGHT_FIELD_DESC = new org.apache.thrift.protocol.TField("out_height", org.apache.thrift.protocol.TType.I32, (short)12);
  /**
   * The four parameter sub-structs plus fisheye_params at id 23 are the STRUCT-typed fields; their
   * contents are written by their own write methods.
   */
  private static final org.apache.thrift.protocol.TField RECT_PARAMS_FIELD_DESC = new org.apache.thrift.protocol.TField("rect_params", org.apache.thrift.protocol.TType.STRUCT, (short)13);
  private static final org.apache.thrift.protocol.TField EQUI_PARAMS_FIELD_DESC = new org.apache.thrift.protocol.TField("equi_params", org.apache.thrift.protocol.TType.STRUCT, (short)14);
  private static final org.apache.thrift.protocol.TField CYL_PARAMS_FIELD_DESC = new org.apache.thrift.protocol.TField("cyl_params", org.apache.thrift.protocol.TType.STRUCT, (short)15);
  private static final org.apache.thrift.protocol.TField THREEPANEL_PARAMS_FIELD_DESC = new org.apache.thrift.protocol.TField("threepanel_params", org.apache.thrift.protocol.TType.STRUCT, (short)16);
  private static final org.apache.thrift.protocol.TField MAX_OUT_WIDTH_FIELD_DESC = new org.apache.thrift.protocol.TField("max_out_width", org.apache.thrift.protocol.TType.I32, (short)17);
  private static final org.apache.thrift.protocol.TField MAX_OUT_HEIGHT_FIELD_DESC = new org.apache.thrift.protocol.TField("max_out_height", org.apache.thrift.protocol.TType.I32, (short)18);
  private static final org.apache.thrift.protocol.TField DEWARP_ALIGNMENT_FIELD_DESC = new org.apache.thrift.protocol.TField("dewarp_alignment", org.apache.thrift.protocol.TType.I32, (short)19);
  private static final org.apache.thrift.protocol.TField IN_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("in_type", org.apache.thrift.protocol.TType.I32, (short)20);
  private static final org.apache.thrift.protocol.TField IN_WIDTH_FIELD_DESC = new org.apache.thrift.protocol.TField("in_width", org.apache.thrift.protocol.TType.I32, (short)21);
  private static final org.apache.thrift.protocol.TField IN_HEIGHT_FIELD_DESC = new org.apache.thrift.protocol.TField("in_height", org.apache.thrift.protocol.TType.I32, (short)22);
  private static final org.apache.thrift.protocol.TField FISHEYE_PARAMS_FIELD_DESC = new org.apache.thrift.protocol.TField("fisheye_params", org.apache.thrift.protocol.TType.STRUCT, (short)23);

  /**
   * Maps each scheme class to a factory. read and write look up the protocol's getScheme() here,
   * so only StandardScheme and TupleScheme are handled.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // Tagged encoding: field headers with ids, a stop marker, and tolerance for unknown fields.
    schemes.put(StandardScheme.class, new MapParamsStandardSchemeFactory());
    // Compact encoding: a presence bitmask followed by bare values, with no field ids on the wire.
    schemes.put(TupleScheme.class, new MapParamsTupleSchemeFactory());
  }

  /**
   * The int and double fields default to zero, and a zero can be a real value or merely unset.
   * Only the matching isSet method, backed by __isset_bitfield, tells the two apart.
   */
  public int mapn; // optional
  public double hpan; // optional
  public double vpan; // optional
  public double rotation; // optional
  /**
   * 
   * @see OutputProjection
   */
  public OutputProjection out_type;
  /**
   * Presence bit 4. Like the other numeric fields, its value survives unsetOut_width and only the
   * bit changes.
   */
  public int out_width; // optional
  public int out_height; // optional
  /**
   * The four sub-struct fields and fisheye_params have no presence bit: null means absent and any
   * non-null reference counts as set.
   */
  public RectParams rect_params; // optional
  public EquiParams equi_params; // optional
  public CylParams cyl_params; // optional
  public ThreePanelParams threepanel_params; // optional
  /**
   * Presence bits 6, 7 and 8 belong to max_out_width, max_out_height and dewarp_alignment, in that
   * order.
   */
  public int max_out_width; // optional
  public int max_out_height; // optional
  public int dewarp_alignment; // optional
  /**
   * 
   * @see InputProjection
   */
  public InputProjection in_type;
  /**
   * in_width and in_height use presence bits 9 and 10, the last two ids in the bit field.
   */
  public int in_width; // optional
  public int in_height; // optional
  public FisheyeParams fisheye_params; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries its wire id and the name used by findByName. Declaration order sets
     * the EnumMap iteration order of metaDataMap.
     */
    MAPN((short)1, "mapn"),
    HPAN((short)2, "hpan"),
    VPAN((short)3, "vpan"),
    ROTATION((short)4, "rotation"),
    /**
     * 
     * @see OutputProjection
     */
    OUT_TYPE((short)10, "out_type"),
    OUT_WIDTH((short)11, "out_width"),
    OUT_HEIGHT((short)12, "out_height"),
    RECT_PARAMS((short)13, "rect_params"),
    EQUI_PARAMS((short)14, "equi_params"),
    CYL_PARAMS((short)15, "cyl_params"),
    THREEPANEL_PARAMS((short)16, "threepanel_params"),
    MAX_OUT_WIDTH((short)17, "max_out_width"),
    MAX_OUT_HEIGHT((short)18, "max_out_height"),
    DEWARP_ALIGNMENT((short)19, "dewarp_alignment"),
    /**
     * 
     * @see InputProjection
     */
    IN_TYPE((short)20, "in_type"),
    IN_WIDTH((short)21, "in_width"),
    IN_HEIGHT((short)22, "in_height"),
    /**
     * FISHEYE_PARAMS holds the highest id, 23, which is why findByThriftId has no case above 23.
     */
    FISHEYE_PARAMS((short)23, "fisheye_params");

    /**
     * Name-to-constant index built once in the static block below. It holds 18 entries, one per
     * constant.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf walks every constant, so each field name maps to exactly one constant; names
      // are distinct, so no entry is overwritten.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Direct switch on the numeric id. Ids 5 to 9, ids above 23, zero and negative ids all fall
      // to default and yield null.
      switch(fieldId) {
        case 1: // MAPN
          return MAPN;
        case 2: // HPAN
          return HPAN;
        case 3: // VPAN
          return VPAN;
        case 4: // ROTATION
          return ROTATION;
        case 10: // OUT_TYPE
          return OUT_TYPE;
        case 11: // OUT_WIDTH
          return OUT_WIDTH;
        case 12: // OUT_HEIGHT
          return OUT_HEIGHT;
        case 13: // RECT_PARAMS
          return RECT_PARAMS;
        case 14: // EQUI_PARAMS
          return EQUI_PARAMS;
        case 15: // CYL_PARAMS
          return CYL_PARAMS;
        case 16: // THREEPANEL_PARAMS
          return THREEPANEL_PARAMS;
        case 17: // MAX_OUT_WIDTH
          return MAX_OUT_WIDTH;
        case 18: // MAX_OUT_HEIGHT
          return MAX_OUT_HEIGHT;
        case 19: // DEWARP_ALIGNMENT
          return DEWARP_ALIGNMENT;
        case 20: // IN_TYPE
          return IN_TYPE;
        case 21: // IN_WIDTH
          return IN_WIDTH;
        case 22: // IN_HEIGHT
          return IN_HEIGHT;
        case 23: // FISHEYE_PARAMS
          return FISHEYE_PARAMS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the lookup and turns null into an exception. For example, findByThriftIdOrThrow(7)
      // throws IllegalArgumentException with the message "Field 7 doesn't exist!", while 20
      // returns IN_TYPE.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name, for example "out_type"; "OUT_TYPE" or a null
      // name returns null.
      return byName.get(name);
    }

    /**
     * Id and name are fixed per constant at enum construction and never change afterwards.
     */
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
  private static final int __MAPN_ISSET_ID = 0;
  /**
   * Bit positions inside __isset_bitfield. Only the eleven int and double fields get one (0 to
   * 10), which fits in the 16 bits of a short. Object fields need no bit because null already
   * marks them absent.
   */
  private static final int __HPAN_ISSET_ID = 1;
  private static final int __VPAN_ISSET_ID = 2;
  private static final int __ROTATION_ISSET_ID = 3;
  private static final int __OUT_WIDTH_ISSET_ID = 4;
  private static final int __OUT_HEIGHT_ISSET_ID = 5;
  private static final int __MAX_OUT_WIDTH_ISSET_ID = 6;
  private static final int __MAX_OUT_HEIGHT_ISSET_ID = 7;
  private static final int __DEWARP_ALIGNMENT_ISSET_ID = 8;
  private static final int __IN_WIDTH_ISSET_ID = 9;
  private static final int __IN_HEIGHT_ISSET_ID = 10;
  /**
   * Shared presence bits for all numeric fields. It starts at 0, so a new instance has every
   * numeric field unset. The copy constructor copies it whole, and clear and readObject reset it.
   */
  private short __isset_bitfield = 0;
  /**
   * Lists the sixteen fields declared optional in metaDataMap. out_type and in_type are left out
   * because their requirement is DEFAULT.
   */
  private static final _Fields optionals[] = {_Fields.MAPN,_Fields.HPAN,_Fields.VPAN,_Fields.ROTATION,_Fields.OUT_WIDTH,_Fields.OUT_HEIGHT,_Fields.RECT_PARAMS,_Fields.EQUI_PARAMS,_Fields.CYL_PARAMS,_Fields.THREEPANEL_PARAMS,_Fields.MAX_OUT_WIDTH,_Fields.MAX_OUT_HEIGHT,_Fields.DEWARP_ALIGNMENT,_Fields.IN_WIDTH,_Fields.IN_HEIGHT,_Fields.FISHEYE_PARAMS};
  /**
   * Immutable per-field metadata (name, requirement, wire type) keyed by _Fields. It is built in
   * the static block below and also registered globally under MapParams.class.
   */
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields declaration order, so iteration over metaDataMap follows
    // field id order.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.MAPN, new org.apache.thrift.meta_data.FieldMetaData("mapn", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.HPAN, new org.apache.thrift.meta_data.FieldMetaData("hpan", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.DOUBLE)));
    tmpMap.put(_Fields.VPAN, new org.apache.thrift.meta_data.FieldMetaData("vpan", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.DOUBLE)));
    tmpMap.put(_Fields.ROTATION, new org.apache.thrift.meta_data.FieldMetaData("rotation", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.DOUBLE)));
    // out_type and in_type are the only DEFAULT fields. The standard writer emits them whenever
    // they are non-null, rather than testing a presence bit.
    tmpMap.put(_Fields.OUT_TYPE, new org.apache.thrift.meta_data.FieldMetaData("out_type", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.ENUM        , "OutputProjectionType")));
    tmpMap.put(_Fields.OUT_WIDTH, new org.apache.thrift.meta_data.FieldMetaData("out_width", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.OUT_HEIGHT, new org.apache.thrift.meta_data.FieldMetaData("out_height", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    // Sub-struct fields carry StructMetaData naming their class, so metadata consumers can recurse
    // into the nested struct's own map.
    tmpMap.put(_Fields.RECT_PARAMS, new org.apache.thrift.meta_data.FieldMetaData("rect_params", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RectParams.class)));
    tmpMap.put(_Fields.EQUI_PARAMS, new org.apache.thrift.meta_data.FieldMetaData("equi_params", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, EquiParams.class)));
    tmpMap.put(_Fields.CYL_PARAMS, new org.apache.thrift.meta_data.FieldMetaData("cyl_params", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, CylParams.class)));
    tmpMap.put(_Fields.THREEPANEL_PARAMS, new org.apache.thrift.meta_data.FieldMetaData("threepanel_params", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ThreePanelParams.class)));
    tmpMap.put(_Fields.MAX_OUT_WIDTH, new org.apache.thrift.meta_data.FieldMetaData("max_out_width", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.MAX_OUT_HEIGHT, new org.apache.thrift.meta_data.FieldMetaData("max_out_height", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.DEWARP_ALIGNMENT, new org.apache.thrift.meta_data.FieldMetaData("dewarp_alignment", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.IN_TYPE, new org.apache.thrift.meta_data.FieldMetaData("in_type", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.ENUM        , "InputProjectionType")));
    tmpMap.put(_Fields.IN_WIDTH, new org.apache.thrift.meta_data.FieldMetaData("in_width", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.IN_HEIGHT, new org.apache.thrift.meta_data.FieldMetaData("in_height", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.FISHEYE_PARAMS, new org.apache.thrift.meta_data.FieldMetaData("fisheye_params", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, FisheyeParams.class)));
    // The map is wrapped read-only before publishing, so callers cannot add or remove field
    // entries.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this struct's metadata with Thrift's FieldMetaData registry, where it can be
    // looked up by MapParams.class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(MapParams.class, metaDataMap);
  }

  /**
   * Every numeric field starts at zero with its bit clear and every object field null, so nothing
   * is set.
   */
  public MapParams() {
  }

  /**
   * Sets only the two DEFAULT projection fields; passing null for either leaves that field unset.
   * All optional fields stay unset.
   */
  public MapParams(
    OutputProjection out_type,
    InputProjection in_type)
  {
    // Runs the no-arg constructor first, so the presence bits start cleared before the two fields
    // are assigned.
    this();
    this.out_type = out_type;
    this.in_type = in_type;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MapParams(MapParams other) {
    // The bit field is copied first and whole, so every numeric field in the copy is present
    // exactly when it was in other. The numeric values below are copied whether set or not.
    __isset_bitfield = other.__isset_bitfield;
    this.mapn = other.mapn;
    this.hpan = other.hpan;
    this.vpan = other.vpan;
    this.rotation = other.rotation;
    // Projection values are assigned by reference. A null in other is simply not copied, and the
    // copy's field keeps its default of null.
    if (other.isSetOut_type()) {
      this.out_type = other.out_type;
    }
    this.out_width = other.out_width;
    this.out_height = other.out_height;
    if (other.isSetRect_params()) {
      // Each present sub-struct is duplicated through its own copy constructor, so later changes
      // to other's nested object do not reach this instance through this reference.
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
    this.max_out_width = other.max_out_width;
    this.max_out_height = other.max_out_height;
    this.dewarp_alignment = other.dewarp_alignment;
    if (other.isSetIn_type()) {
      this.in_type = other.in_type;
    }
    this.in_width = other.in_width;
    this.in_height = other.in_height;
    if (other.isSetFisheye_params()) {
      this.fisheye_params = new FisheyeParams(other.fisheye_params);
    }
  }

  /**
   * Returns a new instance built by the copy constructor above, with the same presence state and
   * values.
   */
  public MapParams deepCopy() {
    return new MapParams(this);
  }

  @Override
  public void clear() {
    // Each numeric field has its bit cleared and its value reset to zero, so a cleared instance
    // equals a freshly constructed one.
    setMapnIsSet(false);
    this.mapn = 0;
    setHpanIsSet(false);
    this.hpan = 0.0;
    setVpanIsSet(false);
    this.vpan = 0.0;
    setRotationIsSet(false);
    this.rotation = 0.0;
    // Object fields are released by nulling them, which also makes them unset.
    this.out_type = null;
    setOut_widthIsSet(false);
    this.out_width = 0;
    setOut_heightIsSet(false);
    this.out_height = 0;
    this.rect_params = null;
    this.equi_params = null;
    this.cyl_params = null;
    this.threepanel_params = null;
    setMax_out_widthIsSet(false);
    this.max_out_width = 0;
    setMax_out_heightIsSet(false);
    this.max_out_height = 0;
    setDewarp_alignmentIsSet(false);
    this.dewarp_alignment = 0;
    this.in_type = null;
    setIn_widthIsSet(false);
    this.in_width = 0;
    setIn_heightIsSet(false);
    this.in_height = 0;
    this.fisheye_params = null;
  }

  /**
   * Returns the stored int even when the field is unset, so it yields 0 on a fresh instance or the
   * last value after unsetMapn. Check isSetMapn to tell these apart.
   */
  public int getMapn() {
    return this.mapn;
  }

  /**
   * Stores the value and marks it present; it returns this so calls can be chained, for example
   * new MapParams().setMapn(3).setHpan(0.5).
   */
  public MapParams setMapn(int mapn) {
    this.mapn = mapn;
    setMapnIsSet(true);
    return this;
  }

  /**
   * Clears only bit 0; the old number stays in mapn and getMapn still returns it.
   */
  public void unsetMapn() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MAPN_ISSET_ID);
  }

  /** Returns true if field mapn is set (has been assigned a value) and false otherwise */
  public boolean isSetMapn() {
    // True only when bit 0 of __isset_bitfield is set; the stored value plays no part.
    return EncodingUtils.testBit(__isset_bitfield, __MAPN_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without touching the value. setMapnIsSet(true) on a fresh instance
   * therefore marks 0 as a present value.
   */
  public void setMapnIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MAPN_ISSET_ID, value);
  }

  /**
   * Returns the raw double, which is 0.0 when never set; presence is bit 1.
   */
  public double getHpan() {
    return this.hpan;
  }

  /**
   * Assigns hpan and sets bit 1 in the same call, so the value and its presence change together.
   */
  public MapParams setHpan(double hpan) {
    this.hpan = hpan;
    setHpanIsSet(true);
    return this;
  }

  /**
   * Leaves the stored double in place and only drops bit 1, so hpan will no longer be written or
   * compared.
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

  /**
   * Same pattern as setHpan with bit 2: store the double, mark it present, and return this.
   */
  public MapParams setVpan(double vpan) {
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

  /**
   * Stores rotation and sets bit 3; a rotation of 0.0 set this way counts as present and is
   * written.
   */
  public MapParams setRotation(double rotation) {
    this.rotation = rotation;
    setRotationIsSet(true);
    return this;
  }

  /**
   * Drops bit 3 only; the stored rotation is kept but ignored by equals, hashCode and both
   * writers.
   */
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

  /**
   * 
   * @see OutputProjection
   */
  public OutputProjection getOut_type() {
    // Null means out_type is unset; there is no separate presence bit.
    return this.out_type;
  }

  /**
   * 
   * @see OutputProjection
   */
  public MapParams setOut_type(OutputProjection out_type) {
    // Stores the reference as given; passing null is the same as unsetOut_type.
    this.out_type = out_type;
    return this;
  }

  public void unsetOut_type() {
    this.out_type = null;
  }

  /** Returns true if field out_type is set (has been assigned a value) and false otherwise */
  public boolean isSetOut_type() {
    return this.out_type != null;
  }

  /**
   * Passing false nulls the field. Passing true does nothing, since presence comes only from a
   * non-null value.
   */
  public void setOut_typeIsSet(boolean value) {
    if (!value) {
      this.out_type = null;
    }
  }

  public int getOut_width() {
    return this.out_width;
  }

  /**
   * Stores the width and sets bit 4; negative or zero widths are accepted unchanged.
   */
  public MapParams setOut_width(int out_width) {
    this.out_width = out_width;
    setOut_widthIsSet(true);
    return this;
  }

  public void unsetOut_width() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __OUT_WIDTH_ISSET_ID);
  }

  /** Returns true if field out_width is set (has been assigned a value) and false otherwise */
  public boolean isSetOut_width() {
    return EncodingUtils.testBit(__isset_bitfield, __OUT_WIDTH_ISSET_ID);
  }

  public void setOut_widthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __OUT_WIDTH_ISSET_ID, value);
  }

  public int getOut_height() {
    return this.out_height;
  }

  /**
   * Stores the height and sets bit 5, returning this for chaining.
   */
  public MapParams setOut_height(int out_height) {
    this.out_height = out_height;
    setOut_heightIsSet(true);
    return this;
  }

  public void unsetOut_height() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __OUT_HEIGHT_ISSET_ID);
  }

  /** Returns true if field out_height is set (has been assigned a value) and false otherwise */
  public boolean isSetOut_height() {
    return EncodingUtils.testBit(__isset_bitfield, __OUT_HEIGHT_ISSET_ID);
  }

  public void setOut_heightIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __OUT_HEIGHT_ISSET_ID, value);
  }

  /**
   * Returns the held reference itself, so changes made through it affect this struct directly.
   */
  public RectParams getRect_params() {
    return this.rect_params;
  }

  /**
   * Keeps the caller's object without copying it; a null argument leaves the field unset.
   */
  public MapParams setRect_params(RectParams rect_params) {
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

  /**
   * Only false has an effect (it nulls the field). true cannot create a value, so it is ignored.
   */
  public void setRect_paramsIsSet(boolean value) {
    if (!value) {
      this.rect_params = null;
    }
  }

  public EquiParams getEqui_params() {
    return this.equi_params;
  }

  /**
   * Same contract as setRect_params: the reference is stored as given and null means absent.
   */
  public MapParams setEqui_params(EquiParams equi_params) {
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

  /**
   * Stores the cylinder parameters reference directly; passing null unsets the field.
   */
  public MapParams setCyl_params(CylParams cyl_params) {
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

  /**
   * Stores the three-panel parameters reference directly; passing null unsets the field.
   */
  public MapParams setThreepanel_params(ThreePanelParams threepanel_params) {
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

  public int getMax_out_width() {
    return this.max_out_width;
  }

  /**
   * Stores the value and sets bit 6, returning this for chaining.
   */
  public MapParams setMax_out_width(int max_out_width) {
    this.max_out_width = max_out_width;
    setMax_out_widthIsSet(true);
    return this;
  }

  public void unsetMax_out_width() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MAX_OUT_WIDTH_ISSET_ID);
  }

  /** Returns true if field max_out_width is set (has been assigned a value) and false otherwise */
  public boolean isSetMax_out_width() {
    return EncodingUtils.testBit(__isset_bitfield, __MAX_OUT_WIDTH_ISSET_ID);
  }

  public void setMax_out_widthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MAX_OUT_WIDTH_ISSET_ID, value);
  }

  public int getMax_out_height() {
    return this.max_out_height;
  }

  /**
   * Stores the value and sets bit 7, returning this for chaining.
   */
  public MapParams setMax_out_height(int max_out_height) {
    this.max_out_height = max_out_height;
    setMax_out_heightIsSet(true);
    return this;
  }

  public void unsetMax_out_height() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MAX_OUT_HEIGHT_ISSET_ID);
  }

  /** Returns true if field max_out_height is set (has been assigned a value) and false otherwise */
  public boolean isSetMax_out_height() {
    return EncodingUtils.testBit(__isset_bitfield, __MAX_OUT_HEIGHT_ISSET_ID);
  }

  public void setMax_out_heightIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MAX_OUT_HEIGHT_ISSET_ID, value);
  }

  public int getDewarp_alignment() {
    return this.dewarp_alignment;
  }

  /**
   * Stores the value and sets bit 8, returning this for chaining.
   */
  public MapParams setDewarp_alignment(int dewarp_alignment) {
    this.dewarp_alignment = dewarp_alignment;
    setDewarp_alignmentIsSet(true);
    return this;
  }

  public void unsetDewarp_alignment() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DEWARP_ALIGNMENT_ISSET_ID);
  }

  /** Returns true if field dewarp_alignment is set (has been assigned a value) and false otherwise */
  public boolean isSetDewarp_alignment() {
    return EncodingUtils.testBit(__isset_bitfield, __DEWARP_ALIGNMENT_ISSET_ID);
  }

  public void setDewarp_alignmentIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DEWARP_ALIGNMENT_ISSET_ID, value);
  }

  /**
   * 
   * @see InputProjection
   */
  public InputProjection getIn_type() {
    // Null means in_type is unset; like out_type it has no presence bit.
    return this.in_type;
  }

  /**
   * 
   * @see InputProjection
   */
  public MapParams setIn_type(InputProjection in_type) {
    this.in_type = in_type;
    return this;
  }

  public void unsetIn_type() {
    this.in_type = null;
  }

  /** Returns true if field in_type is set (has been assigned a value) and false otherwise */
  public boolean isSetIn_type() {
    return this.in_type != null;
  }

  /**
   * Mirrors setOut_typeIsSet: false nulls in_type and true does nothing.
   */
  public void setIn_typeIsSet(boolean value) {
    if (!value) {
      this.in_type = null;
    }
  }

  public int getIn_width() {
    return this.in_width;
  }

  /**
   * Stores the value and sets bit 9, returning this for chaining.
   */
  public MapParams setIn_width(int in_width) {
    this.in_width = in_width;
    setIn_widthIsSet(true);
    return this;
  }

  public void unsetIn_width() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __IN_WIDTH_ISSET_ID);
  }

  /** Returns true if field in_width is set (has been assigned a value) and false otherwise */
  public boolean isSetIn_width() {
    return EncodingUtils.testBit(__isset_bitfield, __IN_WIDTH_ISSET_ID);
  }

  public void setIn_widthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __IN_WIDTH_ISSET_ID, value);
  }

  public int getIn_height() {
    return this.in_height;
  }

  /**
   * Stores the value and sets bit 10, the highest bit in use.
   */
  public MapParams setIn_height(int in_height) {
    this.in_height = in_height;
    setIn_heightIsSet(true);
    return this;
  }

  public void unsetIn_height() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __IN_HEIGHT_ISSET_ID);
  }

  /** Returns true if field in_height is set (has been assigned a value) and false otherwise */
  public boolean isSetIn_height() {
    return EncodingUtils.testBit(__isset_bitfield, __IN_HEIGHT_ISSET_ID);
  }

  public void setIn_heightIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __IN_HEIGHT_ISSET_ID, value);
  }

  public FisheyeParams getFisheye_params() {
    return this.fisheye_params;
  }

  /**
   * Stores the fisheye parameters reference directly; passing null unsets the field.
   */
  public MapParams setFisheye_params(FisheyeParams fisheye_params) {
    this.fisheye_params = fisheye_params;
    return this;
  }

  public void unsetFisheye_params() {
    this.fisheye_params = null;
  }

  /** Returns true if field fisheye_params is set (has been assigned a value) and false otherwise */
  public boolean isSetFisheye_params() {
    return this.fisheye_params != null;
  }

  public void setFisheye_paramsIsSet(boolean value) {
    if (!value) {
      this.fisheye_params = null;
    }
  }

  /**
   * Generic setter keyed by field constant. A null value unsets the field, and any other value is
   * cast to the field's type. Numeric fields need the boxed type exactly: setFieldValue(MAPN, 5L)
   * throws ClassCastException because a Long is not an Integer.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case MAPN:
      if (value == null) {
        unsetMapn();
      } else {
        // Unboxes the Integer and goes through setMapn, so the presence bit is set just as with a
        // direct call.
        setMapn((Integer)value);
      }
      break;

    case HPAN:
      if (value == null) {
        unsetHpan();
      } else {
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

    case OUT_TYPE:
      if (value == null) {
        unsetOut_type();
      } else {
        setOut_type((OutputProjection)value);
      }
      break;

    case OUT_WIDTH:
      if (value == null) {
        unsetOut_width();
      } else {
        setOut_width((Integer)value);
      }
      break;

    case OUT_HEIGHT:
      if (value == null) {
        unsetOut_height();
      } else {
        setOut_height((Integer)value);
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

    case MAX_OUT_WIDTH:
      if (value == null) {
        unsetMax_out_width();
      } else {
        setMax_out_width((Integer)value);
      }
      break;

    case MAX_OUT_HEIGHT:
      if (value == null) {
        unsetMax_out_height();
      } else {
        setMax_out_height((Integer)value);
      }
      break;

    case DEWARP_ALIGNMENT:
      if (value == null) {
        unsetDewarp_alignment();
      } else {
        setDewarp_alignment((Integer)value);
      }
      break;

    case IN_TYPE:
      if (value == null) {
        unsetIn_type();
      } else {
        setIn_type((InputProjection)value);
      }
      break;

    case IN_WIDTH:
      if (value == null) {
        unsetIn_width();
      } else {
        setIn_width((Integer)value);
      }
      break;

    case IN_HEIGHT:
      if (value == null) {
        unsetIn_height();
      } else {
        setIn_height((Integer)value);
      }
      break;

    case FISHEYE_PARAMS:
      if (value == null) {
        unsetFisheye_params();
      } else {
        setFisheye_params((FisheyeParams)value);
      }
      break;

    }
  }

  /**
   * Returns the stored value, boxed for numeric fields, whether or not the field is set. An unset
   * mapn therefore comes back as Integer 0, not null. A null field throws NullPointerException
   * from the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MAPN:
      return getMapn();

    case HPAN:
      return getHpan();

    case VPAN:
      return getVpan();

    case ROTATION:
      return getRotation();

    case OUT_TYPE:
      return getOut_type();

    case OUT_WIDTH:
      return getOut_width();

    case OUT_HEIGHT:
      return getOut_height();

    case RECT_PARAMS:
      return getRect_params();

    case EQUI_PARAMS:
      return getEqui_params();

    case CYL_PARAMS:
      return getCyl_params();

    case THREEPANEL_PARAMS:
      return getThreepanel_params();

    case MAX_OUT_WIDTH:
      return getMax_out_width();

    case MAX_OUT_HEIGHT:
      return getMax_out_height();

    case DEWARP_ALIGNMENT:
      return getDewarp_alignment();

    case IN_TYPE:
      return getIn_type();

    case IN_WIDTH:
      return getIn_width();

    case IN_HEIGHT:
      return getIn_height();

    case FISHEYE_PARAMS:
      return getFisheye_params();

    }
    // Reached only if a constant has no case above; every one of the 18 constants currently
    // returns before this.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects a null field explicitly before switching on it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    // Routes each constant to its own presence test: a bit test for numeric fields and a null test
    // for object fields.
    switch (field) {
    case MAPN:
      return isSetMapn();
    case HPAN:
      return isSetHpan();
    case VPAN:
      return isSetVpan();
    case ROTATION:
      return isSetRotation();
    case OUT_TYPE:
      return isSetOut_type();
    case OUT_WIDTH:
      return isSetOut_width();
    case OUT_HEIGHT:
      return isSetOut_height();
    case RECT_PARAMS:
      return isSetRect_params();
    case EQUI_PARAMS:
      return isSetEqui_params();
    case CYL_PARAMS:
      return isSetCyl_params();
    case THREEPANEL_PARAMS:
      return isSetThreepanel_params();
    case MAX_OUT_WIDTH:
      return isSetMax_out_width();
    case MAX_OUT_HEIGHT:
      return isSetMax_out_height();
    case DEWARP_ALIGNMENT:
      return isSetDewarp_alignment();
    case IN_TYPE:
      return isSetIn_type();
    case IN_WIDTH:
      return isSetIn_width();
    case IN_HEIGHT:
      return isSetIn_height();
    case FISHEYE_PARAMS:
      return isSetFisheye_params();
    }
    throw new IllegalStateException();
  }

  /**
   * Accepts any Object and delegates to the typed overload only for MapParams instances; null and
   * other types are unequal.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof MapParams)
      return this.equals((MapParams)that);
    return false;
  }

  /**
   * Two structs are equal when, field by field, both have it unset, or both have it set with equal
   * values. Values of unset fields are ignored. For example, two instances with mapn unset but
   * different stored mapn numbers are equal.
   */
  public boolean equals(MapParams that) {
    if (that == null)
      return false;

    boolean this_present_mapn = true && this.isSetMapn();
    boolean that_present_mapn = true && that.isSetMapn();
    // When either side has the field, both must have it. Set on one side and unset on the other
    // returns false straight away.
    if (this_present_mapn || that_present_mapn) {
      if (!(this_present_mapn && that_present_mapn))
        return false;
      if (this.mapn != that.mapn)
        return false;
    }

    boolean this_present_hpan = true && this.isSetHpan();
    boolean that_present_hpan = true && that.isSetHpan();
    if (this_present_hpan || that_present_hpan) {
      if (!(this_present_hpan && that_present_hpan))
        return false;
      // Doubles are compared with !=, so 0.0 matches -0.0 and a NaN never matches, not even
      // itself.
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

    boolean this_present_out_type = true && this.isSetOut_type();
    boolean that_present_out_type = true && that.isSetOut_type();
    if (this_present_out_type || that_present_out_type) {
      if (!(this_present_out_type && that_present_out_type))
        return false;
      // Reached only when both projections are non-null, so calling equals here cannot meet a null
      // receiver.
      if (!this.out_type.equals(that.out_type))
        return false;
    }

    boolean this_present_out_width = true && this.isSetOut_width();
    boolean that_present_out_width = true && that.isSetOut_width();
    if (this_present_out_width || that_present_out_width) {
      if (!(this_present_out_width && that_present_out_width))
        return false;
      if (this.out_width != that.out_width)
        return false;
    }

    boolean this_present_out_height = true && this.isSetOut_height();
    boolean that_present_out_height = true && that.isSetOut_height();
    if (this_present_out_height || that_present_out_height) {
      if (!(this_present_out_height && that_present_out_height))
        return false;
      if (this.out_height != that.out_height)
        return false;
    }

    boolean this_present_rect_params = true && this.isSetRect_params();
    boolean that_present_rect_params = true && that.isSetRect_params();
    if (this_present_rect_params || that_present_rect_params) {
      if (!(this_present_rect_params && that_present_rect_params))
        return false;
      // Nested structs are compared by their own equals, so equality goes as deep as their fields
      // do.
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

    boolean this_present_max_out_width = true && this.isSetMax_out_width();
    boolean that_present_max_out_width = true && that.isSetMax_out_width();
    if (this_present_max_out_width || that_present_max_out_width) {
      if (!(this_present_max_out_width && that_present_max_out_width))
        return false;
      if (this.max_out_width != that.max_out_width)
        return false;
    }

    boolean this_present_max_out_height = true && this.isSetMax_out_height();
    boolean that_present_max_out_height = true && that.isSetMax_out_height();
    if (this_present_max_out_height || that_present_max_out_height) {
      if (!(this_present_max_out_height && that_present_max_out_height))
        return false;
      if (this.max_out_height != that.max_out_height)
        return false;
    }

    boolean this_present_dewarp_alignment = true && this.isSetDewarp_alignment();
    boolean that_present_dewarp_alignment = true && that.isSetDewarp_alignment();
    if (this_present_dewarp_alignment || that_present_dewarp_alignment) {
      if (!(this_present_dewarp_alignment && that_present_dewarp_alignment))
        return false;
      if (this.dewarp_alignment != that.dewarp_alignment)
        return false;
    }

    boolean this_present_in_type = true && this.isSetIn_type();
    boolean that_present_in_type = true && that.isSetIn_type();
    if (this_present_in_type || that_present_in_type) {
      if (!(this_present_in_type && that_present_in_type))
        return false;
      if (!this.in_type.equals(that.in_type))
        return false;
    }

    boolean this_present_in_width = true && this.isSetIn_width();
    boolean that_present_in_width = true && that.isSetIn_width();
    if (this_present_in_width || that_present_in_width) {
      if (!(this_present_in_width && that_present_in_width))
        return false;
      if (this.in_width != that.in_width)
        return false;
    }

    boolean this_present_in_height = true && this.isSetIn_height();
    boolean that_present_in_height = true && that.isSetIn_height();
    if (this_present_in_height || that_present_in_height) {
      if (!(this_present_in_height && that_present_in_height))
        return false;
      if (this.in_height != that.in_height)
        return false;
    }

    boolean this_present_fisheye_params = true && this.isSetFisheye_params();
    boolean that_present_fisheye_params = true && that.isSetFisheye_params();
    if (this_present_fisheye_params || that_present_fisheye_params) {
      if (!(this_present_fisheye_params && that_present_fisheye_params))
        return false;
      if (!this.fisheye_params.equals(that.fisheye_params))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Builds a list holding each field's presence flag, followed by its value only when present,
    // and hashes the list. Unset values never enter the hash, matching how equals ignores them.
    List<Object> list = new ArrayList<Object>();

    boolean present_mapn = true && (isSetMapn());
    list.add(present_mapn);
    if (present_mapn)
      list.add(mapn);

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

    boolean present_out_type = true && (isSetOut_type());
    list.add(present_out_type);
    // The projection contributes its numeric getValue() rather than the object itself.
    if (present_out_type)
      list.add(out_type.getValue());

    boolean present_out_width = true && (isSetOut_width());
    list.add(present_out_width);
    if (present_out_width)
      list.add(out_width);

    boolean present_out_height = true && (isSetOut_height());
    list.add(present_out_height);
    if (present_out_height)
      list.add(out_height);

    boolean present_rect_params = true && (isSetRect_params());
    list.add(present_rect_params);
    // Sub-structs add themselves, so their own hashCode feeds into the list's hash.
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

    boolean present_max_out_width = true && (isSetMax_out_width());
    list.add(present_max_out_width);
    if (present_max_out_width)
      list.add(max_out_width);

    boolean present_max_out_height = true && (isSetMax_out_height());
    list.add(present_max_out_height);
    if (present_max_out_height)
      list.add(max_out_height);

    boolean present_dewarp_alignment = true && (isSetDewarp_alignment());
    list.add(present_dewarp_alignment);
    if (present_dewarp_alignment)
      list.add(dewarp_alignment);

    boolean present_in_type = true && (isSetIn_type());
    list.add(present_in_type);
    if (present_in_type)
      list.add(in_type.getValue());

    boolean present_in_width = true && (isSetIn_width());
    list.add(present_in_width);
    if (present_in_width)
      list.add(in_width);

    boolean present_in_height = true && (isSetIn_height());
    list.add(present_in_height);
    if (present_in_height)
      list.add(in_height);

    boolean present_fisheye_params = true && (isSetFisheye_params());
    list.add(present_fisheye_params);
    if (present_fisheye_params)
      list.add(fisheye_params);

    // The list hash depends on element order, so fields are always added in the same id order.
    return list.hashCode();
  }

  @Override
  public int compareTo(MapParams other) {
    // Different runtime classes are ordered by class name before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Presence is compared first. Boolean ordering puts false before true, so an instance lacking
    // a field sorts ahead of one that has it.
    lastComparison = Boolean.valueOf(isSetMapn()).compareTo(other.isSetMapn());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides have the field, since the presence comparison above
    // already returned on any mismatch.
    if (isSetMapn()) {
      // Fields are checked in id order and the first difference decides. For example, mapn 1
      // against 2 returns a negative result without looking at hpan.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mapn, other.mapn);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHpan()).compareTo(other.isSetHpan());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHpan()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.hpan, other.hpan);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVpan()).compareTo(other.isSetVpan());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVpan()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.vpan, other.vpan);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRotation()).compareTo(other.isSetRotation());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRotation()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.rotation, other.rotation);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOut_type()).compareTo(other.isSetOut_type());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOut_type()) {
      // Projection values are ordered through TBaseHelper's comparison of the two non-null values.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.out_type, other.out_type);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOut_width()).compareTo(other.isSetOut_width());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOut_width()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.out_width, other.out_width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOut_height()).compareTo(other.isSetOut_height());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOut_height()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.out_height, other.out_height);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRect_params()).compareTo(other.isSetRect_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRect_params()) {
      // Nested structs are ordered by TBaseHelper, which compares them as Comparable values.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.rect_params, other.rect_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEqui_params()).compareTo(other.isSetEqui_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEqui_params()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.equi_params, other.equi_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCyl_params()).compareTo(other.isSetCyl_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCyl_params()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.cyl_params, other.cyl_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetThreepanel_params()).compareTo(other.isSetThreepanel_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreepanel_params()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.threepanel_params, other.threepanel_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMax_out_width()).compareTo(other.isSetMax_out_width());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMax_out_width()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.max_out_width, other.max_out_width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMax_out_height()).compareTo(other.isSetMax_out_height());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMax_out_height()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.max_out_height, other.max_out_height);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDewarp_alignment()).compareTo(other.isSetDewarp_alignment());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDewarp_alignment()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.dewarp_alignment, other.dewarp_alignment);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIn_type()).compareTo(other.isSetIn_type());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIn_type()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.in_type, other.in_type);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIn_width()).compareTo(other.isSetIn_width());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIn_width()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.in_width, other.in_width);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIn_height()).compareTo(other.isSetIn_height());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIn_height()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.in_height, other.in_height);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFisheye_params()).compareTo(other.isSetFisheye_params());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFisheye_params()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.fisheye_params, other.fisheye_params);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field has the same presence and, where present, an equal value.
    return 0;
  }

  /**
   * Same lookup as _Fields.findByThriftId, so unknown ids give null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Picks the scheme by the protocol's scheme class and lets it fill this instance. It fails if
    // the protocol reports a scheme class not in the map.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Chooses the writer the same way read does, so a value written through a given protocol is
    // read back through the same scheme kind.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Lists only present optional fields, but always prints out_type and in_type. A fresh instance
    // renders as "MapParams(out_type:null, in_type:null)".
    StringBuilder sb = new StringBuilder("MapParams(");
    boolean first = true;

    if (isSetMapn()) {
      sb.append("mapn:");
      sb.append(this.mapn);
      first = false;
    }
    if (isSetHpan()) {
      // Adds a separator only after an earlier entry has been written, tracked by first.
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
    // out_type is printed unconditionally, so from here on first is false and every later field is
    // preceded by ", ".
    if (!first) sb.append(", ");
    sb.append("out_type:");
    if (this.out_type == null) {
      sb.append("null");
    } else {
      sb.append(this.out_type);
    }
    first = false;
    if (isSetOut_width()) {
      if (!first) sb.append(", ");
      sb.append("out_width:");
      sb.append(this.out_width);
      first = false;
    }
    if (isSetOut_height()) {
      if (!first) sb.append(", ");
      sb.append("out_height:");
      sb.append(this.out_height);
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
    if (isSetMax_out_width()) {
      if (!first) sb.append(", ");
      sb.append("max_out_width:");
      sb.append(this.max_out_width);
      first = false;
    }
    if (isSetMax_out_height()) {
      if (!first) sb.append(", ");
      sb.append("max_out_height:");
      sb.append(this.max_out_height);
      first = false;
    }
    if (isSetDewarp_alignment()) {
      if (!first) sb.append(", ");
      sb.append("dewarp_alignment:");
      sb.append(this.dewarp_alignment);
      first = false;
    }
    // in_type is likewise printed even when null, right after dewarp_alignment if that was set.
    if (!first) sb.append(", ");
    sb.append("in_type:");
    if (this.in_type == null) {
      sb.append("null");
    } else {
      sb.append(this.in_type);
    }
    first = false;
    if (isSetIn_width()) {
      if (!first) sb.append(", ");
      sb.append("in_width:");
      sb.append(this.in_width);
      first = false;
    }
    if (isSetIn_height()) {
      if (!first) sb.append(", ");
      sb.append("in_height:");
      sb.append(this.in_height);
      first = false;
    }
    if (isSetFisheye_params()) {
      if (!first) sb.append(", ");
      sb.append("fisheye_params:");
      if (this.fisheye_params == null) {
        sb.append("null");
      } else {
        sb.append(this.fisheye_params);
      }
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks no fields of its own, since this struct has none marked required; it only asks each
   * present sub-struct to validate itself.
   */
  public void validate() throws org.apache.thrift.TException {
    // check for sub-struct validity
    if (rect_params != null) {
      // Any TException from a nested struct propagates, aborting the read or write that called
      // validate.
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
    if (fisheye_params != null) {
      fisheye_params.validate();
    }
  }

  /**
   * Java serialization writes the struct as compact-protocol Thrift onto the object stream, so it
   * stores the same fields as the Thrift encoding. A TException is wrapped as IOException.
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
      // Java deserialization does not run the default constructor, so the isset bits are reset here.
      __isset_bitfield = 0;
      // Fills the instance from the compact-protocol bytes that writeObject produced; a TException
      // surfaces as IOException.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Returns a new, stateless scheme on each call.
   */
  private static class MapParamsStandardSchemeFactory implements SchemeFactory {
    public MapParamsStandardScheme getScheme() {
      return new MapParamsStandardScheme();
    }
  }

  private static class MapParamsStandardScheme extends StandardScheme<MapParams> {

    /**
     * Reads tagged fields until the STOP marker, in whatever order they arrive. A field whose wire
     * type does not match the expected one is skipped, not rejected, as is any unknown id. Fields
     * not in the input keep whatever values this instance already held.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, MapParams struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // STOP marks the end of the struct's fields. Without this check the loop would read past
        // them into whatever follows.
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // Dispatch is by numeric id, not by name, so renamed fields still decode as long as their
        // ids stay the same.
        switch (schemeField.id) {
          case 1: // MAPN
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.mapn = iprot.readI32();
              struct.setMapnIsSet(true);
            } else { 
              // A type mismatch consumes the value so the stream stays aligned for the next field
              // header.
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // HPAN
            if (schemeField.type == org.apache.thrift.protocol.TType.DOUBLE) {
              struct.hpan = iprot.readDouble();
              struct.setHpanIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // VPAN
            if (schemeField.type == org.apache.thrift.protocol.TType.DOUBLE) {
              struct.vpan = iprot.readDouble();
              struct.setVpanIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // ROTATION
            if (schemeField.type == org.apache.thrift.protocol.TType.DOUBLE) {
              struct.rotation = iprot.readDouble();
              struct.setRotationIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // OUT_TYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              // The wire integer is mapped back through findByValue. If that yields null the field
              // stays unset, since setOut_typeIsSet(true) does nothing.
              struct.out_type = com.ralrotor.firemarshal.thrift.generated.mapd.OutputProjection.findByValue(iprot.readI32());
              struct.setOut_typeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // OUT_WIDTH
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.out_width = iprot.readI32();
              struct.setOut_widthIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // OUT_HEIGHT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.out_height = iprot.readI32();
              struct.setOut_heightIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // RECT_PARAMS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh sub-struct is created and reads itself from the same protocol, consuming
              // its nested fields and stop marker.
              struct.rect_params = new RectParams();
              struct.rect_params.read(iprot);
              struct.setRect_paramsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 14: // EQUI_PARAMS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.equi_params = new EquiParams();
              struct.equi_params.read(iprot);
              struct.setEqui_paramsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 15: // CYL_PARAMS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.cyl_params = new CylParams();
              struct.cyl_params.read(iprot);
              struct.setCyl_paramsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 16: // THREEPANEL_PARAMS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.threepanel_params = new ThreePanelParams();
              struct.threepanel_params.read(iprot);
              struct.setThreepanel_paramsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 17: // MAX_OUT_WIDTH
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.max_out_width = iprot.readI32();
              struct.setMax_out_widthIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 18: // MAX_OUT_HEIGHT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.max_out_height = iprot.readI32();
              struct.setMax_out_heightIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 19: // DEWARP_ALIGNMENT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.dewarp_alignment = iprot.readI32();
              struct.setDewarp_alignmentIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 20: // IN_TYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.in_type = com.ralrotor.firemarshal.thrift.generated.mapd.InputProjection.findByValue(iprot.readI32());
              struct.setIn_typeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 21: // IN_WIDTH
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.in_width = iprot.readI32();
              struct.setIn_widthIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 22: // IN_HEIGHT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.in_height = iprot.readI32();
              struct.setIn_heightIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 23: // FISHEYE_PARAMS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.fisheye_params = new FisheyeParams();
              struct.fisheye_params.read(iprot);
              struct.setFisheye_paramsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown ids are skipped whole, so newer senders with extra fields can still be read.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Closes each field before the next header is read, keeping protocol state balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after all fields are in, so nested structs are checked in their final state.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, MapParams struct) throws org.apache.thrift.TException {
      // Validation runs before anything is written, so a failing nested struct aborts the write
      // with nothing emitted.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Optional numeric fields are written only when their bit is set, so unset zeros never reach
      // the wire.
      if (struct.isSetMapn()) {
        oprot.writeFieldBegin(MAPN_FIELD_DESC);
        oprot.writeI32(struct.mapn);
        oprot.writeFieldEnd();
      }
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
      // DEFAULT fields are written whenever non-null, with the projection sent as its integer
      // value.
      if (struct.out_type != null) {
        oprot.writeFieldBegin(OUT_TYPE_FIELD_DESC);
        oprot.writeI32(struct.out_type.getValue());
        oprot.writeFieldEnd();
      }
      if (struct.isSetOut_width()) {
        oprot.writeFieldBegin(OUT_WIDTH_FIELD_DESC);
        oprot.writeI32(struct.out_width);
        oprot.writeFieldEnd();
      }
      if (struct.isSetOut_height()) {
        oprot.writeFieldBegin(OUT_HEIGHT_FIELD_DESC);
        oprot.writeI32(struct.out_height);
        oprot.writeFieldEnd();
      }
      // Sub-structs are written only when non-null; the inner isSet check tests the same
      // condition.
      if (struct.rect_params != null) {
        if (struct.isSetRect_params()) {
          oprot.writeFieldBegin(RECT_PARAMS_FIELD_DESC);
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
      if (struct.isSetMax_out_width()) {
        oprot.writeFieldBegin(MAX_OUT_WIDTH_FIELD_DESC);
        oprot.writeI32(struct.max_out_width);
        oprot.writeFieldEnd();
      }
      if (struct.isSetMax_out_height()) {
        oprot.writeFieldBegin(MAX_OUT_HEIGHT_FIELD_DESC);
        oprot.writeI32(struct.max_out_height);
        oprot.writeFieldEnd();
      }
      if (struct.isSetDewarp_alignment()) {
        oprot.writeFieldBegin(DEWARP_ALIGNMENT_FIELD_DESC);
        oprot.writeI32(struct.dewarp_alignment);
        oprot.writeFieldEnd();
      }
      if (struct.in_type != null) {
        oprot.writeFieldBegin(IN_TYPE_FIELD_DESC);
        oprot.writeI32(struct.in_type.getValue());
        oprot.writeFieldEnd();
      }
      if (struct.isSetIn_width()) {
        oprot.writeFieldBegin(IN_WIDTH_FIELD_DESC);
        oprot.writeI32(struct.in_width);
        oprot.writeFieldEnd();
      }
      if (struct.isSetIn_height()) {
        oprot.writeFieldBegin(IN_HEIGHT_FIELD_DESC);
        oprot.writeI32(struct.in_height);
        oprot.writeFieldEnd();
      }
      if (struct.fisheye_params != null) {
        if (struct.isSetFisheye_params()) {
          oprot.writeFieldBegin(FISHEYE_PARAMS_FIELD_DESC);
          struct.fisheye_params.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      // The stop marker closes the field list; the reader's loop relies on it to end.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Returns a new, stateless tuple scheme on each call.
   */
  private static class MapParamsTupleSchemeFactory implements SchemeFactory {
    public MapParamsTupleScheme getScheme() {
      return new MapParamsTupleScheme();
    }
  }

  /**
   * Writes no field ids. Both sides must agree on the same 18 fields in the same order, so adding
   * or reordering fields here breaks compatibility with existing tuple data.
   */
  private static class MapParamsTupleScheme extends TupleScheme<MapParams> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, MapParams struct) throws org.apache.thrift.TException {
      // The tuple scheme works only with a TTupleProtocol; any other protocol type fails at this
      // cast.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit positions follow field declaration order, not field ids. For example, out_type has id
      // 10 but bit 4, and an instance with only out_type and in_type set produces bits 4 and 14.
      BitSet optionals = new BitSet();
      if (struct.isSetMapn()) {
        optionals.set(0);
      }
      if (struct.isSetHpan()) {
        optionals.set(1);
      }
      if (struct.isSetVpan()) {
        optionals.set(2);
      }
      if (struct.isSetRotation()) {
        optionals.set(3);
      }
      // Unlike the standard writer, out_type here is flagged like any optional field, so a null
      // projection is simply omitted.
      if (struct.isSetOut_type()) {
        optionals.set(4);
      }
      if (struct.isSetOut_width()) {
        optionals.set(5);
      }
      if (struct.isSetOut_height()) {
        optionals.set(6);
      }
      if (struct.isSetRect_params()) {
        optionals.set(7);
      }
      if (struct.isSetEqui_params()) {
        optionals.set(8);
      }
      if (struct.isSetCyl_params()) {
        optionals.set(9);
      }
      if (struct.isSetThreepanel_params()) {
        optionals.set(10);
      }
      if (struct.isSetMax_out_width()) {
        optionals.set(11);
      }
      if (struct.isSetMax_out_height()) {
        optionals.set(12);
      }
      if (struct.isSetDewarp_alignment()) {
        optionals.set(13);
      }
      if (struct.isSetIn_type()) {
        optionals.set(14);
      }
      if (struct.isSetIn_width()) {
        optionals.set(15);
      }
      if (struct.isSetIn_height()) {
        optionals.set(16);
      }
      if (struct.isSetFisheye_params()) {
        optionals.set(17);
      }
      // Writes exactly 18 bits, one per field. The reader's readBitSet must request the same width
      // for the values that follow to line up.
      oprot.writeBitSet(optionals, 18);
      // Values follow in the same order as the bits, and only for set bits; each is bare, with no
      // type or id.
      if (struct.isSetMapn()) {
        oprot.writeI32(struct.mapn);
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
      if (struct.isSetOut_type()) {
        oprot.writeI32(struct.out_type.getValue());
      }
      if (struct.isSetOut_width()) {
        oprot.writeI32(struct.out_width);
      }
      if (struct.isSetOut_height()) {
        oprot.writeI32(struct.out_height);
      }
      // Sub-structs write themselves through the same tuple protocol, so their own tuple layout is
      // nested inline.
      if (struct.isSetRect_params()) {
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
      if (struct.isSetMax_out_width()) {
        oprot.writeI32(struct.max_out_width);
      }
      if (struct.isSetMax_out_height()) {
        oprot.writeI32(struct.max_out_height);
      }
      if (struct.isSetDewarp_alignment()) {
        oprot.writeI32(struct.dewarp_alignment);
      }
      if (struct.isSetIn_type()) {
        oprot.writeI32(struct.in_type.getValue());
      }
      if (struct.isSetIn_width()) {
        oprot.writeI32(struct.in_width);
      }
      if (struct.isSetIn_height()) {
        oprot.writeI32(struct.in_height);
      }
      if (struct.isSetFisheye_params()) {
        struct.fisheye_params.write(oprot);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, MapParams struct) throws org.apache.thrift.TException {
      // Reads back the layout written above and accepts only a TTupleProtocol; any other protocol
      // fails at this cast.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the 18-bit presence mask first; each set bit then means one value follows, in field
      // order.
      BitSet incoming = iprot.readBitSet(18);
      // Bit 0 set means an int for mapn follows. Reading it also marks the field present, matching
      // what the writer sent.
      if (incoming.get(0)) {
        struct.mapn = iprot.readI32();
        struct.setMapnIsSet(true);
      }
      if (incoming.get(1)) {
        struct.hpan = iprot.readDouble();
        struct.setHpanIsSet(true);
      }
      if (incoming.get(2)) {
        struct.vpan = iprot.readDouble();
        struct.setVpanIsSet(true);
      }
      if (incoming.get(3)) {
        struct.rotation = iprot.readDouble();
        struct.setRotationIsSet(true);
      }
      if (incoming.get(4)) {
        // As in the standard reader, an unmatched projection value leaves out_type null, and
        // therefore unset.
        struct.out_type = com.ralrotor.firemarshal.thrift.generated.mapd.OutputProjection.findByValue(iprot.readI32());
        struct.setOut_typeIsSet(true);
      }
      if (incoming.get(5)) {
        struct.out_width = iprot.readI32();
        struct.setOut_widthIsSet(true);
      }
      if (incoming.get(6)) {
        struct.out_height = iprot.readI32();
        struct.setOut_heightIsSet(true);
      }
      if (incoming.get(7)) {
        // A fresh nested object is created and reads its own tuple layout before the next field is
        // read.
        struct.rect_params = new RectParams();
        struct.rect_params.read(iprot);
        struct.setRect_paramsIsSet(true);
      }
      if (incoming.get(8)) {
        struct.equi_params = new EquiParams();
        struct.equi_params.read(iprot);
        struct.setEqui_paramsIsSet(true);
      }
      if (incoming.get(9)) {
        struct.cyl_params = new CylParams();
        struct.cyl_params.read(iprot);
        struct.setCyl_paramsIsSet(true);
      }
      if (incoming.get(10)) {
        struct.threepanel_params = new ThreePanelParams();
        struct.threepanel_params.read(iprot);
        struct.setThreepanel_paramsIsSet(true);
      }
      if (incoming.get(11)) {
        struct.max_out_width = iprot.readI32();
        struct.setMax_out_widthIsSet(true);
      }
      if (incoming.get(12)) {
        struct.max_out_height = iprot.readI32();
        struct.setMax_out_heightIsSet(true);
      }
      if (incoming.get(13)) {
        struct.dewarp_alignment = iprot.readI32();
        struct.setDewarp_alignmentIsSet(true);
      }
      if (incoming.get(14)) {
        struct.in_type = com.ralrotor.firemarshal.thrift.generated.mapd.InputProjection.findByValue(iprot.readI32());
        struct.setIn_typeIsSet(true);
      }
      if (incoming.get(15)) {
        struct.in_width = iprot.readI32();
        struct.setIn_widthIsSet(true);
      }
      if (incoming.get(16)) {
        struct.in_height = iprot.readI32();
        struct.setIn_heightIsSet(true);
      }
      // Bit 17, the last, means fisheye_params follows. No validate call follows, unlike the
      // standard reader.
      if (incoming.get(17)) {
        struct.fisheye_params = new FisheyeParams();
        struct.fisheye_params.read(iprot);
        struct.setFisheye_paramsIsSet(true);
      }
    }
  }

}
