/*
 * Reads the screen width and converts dp to pixels from the context's display metrics, e.g. 3 dp
 * at density 1.5 is 4.5, plus 0.5, cast down to 5.
 */
package com.raltavel.natives.aim.util;

import android.content.Context;

/**
 * 屏幕尺寸与单位换算。
 */
public class DisplayUtil {

	/** 屏幕宽度（像素） */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** dp 转像素，四舍五入 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
