/*
 * Holds the theme read from the tema element and can save both of its values to the private
 * "theme" preferences file.
 */
package com.maven.mavenflip.model;

import android.content.Context;
import android.graphics.Color;

/** The kiosk theme: a zip with background images and the colour of the dialog lines. */
public class Theme {
	private String urlTheme = "", lineColor = "";

	public String getUrlTheme() { return urlTheme; }
	public void setUrlTheme(String urlTheme) { this.urlTheme = urlTheme; }
	public String getLineColor() { return lineColor; }
	public void setLineColor(String lineColor) { this.lineColor = lineColor; }

	/**
	 * apply updates the in-memory preferences at once and writes the file in the background, so
	 * the method returns without waiting for the disk.
	 */
	public void saveTheme(Context context) {
		context.getSharedPreferences("theme", Context.MODE_PRIVATE).edit()
				.putString("urlTheme", urlTheme).putString("lineColor", lineColor).apply();
	}

	/**
	 * The parse failure is caught, so an empty or malformed colour gives false instead of
	 * throwing.
	 */
	public boolean hasColorLineColor() {
		try {
			getColorLineColor();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Throws on any value Color.parseColor cannot read; check hasColorLineColor first.
	 */
	public int getColorLineColor() {
		return Color.parseColor(lineColor);
	}
}
