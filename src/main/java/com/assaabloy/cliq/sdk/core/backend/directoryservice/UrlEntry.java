/*
 * Holds the URLs the directory service returns for one MKS ID; Gson fills the fields from the JSON
 * names given in @SerializedName. Only the CWM, enrolment and public remote server URLs are read.
 * The primary and secondary remote server URLs are used only by equals, hashCode and toString.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

class UrlEntry {

	/**
	 * The JSON name is spelt enrolmentUrl, while the Java field and getter use enrollment.
	 */
	@SerializedName("enrolmentUrl")
	private String enrollmentUrl;

	@SerializedName("cwmUrl")
	private String cwmUrl;

	@SerializedName("publicRemoteServerUrl")
	private String publicRemoteServerUrl;

	@SuppressWarnings("unused")
	@SerializedName("remoteServerUrlPrimary")
	private String remoteServerUrlPrimary;

	@SuppressWarnings("unused")
	@SerializedName("remoteServerUrlSecondary")
	private String remoteServerUrlSecondary;

	/**
	 * Gives Gson a no-argument constructor for creating instances before it sets the fields.
	 */
	UrlEntry() {
	}

	String getCwmUrl() {
		return cwmUrl;
	}

	String getEnrollmentUrl() {
		return enrollmentUrl;
	}

	String getPublicRemoteServerUrl() {
		return publicRemoteServerUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UrlEntry urlEntry = (UrlEntry) o;
		return Objects.equals(enrollmentUrl, urlEntry.enrollmentUrl)
			&& Objects.equals(cwmUrl, urlEntry.cwmUrl)
			&& Objects.equals(publicRemoteServerUrl, urlEntry.publicRemoteServerUrl)
			&& Objects.equals(remoteServerUrlPrimary, urlEntry.remoteServerUrlPrimary) &&
			Objects.equals(remoteServerUrlSecondary, urlEntry.remoteServerUrlSecondary);
	}

	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, using a multiplier of 31 and
		// counting null as 0, so equal entries get equal hashes.
		return (((Objects.hashCode(enrollmentUrl) * 31 + Objects.hashCode(cwmUrl)) * 31
			+ Objects.hashCode(publicRemoteServerUrl)) * 31 + Objects.hashCode(remoteServerUrlPrimary)) * 31
			+ Objects.hashCode(remoteServerUrlSecondary);
	}

	@Override
	public String toString() {
		return "UrlEntry{" +
			"enrollmentUrl='" + enrollmentUrl + '\'' +
			", cwmUrl='" + cwmUrl + '\'' +
			", publicRemoteServerUrl='" + publicRemoteServerUrl + '\'' +
			", remoteServerUrlPrimary='" + remoteServerUrlPrimary + '\'' +
			", remoteServerUrlSecondary='" + remoteServerUrlSecondary + '\'' +
			'}';
	}

	/**
	 * Builds an entry from cached values. The two remote server URLs stay null, so the entry is
	 * not equal to a fetched one that had them set.
	 */
	UrlEntry(String cwmUrl, String enrollmentUrl, String remoteUrl) {
		this.cwmUrl = cwmUrl;
		this.enrollmentUrl = enrollmentUrl;
		this.publicRemoteServerUrl = remoteUrl;
	}
}
