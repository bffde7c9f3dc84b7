// Stand-in for the Locale plug-in breadcrumb helper: not the real library; it joins the host's
// breadcrumb and the current crumb.
package com.twofortyfouram.locale;

import android.content.Context;

public final class BreadCrumber {

    private static final String SEPARATOR = " > ";

    private BreadCrumber() {
    }

    /**
     * @return the breadcrumb the host put in the intent, a separator and the current crumb; only
     * the current crumb when the intent (or its breadcrumb) is missing.
     */
    public static String generateBreadcrumb(Context pContext, android.content.Intent pIntent, String pCurrentCrumb) {
        final String breadcrumb = pIntent == null ? null : pIntent.getStringExtra(Intent.EXTRA_BREADCRUMB);
        if (breadcrumb == null) {
            return pCurrentCrumb;
        }
        return breadcrumb + SEPARATOR + pCurrentCrumb;
    }
}
