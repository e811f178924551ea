package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.InputStream;

/**
 * The implementation for opening the firmware file from the class path.
 */
final class FileToStreamConverter {

    static class ResourceNotFoundException extends RuntimeException {
        private static final long serialVersionUID = -3651890909287756323L;

        /**
         * @param message the error message, for debugging/logging
         */
        ResourceNotFoundException(String message) {
            super(message);
        }
    }

    private FileToStreamConverter() {
        // This class should not be instantiated
    }

    /**
     * Open a local resource
     * @param resourceName name of the resource to open
     * @return an InputStream for the opened resource
     */
    static InputStream openStream(String resourceName) {
        // The caller owns the returned stream and must close it.
        return openResource(resourceName);
    }

    /**
     * Obtain a resource relative to the class loader
     *
     * @param resourceName name of the resource in the class loader
     * @return an InputStream for the resource
     */
    private static InputStream openResource(String resourceName) {
        // The class loader can be null, for example when the class comes from the bootstrap
        // loader. That case and a missing resource both throw the unchecked
        // ResourceNotFoundException, so this method never returns null.
        ClassLoader classLoader = FileToStreamConverter.class.getClassLoader();
        InputStream firmwarefile;

        if(classLoader != null) {
            firmwarefile = loadResourceStream(classLoader, resourceName);
        } else {
            String msg = "Classloader was missing!";
            Logger.error("FileToStreamConverter", msg);
            throw new ResourceNotFoundException("Missing classloader");
        }

        if(firmwarefile != null) {
            return firmwarefile;
        } else {
            String msg = String.format("Resource could not be found: %s", resourceName);
            Logger.error("FileToStreamConverter", msg);
            throw new ResourceNotFoundException(String.format("Couldn't find resource %s.", resourceName));
        }
    }

    private static InputStream loadResourceStream(ClassLoader classLoader, String resourceName) {
        // ClassLoader resource names are resolved from the class path root and take no leading
        // slash.
        return classLoader.getResourceAsStream(resourceName);
    }
}
