/*
 * Static helpers for dp and pixel conversion, screen size from the default display, and colour
 * changes.
 */
package com.admixer.common.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {
	
	/**
	 * Truncates toward zero: 11 dp at density 1.5 gives 16, not 17.
	 */
	public static int dpToPx(Context context, float value) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		return (int)(value * metrics.density);
	}
	
	public static float pxToDp(Context context, int value) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		return value / metrics.density;
	}
	
	/**
	 * With shortSide true it returns the smaller side, so a 1280x720 display gives 720 in either
	 * orientation.
	 */
	public static int getScreenWidth(Context context, boolean shortSide) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth(); 
		if(!shortSide) {
			return width;
		}
			
		int height = display.getHeight();
		if(width > height) {
			width = height;
		}
		return width;
	}
	
	public static int getScreenWidth(Context context) {
		return getScreenWidth(context, false);
	}
	
	/**
	 * With longSide true it returns the larger side, using width to hold it.
	 */
	public static int getScreenHeight(Context context, boolean longSide) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();		
		int height = display.getHeight(); 
		
		if(!longSide) {
			return height;
		}
		
		if(width < height) {
			width = height;
		}
		return width;
	}
	
	public static int getScreenHeight(Context context) {
		return getScreenHeight(context, false);
	}
	
	/**
	 * Scales the HSV value and caps it at 1, so a factor above 1 brightens; a value of 0.8 with
	 * factor 0.5 gives 0.4. The result comes back fully opaque.
	 */
	public static int darkenColor(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= factor;
		if(hsv[2] > 1.0f) {
			hsv[2] = 1.0f;
		}
		return Color.HSVToColor(hsv);
	}
	
	/**
	 * The weights add up to 1, so black gives 0 and white gives 1.
	 */
	public static float getLuminance(int color) {
		return (float) ((0.3 * Color.red(color) / 255 + 0.59 * Color.green(color) / 255 + 0.11 * Color.blue(color) / 255));
	}
}
