/*
 * Holds one trace with a uid and username, title and description, photo and compressedPhoto, a
 * time string, a latitude/longitude pair, its traceKey, a timeStamp map, a likeCount and a
 * seeLimit string. The full constructor takes these in declaration order. With the empty one,
 * numbers start at 0, strings at null and timeStamp as an empty map.
 */
package com.gardalia.bamsemi.model;

import java.util.HashMap;

public class Trace {
    public String uid;
    public String username;
    public String title;
    public String description;

    public String photo;
    public String compressedPhoto;

    public String time;
    public double latitude;
    public double longitude;

    public String traceKey;
    public HashMap<String, Object> timeStamp = new HashMap<>();

    public long likeCount;
    public String seeLimit;

    public Trace() {
    }

    public Trace(String uid, String username, String title, String description,
                 String photo, String compressedPhoto,
                 String time, double latitude, double longitude,
                 String traceKey, HashMap<String, Object> timeStamp,
                 long likeCount, String seeLimit) {
        this.uid = uid;
        this.username = username;
        this.title = title;
        this.description = description;

        this.photo = photo;
        this.compressedPhoto = compressedPhoto;

        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;

        this.traceKey = traceKey;
        this.timeStamp = timeStamp;

        this.likeCount = likeCount;
        this.seeLimit = seeLimit;
    }
}
