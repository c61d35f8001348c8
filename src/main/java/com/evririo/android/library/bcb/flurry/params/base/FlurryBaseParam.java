/*
 * Holds a parameter name and its string value, both set once at construction. Values come from
 * FlurryBaseParamValue, whose toString returns the wrapped string, so subclasses can restrict the
 * allowed options through their own value types.
 */
package com.evririo.android.library.bcb.flurry.params.base;

import java.io.Serializable;

public abstract class FlurryBaseParam implements Serializable {

    private String paramName;
    private String value;

    public FlurryBaseParam(String paramName, FlurryBaseParamValue value) {
        this.paramName = paramName;
        // The value is stored as a string at once; a null value throws NullPointerException here.
        this.value = value.toString();
    }

    public String getName() {
        return this.paramName;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Predefined options of parameter
     */
    public static class FlurryBaseParamValue implements Serializable {

        private String value;

        /**
         * Constructor
         *
         * @param value value
         */
        public FlurryBaseParamValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
