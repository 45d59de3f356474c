/*
 * Defines a configuration record with an identifier, two priority levels, a thread-inclusion flag
 * and a persistence setting, and converts it to and from Apache Thrift protocols. Presence is
 * tracked per field: the string and the three enum fields count as set when non-null, while the
 * boolean flag keeps its own bit in a one-byte bitfield. The read and write methods look up one of
 * two serialization schemes by the protocol's scheme class: a tagged, field-by-field standard form
 * or a compact tuple form. Equality, hashing, ordering and string output all follow the same
 * presence rules, and Java serialization is routed through the compact protocol.
 */
package com.ralrotor.firemarshal.thrift.generated.escargot;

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

public class IdentConfig implements org.apache.thrift.TBase<IdentConfig, IdentConfig._Fields>, java.io.Serializable, Cloneable, Comparable<IdentConfig> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("IdentConfig");

  /**
   * Field ids 1 to 5 here must match the ids in _Fields and the cases in the standard scheme's
   * read switch, or fields will be skipped or misread.
   */
  private static final org.apache.thrift.protocol.TField IDENT_FIELD_DESC = new org.apache.thrift.protocol.TField("ident", org.apache.thrift.protocol.TType.STRING, (short)1);
  private static final org.apache.thrift.protocol.TField LOG_PRIORITY_FIELD_DESC = new org.apache.thrift.protocol.TField("logPriority", org.apache.thrift.protocol.TType.I32, (short)2);
  private static final org.apache.thrift.protocol.TField INCLUDE_THREAD_FIELD_DESC = new org.apache.thrift.protocol.TField("includeThread", org.apache.thrift.protocol.TType.BOOL, (short)3);
  private static final org.apache.thrift.protocol.TField WATCH_PRIORITY_FIELD_DESC = new org.apache.thrift.protocol.TField("watchPriority", org.apache.thrift.protocol.TType.I32, (short)4);
  private static final org.apache.thrift.protocol.TField PERSIST_FIELD_DESC = new org.apache.thrift.protocol.TField("persist", org.apache.thrift.protocol.TType.I32, (short)5);

  /**
   * Filled once in the static block below with exactly two entries; read and write use the
   * protocol's getScheme() as the key, so a protocol reporting any other scheme class finds no
   * factory.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new IdentConfigStandardSchemeFactory());
    schemes.put(TupleScheme.class, new IdentConfigTupleSchemeFactory());
  }

  /**
   * Presence of this field is the same as being non-null; there is no separate flag for it.
   */
  public String ident;
  /**
   * 
   * @see Priority
   */
  public Priority logPriority; // optional
  /**
   * A primitive cannot be null, so whether this field is set lives in bit 0 of __isset_bitfield,
   * not in its value; a stored false may be either set or unset.
   */
  public boolean includeThread; // optional
  /**
   * 
   * @see Priority
   */
  public Priority watchPriority; // optional
  /**
   * 
   * @see IdentSettingPersist
   */
  public IdentSettingPersist persist; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant pairs the numeric wire id with the name used in byName, metadata and toString
     * output.
     */
    IDENT((short)1, "ident"),
    /**
     * 
     * @see Priority
     */
    LOG_PRIORITY((short)2, "logPriority"),
    INCLUDE_THREAD((short)3, "includeThread"),
    /**
     * 
     * @see Priority
     */
    WATCH_PRIORITY((short)4, "watchPriority"),
    /**
     * 
     * @see IdentSettingPersist
     */
    PERSIST((short)5, "persist");

    /**
     * Filled from every constant in the static block below, so findByName covers the same five
     * fields as findByThriftId.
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
      // Unknown ids return null rather than throwing, which lets fieldForId callers treat
      // unrecognized fields as absent.
      switch(fieldId) {
        case 1: // IDENT
          return IDENT;
        case 2: // LOG_PRIORITY
          return LOG_PRIORITY;
        case 3: // INCLUDE_THREAD
          return INCLUDE_THREAD;
        case 4: // WATCH_PRIORITY
          return WATCH_PRIORITY;
        case 5: // PERSIST
          return PERSIST;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null from findByThriftId into an exception that names the missing id.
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
  private static final int __INCLUDETHREAD_ISSET_ID = 0;
  /**
   * Only bit 0 (__INCLUDETHREAD_ISSET_ID) is used; the other fields need no bit because null
   * already marks them as unset.
   */
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.LOG_PRIORITY,_Fields.INCLUDE_THREAD,_Fields.WATCH_PRIORITY,_Fields.PERSIST};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // ident is DEFAULT while the other four are OPTIONAL; the three enum entries record their enum
    // type names alongside TType.ENUM.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.IDENT, new FieldMetaData("ident", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.LOG_PRIORITY, new FieldMetaData("logPriority", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.ENUM, "PriorityType")));
    tmpMap.put(_Fields.INCLUDE_THREAD, new FieldMetaData("includeThread", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    tmpMap.put(_Fields.WATCH_PRIORITY, new FieldMetaData("watchPriority", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.ENUM, "PriorityType")));
    tmpMap.put(_Fields.PERSIST, new FieldMetaData("persist", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.ENUM, "IdentSettingPersistType")));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the read-only map under this class so metadata lookups keyed by IdentConfig.class
    // find the same entries.
    FieldMetaData.addStructMetaDataMap(IdentConfig.class, metaDataMap);
  }

  /**
   * The three enum defaults are non-null, so a fresh instance already reports logPriority,
   * watchPriority and persist as set; includeThread is stored as false without setting its bit, so
   * isSetIncludeThread() starts out false.
   */
  public IdentConfig() {
  	this.logPriority = Priority.ESC_INFO;

  	this.includeThread = false;

  	this.watchPriority = Priority.ESC_EMERGENCY;

  	this.persist = IdentSettingPersist.DEFAULT_PERSIST;

  }

  public IdentConfig(
    String ident)
  {
    // Calling this() first applies the enum defaults, and then ident is set on top of them.
    this();
    this.ident = ident;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public IdentConfig(IdentConfig other) {
    // The bitfield is copied first, so includeThread's presence carries over even though its value
    // is copied unconditionally below; this constructor does not call this(), so fields unset in
    // other stay null instead of taking the defaults.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetIdent()) {
      this.ident = other.ident;
    }
    if (other.isSetLogPriority()) {
      this.logPriority = other.logPriority;
    }
    this.includeThread = other.includeThread;
    if (other.isSetWatchPriority()) {
      this.watchPriority = other.watchPriority;
    }
    if (other.isSetPersist()) {
      this.persist = other.persist;
    }
  }

  /**
   * Strings and enum constants are assigned by reference, so the copy shares them with the
   * original.
   */
  public IdentConfig deepCopy() {
    return new IdentConfig(this);
  }

  @Override
  public void clear() {
    // ident goes back to null, and the enum fields and includeThread are reassigned the same
    // values the no-argument constructor uses.
    this.ident = null;
  	this.logPriority = Priority.ESC_INFO;

  	this.includeThread = false;

  	this.watchPriority = Priority.ESC_EMERGENCY;

  	this.persist = IdentSettingPersist.DEFAULT_PERSIST;

  }

  public String getIdent() {
    return this.ident;
  }

  /**
   * Returns this so that several setters can be chained on one instance.
   */
  public IdentConfig setIdent(String ident) {
    this.ident = ident;
    return this;
  }

  public void unsetIdent() {
    this.ident = null;
  }

  /** Returns true if field ident is set (has been assigned a value) and false otherwise */
  public boolean isSetIdent() {
    return this.ident != null;
  }

  /**
   * Only false has an effect, and it clears the value; passing true changes nothing, because ident
   * only counts as set once it holds a non-null value.
   */
  public void setIdentIsSet(boolean value) {
    if (!value) {
      this.ident = null;
    }
  }

  /**
   * 
   * @see Priority
   */
  public Priority getLogPriority() {
    return this.logPriority;
  }

  /**
   * 
   * @see Priority
   */
  public IdentConfig setLogPriority(Priority logPriority) {
    this.logPriority = logPriority;
    return this;
  }

  /**
   * Nulling the field is all it takes to unset it, since isSetLogPriority only tests for null.
   */
  public void unsetLogPriority() {
    this.logPriority = null;
  }

  /** Returns true if field logPriority is set (has been assigned a value) and false otherwise */
  public boolean isSetLogPriority() {
    return this.logPriority != null;
  }

  public void setLogPriorityIsSet(boolean value) {
    if (!value) {
      this.logPriority = null;
    }
  }

  public boolean isIncludeThread() {
    return this.includeThread;
  }

  /**
   * Sets the presence bit as well, so after setIncludeThread(false) isSetIncludeThread() returns
   * true and writers send the false value.
   */
  public IdentConfig setIncludeThread(boolean includeThread) {
    this.includeThread = includeThread;
    setIncludeThreadIsSet(true);
    return this;
  }

  public void unsetIncludeThread() {
    // Clears only the presence bit; the stored boolean keeps its value but is no longer written or
    // compared.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __INCLUDETHREAD_ISSET_ID);
  }

  /** Returns true if field includeThread is set (has been assigned a value) and false otherwise */
  public boolean isSetIncludeThread() {
    return EncodingUtils.testBit(__isset_bitfield, __INCLUDETHREAD_ISSET_ID);
  }

  public void setIncludeThreadIsSet(boolean value) {
    // Updates bit 0 to match value, leaving the other bits of the byte unchanged.
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __INCLUDETHREAD_ISSET_ID, value);
  }

  /**
   * 
   * @see Priority
   */
  public Priority getWatchPriority() {
    return this.watchPriority;
  }

  /**
   * 
   * @see Priority
   */
  public IdentConfig setWatchPriority(Priority watchPriority) {
    this.watchPriority = watchPriority;
    return this;
  }

  public void unsetWatchPriority() {
    this.watchPriority = null;
  }

  /** Returns true if field watchPriority is set (has been assigned a value) and false otherwise */
  public boolean isSetWatchPriority() {
    return this.watchPriority != null;
  }

  public void setWatchPriorityIsSet(boolean value) {
    if (!value) {
      this.watchPriority = null;
    }
  }

  /**
   * 
   * @see IdentSettingPersist
   */
  public IdentSettingPersist getPersist() {
    return this.persist;
  }

  /**
   * 
   * @see IdentSettingPersist
   */
  public IdentConfig setPersist(IdentSettingPersist persist) {
    this.persist = persist;
    return this;
  }

  public void unsetPersist() {
    this.persist = null;
  }

  /** Returns true if field persist is set (has been assigned a value) and false otherwise */
  public boolean isSetPersist() {
    return this.persist != null;
  }

  public void setPersistIsSet(boolean value) {
    if (!value) {
      this.persist = null;
    }
  }

  /**
   * A null value unsets the field; otherwise the value is cast to the field's type, so a value of
   * the wrong type throws ClassCastException, and INCLUDE_THREAD unboxes a Boolean and goes
   * through setIncludeThread, which also sets its bit.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case IDENT:
      if (value == null) {
        unsetIdent();
      } else {
        setIdent((String)value);
      }
      break;

    case LOG_PRIORITY:
      if (value == null) {
        unsetLogPriority();
      } else {
        setLogPriority((Priority)value);
      }
      break;

    case INCLUDE_THREAD:
      if (value == null) {
        unsetIncludeThread();
      } else {
        setIncludeThread((Boolean)value);
      }
      break;

    case WATCH_PRIORITY:
      if (value == null) {
        unsetWatchPriority();
      } else {
        setWatchPriority((Priority)value);
      }
      break;

    case PERSIST:
      if (value == null) {
        unsetPersist();
      } else {
        setPersist((IdentSettingPersist)value);
      }
      break;

    }
  }

  /**
   * includeThread is boxed into a Boolean and returned whether or not its bit is set; a null field
   * makes the enum switch throw NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case IDENT:
      return getIdent();

    case LOG_PRIORITY:
      return getLogPriority();

    case INCLUDE_THREAD:
      return Boolean.valueOf(isIncludeThread());

    case WATCH_PRIORITY:
      return getWatchPriority();

    case PERSIST:
      return getPersist();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected before the switch; the IllegalStateException at the end is only
    // reached if a constant matches no case.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case IDENT:
      return isSetIdent();
    case LOG_PRIORITY:
      return isSetLogPriority();
    case INCLUDE_THREAD:
      return isSetIncludeThread();
    case WATCH_PRIORITY:
      return isSetWatchPriority();
    case PERSIST:
      return isSetPersist();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof IdentConfig)
      return this.equals((IdentConfig)that);
    return false;
  }

  /**
   * For each field, an instance with the field set and one without it are unequal; when both have
   * it set, the values are compared, and when neither does, the field is ignored.
   */
  public boolean equals(IdentConfig that) {
    if (that == null)
      return false;

    boolean this_present_ident = true && this.isSetIdent();
    boolean that_present_ident = true && that.isSetIdent();
    if (this_present_ident || that_present_ident) {
      if (!(this_present_ident && that_present_ident))
        return false;
      if (!this.ident.equals(that.ident))
        return false;
    }

    boolean this_present_logPriority = true && this.isSetLogPriority();
    boolean that_present_logPriority = true && that.isSetLogPriority();
    if (this_present_logPriority || that_present_logPriority) {
      if (!(this_present_logPriority && that_present_logPriority))
        return false;
      if (!this.logPriority.equals(that.logPriority))
        return false;
    }

    boolean this_present_includeThread = true && this.isSetIncludeThread();
    boolean that_present_includeThread = true && that.isSetIncludeThread();
    if (this_present_includeThread || that_present_includeThread) {
      if (!(this_present_includeThread && that_present_includeThread))
        return false;
      // Stored values are compared only when both bits are set, so two instances whose
      // includeThread bits are clear are equal here even if one holds true and the other false.
      if (this.includeThread != that.includeThread)
        return false;
    }

    boolean this_present_watchPriority = true && this.isSetWatchPriority();
    boolean that_present_watchPriority = true && that.isSetWatchPriority();
    if (this_present_watchPriority || that_present_watchPriority) {
      if (!(this_present_watchPriority && that_present_watchPriority))
        return false;
      if (!this.watchPriority.equals(that.watchPriority))
        return false;
    }

    boolean this_present_persist = true && this.isSetPersist();
    boolean that_present_persist = true && that.isSetPersist();
    if (this_present_persist || that_present_persist) {
      if (!(this_present_persist && that_present_persist))
        return false;
      if (!this.persist.equals(that.persist))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The hash is built from a presence flag per field plus the value when present, enums through
    // getValue(), so fields that equals ignores also leave the hash unchanged.
    List<Object> list = new ArrayList<Object>();

    boolean present_ident = true && (isSetIdent());
    list.add(present_ident);
    if (present_ident)
      list.add(ident);

    boolean present_logPriority = true && (isSetLogPriority());
    list.add(present_logPriority);
    if (present_logPriority)
      list.add(logPriority.getValue());

    boolean present_includeThread = true && (isSetIncludeThread());
    list.add(present_includeThread);
    if (present_includeThread)
      list.add(includeThread);

    boolean present_watchPriority = true && (isSetWatchPriority());
    list.add(present_watchPriority);
    if (present_watchPriority)
      list.add(watchPriority.getValue());

    boolean present_persist = true && (isSetPersist());
    list.add(present_persist);
    if (present_persist)
      list.add(persist.getValue());

    return list.hashCode();
  }

  @Override
  public int compareTo(IdentConfig other) {
    // Instances of different runtime classes are ordered by class name; a null other throws
    // NullPointerException at getClass().
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so an instance missing a field sorts before one
    // that has it; values are compared only when both have it.
    lastComparison = Boolean.valueOf(isSetIdent()).compareTo(other.isSetIdent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIdent()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.ident, other.ident);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLogPriority()).compareTo(other.isSetLogPriority());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLogPriority()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.logPriority, other.logPriority);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIncludeThread()).compareTo(other.isSetIncludeThread());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIncludeThread()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.includeThread, other.includeThread);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWatchPriority()).compareTo(other.isSetWatchPriority());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWatchPriority()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.watchPriority, other.watchPriority);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPersist()).compareTo(other.isSetPersist());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPersist()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.persist, other.persist);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Dispatches to the standard or tuple scheme chosen by the protocol; write below works the same
   * way.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // ident is always printed, even when null; the other four fields appear only when set.
    StringBuilder sb = new StringBuilder("IdentConfig(");
    boolean first = true;

    sb.append("ident:");
    if (this.ident == null) {
      sb.append("null");
    } else {
      sb.append(this.ident);
    }
    // Because ident is always printed first, every optional field that follows is prefixed with a
    // comma and a space.
    first = false;
    if (isSetLogPriority()) {
      if (!first) sb.append(", ");
      sb.append("logPriority:");
      if (this.logPriority == null) {
        sb.append("null");
      } else {
        sb.append(this.logPriority);
      }
      first = false;
    }
    if (isSetIncludeThread()) {
      if (!first) sb.append(", ");
      sb.append("includeThread:");
      sb.append(this.includeThread);
      first = false;
    }
    if (isSetWatchPriority()) {
      if (!first) sb.append(", ");
      sb.append("watchPriority:");
      if (this.watchPriority == null) {
        sb.append("null");
      } else {
        sb.append(this.watchPriority);
      }
      first = false;
    }
    if (isSetPersist()) {
      if (!first) sb.append(", ");
      sb.append("persist:");
      if (this.persist == null) {
        sb.append("null");
      } else {
        sb.append(this.persist);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Has no checks, so both schemes accept any combination of set and unset fields.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization writes the struct in compact protocol form straight onto the object stream,
   * and any TException is wrapped in an IOException.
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
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      // The enum fields are not given their defaults on this path, so any of them missing from the
      // stream stays null.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class IdentConfigStandardSchemeFactory implements SchemeFactory {
    public IdentConfigStandardScheme getScheme() {
      return new IdentConfigStandardScheme();
    }
  }

  private static class IdentConfigStandardScheme extends StandardScheme<IdentConfig> {

    /**
     * Reads field headers until STOP, assigning each recognized id whose wire type matches; fields
     * absent from the input keep whatever values the struct already held.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, IdentConfig struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // IDENT
            // A field with a known id but an unexpected wire type is skipped rather than failing
            // the read.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.ident = iprot.readString();
              struct.setIdentIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // LOG_PRIORITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.logPriority = Priority.findByValue(iprot.readI32());
              struct.setLogPriorityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // INCLUDE_THREAD
            if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
              struct.includeThread = iprot.readBool();
              struct.setIncludeThreadIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // WATCH_PRIORITY
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.watchPriority = Priority.findByValue(iprot.readI32());
              struct.setWatchPriorityIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // PERSIST
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.persist = IdentSettingPersist.findByValue(iprot.readI32());
              struct.setPersistIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown field ids are skipped, so input carrying extra fields still reads.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after the whole struct has been consumed, so it sees the final field values.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, IdentConfig struct) throws org.apache.thrift.TException {
      // Field order on the wire is the id order 1 to 5, and each field is preceded by its
      // descriptor.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // ident is written whenever it is non-null.
      if (struct.ident != null) {
        oprot.writeFieldBegin(IDENT_FIELD_DESC);
        oprot.writeString(struct.ident);
        oprot.writeFieldEnd();
      }
      // For enum fields the null check and the set check test the same thing; a field is written
      // only when it holds a value.
      if (struct.logPriority != null) {
        if (struct.isSetLogPriority()) {
          oprot.writeFieldBegin(LOG_PRIORITY_FIELD_DESC);
          oprot.writeI32(struct.logPriority.getValue());
          oprot.writeFieldEnd();
        }
      }
      // Written only when its bit is set, so a default instance writes no includeThread entry.
      if (struct.isSetIncludeThread()) {
        oprot.writeFieldBegin(INCLUDE_THREAD_FIELD_DESC);
        oprot.writeBool(struct.includeThread);
        oprot.writeFieldEnd();
      }
      if (struct.watchPriority != null) {
        if (struct.isSetWatchPriority()) {
          oprot.writeFieldBegin(WATCH_PRIORITY_FIELD_DESC);
          oprot.writeI32(struct.watchPriority.getValue());
          oprot.writeFieldEnd();
        }
      }
      if (struct.persist != null) {
        if (struct.isSetPersist()) {
          oprot.writeFieldBegin(PERSIST_FIELD_DESC);
          oprot.writeI32(struct.persist.getValue());
          oprot.writeFieldEnd();
        }
      }
      // The stop marker ends the field list; this is the STOP that the read loop waits for.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class IdentConfigTupleSchemeFactory implements SchemeFactory {
    public IdentConfigTupleScheme getScheme() {
      return new IdentConfigTupleScheme();
    }
  }

  private static class IdentConfigTupleScheme extends TupleScheme<IdentConfig> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, IdentConfig struct) throws org.apache.thrift.TException {
      // The cast assumes the tuple scheme is only used with a TTupleProtocol, which writeBitSet
      // requires.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetIdent()) {
        optionals.set(0);
      }
      if (struct.isSetLogPriority()) {
        optionals.set(1);
      }
      if (struct.isSetIncludeThread()) {
        optionals.set(2);
      }
      if (struct.isSetWatchPriority()) {
        optionals.set(3);
      }
      if (struct.isSetPersist()) {
        optionals.set(4);
      }
      // One bit per field in id order, for example ident and includeThread set gives bits 0 and 2,
      // followed by a string and then a boolean.
      oprot.writeBitSet(optionals, 5);
      // Values carry no field headers, so they must follow the same order as the bits, and the
      // reader must use this exact layout.
      if (struct.isSetIdent()) {
        oprot.writeString(struct.ident);
      }
      if (struct.isSetLogPriority()) {
        oprot.writeI32(struct.logPriority.getValue());
      }
      if (struct.isSetIncludeThread()) {
        oprot.writeBool(struct.includeThread);
      }
      if (struct.isSetWatchPriority()) {
        oprot.writeI32(struct.watchPriority.getValue());
      }
      if (struct.isSetPersist()) {
        oprot.writeI32(struct.persist.getValue());
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, IdentConfig struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the five-bit presence mask that write produced and then consumes values in the same
      // order; fields whose bit is clear keep their current values.
      BitSet incoming = iprot.readBitSet(5);
      if (incoming.get(0)) {
        struct.ident = iprot.readString();
        struct.setIdentIsSet(true);
      }
      if (incoming.get(1)) {
        struct.logPriority = Priority.findByValue(iprot.readI32());
        struct.setLogPriorityIsSet(true);
      }
      if (incoming.get(2)) {
        struct.includeThread = iprot.readBool();
        struct.setIncludeThreadIsSet(true);
      }
      if (incoming.get(3)) {
        struct.watchPriority = Priority.findByValue(iprot.readI32());
        struct.setWatchPriorityIsSet(true);
      }
      if (incoming.get(4)) {
        struct.persist = IdentSettingPersist.findByValue(iprot.readI32());
        struct.setPersistIsSet(true);
      }
    }
  }

}
