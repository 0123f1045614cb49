// Stand-in for Google Play services: the status of an API call.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;

    /** @param statusCode 0 (or below) for success */
    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
