/*
 * Plain holder for one quote row: public mutable fields, all strings except the liked flag.
 */
package com.valtevik.moviequotes.ListItems;

public class FavoriteQuotesListItem {
	public String quoteID, text, likeCount, movieID, name1, URL;
	public boolean isLiked;
	
	/**
	 * Arguments begin movieID, name1, then quoteID, not field order.
	 */
	public FavoriteQuotesListItem(String movieID, String name1, String quoteID, String text, String likeCount, String URL, boolean isLiked) {
		this.quoteID = quoteID;
		this.text = text;
		this.likeCount = likeCount;
		this.movieID = movieID;
		this.name1 = name1;
		this.URL = URL;
		this.isLiked = isLiked;
	}

}
