package com.rv150.bestbefore.network;

import c.a.l;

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
    OkHttpClient httpClient = createHttpClient();

    static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
    }
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("http://203.0.113.10:8000/bestbefore/v1/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build();

    @GET("barcode")
    l<Barcode> getProductByBarcode(
            @Query("barcode") String barcode
    );

    @POST("barcode")
    l<List<ServerProduct>> sendBarcodes( @Body SendBarcodesRequest request );
}
