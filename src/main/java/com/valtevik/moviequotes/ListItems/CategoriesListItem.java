/*
 * Holds an ID and name pair as two public mutable strings.
 */
package com.valtevik.moviequotes.ListItems;

public class CategoriesListItem {
	public String ID, name;
	
	public CategoriesListItem(String ID, String name) {
		this.ID = ID;
		this.name = name;
	}

}
