/*
 * Lists users from the User node that a subclass's query matches against the text the hosting
 * SearchActivity supplies. onActivityCreated reads that text, builds the query, and runs one read
 * that shows a "no result" view when nothing matches. It then attaches a FirebaseRecyclerAdapter
 * in which each row opens ProfileActivity for that user. Every holder the adapter binds is
 * remembered, so onDestroy can call cleanup on each one and on the adapter.
 */
package com.gardalia.bamsemi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.gardalia.bamsemi.ProfileActivity;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.SearchActivity;
import com.gardalia.bamsemi.model.User;
import com.gardalia.bamsemi.viewholder.UserViewHolder;

import java.util.HashSet;
import java.util.Set;

public abstract class SearchFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private FirebaseRecyclerAdapter<User, UserViewHolder> mUserAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private DatabaseReference mDatabase;
    private Query userQuery;
    private FirebaseAuth mAuth;
    private TextView mNoResult;



    private String userUsername;
    // Every row bound, so their listeners stop with the fragment.
    private final Set<UserViewHolder> mUserHolders = new HashSet<>();

    public SearchFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        mRecyclerView = rootView.findViewById(R.id.fragment_search_recycler_view);
        mNoResult = rootView.findViewById(R.id.fragment_search_no_result);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.keepSynced(true);

        mAuth = FirebaseAuth.getInstance();
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // measuring itself again on updates.
        mRecyclerView.setHasFixedSize(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        // The fragment must be hosted by SearchActivity; with any other host this cast throws
        // ClassCastException.
        SearchActivity searchActivity = (SearchActivity) getActivity();
        userUsername = searchActivity.getInput();

        // The search text is passed unchanged to the subclass, which builds the query under the
        // User node.
        userQuery = getQuery(mDatabase.child("User"), userUsername);
        userQuery.keepSynced(true);

        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The view is only ever made visible here, after one read; later data changes do
                // not hide it again.
                if(dataSnapshot.getChildrenCount() == 0) {
                    mNoResult.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        // The adapter runs over the same query as the empty check, so both see the same result
        // set.
        mUserAdapter = new FirebaseRecyclerAdapter<User, UserViewHolder>(User.class, R.layout.fragment_search_item,
                UserViewHolder.class, userQuery) {
            @Override
            protected void populateViewHolder(UserViewHolder viewHolder, final User model,
                                              final int position) {
                // A set keeps each holder once, although RecyclerView binds the same holder many
                // times as rows are reused.
                mUserHolders.add(viewHolder);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        i.putExtra("userUid", model.uid);
                        startActivity(i);
                    }
                });
                viewHolder.bindToUser(model, getContext());
            }
        };




        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mUserAdapter);



    }

    /**
     * Subclasses decide how the search text filters and orders the User children.
     */
    public abstract Query getQuery (DatabaseReference mRef, String userUsername);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mUserAdapter is assigned in onActivityCreated, so this expects that step to have run
        // before the fragment is destroyed.
        mUserAdapter.cleanup();
        for (UserViewHolder holder : mUserHolders) {
            holder.cleanup();
        }
    }
}
