/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.cyledex.rnd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyledex.rnd.permission.C2D_MESSAGE";
    }
}
