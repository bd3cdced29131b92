/*
 * Non-cancellable progress dialog that copies a file to a path ending in .pdf on a background
 * AsyncTask and then reports the result. The job, host context, activity and fragment manager live
 * in static fields, so the task works with whichever dialog instance was created last.
 * onCreateView starts the task unless one is running. When it finishes, onPostExecute shows a
 * toast and possibly a recommendation dialog, then dismisses; if the dialog is paused, it sets
 * pendingDismiss for onResume instead.
 */
package com.galmetor.sds.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.dialogs.SharingDialog;
import com.galmetor.sds.util.AppUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("ValidFragment")
public class SavePdfDialog extends DialogFragment {
    /**
     * Static, so a dialog recreated through the no-argument constructor reuses the values from the
     * last two-argument construction.
     */
    public static String sourcePath = null;
    public static String fileName = null;
    private static SavePdfDialog instance = null;
    private static Context hostContext = null;
    public static FragmentManager fragmentManager = null;
    private static Activity hostActivity = null;

    /**
     * Its flags are static and shared by all tasks: running blocks a second copy, resumed mirrors
     * onPause and onResume, and saved holds the last result.
     */
    private static class SavePdfTask extends AsyncTask<Void, Void, Void> {
        public static boolean running = false;
        public static boolean pendingDismiss = false;
        public static boolean resumed = true;
        public static boolean saved = false;

        @Override
        protected Void doInBackground(Void... params) {
            if (instance != null) {
                running = true;
                try {
                    instance.copyToPdf(sourcePath, fileName);
                    saved = true;
                } catch (Exception e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
            running = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            if (resumed && instance != null) {
                if (saved) {
                    Toast.makeText(hostContext, R.string.pdf_saved, Toast.LENGTH_LONG).show();

                    LocalSettings settings = new LocalSettings(hostActivity);

                    if (settings.shouldShowRecommendUs()) {
                        // The recommendation appears when at least 6 days have passed since the
                        // recorded date, and recording restarts that interval. For example, a date
                        // 7 days back shows it, while one 5 days back does not.
                        if (AppUtils.daysSince(settings.getRecommendUsDate()) >= 6) {
                            DialogFragment recommendusDialog = new SharingDialog();
                            recommendusDialog.show(fragmentManager, "RecommendUsDialog");
                            settings.recordRecommendUsDate();
                        }
                    }
                } else {
                    Toast.makeText(hostContext, R.string.pdf_faild, Toast.LENGTH_LONG).show();
                }
                instance.dismiss();
            } else {
                // A dismiss after the state is saved throws, so a paused dialog is dismissed in
                // onResume.
                pendingDismiss = true;
            }
        }

    }

    public SavePdfDialog() {
        instance = this;
    }

    public SavePdfDialog(String sourcePath, String fileName) {
        SavePdfDialog.sourcePath = sourcePath;
        SavePdfDialog.fileName = fileName;
        instance = this;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setCancelable(false);
        fragmentManager = getFragmentManager();
        hostActivity = this.getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_dialog_fragment, null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (!SavePdfTask.running) {
            // Clears any dismiss left from an earlier task before starting a new one.
            SavePdfTask.pendingDismiss = false;
            new SavePdfTask().execute();
        }

        return view;
    }

    /**
     * Appends ".pdf" to the destination, so "/docs/report" becomes "/docs/report.pdf". It copies
     * the bytes unchanged in 1024-byte chunks and replaces any existing file.
     */
    public void copyToPdf(String srcPath, String dstPath) throws IOException {
        dstPath += ".pdf";

        Log.d("Save PDF", "PDF Src: " + srcPath);
        Log.d("Save PDF", "PDF Dst: " + dstPath);
        InputStream in = new FileInputStream(srcPath);
        OutputStream out = new FileOutputStream(dstPath);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes onPostExecute defer the dismiss until the dialog is resumed.
        SavePdfTask.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        SavePdfTask.resumed = true;
        // Dismisses only after the task has finished while the dialog was paused.
        if (SavePdfTask.pendingDismiss && !SavePdfTask.running) {
            SavePdfTask.pendingDismiss = false;
            dismiss();
        }
    }

}
