/*
 * Supplies TraceFriendFragment with the last 30 children of the AllTrace node under the passed
 * reference, ordered by key.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllTraceFriendFragment extends TraceFriendFragment {
    public AllTraceFriendFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference.child("AllTrace")
                .limitToLast(30);
    }
}
