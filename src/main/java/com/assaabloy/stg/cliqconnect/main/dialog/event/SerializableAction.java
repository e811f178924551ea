/*
 * Lets a runnable callback travel inside serializable dialog events and Bundles.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import java.io.Serializable;

public interface SerializableAction extends Serializable {
	void performAction();
}
