/*
 * Hosts three tabbed trace lists in a pager: popular (AllTraceRankingFragment), new
 * (TraceAllFragment) and friend posts (AllTraceFriendFragment). onCreateView finds the pager and
 * the tab strip, and onActivityCreated then builds the page adapter from string-resource titles
 * and links the tab strip to the pager. The pages are nested fragments, so the child fragment
 * manager owns them.
 */
package com.gardalia.bamsemi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.gardalia.bamsemi.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class EntireTraceFragment extends Fragment {
    private FragmentPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private SmartTabLayout mTabLayout;

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    public EntireTraceFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_entire_trace, container, false);

        mViewPager = rootView.findViewById(R.id.fragment_entire_trace_view_pager);
        mTabLayout = rootView.findViewById(R.id.fragment_entire_trace_tab_layout);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // keepSynced on the root keeps the entire database cached locally while the app runs.
        mDatabase.keepSynced(true);

        mAuth = FirebaseAuth.getInstance();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getChildFragmentManager is needed because the pages live inside this fragment; the tabs
        // follow the order of the add calls.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), FragmentPagerItems.with(getActivity())
                .add(getResources().getString(R.string.popular), AllTraceRankingFragment.class)
                .add(getResources().getString(R.string.new_trace), TraceAllFragment.class)
                .add(getResources().getString(R.string.friend_post), AllTraceFriendFragment.class)
                .create());

        // A limit of 3 keeps up to three pages on each side of the current one alive; with three
        // tabs, every page stays created while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(adapter);

        // The tab strip reads its titles from the pager's adapter, so this call has to come after
        // setAdapter.
        mTabLayout.setViewPager(mViewPager);

    }
}
