/*
 * Plain holder for one movie row: public mutable fields, all strings except the liked flag.
 */
package com.valtevik.moviequotes.ListItems;

public class FavoriteMoviesListItem {
	public String name1, name2, name3, year, likeCount, movieID;
	public boolean isLiked;
	
	/**
	 * Arguments start with movieID, unlike field order.
	 */
	public FavoriteMoviesListItem(String movieID, String name1, String name2, String name3, String year,String likeCount, boolean isLiked) {
		this.movieID = movieID;
		this.name1 = name1;
		this.name2 = name2;
		this.name3 = name3;
		this.year = year;
		this.likeCount = likeCount;
		this.isLiked = isLiked;
	}

}
