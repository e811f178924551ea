/*
 * Base for a key container: it holds an id, a connection state, a last-observed time and an
 * optional CliqKey whose identity fields are exposed through getters. Each key-derived getter
 * returns null while no CliqKey is set, so callers must handle null rather than a default.
 * Subclasses supply the display name and decide how status changes.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.cliq.sdk.core.model.CliqKey;

import java.util.EnumSet;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class AbstractKeyContainer {

	/**
	 * Every container starts DISCONNECTED until a subclass sets another state.
	 */
	protected State status = State.DISCONNECTED;
	protected final KeyContainerId id;
	private CliqKey cliqKey;
	/**
	 * Set only by callers and 0 until then.
	 */
	private long lastObserved;

	protected AbstractKeyContainer(KeyContainerId id) {
		this.id = id;
	}

	public KeyContainerId getId() {
		return id;
	}

	public abstract String getName();

	public Integer getAaCode() {
		return hasCliqKey() ? cliqKey.getMksId().getAaCode() : null;
	}

	public String getMksName() {
		return hasCliqKey() ? cliqKey.getMksId().getMksName().toTrimmedString() : null;
	}

	public Byte getFunctionCodeAsByte() {
		return hasCliqKey() ? cliqKey.getCliqIdentity().getFunctionCode().toByte() : null;
	}

	public Integer getGr() {
		return hasCliqKey() ? cliqKey.getCliqIdentity().getGr() : null;
	}

	public Integer getUid() {
		return hasCliqKey() ? cliqKey.getCliqIdentity().getUid() : null;
	}

	public String getFirmwareVersion() {
		return hasCliqKey() ? cliqKey.getAsicFirmwareVersion().toString() : null;
	}

	public String getBatteryLevel() {
		return hasCliqKey() ? cliqKey.getBatteryLevel().toString() : null;
	}

	public boolean isIdentified() {
		return status == State.IDENTIFIED;
	}

	public State getStatus() {
		return this.status;
	}

	public abstract void setStatus(State status);

	public void setLastObserved(long lastObserved) {
		this.lastObserved = lastObserved;
	}

	public long getLastObserved() {
		return lastObserved;
	}

	public void setCliqKey(CliqKey cliqKey) {
		this.cliqKey = cliqKey;
	}

	public boolean hasCliqKey() {
		return cliqKey != null;
	}

	public CliqKey getCliqKey() {
		return hasCliqKey() ? cliqKey : null;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("cliqKey", cliqKey)
				.append("status", status)
				.append("lastObserved", lastObserved)
				.build();
	}

	public enum State {
		ERROR,
		DISCONNECTED,
		AVAILABLE,
		CONNECTING,
		PAIRING,
		PAIRED,
		IDENTIFYING,
		IDENTIFIED,
		OAD_AVAILABLE,
		OAD_CONNECTING,
		OAD_UPGRADING;

		/**
		 * ERROR counts as busy, so notBusy is true only for DISCONNECTED, AVAILABLE, IDENTIFIED
		 * and OAD_AVAILABLE.
		 */
		static final EnumSet<State> BUSY_STATES = EnumSet.of(ERROR, CONNECTING, PAIRING, PAIRED, IDENTIFYING, OAD_CONNECTING, OAD_UPGRADING);

		/**
		 * Only the two AVAILABLE states allow a new connection; DISCONNECTED does not.
		 */
		public boolean isReadyForConnecting() {
			return this == AVAILABLE || this == OAD_AVAILABLE;
		}

		public boolean notBusy() {
			return !BUSY_STATES.contains(this);
		}
	}
}
