/*
 * One row of the rsm table, with the table and column names that RsmMapper reads by.
 */
package com.ralrotor.app.db;

public class Rsm {
  public static final String TABLE_NAME = "rsm";
  public static final String COLUMN_OFFSET = "offset";
  public static final String COLUMN_ANGLE = "angle";
  public static final String COLUMN_MODEL_ID = "model_id";
  public static final String COLUMN_HEIGHT = "height";
  long offset;
  double angle;
  long model_id;
  long height;

  /**
   * The parameter order is model_id, angle, height, offset, unlike the field order above, so
   * positional calls must follow this signature.
   */
  public Rsm(long model_id, double angle, long height, long offset) {
    this.model_id = model_id;
    this.angle = angle;
    this.height = height;
    this.offset = offset;
  }

  public Rsm() {
  }

  public long getModel_id() {
    return model_id;
  }

  public double getAngle() {
    return angle;
  }

  public long getHeight() {
    return height;
  }

  public long getOffset() {
    return offset;
  }
}
