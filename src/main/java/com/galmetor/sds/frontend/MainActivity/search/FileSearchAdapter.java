/*
 * Backs the search box's drop-down list: a filter looks up files matching the typed text and
 * stores them together with the query. Each row then shows either the file name with its folder
 * path or, when the name does not contain the query, a shortened name plus a snippet of matching
 * content with the query highlighted. publishResults sets the result list and the query together,
 * and getView, getCount and the position lookups all read that list, so no row exists until a
 * search has been published.
 */
package com.galmetor.sds.frontend.MainActivity.search;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;

import java.util.ArrayList;

public class FileSearchAdapter extends ArrayAdapter implements Filterable {

    /**
     * Null until the first search is published. getCount treats null as zero rows, while getFileAt
     * and getNameAt assume a search has already been published.
     */
    private ArrayList<FileModel> results;
    private String query;
    Context context;
    private String TAG = "FileExplorerSearchAdapter";

    /**
     * Scratch field for the row currently being bound; every getView call overwrites it.
     */
    FileModel currentFile;

    /**
     * Returns the display name rather than the FileModel, so any text conversion of the selected
     * item yields the file name; use getFileAt to get the model.
     */
    @Override
    public Object getItem(int position) {
        return getNameAt(position);
    }

    public FileSearchAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    ArrayList<FileModel> results = com.galmetor.sds.data.FileModel.searchByName(constraint.toString(),context);
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null) {
                    query = constraint.toString();
                    FileSearchAdapter.this.results = (ArrayList<FileModel>) results.values;
                }
                if (results != null) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    public FileModel getFileAt(int position) {
        return results.get(position);
    }


    public String getNameAt(int position) {
        return results.get(position).getName();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        Log.d(TAG, "getview");
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_search_list_item_view, parent, false);
        }
        Log.d(TAG, "position " + position);

        // Guards against a position beyond the current list; in that case the recycled view keeps
        // whatever it last showed.
        if (position < results.size()) {

            currentFile = results.get(position);
            String fileName = currentFile.getName();
            TextView fileNameTv = (TextView) convertView.findViewById(R.id.txtFileName);
            TextView filePathTv = (TextView) convertView.findViewById(R.id.txtFilePath);

            // A case-insensitive match on the name takes the plain branch; otherwise the row is
            // built from the file's content.
            if(fileName.toLowerCase().contains(query.toLowerCase())) {

                fileNameTv.setText(fileName);
                fileNameTv.setTextColor(Color.BLACK);

                String path = currentFile.buildPath(currentFile.getFileId());
                // A last slash at index 0 means the path has a single top-level segment. For
                // example, "/Notes" hides the path line, while "/Work/Notes" (last slash at 5)
                // shows it.
                int lastIndex = path.lastIndexOf("/");

                if (lastIndex != 0) {
                    filePathTv.setVisibility(View.VISIBLE);
                    filePathTv.setText(currentFile.buildPath(currentFile.getFileId()));
                    filePathTv.setTextColor(Color.BLACK);
                } else {
                    filePathTv.setVisibility(View.GONE);
                }
            } else {
                    filePathTv.setVisibility(View.GONE);

                    // The query matched the file's content: show the words around the match
                    String content = DocumentPage.findMatchingText(currentFile.getFileId(), query, getContext());

                    // Position of the first case-insensitive occurrence of the query in the
                    // content; it anchors the snippet.
                    int index = content.toLowerCase().indexOf(query.toLowerCase());


                    // The snippet starts with the query as typed, so it shows the query's casing
                    // rather than the content's.
                    String textToDisplay = query;
                    String lastIndexOfSearchText = Integer.toString(index);
                    Log.d("index","lastIndexOfSearchText"+lastIndexOfSearchText);

                    int matchEnd = query.length()+index;
                    int numberOfSpaces = 0;

                    // Appends the rest of the matched word and the next word, stopping after the
                    // second space or newline. For content "the subtotal is 40" and query "total"
                    // (index 7, matchEnd 12), this yields "total is ".
                    for(int i = matchEnd;i<content.length();i++){
                        if(content.toCharArray()[i] == ' ' || content.toCharArray()[i] == '\n'){
                            numberOfSpaces++;
                            textToDisplay = textToDisplay+" ";

                            if(numberOfSpaces == 2){i=content.length();}
                        }
                        else {
                            textToDisplay = textToDisplay + content.toCharArray()[i];
                        }
                    }

                    // Walks back from just before the match and prepends characters until it
                    // reaches a space or newline, so the same example becomes "subtotal is ".
                    for(int i = index-1; i >= 0;i--)
                    {
                        if(content.toCharArray()[i] == ' ' || content.toCharArray()[i] == '\n')
                            i = -1;
                        else
                            textToDisplay = content.toCharArray()[i]+textToDisplay;
                    }

                    // Names over 15 characters are cut to their first 15 characters plus "...",
                    // which keeps the first line of the row short.
                    if (fileName.length() > 15) {
                        fileName = fileName.substring(0, 15) + "...";
                    }

                    String text = fileName + "\n" + textToDisplay;

                    fileNameTv.setText(text);

                    int highlightColor = Color.parseColor("#ff9312");

                    try {
                        Spannable WordtoSpan = (Spannable) fileNameTv.getText();

                        // Highlights the first case-insensitive occurrence of the query in the
                        // combined name-and-snippet text. If the computed range is out of bounds,
                        // the exception is caught below and the row stays unhighlighted.
                        WordtoSpan.setSpan(new BackgroundColorSpan(highlightColor), text.toLowerCase().indexOf(query.toLowerCase()), text.toLowerCase().indexOf(query.toLowerCase()) + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        fileNameTv.setTag(WordtoSpan);
                    }catch (IndexOutOfBoundsException e){
                        Log.d(TAG,"text is highlighted");
                    }
            }

            ImageView imgFileType = (ImageView) convertView.findViewById(R.id.imgFileType);
            // type 1 is a file, anything else a folder
            if (currentFile.getType() == 1) {
                imgFileType.setImageResource(R.drawable.img_file_small);
            } else {
                imgFileType.setImageResource(R.drawable.img_folder_small);
            }
        }

        return convertView;
    }

}
