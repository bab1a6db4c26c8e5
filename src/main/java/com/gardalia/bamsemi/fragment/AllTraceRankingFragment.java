/*
 * Supplies RankingFragment with the ten AllPublicTrace entries that have the highest likeCount,
 * delivered in ascending likeCount order.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllTraceRankingFragment extends RankingFragment {
    public AllTraceRankingFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference.child("AllPublicTrace")
                .orderByChild("likeCount")
                .limitToLast(10);
    }
}
