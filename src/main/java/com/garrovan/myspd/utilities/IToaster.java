/*
 * Contract for showing a toast from text or a formatted resource.
 */
package com.garrovan.myspd.utilities;

public interface IToaster {
    void toast(final String pMessage);

    void toast(final int pResId);

    void toast(final int pResId, final Object... pArgs);
}
