/*
 * Carries one chat entry: a uid and username plus a timeStamp map, which starts empty and is
 * replaced wholesale by the full constructor.
 */
package com.gardalia.bamsemi.model;

import java.util.HashMap;

public class Chat {

    public String uid;
    public String username;

    public HashMap<String, Object> timeStamp = new HashMap<>();

    public Chat() {
    }

    public Chat(String uid, String username, HashMap<String, Object> timeStamp) {
        this.uid = uid;
        this.username = username;

        this.timeStamp = timeStamp;
    }
}
