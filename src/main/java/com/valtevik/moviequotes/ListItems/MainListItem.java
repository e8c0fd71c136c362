/*
 * Carries the same seven values as the favorite-quote item, in public mutable fields.
 */
package com.valtevik.moviequotes.ListItems;

public class MainListItem {
	public String quoteID, text, likeCount, movieID, name1, URL;
	public boolean isLiked;
	
	/**
	 * Callers must pass movieID and name1 before quoteID.
	 */
	public MainListItem(String movieID, String name1, String quoteID, String text, String likeCount, String URL, boolean isLiked) {
		this.quoteID = quoteID;
		this.text = text;
		this.likeCount = likeCount;
		this.movieID = movieID;
		this.name1 = name1;
		this.URL = URL;
		this.isLiked = isLiked;
	}

}
