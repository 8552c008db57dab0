package com.rv150.bestbefore.Models

import com.google.gson.annotations.SerializedName

import java.util.Calendar

/**
 * Class representing barcode
 */
data class Barcode(

    @SerializedName("code")
    val code: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("id")
    val id: Long = -1L,

    @SerializedName("date")
    val date: Long = Calendar.getInstance().timeInMillis,

    @SerializedName("dontSend")
    val dontSend: Int = 0
)
