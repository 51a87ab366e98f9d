/*
 * Contract for the menu host that TicketGameMenu drives: setup through initGame and
 * setEventListener, lifecycle hooks, account reset and restart, verification, and the server and
 * fallback URLs.
 */
package com.norratro.ticket;

public interface TicketMenu
{
	public void restartApp();
	public void initGame(GameDataListener.OnLoadUrlListener loadUrlListener,GameDataListener.OnFinishListener finishListener);
	public void finishActivity();
	public void setLoading(boolean isEnabled); 
	public void startGame();
	public String getServerUrl();
	public String getFallbackUrl();
	public void setEventListener( GameDataListener.OnStateListener listener );
	public void launchAvatarPlatform();
	public void resume();
	public void markLoaded();
	public void confirmInit();
	public void resetAccount();
	
	public boolean canRelaunch();
	public boolean isGameRunning();
	public int getVerifyCode();
	public void onPause();
	public boolean canRestart();
}
