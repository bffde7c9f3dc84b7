/*
 * Backs the import file list. Each row is a map holding one file's check state, type, speed, name
 * and image path, bound to a check box, type spinner, speed field and thumbnail. setFiles fills
 * the rows, listeners made in getView write user edits back into the row maps, and getFiles turns
 * the maps back into ImportFileType values keyed by name. The row list is static, so all instances
 * share it and each new adapter empties it.
 */
package com.garrovan.myspd.impoort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrovan.myspd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds elements for the directory listing of detected files.
 */
public class ImportAdapter extends SimpleAdapter
{
    static final String COLUMN_CHECK = "check";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_SPEED = "speed";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_IMAGE = "image";

    private static final String[] from = new String[]
    {
        COLUMN_CHECK,
        COLUMN_TYPE,
        COLUMN_SPEED,
        COLUMN_NAME
    };
    private static final int[] to = new int[]
    {
        R.id.import_file_check,
        R.id.import_file_type,
        R.id.import_file_speed,
        R.id.import_file_name
    };
    /**
     * SimpleAdapter keeps this same list, so each change here is followed by notifyDataSetChanged
     * to reach the views.
     */
    private static final ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    
    public ImportAdapter(Context pContext)
    {
        super(pContext, mData, R.layout.import_list_item, from, to);
        mData.clear();
        setViewBinder(new ViewBinder()
        {
            public boolean setViewValue(View pView, Object pData, String pTextRepresentation)
            {
                // SimpleAdapter's own binding covers check boxes and text fields but not spinners,
                // so a spinner is set to the entry whose text equals the row's type; true is
                // returned even with no match, leaving the old selection.
                if (pView instanceof Spinner)
                {
                    Spinner spinner = (Spinner) pView;
                    for (int i = 0; i < spinner.getCount(); i++)
                    {
                        Object item = spinner.getItemAtPosition(i);
                        if (item.equals(pTextRepresentation))
                        {
                            // false asks for no animation when jumping to the entry.
                            spinner.setSelection(i, false);
                            break;
                        }
                    }
                    return true;
                }
                // false lets SimpleAdapter bind the remaining views itself.
                return false;
            }
        });
    }
        
    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        // Remove any listeners before messing with the views
        if (pConvertView != null)
        {
            // A recycled row still has listeners holding its former position; left in place,
            // binding the new values would write them into that former row's map.
            LinearLayout ll = (LinearLayout) pConvertView; 
            ((CheckBox) ll.getChildAt(0)).setOnCheckedChangeListener(null);
            ((Spinner) ll.getChildAt(1)).setOnItemSelectedListener(null);
            ((EditText) ll.getChildAt(2)).setOnFocusChangeListener(null);
        }
        // Update the view
        LinearLayout ll = (LinearLayout) super.getView(pPosition, pConvertView, pParent);

        // One listener for this row's check box, type spinner and speed field
        ChangeListener listener = new ChangeListener(pPosition);
        // The child order (0 check box, 1 spinner, 2 speed field, 3 image) must match the row
        // layout, or these casts fail.
        CheckBox checkedView = (CheckBox) ll.getChildAt(0);
        checkedView.setOnCheckedChangeListener(listener);
        Spinner typeView = (Spinner) ll.getChildAt(1);
        typeView.setOnItemSelectedListener(listener);
        EditText speedView = (EditText) ll.getChildAt(2);
        speedView.setOnFocusChangeListener(listener);

        // Update the thumbnail image
        ImageView imageView = (ImageView) ll.getChildAt(3);
        // The image path is not in from, so SimpleAdapter never binds it; it is decoded here on
        // every getView.
        String imageName = (String) mData.get(pPosition).get(COLUMN_IMAGE);
        Bitmap bitmap = BitmapFactory.decodeFile(imageName);
        // decodeFile gives null when the file can't be decoded, and the image view is then hidden.
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            imageView.setBackgroundResource(android.R.drawable.editbox_background_normal);
            imageView.setVisibility(ImageView.VISIBLE);
        }
        else
        {
            imageView.setVisibility(ImageView.GONE);
        }

        return ll;
    }

    HashMap<String, ImportFileType> getFiles()
    {
        // Built fresh on each call; rows sharing a name collapse to the last one.
        HashMap<String, ImportFileType> files = new HashMap<String,ImportFileType>();
        for (HashMap<String, Object> map : mData)
        {
            Boolean checked = (Boolean) map.get(COLUMN_CHECK);
            String type = (String) map.get(COLUMN_TYPE);
            String speed = (String) map.get(COLUMN_SPEED);
            String name = (String) map.get(COLUMN_NAME);
            files.put(name, new ImportFileType(type, speed, checked));
        }
        return files;
    }
    
    void setChecked(String pName, boolean pChecked)
    {
        for (HashMap<String, Object> map : mData)
        {
            String name = (String) map.get(COLUMN_NAME);
            // Every row with this name is updated, not just the first; pName must not be null.
            if (pName.equals(name))
            {
                map.put(COLUMN_CHECK, pChecked);
            }
        }
        notifyDataSetChanged();
    }
    
    void removeFile(String pName)
    {
        for (HashMap<String, Object> map : mData)
        {
            String name = (String) map.get(COLUMN_NAME);
            if (pName.equals(name))
            {
                mData.remove(map);
                // The break is required, because continuing the for-each after remove would throw
                // ConcurrentModificationException.
                break;
            }
        }
        notifyDataSetChanged();
    }
    
    void setFiles(Map<String, ImportFileType> pList)
    {
        mData.clear();
        for (String name : pList.keySet())
        {
            ImportFileType ift = pList.get(name);
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Every listed file starts checked, so a rebuilt list imports all files unless the
            // user unchecks some.
            map.put(COLUMN_CHECK, true);
            map.put(COLUMN_TYPE, ift.type);
            map.put(COLUMN_SPEED, ift.speed);
            map.put(COLUMN_NAME, name);
            map.put(COLUMN_IMAGE, ift.image);
            mData.add(map);
        }
        notifyDataSetChanged();
    }

    /**
     * Tied to one row position; the size checks skip writes when the list has shrunk since the
     * listener was attached.
     */
    private class ChangeListener implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
    {
        private final int mPosition;

        public ChangeListener(int pPosition)
        {
            mPosition = pPosition;
        }

        public void onCheckedChanged(CompoundButton pButton, boolean pNewValue)
        {
            if (mPosition < mData.size())
            {
                HashMap<String, Object> map = mData.get(mPosition);
                map.put(COLUMN_CHECK, pNewValue);
            }
        }

        public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId)
        {
            if (mPosition < mData.size())
            {
                HashMap<String, Object> map = mData.get(mPosition);
                // The selected item's view is read as text, so the spinner's entries must be
                // TextViews.
                TextView textView = (TextView) pView;
                String value = textView.getText().toString();
                map.put(COLUMN_TYPE, value);
            }
        }

        public void onNothingSelected(AdapterView<?> pParent)
        {}

        /**
         * Runs on gaining and on losing focus, so leaving the field saves what was typed.
         */
        public void onFocusChange(View pView, boolean pHasFocus)
        {
            if (mPosition < mData.size())
            {
                HashMap<String, Object> map = mData.get(mPosition);
                TextView textView = (TextView) pView;
                String value = textView.getText().toString();
                map.put(COLUMN_SPEED, value);
            }
        }
    }
}
