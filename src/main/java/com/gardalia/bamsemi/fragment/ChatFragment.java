/*
 * Lists the signed-in user's chats from Chat/<uid> in a RecyclerView and shows how many there are.
 * onCreateView runs first: it finds the views, takes the database root and reads the current uid,
 * and the count listener and the subclass query in onActivityCreated both depend on these. Tapping
 * a row opens ChatActivity with that chat's uid and username. onDestroy detaches the count
 * listener, the adapter and every row holder that was bound.
 */
package com.gardalia.bamsemi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.gardalia.bamsemi.ChatActivity;
import com.gardalia.bamsemi.R;
import com.gardalia.bamsemi.model.Chat;
import com.gardalia.bamsemi.viewholder.ChatViewHolder;

import java.util.HashSet;
import java.util.Set;

public abstract class ChatFragment extends Fragment{
    /**
     * Receives the Chat/<uid> reference and returns the query that both keepSynced and the adapter
     * use, so the subclass alone decides ordering and filtering.
     */
    public abstract Query getQuery(DatabaseReference databaseReference);

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseRecyclerAdapter<Chat, ChatViewHolder> mChatAdapter;

    private DatabaseReference mDatabase;
    private Query chatQuery;

    private FirebaseAuth mAuth;

    private String myUid;

    private TextView mChatCount;

    private long chatCount;
    // Every row bound, so their listeners stop with the fragment.
    private final Set<ChatViewHolder> mChatHolders = new HashSet<>();
    /**
     * Holds the single root listener so onDestroy can remove exactly the one added in
     * onActivityCreated.
     */
    private ValueEventListener mChatCountListener;

    public ChatFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        mRecyclerView = rootView.findViewById(R.id.fragment_chat_recycler_view);
        mChatCount = rootView.findViewById(R.id.fragment_chat_chat_count);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // keepSynced on the root keeps the whole database cached locally and up to date, not just
        // this user's chats.
        mDatabase.keepSynced(true);
        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when no one is signed in, so this line throws in that case;
        // every path built later uses this uid.
        myUid = mAuth.getCurrentUser().getUid();

        mRecyclerView.setHasFixedSize(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listens on the whole database root, so any change anywhere recomputes the chat count and
        // downloads the full tree, until the fragment is destroyed.
        mChatCountListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counts the direct children of Chat/<uid>, for example 3 for three chat partners;
                // a missing node gives 0.
                chatCount = dataSnapshot.child("Chat")
                        .child(myUid)
                        .getChildrenCount();
                mChatCount.setText(""+chatCount);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // With reverse layout and stack-from-end, the query's last child is drawn at the top, so
        // the largest sort value comes first.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setReverseLayout(true);
        mLinearLayoutManager.setStackFromEnd(true);

        // Chat/<uid> holds one child per conversation of the current user; ordering comes from the
        // subclass query.
        chatQuery = getQuery(mDatabase.child("Chat")
                .child(myUid));
        chatQuery.keepSynced(true);

        mChatAdapter = new FirebaseRecyclerAdapter<Chat, ChatViewHolder>(Chat.class, R.layout.fragment_chat_item, ChatViewHolder.class, chatQuery) {
            @Override
            protected void populateViewHolder(ChatViewHolder viewHolder, final Chat model, int position) {
                // Holders are reused as rows scroll, so populateViewHolder can see the same one
                // many times; the Set records each only once for cleanup.
                mChatHolders.add(viewHolder);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The model is final, so the click sends the uid and username that were
                        // bound to this row at the time.
                        Intent i = new Intent(getActivity(), ChatActivity.class);
                        i.putExtra("userUid", model.uid);
                        i.putExtra("userUsername", model.username);
                        startActivity(i);
                    }
                });
                viewHolder.bindToChat(model, getContext());
            }
        };

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mChatAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onActivityCreated has run, since that is where the listener and the adapter are
        // created; the adapter's cleanup stops its query listener, then each holder stops its own
        // listeners.
        mDatabase.removeEventListener(mChatCountListener);
        mChatAdapter.cleanup();
        for (ChatViewHolder holder : mChatHolders) {
            holder.cleanup();
        }
    }
}
