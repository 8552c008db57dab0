/*
 * Looks up and uploads product barcodes through the BestBeforeApi service. fetchBarcode returns
 * the API's Observable without subscribing, so no request runs until the caller subscribes.
 * sendUnsentBarcodes reads the barcodes that BarcodeDao has not yet sent and posts them with the
 * device's ANDROID_ID from Companion. It marks them sent only after the server answers. One
 * eagerly built instance holds the Retrofit-generated api.
 */
package com.rv150.bestbefore.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import io.reactivex.Observable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.database.BarcodeDao;
import com.rv150.bestbefore.network.model.SendBarcodesRequest;

import java.util.List;

public final class BarcodeClient {

    public static final Companion companion = new Companion();

    private static final BarcodeClient instance = new BarcodeClient();
    private static final String tag = BarcodeClient.class.getSimpleName();

    public static final BarcodeClient getInstance() {
        return instance;
    }
    private final BestBeforeApi api;

    public final Observable<Barcode> fetchBarcode(String barcode) {
        return api.getProductByBarcode(barcode);
    }

    /**
     * Blocks the calling thread until the first response or a failure, bounded by the HTTP
     * client's three-second timeouts. Any exception, network errors included, is recorded to
     * Crashlytics and logged instead of thrown, and the barcodes stay unsent so a later call
     * retries them.
     */
    public final void sendUnsentBarcodes(Context context) {
        try {
            BarcodeDao barcodeDao = BarcodeDao.getInstance(context);
            List<Barcode> unsent = barcodeDao.getUnsent();
            if (unsent.isEmpty()) {
                return;
            }
            SendBarcodesRequest request = new SendBarcodesRequest(unsent, companion.getDeviceId(context));
            api.sendBarcodes(request).blockingFirst();
            // Reached only after blockingFirst has returned, so a failed post never marks anything
            // as sent.
            BarcodeDao.getInstance(context).markAsSent(unsent);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            // Substitutes an empty string when the exception has no message.
            Log.e(tag, e.getMessage() == null ? "" : e.getMessage());
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final String getDeviceId(Context context) {
            return readAndroidId(context);
        }

      @SuppressLint("HardwareIds")
        private final String readAndroidId(Context context) {

          return Settings.Secure.getString(
                  context.getContentResolver(),
                  Settings.Secure.ANDROID_ID
          );
      }

        public final BarcodeClient getClient() {
            return BarcodeClient.getInstance();
        }
    }

    /**
     * Private, so the only instance is the static one created when the class loads.
     */
    private BarcodeClient() {
        this.api = BestBeforeApi.retrofit.create(BestBeforeApi.class);
    }
}
