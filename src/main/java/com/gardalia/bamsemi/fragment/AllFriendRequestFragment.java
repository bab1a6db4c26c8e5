/*
 * Supplies FriendRequestFragment with the passed reference itself as its query, so every child
 * under it is listed unfiltered.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllFriendRequestFragment extends FriendRequestFragment{
    public AllFriendRequestFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference;
    }
}
