/*
 * Copies a nullable byte array, returning null for null.
 */
@file:JvmName("CachedStorageKt")

package com.assaabloy.stg.android.util.datastorage

internal fun ByteArray?.copyOf(): ByteArray? = this?.let { it.copyOf(it.size) }
