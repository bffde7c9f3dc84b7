/*
 * Turns a span in milliseconds into a localized seconds or minutes string.
 */
package com.garrovan.myspd;

import android.content.res.Resources;

public class TimeDifferenceString
{
    public static String difference(Resources pResources, long pDifference)
    {
        // Under 120 rounded seconds the seconds text is used; 150000 ms gives 150, so it becomes
        // minutes, round(2.5) = 3.
        int diff = Math.round(pDifference / 1000f);
        String string;
        
        if (diff < 120)
        {
            string = pResources.getString(R.string.seconds, diff);
        }
        else
        {
            diff = Math.round(pDifference / 60000f);
            string = pResources.getString(R.string.minutes, diff);
        }
        
        return string;
    }
}
