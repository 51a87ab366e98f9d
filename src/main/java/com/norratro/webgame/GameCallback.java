/*
 * Receives a game's restart, close and purchase requests from its controller.
 */
package com.norratro.webgame;

/**
 * 
 * Game callback.
 *
 */
public interface GameCallback {
    public void onRestart();
    
    public void onClose();
    
    public void onPurchase();
}
