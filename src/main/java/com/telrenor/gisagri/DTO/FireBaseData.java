/*
 * Carries a push message's type and status. parse turns a string map into JSON, and Gson fills the
 * two private string fields from that JSON by field name. The getters convert the stored text to
 * the enums on each call, and the setters store each enum's lower-case value.
 */
package com.telrenor.gisagri.DTO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class FireBaseData implements Serializable {
    private String type;
    private String status;

    /**
     * Returns null when the stored text is null or matches no constant.
     */
    public Type getType() {
        return Type.fromString(this.type);
    }

    /**
     * Stores the lower-case value, not the constant name. A null argument throws
     * NullPointerException at toString.
     */
    public FireBaseData setType(Type type) {
        this.type = type.toString();
        return this;
    }

    public Status getStatus() {
        return Status.fromString(this.status);
    }

    public FireBaseData setStatus(Status status) {
        this.status = status.toString();
        return this;
    }

    /**
     * Only the keys "type" and "status" reach the fields, because Gson skips JSON properties with
     * no matching field. For example, {"type":"AUTO_SYNC","status":"ok"} later reads back as
     * AUTO_SYNC and OK, since lookup ignores case.
     */
    public static FireBaseData parse(Map<String, String> data) {
        JSONObject object = new JSONObject(data);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object.toString(), FireBaseData.class);
    }

    public enum Type {
        AUTO_SYNC("auto_sync");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public static Type fromString(String text) {
            for (Type b : Type.values()) {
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

    public enum Status {
        OK("ok"), ERRO("erro");

        private String value;

        Status(String value) {
            this.value = value;
        }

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
