// Stand-in for Google Play services' Status: success flag plus an optional message.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final boolean success;
    private final String message;

    /**
     * Takes a success flag, whereas Google's Status is built from an integer status code.
     */
    public Status(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStatusMessage() {
        return message;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{" + (success ? "success" : "failure") + (message == null ? "" : ": " + message) + "}";
    }
}
