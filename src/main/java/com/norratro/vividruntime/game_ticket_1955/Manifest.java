/*
 * Holds the C2D_MESSAGE permission name string built on the application package.
 */
package com.norratro.vividruntime.game_ticket_1955;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.norratro.vividruntime.game_ticket_1955.permission.C2D_MESSAGE";
    }

}
