/*
 * Inflates the help and feedback layout, fills its ViewPager with a HelpPagerAdapter built on the
 * host activity's support FragmentManager, and links a TabLayout to that pager, labelling its
 * first two tabs. onDestroyView removes the adapter before the fragment's view is torn down.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galmetor.sds.R;

/**
 * The Help & Feedback screen: the pages of HelpPagerAdapter (feedback, help) in a ViewPager with
 * tabs. The pages are support fragments, kept by the activity's support FragmentManager.
 */
public class HelpFeedbackFragment extends Fragment {
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_feedback_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.help_pager);
        // The host must be an AppCompatActivity, or this cast throws a ClassCastException. The
        // pages are added to the activity's own manager, not to a child manager of this framework
        // Fragment.
        viewPager.setAdapter(new HelpPagerAdapter(((AppCompatActivity) getActivity()).getSupportFragmentManager(), getActivity()));
        TabLayout tabs = (TabLayout) view.findViewById(R.id.help_tabs);
        tabs.setupWithViewPager(viewPager);
        // setupWithViewPager makes one tab per adapter page. getTabAt(0) and getTabAt(1) are
        // therefore non-null only while the adapter has at least two pages, and the labels follow
        // the adapter's page order.
        tabs.getTabAt(0).setText(R.string.help_tab_feedback);
        tabs.getTabAt(1).setText(R.string.help_tab_help);
        return view;
    }

    @Override
    public void onDestroyView() {
        // the pages leave the activity's FragmentManager with the pager
        viewPager.setAdapter(null);
        super.onDestroyView();
    }
}
