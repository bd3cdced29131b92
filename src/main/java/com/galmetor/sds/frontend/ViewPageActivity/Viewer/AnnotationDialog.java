package com.galmetor.sds.frontend.ViewPageActivity.Viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.galmetor.sds.R;
import com.galmetor.sds.util.AppUtils;

/**
 * The lint check is suppressed because of the extra constructor; isNew survives a recreation only
 * because onSaveInstanceState stores it and onCreateDialog reads it back.
 */
@SuppressLint("ValidFragment")
public class AnnotationDialog extends DialogFragment {
    
    /**
     * Not saved with the instance state, so it is null after a recreation until setListener is
     * called again; DetailsPageImageViewer.setAnnotationMode re-attaches it by finding the
     * "annotation_dialog" tag, and every callback checks for null.
     */
    private AnnotationListener listener;
    private String annotationText;
    /**
     * Stays -1 unless set; this class only saves and restores it.
     */
    private int annotationId = -1;
    /**
     * When false, onCreateDialog adds a Delete button.
     */
    private boolean isNew;

    public interface AnnotationListener {
        public void onCancelled();
        public void onAccepted(String annotationText);
        public void onDeleted();
    }
    
    /**
     * Used when the framework recreates the fragment; isNew is then false until restored from the
     * saved bundle.
     */
    public AnnotationDialog(){}

    
    public AnnotationDialog(boolean isNew) {
        this.isNew = isNew;
    }


    /**
     * Sets the listener notified of the dialog result
     * @param listener
     */
    public void setListener(AnnotationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog, or the restored values come back
        // as false, null and 0.
        outState.putBoolean("IsNew", isNew);
        outState.putString("AnnotationText", annotationText);
        outState.putInt("AnnotationID", annotationId);
    }

    /**
     * Hides the soft keyboard of the activity window whenever the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity can already be detached when the dismissal arrives.
        if(getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.annotation_dialog, null);
        final EditText textInput = (EditText) view.findViewById(R.id.txtInputText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Log.d("builder", "builder created");

        // Check restored instance
        if(savedInstanceState != null) {
            // Restoring before the text is set lets a recreated dialog show the saved annotation.
            isNew = savedInstanceState.getBoolean("IsNew");
            annotationText = savedInstanceState.getString("AnnotationText");
            annotationId = savedInstanceState.getInt("AnnotationID");
        }

        // Set text
        if(annotationText != null) {
            textInput.setText(annotationText);
            // The text "abc" gives selection 3, putting the cursor after the last character.
            textInput.setSelection(annotationText.length()); // Matches cursor position with dialogs content
        }
        else {
            textInput.setSelection(0); // Sets the cursor to the start if a new annotation added
        }

        // Show the soft keyboard for the text input, using the activity
       AppUtils.showKeyboard(textInput, getActivity());

         // Sets the OK and Cancel logic of the dialog
        builder.setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (AnnotationDialog.this.listener != null) {
                    // The text is passed as typed and can be an empty string.
                    AnnotationDialog.this.listener.onAccepted(textInput.getEditableText().toString());
                }

                // refer the method comment of onDismiss
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               if(AnnotationDialog.this.listener != null)
               {
                   AnnotationDialog.this.listener.onCancelled();
               }

                // refer the method comment of onDismiss
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        builder.setTitle(R.string.annotation_menu);
        // An existing annotation (isNew false) gets OK, Cancel and Delete; a new one gets only OK
        // and Cancel.
        if(!isNew) {
            builder.setNeutralButton(getResources().getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (AnnotationDialog.this.listener != null) {
                        AnnotationDialog.this.listener.onDeleted();
                    }

                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
        }

        // The DialogFragment shows this dialog and routes back-press cancels to onCancel.
        return builder.create();
    }

    public void setAnnotationId(int annotationId) {
        this.annotationId = annotationId;
    }


    /**
     * Must be called before the dialog is created; DetailsPageImageViewer calls it before show,
     * and the text reaches the EditText in onCreateDialog.
     */
    public void setAnnotationText(String annotationText) {
        this.annotationText = annotationText;
    }


}
