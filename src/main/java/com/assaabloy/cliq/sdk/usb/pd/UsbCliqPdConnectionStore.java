/*
 * Owns a background-thread handler and a registry built on it; the constructor starts the registry
 * at once, and shutdown quits the handler's looper and stops the registry. Lookups delegate to the
 * registry, either by serial number or as a list built by ConnectionRegistry, optionally filtered
 * by a predicate.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.assaabloy.stg.android.util.BackgroundThreadHandler;
import com.assaabloy.stg.android.util.function.Predicate;

class UsbCliqPdConnectionStore {
    private final Handler handler = BackgroundThreadHandler.createInstance();
    private final UsbCliqPdConnectionRegistry registry;

    UsbCliqPdConnectionStore(Context context, UsbManager manager) {
        registry = new UsbCliqPdConnectionRegistry(handler, manager);
        registry.start(context);
    }

    void shutdown() {
        // After the looper quits, work posted to this handler, such as the registry's permission
        // requests, no longer runs.
        handler.getLooper().quit();
        registry.stop();
    }

    UsbCliqPdConnectionList getConnections() {
        return ConnectionRegistry.create(registry);
    }

    UsbCliqPdConnection getConnection(String serialNumber) {
        // Returns null when no connection exists for the serial number.
        return registry.findConnection(serialNumber);
    }

    UsbCliqPdConnectionList getConnections(Predicate<UsbCliqPdConnection> predicate) {
        return ConnectionRegistry.createFiltered(registry, predicate);
    }
}
