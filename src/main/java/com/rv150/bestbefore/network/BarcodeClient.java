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

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class BarcodeClient {

    public static final Companion companion = new Companion(null);

    private static final BarcodeClient instance = new BarcodeClient();
    private static final String tag = BarcodeClient.class.getSimpleName();

    public static final BarcodeClient getInstance() {
        return instance;
    }
    private final BestBeforeApi api;

    public final Observable<Barcode> fetchBarcode(String barcode) {
        Observable<Barcode> flow = api.getProductByBarcode(barcode);
        return flow;
    }

    public final void sendUnsentBarcodes(Context context) {
        try {
            BarcodeDao barcodeDao = BarcodeDao.getInstance(context);
            List<Barcode> unsent = barcodeDao.getUnsent();
            if (unsent.isEmpty()) {
                return;
            }
            SendBarcodesRequest request = new SendBarcodesRequest(unsent, Companion.getDeviceId(companion, context));
            List response = api.sendBarcodes(request).blockingFirst();
            response.isEmpty();
            BarcodeDao.getInstance(context).markAsSent(unsent);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(tag, e.getMessage() == null ? "" : e.getMessage());
        }
    }

    public static final class Companion {

        private Companion() {
        }
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public static final String getDeviceId(BarcodeClient.Companion companion, Context context) {
            return companion.readAndroidId(context);
        }

      @SuppressLint("HardwareIds")
        private final String readAndroidId(Context context) {

          String androidId = Settings.Secure.getString(
                  context.getContentResolver(),
                  Settings.Secure.ANDROID_ID
          );

            return androidId;
      }

        public final BarcodeClient getClient() {
            return BarcodeClient.getInstance();
        }
    }

    private BarcodeClient() {
        this.api = BestBeforeApi.retrofit.create(BestBeforeApi.class);
    }
}
