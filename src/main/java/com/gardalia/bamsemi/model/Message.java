/*
 * Holds one message: a uid, username and profile image, the message text, a photo and a
 * compressedPhoto, a timeStamp map and the messageKey. The empty constructor leaves every string
 * null and timeStamp an empty map, and the full one sets all fields in declaration order.
 */
package com.gardalia.bamsemi.model;

import java.util.HashMap;

public class Message {
    public String uid;
    public String username;
    public String profileImage;

    public String message;
    public String photo;
    public String compressedPhoto;

    public HashMap<String, Object> timeStamp = new HashMap<>();
    public String messageKey;

    public Message() {
    }

    public Message(String uid, String username, String profileImage,
                   String message,
                   String photo, String compressedPhoto,
                   HashMap<String, Object> timeStamp,
                   String messageKey) {
        this.uid = uid;
        this.username = username;
        this.profileImage = profileImage;

        this.message = message;
        this.photo = photo;
        this.compressedPhoto = compressedPhoto;

        this.timeStamp = timeStamp;
        this.messageKey = messageKey;
    }
}
