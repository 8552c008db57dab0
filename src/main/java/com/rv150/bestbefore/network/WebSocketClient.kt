/*
 * Runs a file transfer between two users over one shared WebSocket. The sender announces a file
 * with registerFileForTransfering, the server replies with text messages, and once
 * allow_transferring arrives the file goes out as 8192-byte binary frames followed by a
 * sending_finished text. On the receiving side, requesting_send records the file name and size,
 * sendAnswerOnRequest replies, binary frames are appended to a temp file, and sending_finished
 * closes the file and reports it. Every event reaches the single Callback through MainThread.post,
 * and the receive state is reset on disconnect.
 */
package com.rv150.bestbefore.network

import android.util.Log

import androidx.annotation.Keep

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.rv150.bestbefore.MainThread
import com.rv150.bestbefore.network.model.Message
import com.rv150.bestbefore.network.model.SendRequest

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException

/**
 * The only instance is the companion's instance because the constructor is private; the socket
 * library calls these overrides because connect registers this object as its listener.
 */
@Keep
class WebSocketClient private constructor() : WebSocketAdapter() {
    private val gson: Gson = Gson()
    /**
     * Read only when each posted Runnable runs, so setting it to null drops events that are
     * already queued.
     */
    var callback: Callback? = null
    private var webSocket: WebSocket? = null
    private var fileForSending: File? = null
    private var file: File? = null
    private var outputStream: BufferedOutputStream? = null
    private var currentFileName: String? = null
    /**
     * Announced size of the incoming file, kept as a Double so the progress division is done in
     * floating point.
     */
    private var currentFileSize = 0.0
    /**
     * Counts binary frames received for the current file, starting at 1; it is reset after
     * sending_finished and on disconnect.
     */
    private var iteration = 1

    @Throws(WebSocketException::class, IOException::class)
    fun connect() {
        // Builds a fresh socket with a 5000 ms connect timeout; connect blocks and throws on
        // failure.
        webSocket = WebSocketFactory().createSocket("ws://${BestBeforeApi.serverAddress}/bestbefore/v1/ws", 5000)
        webSocket?.addListener(this)
        webSocket?.connect()
        Log.d(TAG, "Connected!")
    }

    fun disconnect() {
        webSocket?.disconnect()
        Log.d(TAG, "Disconnected!")
    }

    val isConnected: Boolean
        get() = webSocket?.isOpen() ?: false

    @Throws(Exception::class)
    override fun onConnected(
        websocket: WebSocket?,
        headers: Map<String, List<String>>?,
    ) {
        super.onConnected(websocket, headers)
        // Like every callback in this class, the notification is posted through MainThread rather
        // than called on the socket library's thread.
        MainThread.post(Runnable {
            if (callback != null) callback!!.onConnected()
        })
    }

    @Throws(Exception::class)
    override fun onDisconnected(
        websocket: WebSocket?,
        serverCloseFrame: WebSocketFrame?,
        clientCloseFrame: WebSocketFrame?,
        closedByServer: Boolean,
    ) {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer)
        Log.d(TAG, "Disconnected! By server - $closedByServer")
        // Drops any half-written receive: the counter restarts, the stream is closed, and the temp
        // file last created by onBinaryMessage is deleted if it still exists.
        iteration = 1
        if (outputStream != null) outputStream!!.close()
        outputStream = null
        if (file != null && file!!.exists()) {
            file!!.delete()
        }

        MainThread.post {
            if (callback != null) callback!!.onDisconnected(closedByServer)
        }
    }

    @Throws(Exception::class)
    override fun onTextMessage(websocket: WebSocket?, text: String?) {
        // Handle messages from server
        val mainMessage = gson.fromJson(text, Message::class.java)
        // The type field selects the branch and data carries a string payload; unknown types, and
        // error codes other than receiver_not_found, are ignored.
        when (mainMessage.type) {
            "GettingID" -> {
                // toLong throws NumberFormatException if data is not a whole number.
                val myId = mainMessage.data.toLong()
                Log.d(TAG, "Getting ID = $myId")
                MainThread.post(Runnable { if (callback != null) callback!!.onIdReceived(myId) })
            }
            "error" -> {
                Log.d(TAG, "Error! " + mainMessage.data)
                when (mainMessage.data) {
                    "receiver_not_found" -> MainThread.post(Runnable {
                        if (callback != null) callback!!.onReceiverResponse(false)
                    })
                    else -> {}
                }
            }
            "receiver_found" -> {
                Log.d(TAG, "Receiver was found, waiting for confirmation...")
                MainThread.post(Runnable {
                    if (callback != null) callback!!.onReceiverResponse(true)
                })
            }

            "receiver_deny_transfering" -> {
                Log.d(TAG, "Receiver deny transfering")
                MainThread.post(Runnable {
                    if (callback != null) callback!!.onReceiverDenied()
                })
            }

            "allow_transferring" -> {
                Log.d(TAG, "Transfer has been approved, start sending!")
                MainThread.post(Runnable {
                    if (callback != null) callback!!.onTransferApproved()
                })
                // sendFile runs right here, inside this message callback, after the approval
                // notice has been posted.
                sendFile()
            }

            "requesting_send" -> {
                // data holds a nested SendRequest JSON; its name and size must arrive before any
                // binary frame, or onBinaryMessage discards those frames.
                val sendRequest = gson.fromJson(mainMessage.data, SendRequest::class.java)
                currentFileName = sendRequest.fileName
                currentFileSize = sendRequest.fileSize.toDouble()
                Log.d(TAG, "Getted request on sending $currentFileName ($currentFileSize bytes)")
                MainThread.post(Runnable {
                    if (callback != null) callback!!.onSendRequested()
                })
            }

            "sending_finished" -> {
                Log.d(TAG, "FINISHED Receiving file!")
                // Closing flushes the buffered stream, so the file is complete before
                // onFileReceived hands it over.
                outputStream?.close()
                outputStream = null
                iteration = 1
                MainThread.post(Runnable { if (callback != null) callback!!.onFileReceived(file!!) })
            }

            else -> {}
        }
    }

    @Throws(Exception::class)
    override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
        // Write data to file (binary)
        if (binary == null) {
            throw IOException("Binary cannot be null")
        }
        // Frames are written only after requesting_send has set a file name; the first frame
        // creates the temp file and the stream, and later frames append to it.
        if (currentFileName != null) {
            if (outputStream == null) {
                file = File.createTempFile(currentFileName, null)
                if (file == null) {
                    throw IOException("Error creating temp file!")
                }

                if (!file!!.exists()) {
                    Log.e(TAG, "Failed to create new file! Permissions?")
                    MainThread.post(Runnable { if (callback != null) callback!!.onFileCreationError(FILE_CREATION_ERROR) })
                    return
                }
                MainThread.post(Runnable { if (callback != null) callback!!.onReceivingStarted() })
                outputStream = BufferedOutputStream(FileOutputStream(file))
                Log.d(TAG, "Output stream was initialized")
            }
            outputStream?.write(binary)
            // Assumes every frame carries 8192 bytes, as sendFile sends them: for a 24576-byte
            // file, frames 1, 2 and 3 give 33, 66 and 100.
            val currentProgress = (8192 * iteration * 100 / currentFileSize).toInt()
            Log.d(TAG, "Receiving file: $currentProgress%")
            MainThread.post(ProgressRunnable(currentProgress, this))
            iteration++
        } else {
            Log.e(TAG, "Getting binary data without filename registration!")
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Filename is null??"))
        }
    }

    @Throws(Exception::class)
    override fun onConnectError(websocket: WebSocket?, cause: WebSocketException?) {
        super.onConnectError(websocket, cause)
        Log.d(TAG, "Connection ERROR!!! Reason: " + cause?.message)
    }

    fun registerFileForTransfering(file: File, receiverId: String) {
        // Request transfering file to another user
        Log.d(TAG, "Registered file for transferring to $receiverId")
        val fileName = file.name
        val fileSize = file.length()
        // Announces name, size and receiver id as a receiver_id message; the file itself goes out
        // only after allow_transferring arrives.
        val sendRequest = SendRequest(fileName, fileSize, receiverId)
        val requestJson = gson.toJson(sendRequest)
        val message = Message("receiver_id", requestJson)
        // The elvis throws only when connect has never set webSocket; the file is remembered only
        // after the send call returns.
        webSocket?.sendText(gson.toJson(message)) ?: throw IOException("WebSocket is not initialized")
        this.fileForSending = file
    }

    fun sendAnswerOnRequest(answer: Boolean) {
        // Accept or deny an incoming transfer request from another user
        val message = Message("answer_request", answer.toString())
        Log.d(TAG, "Sending answer in request: $answer")
        webSocket?.sendText(gson.toJson(message)) ?: throw ConnectException("Websocket is null")
    }

    private fun sendFile() {
        // Just send file to another user
        if (fileForSending == null) throw IOException("File for sending is null!")
        try {
            val bufferedInputStream = BufferedInputStream(
                FileInputStream(
                    fileForSending
                )
            )
            var currentBytes = 0
            // The buffer size must match the 8192 used in both progress formulas, which count
            // chunks rather than bytes.
            val buffer = ByteArray(8192)
            val doubleLength = fileForSending!!.length().toDouble()
            var chunkNumber = 1
            var currentProgress: Int
            while (bufferedInputStream.read(buffer, 0, buffer.size)
                    .also { currentBytes = it } != -1
            ) {
                // Only the bytes just read are sent, so a short last chunk carries no leftovers
                // from the previous read.
                webSocket?.sendBinary(buffer.copyOfRange(0, currentBytes))
                currentProgress = (8192 * chunkNumber * 100 / doubleLength).toInt()
                chunkNumber++
                val finalCurrentProgress = currentProgress
                MainThread.post(Runnable { if (callback != null) callback!!.onProgress(finalCurrentProgress) })
                Log.d(TAG, "Sended $currentProgress%")
            }
            bufferedInputStream.close()
            // Reached only once the whole file has been read; an IOException skips both the finish
            // signal and onSendComplete and is only logged and reported to Crashlytics.
            sendFinishSignal()
            MainThread.post(Runnable { if (callback != null) callback!!.onSendComplete() })
            Log.d(TAG, "Transferring has been finished")

        } catch (e: IOException) {
            Log.e(TAG, e.message ?: "")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun sendFinishSignal() {
        // Any failure here is logged and reported rather than thrown, so sendFile still posts
        // onSendComplete.
        try {
            val message = Message("sending_finished", "ok")
            val messageJson = gson.toJson(message)
            webSocket?.sendText(messageJson)
            Log.d(TAG, "Sending finish signal!")
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Its methods are invoked only from Runnables posted through MainThread.post.
     */
    interface Callback {
        fun onFileCreationError(errorCode: Int)
        fun onConnected()
        fun onProgress(progress: Int)
        fun onFileReceived(receivedFile: File)
        fun onSendComplete()
        fun onDisconnected(closedByServer: Boolean)
        fun onReceiverResponse(receiverFound: Boolean)
        fun onIdReceived(id: Long)
        fun onReceiverDenied()
        fun onTransferApproved()
        fun onReceivingStarted()
        fun onSendRequested()
    }

    companion object {
        private val TAG = WebSocketClient::class.java.getSimpleName()
        /**
         * Error code passed to onFileCreationError when the temp file does not exist after
         * creation.
         */
        const val FILE_CREATION_ERROR = 0
        /**
         * Created with the companion and shared by all callers.
         */
        val instance = WebSocketClient()
    }
}
