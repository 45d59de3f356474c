package com.ralrotor.app.ota;

import com.google.gson.annotations.SerializedName;
import com.ralrotor.firemarshal.hub.OtaBuild;

import java.util.ArrayList;

/**
 * Gson model of the answer to GET /builds: the builds the server offers.
 */
public class OtaResponse {

    @SerializedName("builds")
    private ArrayList<OtaBuild> builds;

    public ArrayList<OtaBuild> getBuilds() {
        return builds;
    }
}
