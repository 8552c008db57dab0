/*
 * Immutable request pairing a list of barcodes with a device id. The constructor throws
 * NullPointerException, naming the argument, when either is null. It stores the list as given and
 * does not copy it.
 */
package com.rv150.bestbefore.network.model;

import com.rv150.bestbefore.Models.Barcode;

import java.util.List;
import java.util.Objects;

public final class SendBarcodesRequest {

    private final List<Barcode> barcodeList;
    private final String deviceId;

    public SendBarcodesRequest(List<Barcode> barcodeList, String deviceId) {
        Objects.requireNonNull(barcodeList, "barcodeList");
        Objects.requireNonNull(deviceId, "deviceId");
        this.barcodeList = barcodeList;
        this.deviceId = deviceId;
    }

    public final List<Barcode> getBarcodeList() {
        return this.barcodeList;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }
}
