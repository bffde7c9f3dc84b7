/*
 * Address field that suggests entries from IDataService.getRoutingSuggestions as soon as one
 * character is typed, using a cursor adapter whose filter runs a new query for each change.
 */
package com.garrovan.myspd.routing;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

import com.garrovan.myspd.data.IDataService;

public class RoutingSearchTextView extends AutoCompleteTextView {
    //Set from outside through setDataService
    private IDataService mDataService;


    public RoutingSearchTextView(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
        setThreshold(1);

        String[] from = new String[]{"text"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(pContext, android.R.layout.simple_dropdown_item_1line, null, from, to);
        // When a suggestion is picked, the text put into the field comes from cursor column index
        // 1, so the suggestion cursor must hold it in its second column.
        adapter.setStringConversionColumn(1);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence pCharSequence) {
                String text;
                if (pCharSequence == null) {
                    text = "";
                } else {
                    text = pCharSequence.toString();
                }
                // mDataService must be set with setDataService before the first filter runs.
                return mDataService.getRoutingSuggestions(text);
            }
        });
        setAdapter(adapter);
    }

    public void setDataService(IDataService pDataService) {
        mDataService = pDataService;
    }

}
