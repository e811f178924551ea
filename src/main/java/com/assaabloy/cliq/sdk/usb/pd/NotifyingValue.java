/*
 * Holds a named string under a read/write lock together with a dirty flag, and runs the change
 * callback when a set changes the value or when flush finds it dirty. The callback always runs
 * after the lock is released.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;

/**
 * Represents a value which can be changed by different threads, and runs the given change
 * callback when changed.
 */
class NotifyingValue
{
    private final String name;
    private final ReadWriteSynchronizer lock = new ReadWriteSynchronizer();

    private String value;
    private boolean dirty;
    private final Runnable onChange;

    NotifyingValue(final String name, final String value, final Runnable onChange)
    {
        this.name = name;
        this.value = value;
        // Starts dirty, so the first flush runs onChange even if setValue is never called.
        this.dirty = true;

        this.onChange = onChange;
    }

    String getName()
    {
        return this.name;
    }

    String getValue()
    {
        return this.lock.performRead(this::getValueUnlocked);
    }

    boolean isDirty()
    {
        return this.lock.performRead(this::peekDirty);
    }

    void flush()
    {
        if (this.lock.performWrite(this::takeDirty))
        {
            this.onChange.run();
        }
    }

    void setValue(String value)
    {
        if (this.lock.performWrite(() -> this.setValueIfChanged(value)))
        {
            this.onChange.run();
        }
    }

    private String getValueUnlocked()
    {
        return this.value;
    }

    private boolean peekDirty()
    {
        return this.dirty;
    }

    private boolean takeDirty()
    {
        if (this.dirty)
        {
            this.dirty = false;
            return true;
        }
        return false;
    }

    private boolean setValueIfChanged(final String newValue)
    {
        // Skips only when the value is equal and still dirty. After a flush, setting the same
        // value marks it dirty again and runs onChange: with value a, flush, then setValue(a), the
        // callback runs. The current value must not be null, or equals throws
        // NullPointerException.
        if (this.value.equals(newValue) && this.dirty)
        {
            return false;
        }

        this.value = newValue;
        this.dirty = true;
        return true;
    }
}
