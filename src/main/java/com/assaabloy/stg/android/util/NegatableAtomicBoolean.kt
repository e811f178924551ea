package com.assaabloy.stg.android.util

import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger

class NegatableAtomicBoolean @JvmOverloads constructor(initialValue: Boolean = false) : Serializable {
    /**
     * The parity of this counter holds the boolean: odd is true and even is false, so one atomic
     * increment negates it.
     */
    private val atomicInteger: AtomicInteger

    /**
     * Creates a new `NegatableAtomicBoolean` with the [initialValue].
     *
     * @param initialValue the initial value.
     */
    init {
        atomicInteger = AtomicInteger(initialValue.asInt())
    }

    /**
     * Gets the current value.
     *
     * @return the current value.
     */
    fun get(): Boolean {
        return atomicInteger.get().asBool()
    }

    /**
     * Sets the value to [newValue].
     *
     * @param newValue the new value.
     */
    fun set(newValue: Boolean) {
        atomicInteger.set(newValue.asInt())
    }

    fun lazySet(newValue: Boolean) {
        atomicInteger.lazySet(newValue.asInt())
    }

    /**
     * Atomically sets the value to [newValue] and returns the old value.
     *
     * @param newValue the new value.
     * @return the previous value.
     */
    fun getAndSet(newValue: Boolean): Boolean {
        return atomicInteger.getAndSet(newValue.asInt()).asBool()
    }

    fun getAndNegate(): Boolean {
        // Returns the value before negating. Wrapping from Int.MAX_VALUE to Int.MIN_VALUE still
        // flips parity, so overflow never breaks negation.
        return atomicInteger.getAndIncrement().asBool()
    }

    fun negateAndGet(): Boolean {
        return atomicInteger.incrementAndGet().asBool()
    }

    /** {@inheritDoc}  */
    override fun toString(): String {
        return get().toString()
    }

    private fun Boolean.asInt(): Int {
        return if (this) 1 else 0
    }

    private fun Int.asBool(): Boolean {
        // Checks != 0 rather than == 1 because an odd negative value left by overflow gives -1
        // here and must still read as true.
        return this % 2 != 0
    }

    companion object {
        private const val serialVersionUID = -4202797862715857139L
    }
}
