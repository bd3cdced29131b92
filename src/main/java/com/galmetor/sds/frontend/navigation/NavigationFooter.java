/*
 * LinearLayout footer that acts as its own click listener; onClick reads the clicked view's id.
 */
package com.galmetor.sds.frontend.navigation;

import android.view.View;
import android.widget.LinearLayout;

public class NavigationFooter extends LinearLayout implements View.OnClickListener {


	@Override
	public void onClick(View v) {
		v.getId();
	}

	protected NavigationFooter() {
		super(null);
	}
}
