/*
 * Holds the outcome of an automatic update: a date, a local success or error status, and the
 * status the server reported, typed by FireBaseData.Status. Each setter returns the same object,
 * so calls can be chained.
 */
package com.telrenor.gisagri.DTO;

import java.util.Date;

public class AutoUpdateStatus {
    private Date data;

    private Status status;
    private FireBaseData.Status statusServer;

    public Status getStatus() {
        return status;
    }

    public AutoUpdateStatus setStatus(Status status) {
        this.status = status;
        return this;
    }

    public FireBaseData.Status getStatusServer() {
        return statusServer;
    }

    public AutoUpdateStatus setStatusServer(FireBaseData.Status statusServer) {
        this.statusServer = statusServer;
        return this;
    }

    public Date getData() {
        return data;
    }

    public AutoUpdateStatus setData(Date data) {
        this.data = data;
        return this;
    }

    public enum Status {
        SUCCESS("success"), ERROR("error");

        private String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * Compares the text with each constant's lower-case value, ignoring case, so "SUCCESS"
         * gives SUCCESS. Null or any unmatched text falls through the loop and yields null.
         */
        public static Status fromString(String text) {
            for (Status b : Status.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
