/*
 * Holds one make name and its image, filled by the grouped name-and-image query in MakeDao; both
 * fields stay null until set.
 */
package com.ralrotor.app.db;

public class MakeNameImage {

    private String make_name;
    private String make_image;

    public String getMake_name() {
        return this.make_name;
    }

    public void setMake_name(String make_name) {
        this.make_name      = make_name;
    }

    public String getMake_image() {
        return this.make_image;
    }

    public void setMake_image(String make_image) {
        this.make_image      = make_image;
    }
}
