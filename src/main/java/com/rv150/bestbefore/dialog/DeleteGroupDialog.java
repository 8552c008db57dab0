package com.rv150.bestbefore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rv150.bestbefore.activity.MainActivity;

public class DeleteGroupDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = this::onDialogButton;
        return new AlertDialog.Builder(getActivity())
                .setMessage(2131821901)
                .setPositiveButton(2131821922, listener)
                .setNegativeButton(2131821815, listener)
                .create();
    }

    /**
     * Only the positive button acts; the negative one just closes the dialog.
     */
    private void onDialogButton(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                // The host must be a MainActivity, or this cast throws ClassCastException.
                MainActivity activity = (MainActivity) getActivity();
                activity.deleteGroup();
                break;
        }
    }
}
