/*
 * Binds the "text" and "distance" values of each result map to the two text views of a
 * routing_list_item row; from and to pair keys with view ids by position, so their orders must
 * match.
 */
package com.garrovan.myspd.routing;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RoutingSearchResultAdapter extends SimpleAdapter implements MySpeedConstants {
    private static final String[] from = {"text",
            "distance"};
    private static final int[] to = {R.id.routing_result_text,
            R.id.routing_result_distance};

    public RoutingSearchResultAdapter(Context pContext, ArrayList<HashMap<String, Object>> pData) {
        super(pContext, pData, R.layout.routing_list_item, from, to);
    }

}
