/*
 * Holds one barcode string, which Gson maps to the JSON key "code". A null code fails in the
 * constructor.
 */
package com.rv150.bestbefore.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class ServerBarcode {

    @SerializedName("code")
    private final String code;

    public ServerBarcode(String code) {
        Objects.requireNonNull(code, "code");
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
