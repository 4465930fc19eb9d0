package com.midavel.android.app_config;

import android.support.annotation.NonNull;

import java.util.LinkedList;

/**
 * Represents a group of parameters, that have some common deprecation aspects.
 * Groups are used to connect parameters with a deprecation link.
 */
class ParameterGroup extends LinkedList<Parameter> {

    /**
     * Generated names start with this prefix, so annotation group names may not, which keeps them
     * from colliding with generated ones.
     */
    static final String RESERVED_PREFIX = "@";
    /**
     * Static counter, so names stay unique across resolver instances for the life of the process.
     */
    private static int groupCounter = 0;

    /** Group's name */
    final String name;


    /** Returns unique group name */
    static String newUniqueName() {
        // Produces names such as "@group1", "@group2", and so on.
        return String.format("%sgroup%s",
                RESERVED_PREFIX,
                ++groupCounter
        );
    }


    ParameterGroup(String name) {
        this.name = name;
    }


    @Override
    @NonNull
    public String toString() {
        return String.format("%s(%s, %s members)",
                getClass().getSimpleName(),
                name,
                size()
        );
    }

}
