/*
 * Lets callers rotate a view by bearing and set its visibility.
 */
package com.garrovan.myspd.views;

/**
 * @see RadarView
 */
public interface IRotatingView {
	public void setBearing(float pBearing);

	public void setVisibility (int visibility);
}
