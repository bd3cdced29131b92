/*
 * Non-cancellable progress dialog that copies images into the app's temporary share directory on a
 * background AsyncTask, then opens a chooser to send every file in that directory with
 * ACTION_SEND_MULTIPLE. Files left from an earlier share are sent as well unless clearShareDir has
 * emptied the directory. The job sits in static fields read by the task and is also kept in the
 * fragment arguments, which onCreate reads back. Shared static flags coordinate the task with the
 * dialog: running stops a second copy, and a copy that finishes while the dialog is not resumed
 * sets pendingDismiss for onResume.
 */
package com.galmetor.sds.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ShareImagesDialog extends DialogFragment {
    /**
     * Parallel arrays: entry i of destinationNames is the destination path, without extension, for
     * entry i of sourcePaths.
     */
    public static String[] sourcePaths = null;
    public static String[] destinationNames = null;
    public static String emailSubject = "";
    /**
     * The last dialog constructed; the task copies through it and dismisses it.
     */
    private static ShareImagesDialog instance = null;
    /**
     * Set in onAttach and used for the toasts, FileProvider URIs and starting the chooser.
     */
    private static Context hostContext = null;

    private static class ShareImagesTask extends AsyncTask<Void, Void, Void> {
        public static boolean running = false;
        public static boolean pendingDismiss = false;
        /**
         * These flags are shared by every task and dialog instance. copied tells whether the last
         * copy succeeded; pendingDismiss marks a finished copy whose dialog is dismissed on return.
         */
        public static boolean copied = true;

        @Override
        protected Void doInBackground(Void... params) {
            if (instance != null) {
                running = true;
                try {
                    // Only an IOException marks the copy as failed.
                    instance.copyImages(sourcePaths, destinationNames);
                    copied = true;
                } catch (IOException e) {
                    copied = false;
                    e.printStackTrace();
                }
            }
            running = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // This branch is checked first. A copy that finishes while the dialog is paused is
            // only dismissed on return, and neither the toast nor the chooser is shown then.
            if (instance != null && !instance.isResumed()) {
                // A dismiss after the state is saved throws, so a paused dialog is dismissed in
                // onResume.
                pendingDismiss = true;
            } else if (!copied && instance != null) {
                Toast.makeText(hostContext, R.string.share_images_failed, Toast.LENGTH_LONG).show();
                instance.dismiss();
            } else if (copied && instance != null) {
                File shareDir = new File(AppUtils.getTempFilePath());
                // Creating the directory when it is missing lets listFiles return an array rather
                // than null.
                shareDir.mkdirs();
                File[] files = shareDir.listFiles();

                // If the directory is empty, the dialog is dismissed without a chooser or a toast.
                if (files.length > 0) {
                    ArrayList<Uri> fileUris = new ArrayList<Uri>();

                    for (int i = 0; i < files.length; i++) {
                        if (files[i] != null) {
                            Uri mediaToShareUri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                mediaToShareUri = FileProvider.getUriForFile(hostContext, "com.galmetor.sds.fileprovider", files[i]);
                            } else {
                                mediaToShareUri = Uri.fromFile(files[i]);
                            }
                            fileUris.add(mediaToShareUri);
                        }
                    }

                    if (fileUris.size() > 0) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

                        //TO ADD MULTIPLE IMAGE
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                        intent.setType("image/*");

                        // The email signature goes in as the body text, and the subject comes from
                        // the constructor or the restored arguments.
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, hostContext.getResources().getString(R.string.email_signature));
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

                        hostContext.startActivity(Intent.createChooser(intent, hostContext.getResources().getText(R.string.send_image_to)));

                    } else {
                        Toast.makeText(hostContext, hostContext.getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show();
                    }
                }
                instance.dismiss();
            }
        }

    }

    /**
     * Deletes each top-level entry of the temporary share directory. listFiles returns null when
     * the directory does not exist, and then nothing is deleted.
     */
    public static void clearShareDir() {
        File shareDir = new File(AppUtils.getTempFilePath());
        File[] files = shareDir.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Each non-null source is copied to its destination path plus the source's own extension. For
     * example, "/a/IMG_1.jpg" with "/tmp/Page" gives "/tmp/Page.jpg", then "/tmp/Page (1).jpg" and
     * "/tmp/Page (2).jpg" while those names are taken. dstPaths must be at least as long as
     * srcPaths, and each source needs a dot, because substring(-1) throws.
     */
    public void copyImages(String[] srcPaths, String[] dstPaths) throws IOException {
        int dotIndex = 0;
        File tempDir = new File(AppUtils.getTempFilePath());
        tempDir.mkdirs();
        for (int i = 0; i < srcPaths.length; i++) {
            if (srcPaths[i] != null) {
                dotIndex = srcPaths[i].lastIndexOf(".");
                String basePath = dstPaths[i] + srcPaths[i].substring(dotIndex);
                String outPath = basePath;
                int serial = 0;
                // Append " (n)" before the extension until the name is free
                while (new File(outPath).exists()) {
                    serial++;
                    dotIndex = basePath.lastIndexOf(".");
                    // basePath never changes, so each try replaces the number instead of stacking
                    // suffixes like "(1) (2)".
                    outPath = basePath.substring(0, dotIndex) + " (" + serial + ")" + basePath.substring(dotIndex);
                }
                InputStream in = new FileInputStream(new File(srcPaths[i]));
                OutputStream out = new FileOutputStream(new File(outPath));

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        }
    }

    /**
     * Stores the job in static fields that the task reads, and in the arguments, from which a
     * dialog the framework recreates through the no-argument constructor takes it again.
     */
    public ShareImagesDialog(String[] srcPaths, String[] dstPaths, String subject) {
        sourcePaths = srcPaths;
        destinationNames = dstPaths;
        emailSubject = subject;
        instance = this;
        Bundle args = new Bundle();
        args.putStringArray("sourcePaths", srcPaths);
        args.putStringArray("destinationNames", dstPaths);
        args.putString("emailSubject", subject);
        setArguments(args);
    }

    public ShareImagesDialog() {
        instance = this;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setCancelable(false);
        // Requires arguments, set by the three-argument constructor or restored by the framework;
        // the no-argument constructor alone sets none.
        sourcePaths = getArguments().getStringArray("sourcePaths");
        destinationNames = getArguments().getStringArray("destinationNames");
        emailSubject = getArguments().getString("emailSubject");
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

        // A view recreated while a copy is running does not start a second copy.
        if (!ShareImagesTask.running) {
            ShareImagesTask.pendingDismiss = false;
            new ShareImagesTask().execute();
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes the dismiss that onPostExecute put off while the dialog was not resumed.
        if (ShareImagesTask.pendingDismiss && !ShareImagesTask.running) {
            ShareImagesTask.pendingDismiss = false;
            this.dismiss();
        }
    }

}
