package com.assaabloy.stg.android.util

import java.io.Serializable
import java.util.Locale
import java.util.regex.Pattern

/**
 * Representation of a Media Access Control (MAC) address.
 */
class MacAddress(stringRepresentation: String) : Serializable {
    private val stringRepresentation: String
    private val longRepresentation: Long

    /**
     * The `String` representation of a MAC address which should match the non-
     * case-sensitive format:
     * `[0-9a-f]{2}((:[0-9a-f]{2}){5}|(-[0-9a-f]{2}){5}|[0-9a-f]{2}(\.[0-9a-f]{4}){2})`
     */
    init {
        require(isValid(stringRepresentation)) { "The specified string is of invalid format." }
        // Stored in upper case so toString gives the same text whatever case the input used, e.g.
        // "0a:1b:2c:3d:4e:5f" prints as "0A:1B:2C:3D:4E:5F".
        this.stringRepresentation = stringRepresentation.uppercase(Locale.ROOT)
        longRepresentation = parseToLong(stringRepresentation)
    }

    /**
     * Converts the MAC address to a `long`.
     */
    fun toLong(): Long {
        return longRepresentation
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MacAddress
        // Equality compares the numeric value, so "00:11:22:33:44:55", "00-11-22-33-44-55" and
        // "0011.2233.4455" are equal.
        return longRepresentation == other.longRepresentation
    }

    override fun hashCode(): Int {
        // Folds the high 32 bits into the low ones, so addresses that are equal always hash the
        // same.
        return (longRepresentation xor (longRepresentation ushr 32)).toInt()
    }

    /**
     * @return the `String` representation of this MAC address as [specified][MacAddress.MacAddress].
     */
    override fun toString(): String {
        return stringRepresentation
    }

    companion object {
        private const val serialVersionUID = 1384721587340302928L
        private const val HEXADECIMAL_RADIX = 16

        private val FORMAT: Pattern = Pattern.compile(
            "[0-9a-f]{2}((:[0-9a-f]{2}){5}|(-[0-9a-f]{2}){5}|[0-9a-f]{2}(\\.[0-9a-f]{4}){2})",
            Pattern.CASE_INSENSITIVE
        )
        private val DELIMITERS: Pattern = Pattern.compile("[-:.]")

        /**
         * Validates whether [macAddress] is a valid MAC address or not.
         */
        @JvmStatic
        fun isValid(macAddress: String): Boolean {
            return FORMAT.matcher(macAddress).matches()
        }

        private fun parseToLong(stringRepresentation: String): Long {
            // Only runs after isValid, so removing delimiters leaves 12 hex digits (48 bits) that
            // always fit in a positive Long, e.g. "00:00:00:00:01:0a" gives 266.
            return DELIMITERS.matcher(stringRepresentation).replaceAll("").toLong(HEXADECIMAL_RADIX)
        }
    }
}
