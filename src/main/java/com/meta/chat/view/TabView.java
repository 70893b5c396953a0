/*
 * Two-tab bar whose taps are not handled locally but announced as a broadcast with action
 * com.meta.chat.action.tabclick, so a registered receiver can switch screens.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

public class TabView extends LinearLayout implements View.OnClickListener {
	
	public Context context;
	public View leftTab;
	public View rightTab;
	
	public TabView(Context context) {
        super(context);
        init(context);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
    	this.context = context;
    	LayoutInflater inflater = LayoutInflater.from(context);
    	inflater.inflate(R.layout.view_tab, this);
    	
    	initViews();
    }

	private void initViews() {
		leftTab = findViewById(R.id.tab_left);
		rightTab = findViewById(R.id.tab_right);
		leftTab.setOnClickListener(this);
		rightTab.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The tag extra names the target. The left tab carries the wall activity name supplied by
		// the application object, and the right tab the fixed string Hall; only these two views
		// get this listener, so each broadcast carries one of them.
		Intent intent = new Intent("com.meta.chat.action.tabclick");
		if(v.getId()==R.id.tab_left){
			intent.putExtra("tag", MsApplication.getInstance().getWallActivityName());
		}else if(v.getId()==R.id.tab_right){
			intent.putExtra("tag", "Hall");
		}
		context.sendBroadcast(intent);
	}
	
}
