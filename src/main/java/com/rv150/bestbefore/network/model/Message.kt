package com.rv150.bestbefore.network.model

import com.google.gson.annotations.SerializedName

/**
 * One text frame of the WebSocket protocol: its type and a string payload.
 */
data class Message(
    @SerializedName("type")
    val type: String,

    @SerializedName("data")
    val data: String
)
