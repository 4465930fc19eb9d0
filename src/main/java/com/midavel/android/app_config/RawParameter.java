package com.midavel.android.app_config;

/**
 * A representation of a raw unprocessed parameter data, which is loaded from JSON.
 */
class RawParameter {

    final String id;
    /**
     * The value is kept as text; typed parsing happens later in the adapter.
     */
    final String value;
    final Parameter.Priority priority;


    RawParameter(String id, String value, Parameter.Priority priority) {
        this.id = id;
        this.value = value;
        this.priority = priority;
    }


    @Override
    public String toString() {
        return String.format("RAW PARAMETER %s [%s] = %s", id, priority, value);
    }

}
