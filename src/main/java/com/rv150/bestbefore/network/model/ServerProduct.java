/*
 * A product name and its barcodes, which Gson maps to the JSON keys "name" and "codes". The
 * constructor throws NullPointerException on a null name or list, but accepts an empty list.
 */
package com.rv150.bestbefore.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class ServerProduct {

    @SerializedName("name")
    private final String name;
    @SerializedName("codes")
    private final List<ServerBarcode> codes;

    public ServerProduct(String name, List<ServerBarcode> codes) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(codes, "codes");
        this.name = name;
        this.codes = codes;
    }

    public final List<ServerBarcode> getCodes() {
        return this.codes;
    }

    public final String getName() {
        return this.name;
    }
}
