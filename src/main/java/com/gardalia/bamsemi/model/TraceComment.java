/*
 * Holds one comment on a trace: uid, username, body, a time string and a timeStamp map.
 * TraceCommentViewHolder shows the comment's age from the timeStamp stored in the database, not
 * from time.
 */
package com.gardalia.bamsemi.model;

import java.util.HashMap;

public class TraceComment {

    public String uid;
    public String username;

    public String body;
    public String time;

    public HashMap<String, Object> timeStamp = new HashMap<>();

    public TraceComment() {
    }

    public TraceComment(String uid, String username, String body, String time, HashMap<String, Object> timeStamp) {
        this.uid = uid;
        this.username = username;

        this.body = body;
        this.time = time;

        this.timeStamp = timeStamp;
    }
}
