/*
 * Shows the list of help topics and opens HelpContentActivity for the tapped one. Eight HelpItem
 * rows are bound through HelpItemAdapter. The click handler maps the row position to the topic's
 * title, subtitle and content string IDs, plus a drawable array for topics whose content contains
 * "[image]" placeholders, and passes them as intent extras. A banner ad is shown on the same user
 * condition as in the content activity, and it follows the fragment's pause, resume and destroy.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;

public class HelpListFragment extends Fragment  {
	private ListView listView;
	AdView adView;
	/**
	 * The n-th entry is drawn over the n-th "[image]" placeholder in the matching content string.
	 * Placeholders beyond the array's length stay as text.
	 */
	private final int[] scanImages = {
		R.drawable.help_camera,
		R.drawable.help_capture,
		R.drawable.help_back,
		R.drawable.help_done,
		R.drawable.help_import,
		R.drawable.help_file
	};
	private final int[] enhanceImages = 
	{
		R.drawable.btn_light_active,
		R.drawable.btn_magic_active,
		R.drawable.btn_gray2_pressed,
		R.drawable.btn_bw_active,
		R.drawable.btn_wb_pressed,
		R.drawable.btn_img_orignal_active
	};
	private final int[] manageImages = 
	{
		R.drawable.help_grid,
		R.drawable.help_list,
		R.drawable.stared
	};
	private final int[] searchImages = 
	{
		R.drawable.help_search
	};
	/**
	 * The same drawable is listed three times so that up to three placeholders in the OCR content
	 * each get the card image.
	 */
	private final int[] ocrImages = 
	{
		R.drawable.ocr_card,
		R.drawable.ocr_card,
		R.drawable.ocr_card
	};
	private final int[] shareImages = 
	{
		R.drawable.help_share
	};
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help_fragment, container,  
				false);
		setupHelpList(v);

		// Admob BannerView
		adView = (AdView) v.findViewById(R.id.adView);
		LocalSettings loc = new LocalSettings(getActivity());
		// The ad is requested only when the user is none of premium, free or registered; otherwise
		// the banner is hidden.
		if(! loc.isPremiumUser() && ! loc.isFreeUser() && ! loc.isRegisteredUser()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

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

		return v;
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
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	private void setupHelpList(View v) {
		// Row order must match the cases in the click switch below, because the handler picks the
		// topic by position alone.
		HelpItem[] items = {
				new HelpItem(R.string.help_scan_title,R.string.help_scan_subtitle,R.drawable.help_scan),
				new HelpItem(R.string.help_enhance_title,R.string.help_enhance_subtitle,R.drawable.help_enhance),
				new HelpItem(R.string.help_manage_title,R.string.help_manage_subtitle,R.drawable.help_manage),
				new HelpItem(R.string.help_search_title,R.string.help_search_subtitle,R.drawable.help_search),
				new HelpItem(R.string.help_pdf_title,R.string.help_pdf_subtitle,R.drawable.help_pdf),
				new HelpItem(R.string.help_ocr_title,R.string.help_ocr_subtitle,R.drawable.ocr_card),
				new HelpItem(R.string.help_share_title,R.string.help_share_subtitle,R.drawable.help_share),
				new HelpItem(R.string.help_sync_title,R.string.help_sync_subtitle,R.drawable.help_sync)
		};
		HelpItemAdapter adapter = new HelpItemAdapter(getActivity(),R.layout.help_item,items);
		listView = (ListView)v.findViewById(R.id.helpListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				int title = 0, subtitle = 0, content = 0;
				// A value of -1 tells HelpContentActivity to draw the images. The PDF and sync
				// topics set 0 and leave imageIcons null.
				int contentFlag = -1;
				int[] imageIcons = null;
				Intent intent = new Intent();
				intent.setClass(getActivity(),HelpContentActivity.class);
				switch(pos){
				case 0:
					title = R.string.help_scan_title;
					subtitle = R.string.help_scan_subtitle;
					content = R.string.help_scan_content;
					imageIcons = scanImages;
					break;
				case 1:
					title = R.string.help_enhance_title;
					subtitle = R.string.help_enhance_subtitle;
					content = R.string.help_enhance_content;
					imageIcons = enhanceImages;
					break;
				case 2:
					title = R.string.help_manage_title;
					subtitle = R.string.help_manage_subtitle;
					content = R.string.help_manage_content;
					imageIcons = manageImages;
					break;
				case 3:
					title = R.string.help_search_title;
					subtitle = R.string.help_search_subtitle;
					content = R.string.help_search_content;
					imageIcons = searchImages;
					break;
				case 4:
					title = R.string.help_pdf_title;
					subtitle = R.string.help_pdf_subtitle;
					content = R.string.help_pdf_content;
					contentFlag = 0;
					break;
				case 5:
					title = R.string.help_ocr_title;
					subtitle = R.string.help_ocr_subtitle;
					content = R.string.help_ocr_content;
					imageIcons = ocrImages;
					break;
				case 6:
					title = R.string.help_share_title;
					subtitle = R.string.help_share_subtitle;
					content = R.string.help_share_content;
					imageIcons = shareImages;
					break;
				case 7:
					title = R.string.help_sync_title;
					subtitle = R.string.help_sync_subtitle;
					content = R.string.help_sync_content;
					contentFlag = 0;
					break;
				// With eight rows this is not reached; it would send zero for every resource ID.
				default:
					contentFlag = 0;
					break;
				}
				intent.putExtra("title", title);
				intent.putExtra("subtitle", subtitle);
				intent.putExtra("content", content);
				intent.putExtra("contentFlag", contentFlag);
				// imageIcons may be null here, and the content activity reads it only when
				// contentFlag is -1.
				intent.putExtra("imageIcons", imageIcons);
				startActivity(intent);

			}
		});
	}
}
