/*
 * Holds the string resource IDs for a help topic's title and subtitle, plus the drawable ID of its
 * icon, for one list row.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFragment;

public class HelpItem {
		public int iconRes, titleRes, subtitleRes;
		
		public HelpItem(int titleRes, int subtitleRes, int iconRes) {
			this.titleRes = titleRes;
			this.subtitleRes = subtitleRes;
			this.iconRes = iconRes;
		}
	
}
