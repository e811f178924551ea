/*
 * Response message for a location permission request, passing its request code and result to
 * PermissionMessage.
 */
package com.assaabloy.stg.cliqconnect.permission;

public class PermissionAccessFineLocationResponse extends PermissionMessage {

    public PermissionAccessFineLocationResponse(final int requestCode, final Result result) {
        super(requestCode, result);
    }

}
