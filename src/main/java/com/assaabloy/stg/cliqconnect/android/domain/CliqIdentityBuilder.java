/*
 * Collects the five values of a CliqIdentity and creates the identity only once every value is
 * set. Values arrive one by one through chained with-methods, or all at once by copying an
 * existing identity. The fields are boxed, so null means "not set yet". build checks them in a
 * fixed order and fails on the first missing one. isSameCliqIdentity compares the collected values
 * with an existing identity without building one.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Utility to hold data needed to build a {@link CliqIdentity} and do validation.<br/>
 * Package private.<br/>
 * Not thread safe.
 */
class CliqIdentityBuilder {
    /**
     * Boxed so that null can mark a value that was never set; build rejects any null field.
     */
    private Integer aaCode;
    private PaddedMksName mksName;
    private CliqFunctionCode functionCode;
    private Integer gr;
    private Integer uid;

    CliqIdentityBuilder() {
    }

    /**
     * Copies every value of an existing identity, so a caller can start from it, change single
     * values and build again.
     */
    CliqIdentityBuilder(CliqIdentity cliqIdentity) {
        this.aaCode = cliqIdentity.getAaCode();
        this.mksName = cliqIdentity.getMksName();
        this.functionCode = cliqIdentity.getFunctionCode();
        this.gr = cliqIdentity.getGr();
        this.uid = cliqIdentity.getUid();
    }

    /**
     * Values are checked in the order AA code, MKS name, function code, gr, uid, so the exception
     * names the first missing one. For example, a builder with only uid set fails with "without AA
     * code".
     */
    CliqIdentity build() {
        validateForBuild("AA code", aaCode);
        validateForBuild("MKS name", mksName);
        validateForBuild("function code", functionCode);
        validateForBuild("gr", gr);
        validateForBuild("uid", uid);
        return new CliqIdentity(aaCode, mksName, functionCode, gr, uid);
    }

    /**
     * The message names the field, for example "Trying to build a CLIQ identity without gr."
     */
    private static void validateForBuild(String fieldName, Object value) {
        if (value == null) {
            throw new IllegalStateException(String.format("Trying to build a CLIQ identity without %s.", fieldName));
        }
    }

    CliqIdentityBuilder withAaCode(int aaCode) {
        this.aaCode = aaCode;
        return this;
    }

    CliqIdentityBuilder withMksName(PaddedMksName mksName) {
        this.mksName = mksName;
        return this;
    }

    CliqIdentityBuilder withFunctionCode(CliqFunctionCode functionCode) {
        this.functionCode = functionCode;
        return this;
    }

    /**
     * The byte is converted at once through CliqFunctionCode.fromByte, so the converted code is
     * what gets stored; build later checks only that it is not null.
     */
    CliqIdentityBuilder withFunctionCode(byte functionCode) {
        this.functionCode = CliqFunctionCode.fromByte(functionCode);
        return this;
    }

    CliqIdentityBuilder withGr(int gr) {
        this.gr = gr;
        return this;
    }

    CliqIdentityBuilder withUid(int uid) {
        this.uid = uid;
        return this;
    }
    
    /**
     * The numeric values of the other identity are boxed with Integer.valueOf so that they compare
     * by equals against the boxed fields. A field that is still null never matches, so a partly
     * filled builder gives false instead of throwing. other must not be null.
     */
    boolean isSameCliqIdentity(CliqIdentity other) {
        return new EqualsBuilder()
                .append(this.aaCode, Integer.valueOf(other.getAaCode()))
                .append(this.mksName, other.getMksName())
                .append(this.functionCode, other.getFunctionCode())
                .append(this.gr, Integer.valueOf(other.getGr()))
                .append(this.uid, Integer.valueOf(other.getUid()))
                .isEquals();
    }

    /**
     * All five fields are compared, unset ones included, so two empty builders are equal. hashCode
     * uses the same fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CliqIdentityBuilder that = (CliqIdentityBuilder) o;
        return new EqualsBuilder()
                .append(this.aaCode, that.aaCode)
                .append(this.mksName, that.mksName)
                .append(this.functionCode, that.functionCode)
                .append(this.gr, that.gr)
                .append(this.uid, that.uid)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(aaCode)
                .append(mksName)
                .append(functionCode)
                .append(gr)
                .append(uid)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("aaCode", aaCode)
                .append("mksName", mksName)
                .append("functionCode", functionCode)
                .append("gr", gr)
                .append("uid", uid)
                .toString();
    }
}
