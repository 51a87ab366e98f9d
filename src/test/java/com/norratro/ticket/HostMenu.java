package com.norratro.ticket;

import android.content.Context;

import com.norratro.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;

/** A host app's menu for the ticket loader and the game menu: keeps what they ask of it. */
class HostMenu extends TicketMenuBase {
    final List<String> calls = new ArrayList<String>();
    GameDataListener.OnLoadUrlListener loadUrlListener;
    boolean relaunch = true;
    int verifyCode;

    HostMenu(Context context) {
        super(context);
    }

    @Override
    public void initGame(GameDataListener.OnLoadUrlListener loadUrlListener, GameDataListener.OnFinishListener finishListener) {
        this.loadUrlListener = loadUrlListener;
    }

    @Override
    public void startGame() {
        calls.add("startGame");
    }

    @Override
    public String getServerUrl() {
        return ServiceManager.getInstance().getServerAddress();
    }

    @Override
    public String getFallbackUrl() {
        return "1.0";
    }

    @Override
    public void confirmInit() {
        calls.add("confirmInit");
    }

    @Override
    public void onPause() {
        calls.add("onPause");
    }

    @Override
    public void launchAvatarPlatform() {
        calls.add("launchAvatarPlatform");
    }

    @Override
    public void resume() {
        calls.add("resume");
    }

    @Override
    public void markLoaded() {
        calls.add("markLoaded");
    }

    @Override
    public boolean canRelaunch() {
        return relaunch;
    }

    @Override
    public int getVerifyCode() {
        return verifyCode;
    }
}
