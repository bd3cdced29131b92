/*
 * Shows one document's pages in a reorderable list and writes the chosen order back when the user
 * confirms. onCreateView reads the document id from the hosting activity's intent and loads that
 * document. It then wires a RecyclerView to a SortPagesAdapter and an ItemTouchHelper, and starts
 * loader 0, whose DocumentLoader cursor reaches the adapter in onLoadFinished. The adapter calls
 * startDrag when a handle is touched. The confirm action reads the adapter's reordered id list and
 * saves each page with a 1-based sequence.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity.sorting;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentLoader;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.touch.ItemActionListener;
import com.galmetor.sds.touch.TouchCallback;

import java.util.ArrayList;

/**
 * Fragment responsible for handling the loading of pages and sorting.
 * Callbacks for loader are provided here.
 */
public class DocumentDetailFragment extends Fragment
                            implements LoaderManager.LoaderCallbacks<Cursor>,
                                       ItemActionListener
{
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SortPagesAdapter adapter;
    private LoaderManager loaderManager;

    private int documentId;
    private DocumentModel document;

    private DocumentPagesActivity activity;

    private ItemTouchHelper touchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sort_document_pages, container, false);

        // The hosting activity must be a DocumentPagesActivity with a support action bar, or the
        // cast or the bar call fails.
        activity = ((DocumentPagesActivity) getActivity());
        ActionBar bar = activity.getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        activity.setTitle(getResources().getString(R.string.reorder_mode));

        // A missing extra gives id 0.
        documentId = getActivity().getIntent().getIntExtra("documentId", 0);
        // The document must be loaded before initLoader, because onCreateLoader hands this field
        // to DocumentLoader.
        document = DocumentModel.loadDocument(documentId, getActivity(), true);

        recyclerView = (RecyclerView) root.findViewById(R.id.sortingPagesRecyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with no cursor, so the list is empty until the loader delivers rows.
        adapter = new SortPagesAdapter(this, null);
        recyclerView.setAdapter(adapter);

        // The callback is given the adapter, so drag moves reach the adapter's onItemMoved, which
        // reorders its id list.
        TouchCallback callback = new TouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        loaderManager = getLoaderManager();
        // Id 0 is the only id that onCreateLoader answers with a loader.
        loaderManager.initLoader(0, null, this);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sort_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.handleBack();
                break;
            case R.id.action_confirm_sort:
                //update sequence of pages in database
                ArrayList<Integer> pageIds = adapter.getPageIds();

                // Position i is written as sequence i+1. For example, ids [7,3,5] give page 7
                // sequence 1, page 3 sequence 2 and page 5 sequence 3.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    Log.d("Page" + i, pageIds.get(i) + "");

                    //get page from db
                    DocumentPage page = DocumentPage.findById(pageIds.get(i), getActivity());

                    //update it's sequence
                    page.setSequence(i+1);

                    //save page
                    page.save();
                }

                // Leaves reorder mode only after every page has been saved.
                activity.handleBack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the adapter
     * @param viewHolder
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // The touched row's holder is passed straight to the helper, so dragging can begin from
        // the handle without a long press.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Any id other than 0 yields a null loader.
        switch (id) {
            case 0: //document loader
                loader = new DocumentLoader(document, getActivity());
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor is never passed on, since the adapter's setCursor reads the first row
        // without checking.
        if (cursor.moveToFirst()) {
            adapter.setCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Moves are tracked by the adapter, so this listener only accepts them and keeps no state.
        return true;
    }

    @Override
    public void onItemSwiped(int position) {

    }
}
