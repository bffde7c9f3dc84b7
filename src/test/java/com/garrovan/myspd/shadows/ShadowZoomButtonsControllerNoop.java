/*
 * ZoomButtonsController shadow that makes the enable and speed setters do nothing and keeps
 * visibility as a plain flag that callers can read back. onTouch never consumes a touch.
 */
package com.garrovan.myspd.shadows;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own ShadowZoomButtonsController skips the real constructor, so mControls/mContainer
 * stay null and the un-shadowed setZoomInEnabled()/setZoomOutEnabled()/setVisible() NPE.
 * osmdroid 4.x MapView calls them on every zoom change. Make them no-ops.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerNoop extends ShadowZoomButtonsController {
    /**
     * Starts false and only setVisible changes it; nothing is ever shown.
     */
    private boolean visible;
    @Implementation protected void setZoomInEnabled(boolean enabled) {}
    @Implementation protected void setZoomOutEnabled(boolean enabled) {}
    @Implementation protected void setZoomSpeed(long speed) {}
    @Implementation protected void setVisible(boolean v) { visible = v; }
    @Implementation protected boolean isVisible() { return visible; }
    @Implementation protected boolean onTouch(View v, MotionEvent event) { return false; }
}
