package com.assaabloy.stg.android.util

import java.io.Serializable
import java.util.regex.Pattern

/**
 * Class that represents a version consisting of a major, a minor and an optional patch number.
 */
data class Version @JvmOverloads constructor(
    val major: Int,
    val minor: Int,
    val patch: Int? = null
) : Comparable<Version>, Serializable {

    /**
     * Compares this `Version` instance with the specified [other] version.
     */
    override fun compareTo(other: Version): Int {
        val major: Int = this.major - other.major
        if (0 != major) {
            return major
        }

        val minor: Int = this.minor - other.minor
        if (0 != minor) {
            return minor
        }
        val patch = this.patch

        val otherPatch = other.patch
        // At equal major and minor, a version without a patch sorts before one with a patch, so
        // 1.2 < 1.2.0.
        return if (patch == null) {
            if (otherPatch == null) 0 else -1
        } else {
            if (otherPatch == null) 1 else patch - otherPatch
        }
    }

    override fun toString(): String {
        return patch?.let { "$major.$minor.$it" } ?: "$major.$minor"
    }

    companion object {
        private const val serialVersionUID = 3144712334953208254L

        /**
         * The lookbehind captures a patch only after a dot, and any trailing text is ignored, e.g.
         * "1.2.3-beta" gives 1.2.3 and "1.2x" gives 1.2.
         */
        private val PATTERN: Pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.?(((?<=\\.)\\d+)?).*$")

        /**
         * Parses a version from the specified [string].
         *
         * @throws IllegalArgumentException in case of invalid [string]
         */
        @JvmStatic
        fun parse(string: String): Version {
            val matcher = PATTERN.matcher(string)
            // matches() requires the whole string to fit the pattern. A number too large for Int
            // throws NumberFormatException, which is also an IllegalArgumentException.
            require(!(!matcher.matches() || matcher.groupCount() < 2)) { "String was of incorrect format." }
            val major = matcher.group(1)!!.toInt()
            val minor = matcher.group(2)!!.toInt()
            var patch: Int? = null

            // Group 3 yields an empty string rather than null when no patch is present, so the
            // emptiness check keeps patch null.
            matcher.group(3)?.let {
                if (it.isNotEmpty()) {
                    patch = it.toInt()
                }
            }
            return Version(major, minor, patch)
        }
    }
}
