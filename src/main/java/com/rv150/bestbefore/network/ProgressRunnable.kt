/*
 * Hands one receive-progress percentage to the client's current callback, skipping it when none is
 * set.
 */
package com.rv150.bestbefore.network

class ProgressRunnable(
    private val progress: Int,
    private val client: WebSocketClient,
) : Runnable {
    override fun run() {
        if (client.callback != null) {
            client.callback!!.onProgress(progress)
        }
    }
}
