/*
 * Asks the user to rate the app and passes each of three choices to the host MainActivity: rate
 * opens the store listing, later calls postponeRate, and no finishes the activity.
 */
package com.rv150.bestbefore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rv150.bestbefore.R;
import com.rv150.bestbefore.activity.MainActivity;

public class RateAppDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    DialogInterface.OnClickListener listener = this::onDialogButton;
    // The "no" label is on the neutral button and "later" on the negative one, and onDialogButton
    // maps them by those roles.
    return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.rate_app_msg)
            .setPositiveButton(R.string.rate, listener)
            .setNeutralButton(R.string.no, listener)
            .setNegativeButton(R.string.later, listener)
            .create();
  }

  private void onDialogButton(DialogInterface dialog, int whichButton) {
    switch (whichButton) {
      case Dialog.BUTTON_POSITIVE:
        MainActivity activity = (MainActivity) getActivity();
        activity.openStoreListing();
        break;
      case Dialog.BUTTON_NEGATIVE:
        // The activity variable declared in the positive case is in scope for the whole switch, so
        // it is only reassigned here.
        activity = (MainActivity) getActivity();
        activity.postponeRate();
        break;
      case Dialog.BUTTON_NEUTRAL:
        // Declining closes the host activity itself, not just the dialog.
        getActivity().finish();
        break;
    }
  }
}
