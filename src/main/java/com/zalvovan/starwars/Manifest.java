/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.zalvovan.starwars;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvovan.starwars.permission.C2D_MESSAGE";
    }
}
