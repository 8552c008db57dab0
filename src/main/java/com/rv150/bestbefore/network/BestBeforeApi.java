/*
 * Declares the Retrofit HTTP API for barcode lookup and upload, together with the shared
 * OkHttpClient and Retrofit objects that generate its implementation. Interface fields are
 * implicitly static and final, and they are initialized once, in declaration order, when the
 * interface is first used.
 */
package com.rv150.bestbefore.network;

import io.reactivex.Observable;

import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.network.model.SendBarcodesRequest;
import com.rv150.bestbefore.network.model.ServerProduct;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BestBeforeApi {
    /** The server's host:port, from the system property bestbefore.server. */
    String serverAddress = System.getProperty("bestbefore.server", "203.0.113.10:8000");
    /**
     * Declared before retrofit, so it is already built when the Retrofit builder reads it.
     */
    OkHttpClient httpClient = createHttpClient();

    static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
    }
    /**
     * Endpoint paths are relative, so "barcode" resolves under the bestbefore/v1/ prefix. The
     * RxJava2 adapter lets methods return Observable, and Gson converts the JSON bodies.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("http://" + serverAddress + "/bestbefore/v1/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build();

    /**
     * Sends the barcode as a query parameter and parses the JSON reply into a Barcode.
     */
    @GET("barcode")
    Observable<Barcode> getProductByBarcode(
            @Query("barcode") String barcode
    );

    /**
     * Posts the request as a JSON body. sendUnsentBarcodes uses the ServerProduct list in the
     * reply only to wait for it.
     */
    @POST("barcode")
    Observable<List<ServerProduct>> sendBarcodes( @Body SendBarcodesRequest request );
}
