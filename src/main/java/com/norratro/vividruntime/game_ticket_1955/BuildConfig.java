package com.norratro.vividruntime.game_ticket_1955;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
