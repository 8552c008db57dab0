/*
 * Immutable request that describes a file by name and size, plus a receiver id. A null name or
 * receiver makes the constructor throw NullPointerException. The size is a long and is not
 * checked, so zero or negative values are accepted.
 */
package com.rv150.bestbefore.network.model;

import java.util.Objects;

public final class SendRequest {

    private final String fileName;
    private final long fileSize;
    private final String receiverId;

    public SendRequest(String fileName, long fileSize, String receiverId) {
        Objects.requireNonNull(fileName, "fileName");
        Objects.requireNonNull(receiverId, "receiverId");
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.receiverId = receiverId;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final long getFileSize() {
        return this.fileSize;
    }

    public final String getReceiverId() {
        return this.receiverId;
    }
}
