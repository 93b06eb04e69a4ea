/*
 * Dialog whose layout resource, and an optional title text, are stored through setView and applied
 * in onCreate. The title goes into the view with id update_hint_title, so a layout given with a
 * title must contain that view.
 */
package com.meltelin.fireplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.meltelin.fireplayer.R;

public class SimpleNotifyDialog extends Dialog {

    int mViewId;
    
    String mTitle = null;
    
	public SimpleNotifyDialog(Context context) {
		super(context);
	}

	public SimpleNotifyDialog(Context context, int theme) {
		super(context, theme);
	}
	
    public void setView(int id){
        mViewId = id;    
    }
    
    public void setView(int id, String title){
        mViewId = id;  
        mTitle = title;
    }
    
    /**
     * setView must be called before the dialog is first created, because mViewId and mTitle are
     * read only here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mViewId);
        if(mTitle != null){
            TextView titleView = (TextView)findViewById(R.id.update_hint_title);
            titleView.setText(mTitle);
        }
    }

}
