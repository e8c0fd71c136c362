/*
 * Public mutable holder for one search result, all six values strings.
 */
package com.valtevik.moviequotes.ListItems;

public class SearchItem {
	public String name1, name2, name3, year, quote, movieID;
	
	/**
	 * Fifth argument is movieID, sixth is quote.
	 */
	public SearchItem(String _name1, String _name2, String _name3, String _year, String _movieID, String _quote) {
		name1 = _name1;
		name2 = _name2;
		name3 = _name3;
		year = _year;
		movieID = _movieID;
		quote = _quote;
	}

}
