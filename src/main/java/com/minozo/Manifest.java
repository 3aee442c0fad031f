/*
 * Holds two permission name strings as compile-time constants in a nested permission class.
 */
package com.minozo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.minozo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.minozo.permission.MAPS_RECEIVE";
    }
}
