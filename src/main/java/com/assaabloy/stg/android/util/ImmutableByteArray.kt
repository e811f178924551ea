package com.assaabloy.stg.android.util

import java.io.Serializable
import java.util.NoSuchElementException

/**
 * Wrapper class for a byte array that overrides equals and hashCode to enable deep comparison. This
 * allows for dynamic creation of keys in HashMaps and HashSets.
 */
class ImmutableByteArray private constructor(clone: Boolean, bytes: ByteArray) :
    Serializable,
    Iterable<Byte> {

    /**
     * clone = false is only passed arrays created inside this class, so no outside reference can
     * change the contents.
     */
    private val bytes: ByteArray = if (clone) bytes.clone() else bytes

    constructor(vararg bytes: Byte) : this(true, bytes.clone())

    fun length(): Int = bytes.size

    /**
     * Returns a single byte, so contents cannot be changed through it. An index out of range
     * throws ArrayIndexOutOfBoundsException.
     */
    operator fun get(index: Int): Byte = bytes[index]

    /**
     * Creates a new instance with a subset of the bytes from this instance.
     *
     * @param from Index (inclusive) indicating the start of the range to be copied.
     * @param to Index (exclusive) indicating the end of the range to be copied.
     * @return The new instances containing bytes from the indexes from (inclusive) to (exclusive).
     * @see [java.util.Arrays.copyOfRange]
     */
    fun getRange(from: Int, to: Int): ImmutableByteArray =
        try {
            val bytes = bytes.copyOfRange(from, to).clone()
            // The array is already a fresh copy (clone = false) to avoid making the array copy twice
            ImmutableByteArray(false, bytes)
        } catch (e: IndexOutOfBoundsException) {
            // Converted so range errors have the same exception type as get. An
            // IllegalArgumentException from from > to passes through unchanged.
            throw ArrayIndexOutOfBoundsException(e.message)
        }

    /**
     * Returns a copy, so callers cannot change this instance.
     */
    fun getRaw(): ByteArray = bytes.copyOf()

    fun add(other: ImmutableByteArray): ImmutableByteArray {
        // other is returned as is, which is shared rather than copied because instances never
        // change.
        return if (this.bytes.isEmpty()) {
            other
        } else {
            add(*other.bytes)
        }
    }

    fun add(vararg bytes: Byte): ImmutableByteArray {
        // Appending no bytes returns this instance, not a copy.
        if (bytes.isEmpty()) {
            return this
        }
        val array = ByteArray(this.bytes.size + bytes.size)
        System.arraycopy(this.bytes, 0, array, 0, this.bytes.size)
        System.arraycopy(bytes, 0, array, this.bytes.size, bytes.size)
        // The array is already a fresh copy (clone = false) to avoid making the array copy twice
        return ImmutableByteArray(false, array)
    }

    override fun iterator(): Iterator<Byte> = ByteIterator()

    fun toHexString(): String = ByteUtil.bytesToHexString(*bytes.clone())

    /**
     * equals and hashCode both use the contents, so equal byte sequences work as the same map key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val other1 = other as? ImmutableByteArray ?: return false
        return bytes.contentEquals(other1.bytes)
    }

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = toHexString()

    private inner class ByteIterator : Iterator<Byte> {

        private var index = 0

        override fun hasNext(): Boolean = index < bytes.size

        override fun next(): Byte {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            return bytes[index++]
        }
    }

    companion object {

        private const val serialVersionUID = 8362324274256634544L

        /**
         * A zero-length instance. EMPTY.add(other) returns other itself.
         */
        @JvmField
        val EMPTY = ImmutableByteArray()

        @JvmStatic
        @Suppress("detekt.SpreadOperator")
        fun fromHexString(hexString: String): ImmutableByteArray =
            ImmutableByteArray(*ByteUtil.hexStringToBytes(hexString))

        /**
         * Copies straight from the backing array with no intermediate copy. Bounds errors come
         * from System.arraycopy.
         */
        @JvmStatic
        fun arrayCopy(src: ImmutableByteArray, srcPos: Int, dest: ByteArray, destPos: Int, length: Int) =
            System.arraycopy(src.bytes, srcPos, dest, destPos, length)
    }
}
