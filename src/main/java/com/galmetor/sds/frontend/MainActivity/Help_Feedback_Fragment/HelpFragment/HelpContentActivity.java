/*
 * Shows one help topic. It reads the title, subtitle and content string resource IDs, a
 * contentFlag and an optional array of drawable IDs from the launching intent's extras. It records
 * where the "[1]" bullet markers sit, strips them from the content, and then draws images over
 * "[image]" placeholders and bullets at the recorded positions. A banner ad is requested only for
 * users that LocalSettings reports as none of premium, free or registered. The banner follows the
 * activity's pause, resume and destroy, and both Up and Back finish the activity.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;

import java.util.ArrayList;

public class HelpContentActivity extends AppCompatActivity {
	AdView adView;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_content);
		// The extras come from HelpListFragment: title, subtitle and content as string resource
		// IDs, contentFlag as an int, and imageIcons as a drawable ID array that may be null.
		Bundle b = getIntent().getExtras();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

        ((TextView)findViewById(R.id.titleview)).setText(b.getInt("title"));
		((TextView)findViewById(R.id.subtitleview)).setText(b.getInt("subtitle"));
		int contentFlag = b.getInt("contentFlag");
		// Bullet positions are taken from the raw string before the markers are removed on the
		// next line. Each recorded index already accounts for the markers removed before it, so it
		// points into the stripped text.
		ArrayList<Integer> bulletList = findBulletPositions(getResources().getString(b.getInt("content")));
		String content = getResources().getString(b.getInt("content")).replace("[1]", "");
        // Only contentFlag -1 passes the drawable IDs. Any other value renders bullets only and
        // leaves any "[image]" text as plain characters.
        if(contentFlag == -1) ((TextView)findViewById(R.id.contentview)).setText(buildStyledText(content,b.getIntArray("imageIcons"),bulletList));
		else ((TextView)findViewById(R.id.contentview)).setText(buildStyledText(content,null,bulletList));

		// Admob BannerView
		adView = (AdView) findViewById(R.id.adView);
		LocalSettings loc = new LocalSettings(this);
		// The ad is requested only when the user is none of premium, free or registered; otherwise
		// the banner is hidden immediately.
		if(! loc.isPremiumUser() && ! loc.isFreeUser() && ! loc.isRegisteredUser()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			// The banner becomes visible only once an ad loads, and it is hidden again if loading
			// fails or the ad is opened.
			adView.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int i) {
					super.onAdFailedToLoad(i);
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
					adView.setVisibility(View.GONE);
				}
			});
		}
		else {
			adView.setVisibility(View.GONE);
		}
        
    }

 // find the start positions for the [1]s in the string for bullets
	private ArrayList<Integer> findBulletPositions(String s) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		String test = s;
		// Worked example: "[1]A\n[1]B" gives index 0, and removing the first bracketed number
		// leaves "A\n[1]B", which gives index 2. The list is therefore [0, 2], which points at 'A'
		// and 'B' in "A\nB".
		int ind = test.indexOf("[1]");
		while(ind != -1) { 
			list.add(ind);
			// This removes the first bracketed run of digits, so each later index is shifted back
			// by the three characters already taken out.
			test = test.replaceFirst("\\[([0-9]+)\\]", "");
			ind =  test.indexOf("[1]");
		}
		return list;
	}

	public void onPause() {
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	public void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}
	}
	public  void onDestroy()
    {
        // The ad view is destroyed before the activity's own onDestroy runs.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The action-bar Up button enabled in onCreate simply finishes this activity.
	        case android.R.id.home:
			finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and finishes the activity; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	// put images over the [image]s in the string and bullets at the given positions
	private SpannableStringBuilder buildStyledText(String s, int[] imageIcons, ArrayList<Integer> bullets) {
		int imgCount = 0;
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		if(imageIcons != null) {
			String test = s;
			int ind = test.indexOf("[image]");
			while(ind != -1) { 
				// Stops once every drawable has been used; any remaining placeholders stay as
				// literal text.
				if(imgCount >= imageIcons.length ) break;
				// The span covers the seven characters of "[image]" in the builder, so the
				// placeholder is drawn as the image.
				ssb.setSpan(new ImageSpan(this, imageIcons[imgCount],ImageSpan.ALIGN_BASELINE), ind, ind+"[image]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// Replacing the token with seven spaces keeps the length unchanged, so the next
				// indexOf still gives an index valid in ssb. For example, "a[image]b[image]" finds
				// 1 and then 9.
				test = test.replaceFirst("\\[([a-z]+)\\]", "       ");
				ind =  test.indexOf("[image]");
				imgCount++;
			} 
		}
		if(bullets != null) {
			int i = 0;
			int gapWidth = 10;
			for(;i<bullets.size(); i++) {
				// Each bullet span covers the single character at a recorded position, with a
				// 10-pixel gap between the bullet and the text.
				ssb.setSpan(new BulletSpan(gapWidth), bullets.get(i), bullets.get(i)+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ssb;
	}
}
