/*
 * Gives FriendFragment its queries: the friend and request lists use the passed reference
 * unfiltered, while the self list keeps only User entries whose uid child equals the given uid.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllFriendFragment extends FriendFragment{
    public AllFriendFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference;
    }

    @Override
    public Query getQueryMe(DatabaseReference databaseReference, String uid) {
        return databaseReference.orderByChild("uid")
                .equalTo(uid);
    }
}
