/*
 * Declares the single reset operation that clears camera alerts and notifications.
 */
package com.garrovan.myspd.controllers;

public interface ICameraNotificationController {

    void reset();
}
