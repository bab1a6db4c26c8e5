/*
 * Pairs a friend's uid and username with the time they became friends, which is kept as a string
 * rather than a number.
 */
package com.gardalia.bamsemi.model;

public class Friend {

    public String uid;
    public String username;

    public String timeBecameFriend;

    public Friend() {
    }

    public Friend(String uid, String username, String timeBecameFriend) {
        this.uid = uid;
        this.username = username;

        this.timeBecameFriend = timeBecameFriend;
    }
}
