package com.admixer.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewUtil {
	/** What the view shows now, at its size. */
	public static Bitmap captureBitmap(View view) {
		// createBitmap throws when the width or height is 0, for example before the view is laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
