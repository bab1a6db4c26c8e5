/*
 * Pairs a uid and username with the time the request was made, which is kept as a string rather
 * than a number.
 */
package com.gardalia.bamsemi.model;

public class FriendRequest {

    public String uid;
    public String username;

    public String timeRequested;

    public FriendRequest() {
    }

    public FriendRequest(String uid, String username, String timeRequested) {
        this.uid = uid;
        this.username = username;

        this.timeRequested = timeRequested;
    }
}
