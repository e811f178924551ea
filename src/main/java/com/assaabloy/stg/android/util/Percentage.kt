package com.assaabloy.stg.android.util

import java.io.Serializable

/**
 * Immutable `Percentage` class which only allows integers between [MIN][Percentage.MIN] and
 * [MAX][Percentage.MAX].
 */
data class Percentage(
    val value: Int
) : Serializable {

    init {
        // Both bounds are inclusive, and every factory below ends up checked here.
        require(value in 0..100) { "Value is not in range" }
    }

    /**
     * Converts this `Percentage` to an integer.
     */
    fun toInt(): Int {
        return value
    }

    fun toDouble(): Double {
        return value.toDouble() / MAX.value
    }

    override fun toString(): String {
        return "$value%"
    }

    companion object {
        private const val serialVersionUID = 7381211401360676275L

        /**
         * The zero percent constant.
         */
        @JvmField
        val MIN = Percentage(0)

        /**
         * The one hundred percent constant.
         */
        @JvmField
        val MAX = Percentage(100)

        /**
         * Creates a percentage from a double value where 0.53 equals 53%.
         */
        @JvmStatic
        fun fromDouble(fraction: Double): Percentage {
            // toInt truncates toward zero, so 0.539 gives 53. A fraction outside 0.0..1.0 fails
            // the range check.
            return Percentage((MAX.value * fraction).toInt())
        }

        @JvmStatic
        fun calculate(amount: Int, total: Int): Percentage {
            require(total >= 0) { "Value is not in range" }
            // Integer division truncates, so 1 of 3 gives 33. A total of zero throws
            // ArithmeticException, and an amount above total fails the range check.
            return Percentage(MAX.value * amount / total)
        }
    }
}
