/*
 * Holds one row of the drivetrain table: the engine, power, transmission, fuel and range figures
 * for a model. The fields are package-private so code in this package can fill them directly after
 * the no-argument constructor. Only getters are public, so code outside this package can only read
 * a Drivetrain. Each COLUMN_ constant gives the exact SQL column name for its field.
 */
package com.ralrotor.app.db;

/**
 * Drivetrain table class.
 */
public class Drivetrain {
    public static final String TABLE_NAME = "drivetrain";

    public static final String COLUMN_MODEL_ID = "model_id";
    /**
     * model_id links this row to a model, the same way Body does.
     */
    long model_id;

    public static final String COLUMN_ENGINE_SIZE = "engine_size";
    /**
     * engine_size, fuel_capacity and both ranges are doubles and can hold fractions. The power,
     * torque and mpg figures are longs and hold only whole numbers.
     */
    double engine_size;

    public static final String COLUMN_ENGINE_TYPE = "engine_type";
    String engine_type;

    public static final String COLUMN_HORSEPOWER = "horsepower";
    long horsepower;

    /**
     * The two RPM columns use camelCase names while the others use snake_case, so queries should
     * use these constants instead of guessing the names.
     */
    public static final String COLUMN_HORSEPOWER_RPM = "horsepowerRPM";
    long horsepowerRPM;

    public static final String COLUMN_TORQUE = "torque";
    long torque;

    public static final String COLUMN_TORQUE_RPM = "torqueRPM";
    long torqueRPM;

    public static final String COLUMN_DRIVE_TYPE = "drive_type";
    String drive_type;

    public static final String COLUMN_TRANSMISSION = "transmission";
    String transmission;

    public static final String COLUMN_FUEL = "fuel";
    String fuel;

    public static final String COLUMN_MPG_CITY = "mpg_city";
    /**
     * mpg_city and mpg_hwy are longs, so any fraction is lost before it reaches this object.
     */
    long mpg_city;

    public static final String COLUMN_MPG_HWY = "mpg_hwy";
    long mpg_hwy;

    public static final String COLUMN_FUEL_CAPACITY = "fuel_capacity";
    double fuel_capacity;

    public static final String COLUMN_RANGE_CITY = "range_city";
    double range_city;

    public static final String COLUMN_RANGE_HWY = "range_hwy";
    double range_hwy;

    /**
     * Leaves every number at 0 and every string at null until the fields are filled.
     */
    public Drivetrain() { }

    /**
     * There are fifteen positional parameters, several of them adjacent longs or doubles. Swapping
     * two of them, such as horsepower and torque, still compiles but stores wrong values.
     */
    public Drivetrain(long model_id, double engine_size, String engine_type, long horsepower, long horsepowerRPM, long torque, long torqueRPM, String drive_type, String transmission, String fuel, long mpg_city, long mpg_hwy, double fuel_capacity, double range_city, double range_hwy) {
        this.model_id = model_id;
        this.engine_size = engine_size;
        this.engine_type = engine_type;
        this.horsepower = horsepower;
        this.horsepowerRPM = horsepowerRPM;
        this.torque = torque;
        this.torqueRPM = torqueRPM;
        this.drive_type = drive_type;
        this.transmission = transmission;
        this.fuel = fuel;
        this.mpg_city = mpg_city;
        this.mpg_hwy = mpg_hwy;
        this.fuel_capacity = fuel_capacity;
        this.range_city = range_city;
        this.range_hwy = range_hwy;
    }

    public long getModel_id() {
        return model_id;
    }

    public double getEngine_size() {
        return engine_size;
    }

    public String getEngine_type() {
        return engine_type;
    }

    public long getHorsepower() {
        return horsepower;
    }

    public long getHorsepowerRPM() {
        return horsepowerRPM;
    }

    public long getTorque() {
        return torque;
    }

    public long getTorqueRPM() {
        return torqueRPM;
    }

    public String getDrive_type() {
        return drive_type;
    }

    public String getTransmission() {
        return transmission;
    }

    public String getFuel() {
        return fuel;
    }

    public long getMpg_city() {
        return mpg_city;
    }

    public long getMpg_hwy() {
        return mpg_hwy;
    }

    public double getFuel_capacity() {
        return fuel_capacity;
    }

    public double getRange_city() {
        return range_city;
    }

    public double getRange_hwy() {
        return range_hwy;
    }
}
