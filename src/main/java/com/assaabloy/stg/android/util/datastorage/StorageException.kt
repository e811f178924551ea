/*
 * Unchecked exception thrown by the storage classes, with the underlying failure kept as its
 * cause.
 */
package com.assaabloy.stg.android.util.datastorage

class StorageException(message: String, cause: Throwable? = null)
    : RuntimeException(message, cause) {

    companion object {
        private const val serialVersionUID = -3245760890991472069L
    }
}
