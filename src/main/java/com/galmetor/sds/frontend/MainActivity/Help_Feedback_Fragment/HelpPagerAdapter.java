/*
 * Supplies the two pages of the help screen to a ViewPager host: page 0 is the feedback web
 * fragment and page 1 is the help topic list. Each getItem call creates a new fragment instance.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.FeedbackFragment.HelpFeedbackWebFragment;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFragment.HelpListFragment;

public class HelpPagerAdapter extends FragmentStatePagerAdapter  {
	Context context;
	
	public HelpPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}
	@Override
	public int getCount() {
		// This fixed count keeps the pager on positions 0 and 1 only.
		return 2;
	}
	@Override
	  public Fragment getItem(int position) {
	    Fragment fragment = null;
	    // Any other position falls through and returns null.
	    switch (position) {
	      case 0:
	        fragment = new HelpFeedbackWebFragment();
	        break;

	      case 1:
	        fragment = new HelpListFragment();
	        break;
	    }
	    return fragment;
	  }

}
