/*
 * Minimal alert dialog with a message, an optional title and one Ok button that dismisses it. The
 * two-argument constructor stores both strings in the fragment arguments, and onCreateDialog reads
 * them back each time the dialog is built.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {
    String message;
    String title;

    /**
     * The empty constructor lets the framework recreate the fragment, which then relies on the
     * saved arguments.
     */
    public SimpleDialogFragment() {
    }

    public SimpleDialogFragment(String message, String title) {
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putString("title", title);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments, unlike fields, are restored with the fragment when the activity is recreated.
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        AlertDialog.Builder dial = new AlertDialog.Builder(getActivity());

        dial.setMessage(message);
        // Only an exact empty string skips the title; a null title, as passed by the callers
        // shown, is not equal to "" and is still handed to setTitle.
        if (!"".equals(title)) {
            dial.setTitle(title);
        }
        dial.setPositiveButton("Ok", this);


        return dial.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
