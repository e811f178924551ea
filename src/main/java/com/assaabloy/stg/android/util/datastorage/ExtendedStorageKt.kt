/*
 * Since every data key starts with "data.", no caller key can clash with "meta.keys".
 */
@file:JvmName("ExtendedStorageKt")

package com.assaabloy.stg.android.util.datastorage

internal const val META_KEYS = "meta.keys"

internal const val DATA_PREFIX = "data."
