package com.meltelin.fireplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.meltelin.fireplayer.R;

public class SimpleNotifyDialog extends Dialog {

    /**
     * Layout resource id; set it with setView before the first show, since onCreate inflates it.
     */
    int mViewId;
    
    String mStr = null;
    
	public SimpleNotifyDialog(Context mContext) {
		super(mContext);
	}

	public SimpleNotifyDialog(Context mContext, int theme) {
		super(mContext, theme);
	}
	
    public void setView(int id){
        mViewId = id;    
    }
    
    public void setView(int id, String str){
        mViewId = id;  
        mStr = str;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mViewId);
        // The title is replaced only when a string was given; that layout must then contain
        // update_hint_title.
        if(mStr != null){
            TextView TitleV = (TextView)findViewById(R.id.update_hint_title);
            TitleV.setText(mStr);
        }
    }

}
