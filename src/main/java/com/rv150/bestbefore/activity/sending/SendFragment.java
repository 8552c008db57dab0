/*
 * Lets the user send the app's exported data to a receiver identified by a code typed into a text
 * field. The send button stays disabled until the code has exactly the configured length. Pressing
 * it connects through the host's TransferCallback if needed, writes an archive into the cache
 * directory on an IO thread, and registers that archive with the callback under the code. The host
 * then drives the rest through the public methods: a missing receiver or a denial re-enables
 * sending, showProgressDialog opens a cancellable 0–100 dialog that updateProgress fills, and
 * onSendComplete closes it.
 */
package com.rv150.bestbefore.activity.sending;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.service.DataExporter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class SendFragment extends Fragment {
  private final String tag = SendFragment.class.getSimpleName();
  private EditText receiverCodeView;
  private Button sendButton;
  private ProgressBar progressBar;
  /**
   * Set in onAttach, which runs before onCreateView wires the button, so sendData finds it set.
   */
  private TransferCallback callback;
  /**
   * Holds only the transfer dialog from showProgressDialog; the short wait dialog in sendData is a
   * local and is never stored here.
   */
  private ProgressDialog progressDialog;

  private void sendData() {
    // The code is read here, on the main thread, so the worker registers exactly what was typed at
    // click time.
    String code = receiverCodeView.getText().toString();
    // connectWebSocket only subscribes and returns, so building the archive below does not wait
    // for the connection.
    if (!callback.isConnected()) {
      connectWebSocket();
    }
    // Button disabled and spinner shown; on success they stay so until onReceiverDenied or
    // onReceiverResponse(false) resets them.
    setSendingState(false);
    final ProgressDialog dialog = new ProgressDialog(requireContext());
    dialog.setMessage(getString(R.string.please_wait));
    dialog.setCancelable(false);
    dialog.show();

    // Archive creation and registration run on the IO scheduler, and results come back on the main
    // thread, where doFinally dismisses the wait dialog after both success and error.
    Single.fromCallable(() -> {
      File file = createArchive();
      callback.registerFileForTransfer(file, code);
      return Unit.INSTANCE;
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(dialog::dismiss)
            .subscribe(s -> {
            }, throwable -> {
              // Any failure restores the idle state so the user can try again.
              setSendingState(true);
              // createArchive signals an empty export with NoSuchElementException; that case gets
              // its own message and is not sent to Crashlytics.
              if (throwable instanceof NoSuchElementException) {
                Toast.makeText(requireContext(), R.string.no_data_for_sending, Toast.LENGTH_SHORT).show();
              } else {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                Toast.makeText(requireContext(), R.string.internal_error_has_occured, Toast.LENGTH_SHORT).show();
              }
            });
  }

  private void setupTextWatcher() {
    receiverCodeView.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // The button is enabled only at exactly the resource length: with a limit of 6, five or
        // seven characters disable it and six enable it.
        int limit = getResources().getInteger(R.integer.receiver_id_length);
        boolean enabled = (s.length() == limit);
        sendButton.setEnabled(enabled);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  /**
   * true is the idle state and false the busy state; INVISIBLE keeps the spinner's layout space,
   * so the screen does not shift.
   */
  private void setSendingState(boolean enabled) {
    if (enabled) {
      sendButton.setEnabled(true);
      progressBar.setVisibility(View.INVISIBLE);
    } else {
      sendButton.setEnabled(false);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  private void connectWebSocket() {
    Single.fromCallable(() -> {
      callback.connect();
      return Unit.INSTANCE;
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry(3L)
            .subscribe(s -> {
            }, throwable -> {
              Log.e(tag, "Failed to connect to websocket! " + throwable.getMessage());
              Toast.makeText(requireContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
            );
  }

  private File createArchive() throws IOException {
    File cacheDir = requireContext().getCacheDir();
    // The name is the current time in milliseconds, so a file with the same name can already
    // exist; it is deleted first so createNewFile can succeed.
    String name = System.currentTimeMillis() + ".tar.gz";
    File file = new File(cacheDir, name);
    // Creating file
    if (file.exists()) {
      if (!file.delete()) {
        throw new IOException("Error deleting file");
      }
    }
    // A false result becomes an IOException, which sendData reports as an internal error.
    if (!file.createNewFile()) {
      throw new IOException("Error creating file");
    }
    FileOutputStream stream = new FileOutputStream(file);
    // exportData writes into the stream; a false result means there was nothing to export and
    // becomes the NoSuchElementException that sendData handles.
    boolean success = DataExporter.INSTANCE.exportData(stream, requireContext());
    if (success) {
      return file;
    } else {
      throw new NoSuchElementException("No data for sending");
    }
  }

  public final void onReceiverResponse(boolean receiverFound) {
    // A found receiver is ignored; only a missing one re-enables sending.
    if (!receiverFound) {
      Toast.makeText(requireContext(), R.string.receiver_with_this_id_not_found, Toast.LENGTH_SHORT).show();
      setSendingState(true);
    }
  }

  public final void onSendComplete() {
    if (this.progressDialog != null) {
      progressDialog.dismiss();
    }
    Toast.makeText(requireContext(), R.string.sending_finished, Toast.LENGTH_SHORT).show();
  }

  /**
   * Restores the idle button state, then opens a horizontal dialog from 0 to 100; cancelling it
   * disconnects through the callback.
   */
  public final void showProgressDialog() {
    setSendingState(true);

    progressDialog = new ProgressDialog(requireContext());

    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(dialog -> callback.disconnect());
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // A null format hides the current/max number text and leaves only the percentage.
    progressDialog.setProgressNumberFormat(null);
    progressDialog.setIndeterminate(false);
    progressDialog.setMax(100);
    progressDialog.setProgress(0);
    progressDialog.setMessage(getString(R.string.sending));

    progressDialog.show();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException if the host does not implement TransferCallback.
    callback = (TransferCallback) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_send, container, false);
    if (view != null) {
      receiverCodeView = view.findViewById(R.id.receiver_id);
      sendButton = view.findViewById(R.id.send);
      sendButton.setOnClickListener(v -> sendData());

      progressBar = view.findViewById(R.id.progress_bar);
      setupTextWatcher();
    }
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // Cleared so later updateProgress and onSendComplete calls do nothing instead of touching a
    // dismissed dialog.
    progressDialog = null;
  }

  public final void onConnected() {}

  public final void onDisconnected(boolean closedByServer) {}

  public final void onFileCreationError(int errorCode) {}

  public final void updateProgress(int progress) {
    // Ignored when no dialog exists, before showProgressDialog or after teardown.
    if (progressDialog != null) {
      progressDialog.setProgress(progress);
    }
  }

  /**
   * Restores the idle state so another code can be tried.
   */
  public final void onReceiverDenied() {
    setSendingState(true);
    Toast.makeText(requireContext(), R.string.receiver_deny_transfering, Toast.LENGTH_SHORT).show();
  }
}
