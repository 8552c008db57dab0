package com.rv150.bestbefore.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.activity.sending.SendFragment;
import com.rv150.bestbefore.activity.sending.TransferCallback;
import com.rv150.bestbefore.activity.sending.TransferFragment;
import com.rv150.bestbefore.network.WebSocketClient;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Activity behind the send and receive tabs. It passes client events to both fragments and passes
 * fragment requests to the client.
 */
public final class TransferActivity extends AppCompatActivity implements WebSocketClient.Callback, TransferCallback {
	private static final String TAG = TransferActivity.class.getSimpleName();

	private WebSocketClient webSocketClient;

	private SectionsPagerAdapter pagerAdapter;

	/**
	 * Both fragments are created once with the activity and reused by the adapter, so client
	 * events reach the same instances the pager shows. After a recreation the pager shows the
	 * fragments the fragment manager restored, so onCreate takes those instead.
	 */
	private SendFragment sendingFragment = new SendFragment();
	private TransferFragment receivingFragment = new TransferFragment();
	private ViewPager viewPager;

	/**
	 * The client is fetched in the constructor, before onCreate. If that throws, the failure is
	 * logged and recorded, and webSocketClient may stay null.
	 */
	public TransferActivity() {
		try {
			webSocketClient = WebSocketClient.Companion.getInstance();
			webSocketClient.setCallback(this);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create instance of webSocketClient! " + e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SendFragment) sendingFragment = (SendFragment) fragment;
			if (fragment instanceof TransferFragment) receivingFragment = (TransferFragment) fragment;
		}
		setContentView(R.layout.activity_transfer);
		setTitle(R.string.p2p_send);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);


		// The first connect happens 500 ms after the first layout, which creates both tabs' views
		// (the client's events need them). On any error, a toast is shown and
		// onDisconnected(false) switches both tabs to their no-connection state.
		viewPager.post(() -> Single.fromCallable(() -> {
			Thread.sleep(500);
			webSocketClient.connect();       // On background thread
			return Unit.INSTANCE;
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(PassThroughConsumer.INSTANCE, error -> {
					Toast.makeText(getApplicationContext(), R.string.failed_to_create_connection, Toast.LENGTH_SHORT).show();
					onDisconnected(false); // Show no_connection screen
				}));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the callback stops this destroyed activity from being the client's callback.
		webSocketClient.disconnect();
		webSocketClient.setCallback(null);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Up navigation closes the screen. Every item, handled or not, returns true.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	/**
	 * Methods, the {@link TransferCallback} (implemented by this class) calls
	 */

	@Override
	public void sendAnswerOnRequest(boolean approved) {
		webSocketClient.sendAnswerOnRequest(approved);
	}


	@Override
	public void connect() {
		try {
			webSocketClient.connect();
		} catch (Throwable thrown) {
			// sneakyThrow lets a checked exception from the client pass through, because
			// TransferCallback.connect declares none. Its return value is never reached.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void disconnect() {
		webSocketClient.disconnect();
	}

	@Override
	public boolean isConnected() {
		return webSocketClient.isConnected();
	}

	@Override
	public void registerFileForTransfer(@NotNull File file, @NotNull String receiverId) {
		webSocketClient.registerFileForTransfering(file, receiverId);
	}

	/**
	 * Methods, the {@link WebSocketClient.Callback} (implemented by this class) calls
	 * They just redirect calls to appropriate fragments
 	 */

	@Override
	public void onConnected() {
		sendingFragment.onConnected();
		receivingFragment.showConnected();
	}

	@Override
	public void onDisconnected(boolean closedByServer) {
		// closedByServer goes to both fragments. It is false when the first connect fails in onCreate.
		sendingFragment.onDisconnected(closedByServer);
		receivingFragment.showNoConnection(closedByServer);
	}

	@Override
	public void onIdReceived(long id) {
		receivingFragment.showYourId(id);
	}

	@Override
	public void onFileCreationError(int code) {
		sendingFragment.onFileCreationError(code);
		receivingFragment.showError(code);
	}

	@Override
	public void onSendRequested() {
		receivingFragment.showAcceptDialog();
	}

	@Override
	public void onReceiverDenied() {
		sendingFragment.onReceiverDenied();
	}

	@Override
	public void onTransferApproved() {
		sendingFragment.showProgressDialog();
	}

	@Override
	public void onReceivingStarted() {
		receivingFragment.showProgressDialog();
	}

	@Override
	public void onProgress(int progressValue) {
		receivingFragment.setProgress(progressValue);
		sendingFragment.updateProgress(progressValue);
	}

	@Override
	public void onFileReceived(@NotNull File file) {
		receivingFragment.importFile(file);
	}

	@Override
	public void onReceiverResponse(boolean receiverFound) {
		sendingFragment.onReceiverResponse(receiverFound);
	}

	@Override
	public void onSendComplete() {
		sendingFragment.onSendComplete();
	}

	// Rethrows checked exceptions of the client without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Pager with exactly two pages: 0 is sending and 1 is receiving. The cases in getItem and
	 * getPageTitle must match the 2 returned by getCount.
	 */
	public final class  SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(@NotNull FragmentManager fm) {
			super(fm);
		}

		@NotNull
		@Override
		public Fragment getItem(int position) {
			// Returns the same fragment instances on every call. Any position other than 0 or 1
			// throws.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = sendingFragment;
					break;
				case 1:
					fragment = receivingFragment;
					break;
				default:
					throw new RuntimeException("Switch-case error");
			}
			return fragment;
		}

		@NotNull
		@Override
		public String getPageTitle(int position) {
			// Titles come from string resources. Other positions get "Unknown" instead of
			// throwing.
			String name = "Unknown";
			switch (position) {
				case 0:
					name = getString(R.string.sending);
					break;
				case 1:
					name = getString(R.string.receiving);
					break;
			}
			return name;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
