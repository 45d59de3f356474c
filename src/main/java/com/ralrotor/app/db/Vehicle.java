package com.ralrotor.app.db;

import java.io.Serializable;

/**
 * A vehicle to which the scanner has been associated, including add'l details like nickname.
 */
public class Vehicle implements Serializable {

    public static final String TABLE_NAME = "VehicleTable";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_HUB = "hub";

    public static final String COLUMN_MAKE = "make";

    public static final String COLUMN_MODEL = "model";

    public static final String COLUMN_YEAR = "year";

    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_DATE = "date";

    public static final String COLUMN_USER = "user";

    public static final String COLUMN_PASSWORD = "password";


    public static final String ADMIN = "ADMIN";
    public static final String GUEST = "GUEST";

    long id;

    /** the ID for this vehicle's hub.*/
    String hub;

    String make;

    String model;

    String year;

    /** A custom label provided by the user*/
    String name;

    /** Timestamp of entrys creation.*/
    long date;

    /** either value of GUEST, ADMIN or the custom user name provided used by user login*/
    String user;

    /** the value of custom password provided by user for veh. protection*/
    String password;

    public Vehicle() {}

    public Vehicle(Vehicle copy) {
        this.id = copy.id;
        this.hub = copy.hub;
        this.make = copy.make;
        this.model = copy.model;
        this.year = copy.year;
        this.name = copy.name;
        this.date = copy.date;
        this.user = copy.user;
        this.password = copy.password;
    }

    public Vehicle(String hub, String make, String model, String year, String label, long date, String userLogin, String userPassword) {
        this.hub = hub;
        this.make = make;
        this.model = model;
        this.year = year;
        this.name = label;
        this.date = date;
        this.user = userLogin;
        this.password = userPassword;
    }

    public long getId() {
        return id;
    }

    public String getHubBeaconUuid() {
        return hub;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getYear() {
        return year;
    }

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }


    public void setName(String label) {
        this.name = label;
    }
    public void setMake(String make) {
        this.make = make;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public void setYear(String year) {
        this.year = year;
    }

}
