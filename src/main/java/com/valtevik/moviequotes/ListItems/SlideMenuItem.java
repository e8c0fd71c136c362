/*
 * Holds one drawer row's title and icon resource ID, both fixed at construction.
 */
package com.valtevik.moviequotes.ListItems;

public class SlideMenuItem {
	private String title;
	private int icon;

	public SlideMenuItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

}
