/*
 * Asks the user to confirm deleting a group together with its products. Yes calls deleteGroup on
 * the host MainActivity, and no only closes the dialog.
 */
package com.rv150.bestbefore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rv150.bestbefore.R;
import com.rv150.bestbefore.activity.MainActivity;

public class DeleteGroupDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = this::onDialogButton;
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sure_you_want_to_delete_group_with_products)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .create();
    }

    private void onDialogButton(DialogInterface dialog, int whichButton) {
        // Only the positive button has a case; the negative button matches nothing and has no
        // further effect.
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                // The cast fails with ClassCastException if any other activity hosts the dialog.
                MainActivity activity = (MainActivity) getActivity();
                activity.deleteGroup();
                break;
        }
    }
}
