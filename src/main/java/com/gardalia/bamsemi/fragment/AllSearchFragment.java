/*
 * Supplies SearchFragment with a query that matches only children whose username child equals the
 * given text exactly, so a partial name matches nothing.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllSearchFragment extends SearchFragment {
    public AllSearchFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference, String username) {
        return databaseReference.orderByChild("username")
                .equalTo(username);
    }
}
