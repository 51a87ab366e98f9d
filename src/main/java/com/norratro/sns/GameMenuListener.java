/*
 * Callbacks for game start, finish, reload and launch with payment details.
 */
package com.norratro.sns;

/**
 * For callbacks for menu-related events
 * */
public interface GameMenuListener {
    public void onGameStart();
    public void onGameFinish();
    public void onGameReload();
    public void onGameLaunch(String paymentId, String appId, String price);
}
