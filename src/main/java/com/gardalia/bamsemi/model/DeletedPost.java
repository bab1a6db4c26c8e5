/*
 * Holds a deleted post as public fields and can flatten them into a map; the posting and deletion
 * times are plain strings, kept apart from the timeStamp map.
 */
package com.gardalia.bamsemi.model;

import java.util.HashMap;
import java.util.Map;

public class DeletedPost {
    public String uid;
    public String title;
    public String description;
    public String timePosted;
    public String timeDeleted;

    /**
     * Starts empty; the full constructor swaps in the caller's map, which may be null.
     */
    public HashMap<String, Object> timeStamp = new HashMap<>();
    public String username;

    public DeletedPost() {
    }

    public DeletedPost(String uid,
                       String title, String description,
                       String timePosted, String timeDeleted,
                       HashMap<String, Object> timeStamp,
                       String username) {
        this.uid = uid;
        this.title = title;
        this.description = description;
        this.timePosted = timePosted;
        this.timeDeleted = timeDeleted;
        this.timeStamp = timeStamp;
        this.username = username;
    }

    /**
     * Returns a new map keyed by the exact field names, with null fields included as null values;
     * timeStamp goes in as the same map object the post holds.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("title", title);
        result.put("description", description);
        result.put("timePosted", timePosted);
        result.put("timeDeleted", timeDeleted);
        result.put("timeStamp", timeStamp);
        result.put("username", username);

        return result;
    }
}
