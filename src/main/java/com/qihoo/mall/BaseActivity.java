/*
 * A base FragmentActivity whose setContentView removes the window title, makes the status bar
 * translucent on KitKat and later, and turns on a status-bar tint before it inflates the layout.
 * statusBarHelper stays null until a subclass calls setContentView.
 */
package com.qihoo.mall;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class BaseActivity extends FragmentActivity{
	public SystemBarTintManager statusBarHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void setContentView(final int layoutResID) {
		//无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			//透明状态栏
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(attributes);
		}
		statusBarHelper = new SystemBarTintManager(this);
		statusBarHelper.setStatusBarTintEnabled(true);
		//设置状态栏颜色
		statusBarHelper.setStatusBarTintColor(Color.parseColor("#00FFFFFF"));
		// Inflation comes last because window features must be requested before any content is
		// added.
		super.setContentView(layoutResID);
	}
}
