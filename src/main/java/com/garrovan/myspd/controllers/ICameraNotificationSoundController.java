/*
 * Starts and stops the alert sound; play(true) restarts a sound already playing.
 */
package com.garrovan.myspd.controllers;

public interface ICameraNotificationSoundController {

    void play(boolean pRestart);

    void stop();
}
