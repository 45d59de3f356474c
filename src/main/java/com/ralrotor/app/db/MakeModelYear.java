package com.ralrotor.app.db;

/**
 * Plain holder for a make name, a model name and a model year, as ModelDao's makeModelYearMapper
 * fills it; all stay null or 0 until set.
 */
public class MakeModelYear {

    private String make;
    private String model;
    private long year;

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public long getYear() {
        return year;
    }
}
