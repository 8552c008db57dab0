/*
 * Receiving tab of the transfer screen: the host activity forwards each client event to one of its
 * public methods, and it talks back to the host through the TransferCallback cast in onAttach. A
 * session runs from connect, to showing the assigned id, to an accept dialog whose answer is sent
 * on an io thread, then to a progress dialog fed percentages, and ends in importFile. Its public
 * methods touch views bound in onCreateView, so they must not run before the view exists.
 */
package com.rv150.bestbefore.activity.sending;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.database.ProductDao;
import com.rv150.bestbefore.service.DataExporter;
import com.rv150.bestbefore.service.ImportTask;

import kotlin.Unit;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TransferFragment extends Fragment {
	private static final String TAG = TransferFragment.class.getSimpleName();

	/**
	 * View references are assigned only in onCreateView and stay null before it.
	 */
	private TextView yourIdText;
	private ProgressBar progressBar;
	private Button retryButton;
	private LinearLayout noConnectionLayout;
	private ViewGroup connectionLayout;

	private TransferCallback callback;
	/**
	 * Null until the first showProgressDialog, so setProgress and importFile check it first.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Boxed so that null can mean no id has been received yet.
	 */
	private Long myId;

	/**
	 * Runs the client's connect on an io thread; retry(3) resubscribes after each failure, so
	 * there are up to four attempts, and only the last error is logged and shown as a toast.
	 */
	private void connectWithRetry() {
		Single.fromCallable(() -> {
			callback.connect();
			return Unit.INSTANCE;
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retry(3) // retry up to 3 times
				.subscribe(RetryConsumer.INSTANCE, error -> {
					Log.e(TAG, "Failed to connect to websocket! " + error.getMessage());
					Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				});
	}

	/**
	 * Sends the accept or deny answer off the main thread; unlike connecting, a failure is not
	 * retried and only produces a log entry and a toast.
	 */
	private void sendAnswerAsync (boolean approve) {
		Single.fromCallable(() -> {
			callback.sendAnswerOnRequest(approve);
			return Unit.INSTANCE;
		})
				.subscribeOn(Schedulers.io()) // Create completable on io scheduler
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(AnswerConsumer.INSTANCE, error -> {
					Log.e(TAG, "Failed to connect to websocket! " + error.getMessage());
					Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
				});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching, since the fragment manager adds the view to the container
		// itself.
		View view = inflater.inflate(R.layout.fragment_transfer, container, false);
		if (view != null) {
			yourIdText = view.findViewById(R.id.your_id);
			progressBar = view.findViewById(R.id.progress_bar);
			retryButton = view.findViewById(R.id.retry);
			// Lets the user start a new connect sequence after the no-connection layout is shown.
			retryButton.setOnClickListener(v -> connectWithRetry());
			noConnectionLayout = view.findViewById(R.id.no_connection);
			connectionLayout = view.findViewById(R.id.connection);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Bundle.putLong takes a primitive, so the null check also avoids unboxing a null id
		// before one has arrived.
		if (myId != null) {
			outState.putLong("my_id_key", myId);
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement TransferCallback;
		// TransferActivity does.
		callback = (TransferCallback) context;
	}

	public void showConnected() {
		progressBar.setVisibility(View.GONE);
		connectionLayout.setVisibility(View.VISIBLE);
		noConnectionLayout.setVisibility(View.GONE);
	}

	public void showNoConnection(boolean closedByServer) {
		progressBar.setVisibility(View.GONE);
		connectionLayout.setVisibility(View.GONE);
		noConnectionLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Every error code shows the same message.
	 */
	public void showError(int errorCode) {
		Toast.makeText(getContext(), R.string.cant_create_file, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The receiving progress dialog is closed first, then the file is parsed into product lists
	 * grouped by string key before anything is written to the database.
	 */
	public void importFile(@NonNull File file) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			FileInputStream inputStream = new FileInputStream(file);
			Map<String, List<Product>> products = DataExporter.INSTANCE.readData(inputStream, Objects.requireNonNull(getContext()));
			// Import data to DB
			ProductDao productDAO = ProductDao.getInstance(getContext());
			// Check is DB empty. If true - don't show dialog.
			if (productDAO.getAll().isEmpty()) {
				// With an empty database there is nothing to lose, so the import runs at once with
				// true, the same flag the merge button passes.
				new ImportTask(getContext(), products, true)
						.execute(Objects.requireNonNull(getContext()).getString(R.string.file));
			}
			// Data exists
			else {
				// The dialog cannot be dismissed by back press, so the user must pick yes (flag
				// false), merge (flag true) or cancel, which drops the parsed products.
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.import_data)
						.setMessage(R.string.confirm_data_import)
						.setCancelable(false)
						.setPositiveButton(R.string.yes, (dialog, which) ->
								new ImportTask(getContext(), products, false)
										.execute(Objects.requireNonNull(getContext()).getString(R.string.file)))
						.setNeutralButton(R.string.merge, (dialog, which) ->
								new ImportTask(getContext(), products, true)
										.execute(Objects.requireNonNull(getContext()).getString(R.string.file)))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		} catch (Exception e) {
			// Any parse or IO failure, including a null context rejected by requireNonNull, is
			// recorded and reported with one toast.
			FirebaseCrashlytics.getInstance().recordException(e);
			Toast.makeText(getContext(), R.string.cant_create_file, Toast.LENGTH_SHORT).show();
		}
		catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error rather than an Exception, so the catch above does not
			// handle it.
			FirebaseCrashlytics.getInstance().recordException(e);
			Toast.makeText(getContext(), R.string.not_enought_memory, Toast.LENGTH_SHORT).show();
		}
	}

	public void showAcceptDialog() {
		// Not cancelable, so the sender always gets an answer: yes sends true, cancel sends false.
		new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getContext()))
				.setMessage(getString(R.string.want_send_data_confirm))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, (dialog, which) -> sendAnswerAsync(true))
				.setNegativeButton(R.string.cancel, (dialog, which) -> sendAnswerAsync(false))
				.show();
	}

	public void showYourId(long id) {
		// Kept so that onSaveInstanceState can write it.
		this.myId = id;
		connectionLayout.setVisibility(View.VISIBLE);
		String format = getString(R.string.your_id_is);
		// The resource is a format pattern with the id as its only argument.
		format = String.format(format, id);
		yourIdText.setText(format);
	}

	public void setProgress(int progressValue) {
		// Values before the dialog exists are dropped.
		if (progressDialog != null) {
			progressDialog.setProgress(progressValue);
		}
	}

	public void showProgressDialog() {
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setCancelable(true);
		// Cancelling with back press disconnects the client, which ends the transfer.
		progressDialog.setOnCancelListener(dialog -> callback.disconnect());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// With the number format set to null, only the percentage is shown, without the count.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setIndeterminate(false);
		// With a max of 100, each value from onProgress is a percent, so 50 fills half the bar.
		progressDialog.setMax(100);
		progressDialog.setMessage(getString(R.string.receiving));
		progressDialog.show();
	}
}
