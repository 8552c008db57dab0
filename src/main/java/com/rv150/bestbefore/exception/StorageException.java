/*
 * Checked exception that wraps an underlying storage failure as its cause.
 */
package com.rv150.bestbefore.exception;

public class StorageException extends Exception {
    public StorageException(Throwable cause) {
        super(cause);
    }
}
