/*
 * Supplies TraceCommentFragment with the passed reference unchanged; traceUid plays no part, so
 * every child of that reference is listed.
 */
package com.gardalia.bamsemi.fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AllTraceCommentFragment extends TraceCommentFragment {
    public AllTraceCommentFragment() {}

    @Override
    public Query getQuery(DatabaseReference databaseReference, String traceUid) {
        return databaseReference;
    }
}
