package com.midavel.android.app_config;

import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.comparators.Minimum;

/**
 * Represents an AppConfig parameter.
 * Parameters are loaded from local JSON files and remote server JSON config.
 */
class Parameter {

    /**
     * Parameter priority.
     * Priorities are used to resolve conflicts, when two parameters with the same ID were found
     * and we need to choose between them, which of them will be loaded into a configuration bean.
     */
    public enum Priority {


        /**
         * Minimal priority, which is not used directly for storage.
         * Representing, that a field has no parameter and will receive some default synthesized value.
         */
        SYNTHESIZED,

        /**
         * The base priority of parameters from base_settings.json.
         */
        BASE,

        /**
         * Application priority above base and less, than server.
         * Can override default values from base.
         */
        APP,

        /**
         * The maximum priority. Server-received parameters always have this maximal priority over
         * all the other ones.
         */
        SERVER;


        /**
         * Resolves to SYNTHESIZED, the first constant, because enum comparison follows declaration
         * order.
         */
        static final Priority LOWEST = Sequences.sequence(Priority.values()).reduce(Minimum.methods::minimum);

    }


    final Param description;
    final String id;
    final String value;
    final Priority priority;
    final ParameterGroup group;


    /**
     * Constructs a parameter for the binding, copying the value and priority of another parameter.
     * @param binding the new parameter's binding
     * @param parameter the parameter to copy from
     */
    Parameter(Binding binding, Parameter parameter) {
        this.description = binding.description;
        this.id = binding.id;
        this.value = parameter.value;
        this.priority = parameter.priority;
        this.group = binding.group;
    }


    /**
     * Parameters built from a bare value always get SYNTHESIZED priority, so any loaded parameter
     * outranks them.
     */
    Parameter(Binding binding, String value) {
        this.description = binding.description;
        this.id = binding.id;
        this.value = value;
        this.priority = Priority.SYNTHESIZED;
        this.group = binding.group;
    }


    /**
     * The ID, value and priority come from the raw data, while the group and description come from
     * the matching binding.
     */
    Parameter(RawParameter raw, ParameterGroup group, Param description) {
        this.description = description;
        this.id = raw.id;
        this.value = raw.value;
        this.priority = raw.priority;
        this.group = group;
    }


    Param description() {
        return description;
    }


    String id() {
        return id;
    }


    String value() {
        return value;
    }


    Priority priority() {
        return priority;
    }


    ParameterGroup group() {
        return group;
    }


    /**
     * Compares IDs lexicographically, so sorting gives a stable order for logging and writing.
     */
    int compareId(Parameter other) {
        return id.compareTo(other.id);
    }


    @Override
    public String toString() {
        return String.format("PARAMETER %s [%s] = %s", id, priority, value);
    }

}
