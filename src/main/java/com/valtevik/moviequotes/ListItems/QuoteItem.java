/*
 * Public mutable holder for one quote: ID, text, like count as string, liked flag.
 */
package com.valtevik.moviequotes.ListItems;

public class QuoteItem {
	public String quoteID, text, likeCount;
	public boolean isLiked;
	
	public QuoteItem(String quoteID, String text, String likeCount, boolean isLiked) {
		this.quoteID = quoteID;
		this.text = text;
		this.likeCount = likeCount;
		this.isLiked = isLiked;
	}

}
