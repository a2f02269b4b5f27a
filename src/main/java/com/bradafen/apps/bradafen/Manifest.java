/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.bradafen.apps.bradafen;

public final class Manifest {

    public static final class permission {
            public static final String C2D_MESSAGE="com.bradafen.apps.bradafen.permission.C2D_MESSAGE";
    }
}
