package com.dorbevex.android;

/**
 * Permissions declared by the library.
 */
public final class Manifest {
    /**
     * The nested lower-case name lets callers write Manifest.permission.C2D_MESSAGE, like the
     * platform's own class.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorbevex.android.permission.C2D_MESSAGE";
    }
}
