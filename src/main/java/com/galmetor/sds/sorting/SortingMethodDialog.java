/*
 * Shows a dialog of six sort choices; tapping one dismisses the dialog and passes the tapped
 * position to MyScansFragment.sortBy. Only the position is passed on, so the list order built in
 * onCreateView must match both sortBy and the adapter's position-based highlighting. The caller
 * supplies the fragment through setListener, which also records it as the target fragment that
 * onCreate reads back into listener.
 */
package com.galmetor.sds.sorting;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.myscans.MyScansFragment;

import java.util.ArrayList;

public class SortingMethodDialog extends DialogFragment implements AdapterView.OnItemClickListener {


    ListView listView;
    MyScansFragment listener;
    ArrayList<SortOption> sortOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
        setCancelable(true);
        // A dialog the framework recreates gets its listener back as the restored target fragment.
        listener = (MyScansFragment) getTargetFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.choose_sorting_method));
        sortOptions = new ArrayList<>();
        // The name entries carry an empty order, so they get no arrow; they differ only in their
        // titles.
        SortOption sortOption = new SortOption(getString(R.string.name_asc), "");
        sortOptions.add(sortOption);

        sortOption = new SortOption(getString(R.string.name_desc), "");
        sortOptions.add(sortOption);

        // The two creation-date entries share one title and differ only in order, which picks the
        // up or down arrow.
        sortOption = new SortOption(getString(R.string.creation_date), "asc");
        sortOptions.add(sortOption);
        sortOption = new SortOption(getString(R.string.creation_date), "desc");
        sortOptions.add(sortOption);

        sortOption = new SortOption(getString(R.string.modification_date), "asc");
        sortOptions.add(sortOption);
        sortOption = new SortOption(getString(R.string.modification_date), "desc");
        sortOptions.add(sortOption);

        View v = inflater.inflate(R.layout.sorting_method_dialog,  null, false);
        listView = (ListView) v.findViewById(R.id.sortingMethodsListView);
        SortingMethodAdapter sortingMethodAdapter = new SortingMethodAdapter(getActivity(), R.layout.sorting_method_list_item, sortOptions);
        listView.setAdapter(sortingMethodAdapter);
        // The adapter ignores the list given to its constructor, so this addAll is what fills it;
        // without it the dialog would show no rows.
        sortingMethodAdapter.addAll(sortOptions);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.dismiss();
        // The position is the index into sortOptions, so tapping the second modification-date
        // entry passes 5.
        listener.sortBy(position);
    }


    public void setListener(MyScansFragment listener) {
        this.listener = listener;
        // Recording the target fragment lets onCreate restore listener when the framework
        // recreates the dialog.
        setTargetFragment(listener, 0);
    }

}
