package com.galmetor.sds.frontend.DocumentPagesActivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.DocumentPagesActivity.adapter.DocumentListFragment;
import com.galmetor.sds.frontend.DocumentPagesActivity.sorting.DocumentDetailFragment;

/**
 * The document screen: the page list of one document ("documentId" extra), or the reorder screen
 * in its place.
 */
public class DocumentPagesActivity extends AppCompatActivity {

	Fragment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_pages);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Tapping the title renames the document.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listFragment instanceof DocumentListFragment) {
					((DocumentListFragment) listFragment).showRenameDialog();
				}
			}
		});

		if (savedInstanceState == null){
			listFragment = new DocumentListFragment();
			listFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
			.add(R.id.lstPagesLayout, listFragment,"DocumentPagesListFragment")
			.commit();
			
		}else
			listFragment = getSupportFragmentManager()
			.findFragmentById(R.id.lstPagesLayout);
	}

	public void setTitleText(String titleText) {
		setTitle(titleText);
	}

	/**
	 * Swaps the page list for the reorder screen, or the reorder screen back for the page list.
	 */
	public void showAlternateFragment() {
		if (listFragment instanceof DocumentListFragment) {
			listFragment = new DocumentDetailFragment();
		} else {
			listFragment = new DocumentListFragment();
		}
		listFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.lstPagesLayout, listFragment, "DocumentPagesListFragment")
		.commit();
	}

	/**
	 * Back leaves the reorder screen for the page list, and the page list for the caller.
	 */
	public void handleBack() {
		if (listFragment instanceof DocumentDetailFragment) {
			showAlternateFragment();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}
}
