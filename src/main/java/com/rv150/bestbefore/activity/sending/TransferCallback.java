/*
 * Lets a fragment drive its host's connection: connect, disconnect, check state, answer requests
 * and register files.
 */
package com.rv150.bestbefore.activity.sending;

import androidx.annotation.NonNull;

import java.io.File;

public interface TransferCallback {
	void sendAnswerOnRequest(boolean approved);

	void connect();

	void disconnect();

	boolean isConnected();

	void registerFileForTransfer(@NonNull File file, @NonNull String receiverId);
}
