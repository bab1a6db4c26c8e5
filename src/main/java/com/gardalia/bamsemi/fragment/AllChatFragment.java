/*
 * Supplies ChatFragment with the current user's chat entries, sorted ascending by each entry's
 * lastEntered child.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllChatFragment extends ChatFragment {
    public AllChatFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference.orderByChild("lastEntered");
    }
}
