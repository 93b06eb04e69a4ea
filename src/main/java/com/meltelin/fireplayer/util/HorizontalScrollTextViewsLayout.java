/*
 * Shows a titled horizontal row of text items built from a list of strings, with one item marked
 * selected at a time. setContent rebuilds the row and gives each item's inner container an index
 * tag and this view as its click listener. onClick reads that tag, moves the selection through
 * setSelectionItem and then tells the optional listener. The selection is kept only as the index
 * mLastSelectedIndex, which the getters use to find the selected child.
 */
package com.meltelin.fireplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelin.fireplayer.R;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor") 
public class HorizontalScrollTextViewsLayout extends LinearLayout implements View.OnClickListener{

	private static final String TAG = "HorizontalScrollTextViewsLayout";
	private final TextView  mTitle;
	private final LinearLayout  mContent;
	/**
	 * Index of the child last marked selected. It starts at 0 and changes only when
	 * setSelectionItem finds a child at the requested index.
	 */
	private int mLastSelectedIndex = 0;
    private OnItemClickListener mListener;
	public HorizontalScrollTextViewsLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		Log.v(TAG, "HorizontalScrollTextViewsLayout ()");
		LayoutInflater.from(context).inflate(R.layout.horizontal_scroll_layout, this, true);
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (LinearLayout) findViewById(R.id.tv_container);
	}
    public void setTitle(int resid){
    	mTitle.setText(resid);
    }

    /**
     * The old child is deselected before the new index is checked. An index with no child, such as
     * 5 in a row of 3, leaves nothing selected, but mLastSelectedIndex keeps its previous value.
     */
    @SuppressLint("NewApi") public void setSelectionItem(int index){
        //获取当前选中frame
    	View v = mContent.getChildAt(mLastSelectedIndex);    	
    	if(v != null){
    		v.setSelected(false);
    	}
    	//选中新的frame
    	v = mContent.getChildAt(index);
    	if(v != null){
    		v.setSelected(true);
    		mLastSelectedIndex = index;
    	}
    }

    public void setContent(Context context, int resid, ArrayList<String> datas, int def_sel){
    	if(datas == null || context == null){
    		return;
    	}
    	//先清除前面的
    	mContent.removeAllViews();
    	// After removeAllViews, mLastSelectedIndex still holds the old index. This does no harm,
    	// because the new children start unselected and setSelectionItem below resets it when
    	// def_sel is valid.
    	final int size = datas.size();
        for(int i = 0; i < size; i++) {
    		View v =  LayoutInflater.from(context).inflate(resid, null, true);
    		TextView tv = (TextView)v.findViewById(R.id.text1);
    		LinearLayout ll = (LinearLayout)v.findViewById(R.id.container);
    		// the item index is stored as a string tag and read back in onClick
    		ll.setTag("" +i);
    		ll.setOnClickListener(this);
    		tv.setText(datas.get(i));
    		// Each item is as wide as its text and fills the row's height.
    		mContent.addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    	}
        // Runs after all children are added, so that def_sel can point to any of the new items.
        setSelectionItem(def_sel);
    }
    public View getSelectionItem(){
    	return mContent.getChildAt(mLastSelectedIndex);
    }

    public String getSelectionItemText(){
        String text = null;
        View v = mContent.getChildAt(mLastSelectedIndex);
        if(v != null){
            TextView tv = (TextView)v.findViewById(R.id.text1);
            text = (String)tv.getText();
        }
        return text;
    }

	@Override
	public void onClick(View v) {
		// Turns the tag back into the index set in setContent; for example, the tag "2" gives
		// position 2. The view passed to the listener is the inner container, not the row child.
		int clickID = Integer.parseInt((String)v.getTag());
		setSelectionItem(clickID);
        if(mListener != null){
            mListener.onItemClick(v, clickID);
        }
	}
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
     
     public void setOnItemClickListener(OnItemClickListener listener) {
       mListener = listener;
     }
}
