/*
 * Wires the toolbar search action to an AutoCompleteTextView backed by FileSearchAdapter and
 * routes a chosen result to the MyScansFragment passed in. The view and the listener are held in
 * static fields, so install must run before getSearchView returns anything, and a later install
 * replaces both. Expanding the action hides the fragment's floating menu and shows the keyboard.
 * Collapsing hides the keyboard, clears the text and brings the menu back.
 */
package com.galmetor.sds.frontend.MainActivity.search;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.myscans.MyScansFragment;
import com.galmetor.sds.util.AppUtils;

public class FileSearchMenu {
    static AutoCompleteTextView searchView;
    private static MyScansFragment listener;

    public static AutoCompleteTextView getSearchView() {
        return searchView;
    }

    public static void install(Menu menu, final Context context, MyScansFragment listener) {
        FileSearchMenu.listener = listener;

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (AutoCompleteTextView) searchItem.getActionView();
        // The adapter inflates its own row layout in getView, so each row's appearance is defined
        // there.
        final FileSearchAdapter fileSearchAdapter = new FileSearchAdapter(context, R.layout.files_search_layout);
        searchView.setAdapter(fileSearchAdapter);
        searchView.clearFocus();
        searchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Collapses the search first, then looks up the file at the clicked position in
                // the adapter's current results and hands it to the listener.
                searchItem.collapseActionView();
                com.galmetor.sds.data.FileModel file = fileSearchAdapter.getFileAt(i);
                // type 1 is a file, anything else a folder
                if (file.getType() == 1) {
                    FileSearchMenu.listener.openDocument(file.getFileId());
                } else {
                    FileSearchMenu.listener.openFolder(file);
                }
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                FileSearchMenu.listener.floatingMenu.hideMenu(true);
                AppUtils.showKeyboard(searchView, context);
                AppUtils.trackEvent(context, "Search", "Search", 1L);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Clearing the text on collapse means the next expansion starts with an empty box.
                AppUtils.hideKeyboard(searchView, context);
                searchView.setText("");
                FileSearchMenu.listener.floatingMenu.showMenu(true);
                return true;
            }
        });
    }
}
