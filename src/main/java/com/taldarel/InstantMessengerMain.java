/*
 * Hosts a two-page ViewPager with tabs: the messenger on page 0 and the channel list on page 1.
 * The adapter keeps references to whichever fragment instances the pager actually uses, so the
 * page listener and channelPicked can call into them. Tapping a channel calls back into the
 * activity, which hands the id to the messenger and turns the pager back to page 0. Every page
 * change is passed to the messenger, and landing on the channels page rebuilds the list so the
 * unseen counts are current.
 */
package com.taldarel;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;

import java.util.ArrayList;

/**
 * The messenger screen: page 0 the ImMessenger fragment, page 1 the list of channels. An optional
 * "channelId" extra names the channel to open.
 */
public class InstantMessengerMain extends AppCompatActivity {

    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Set in instantiateItem, not in getItem, and null until the pager has created or restored
     * page 0.
     */
    ImMessenger messengerFragment;
    ChannelsFragment channelsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instant_messenger_main_im);
        setTitle(R.string.im_tab_messenger);
        new CustomColors(this).updateScreen(this);

        viewPager = findViewById(R.id.im_view_pager);
        tabLayout = findViewById(R.id.im_tab_layout);

        // The pager calls getItem only when no fragment exists yet for a position. After a restore
        // it reuses the old fragments, which is why the fields are set in instantiateItem.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new ImMessenger();
                }
                return new ChannelsFragment();
            }

            // Keeps the fragments the pager shows, whether it created them or restored them.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super returns either a new fragment from getItem or the one the fragment manager
                // already holds.
                Object fragment = super.instantiateItem(container, position);
                if (position == 0) {
                    messengerFragment = (ImMessenger) fragment;
                } else {
                    channelsFragment = (ChannelsFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.im_tab_messenger : R.string.im_tab_channels);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The messenger may not exist yet when an early page change arrives, so it is
                // null-checked first.
                if (messengerFragment != null) {
                    messengerFragment.viewPagerPageChanged();
                }
                // Only the channels page reloads on selection, so its counts include messages seen
                // since the list was last built.
                if (position == 1 && channelsFragment != null) {
                    channelsFragment.showChannels();
                }
            }
        });

        // The tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * messengerFragment must already be set here. With the pager's default offscreen limit of one,
     * page 0 stays alongside page 1.
     */
    public void channelPicked(String channelId) {
        messengerFragment.setCurrentChannel(channelId);
        viewPager.setCurrentItem(0);
    }

    /**
     * The channels from ImHelper.loadImChannels(), with the unseen count after the name.
     */
    public static class ChannelsFragment extends ListFragment {

        /**
         * Kept in the same order as the adapter rows, so a tapped position indexes straight into
         * it.
         */
        ArrayList<ImChannel> channels = new ArrayList<>();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            showChannels();
        }

        public void showChannels() {
            // Reloads from ImHelper each time and replaces both this list and the adapter.
            channels = new ImHelper(getActivity()).loadImChannels();
            ArrayList<String> rows = new ArrayList<>();
            for (ImChannel channel : channels) {
                int unseen = channel.getUnseenMessageCount();
                // For example, a channel named Team with 3 unseen messages reads "Team (3)"; with
                // 0 unseen it reads "Team".
                rows.add(unseen > 0 ? channel.name + " (" + unseen + ")" : channel.name);
            }
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        }

        /**
         * Casts the host to InstantMessengerMain, so this fragment works only inside that
         * activity.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ((InstantMessengerMain) getActivity()).channelPicked(channels.get(position).id);
        }
    }
}
