/*
 * Holds one user record as nine public string fields, which the full constructor fills in
 * declaration order. The view holders read a user's thumbImage and status straight from the User
 * node under the uid rather than through this class.
 */
package com.gardalia.bamsemi.model;

public class User {
    public String uid;
    public String email;
    public String password;
    public String username;
    public String timeRegistered;
    public String deviceToken;
    public String profileImage;
    public String thumbImage;
    public String status;

    public User() {
    }

    public User(String uid, String email, String password, String username, String timeRegistered, String deviceToken,
                String profileImage, String thumbImage, String status) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.username = username;
        this.timeRegistered = timeRegistered;
        this.deviceToken = deviceToken;
        this.profileImage = profileImage;
        this.thumbImage = thumbImage;
        this.status = status;
    }
}
