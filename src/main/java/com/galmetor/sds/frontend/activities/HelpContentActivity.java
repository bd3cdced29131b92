package com.galmetor.sds.frontend.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.galmetor.sds.R;
import com.galmetor.sds.e.AppUtils;

import java.util.ArrayList;

public class HelpContentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.help_content);
		Bundle args = getIntent().getExtras();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		((TextView) findViewById(R.id.titleview))
		.setText(args.getInt("title"));
		((TextView) findViewById(R.id.subtitleview))
		.setText(args.getInt("subtitle"));
		int contentFlag = args.getInt("contentFlag");
		ArrayList<Integer> lines = findBulletPositions(getResources()
				.getString(args.getInt("content")));
		String content = getResources().getString(args.getInt("content"))
				.replace("[1]", "");
		if (contentFlag == -1)
			((TextView) findViewById(R.id.contentview))
			.setText(buildContentText(content, args.getIntArray("imageIcons"), lines));
		else
			((TextView) findViewById(R.id.contentview))
			.setText(buildContentText(content, null, lines));
	}
	
	// Positions of "[1]" bullet markers, measured with earlier markers removed
	private ArrayList<Integer> findBulletPositions(String string){
		ArrayList<Integer> lines = new ArrayList<Integer>();
		int i = string.indexOf("[1]");
		while (i != -1){
			lines.add(i);
			string = string.replaceFirst("\\[([0-9]+)\\]", "");
			i = string.indexOf("[1]");
		}
		
		return lines;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private SpannableStringBuilder buildContentText(String content, int[] icons, ArrayList<Integer> lines) {
		SpannableStringBuilder text = new SpannableStringBuilder(content);
		if (icons != null) {
			int icon = 0;
			int start = content.indexOf("[image]");
			while (icon < icons.length && start != -1) {
				text.setSpan(new ImageSpan(this, icons[icon],
						ImageSpan.ALIGN_BASELINE), start, start
						+ "[image]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				icon++;
				
				content = content.replaceFirst(
						"\\[([a-z]+)\\]", "       ");
				start = content.indexOf("[image]");
			}
		}
		if (lines != null)
			for (int i = 0; i < lines.size(); i ++){
				text.setSpan(new BulletSpan(10), 
						lines.get(i), lines.get(i)+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		
		return text;
	}

}
