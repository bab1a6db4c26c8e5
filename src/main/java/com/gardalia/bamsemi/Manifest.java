/*
 * Holds a permission name as a string constant in a nested class.
 */
package com.gardalia.bamsemi;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.gardalia.bamsemi.permission.C2D_MESSAGE";
    }
}
