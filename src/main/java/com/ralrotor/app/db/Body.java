/*
 * Holds one row of the body table: a model id, a body type and four dimensions. The fields are
 * package-private so a mapper can fill them after the no-argument constructor. Only getters are
 * public, so code outside this package can only read a Body.
 */
package com.ralrotor.app.db;

/**
 * Body table class.
 */
public class Body {
    public static final String TABLE_NAME = "body";

    public static final String COLUMN_WHEELBASE = "wheelbase";
    long wheelbase;

    public static final String COLUMN_LENGTH = "length";
    long length;

    public static final String COLUMN_WIDTH = "width";
    long width;

    public static final String COLUMN_MODEL_ID = "model_id";
    long model_id;

    public static final String COLUMN_TYPE = "type";
    String type;

    public static final String COLUMN_HEIGHT = "height";
    long height;

    /**
     * Leaves every number at 0 and type at null until a mapper fills the fields.
     */
    public Body() { }

    /**
     * The parameter order here differs from the field order, so callers must pass length, width,
     * height, then wheelbase.
     */
    public Body(long model_id, String type, long length, long width, long height, long wheelbase) {
        this.model_id = model_id;
        this.type = type;
        this.length = length;
        this.width = width;
        this.height = height;
        this.wheelbase = wheelbase;
    }

    public long getModel_id() {
        return model_id;
    }

    public String getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public long getWheelbase() {
        return wheelbase;
    }
}
