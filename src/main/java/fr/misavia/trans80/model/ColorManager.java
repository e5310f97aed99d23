/*
 * Converts between "#rrggbb" strings and Android colour ints. colorCode rounds each channel, so
 * (255, 127.6, 0) gives "#ff8000".
 */
package fr.misavia.trans80.model;

import android.graphics.Color;

public class ColorManager {
	public final static int colorFromCode(String colorCode) {
		return Color.parseColor(colorCode);
	}
	
	public final static String colorCode(float red, float green, float blue) {
		int r = Math.round(red);
		int g = Math.round(green);
		int b = Math.round(blue);
		return String.format("#%02x%02x%02x", r, g, b);
	}
}
