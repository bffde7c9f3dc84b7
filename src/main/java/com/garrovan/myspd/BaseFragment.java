/*
 * Lets a fragment that extends it report events through an injected tracker without looking one up
 * itself.
 */
package com.garrovan.myspd;

import com.google.inject.Inject;
import com.garrovan.myspd.utilities.IEventTracker;

import roboguice.fragment.RoboFragment;

/**
 * Base of the app's fragments, with the event tracker injected.
 */
public abstract class BaseFragment extends RoboFragment {
    @Inject
    protected IEventTracker mEventTracker;
}
