/*
 * Holds a uid and username with a text and a latitude/longitude pair; under the empty constructor
 * both coordinates stay 0.0 and the strings stay null until set.
 */
package com.gardalia.bamsemi.model;

public class Local {
    public String uid;
    public String username;

    public String text;
    public double latitude;
    public double longitude;

    public Local() {
    }

    public Local(String uid,
                 String username,
                 String text,
                 double latitude,
                 double longitude) {
        this.uid = uid;
        this.username = username;

        this.text = text;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
