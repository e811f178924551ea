/*
 * Serializable value that names a dialog by its tag and key id. Equality, hash and text all use
 * both fields. Equality also requires the same runtime class, so two different subclasses with an
 * identical tag and key id are unequal.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Names a dialog by its fragment tag and the id of the key it is about.
 */
public class DialogEvent implements Serializable {

	private static final long serialVersionUID = 1349623185480953266L;

	private final String tag;
	private final String keyId;

	/**
	 * Protected, so only subclasses create instances. Either field may be null, and EqualsBuilder
	 * treats two nulls as equal.
	 */
	protected DialogEvent(String tag, String keyId) {
		this.tag = tag;
		this.keyId = keyId;
	}

	public String getTag() {
		return tag;
	}

	public String getKeyId() {
		return keyId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DialogEvent that = (DialogEvent) o;
		return new EqualsBuilder().append(tag, that.tag).append(keyId, that.keyId).isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal events share a hash.
		return new HashCodeBuilder(17, 37).append(tag).append(keyId).toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("tag", tag).append("keyId", keyId).toString();
	}
}
