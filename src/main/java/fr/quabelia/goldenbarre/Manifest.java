package fr.quabelia.goldenbarre;

/**
 * Custom manifest file containing additional constants
 */
public final class Manifest {
	/** Google C2D Message Permission, relative to current package **/
    public static final class permission {
        /**
         * Package name plus ".permission.C2D_MESSAGE"; change it together with the application
         * package.
         */
        public static final String C2D_MESSAGE = "fr.quabelia.goldenbarre.permission.C2D_MESSAGE";
    }
}
