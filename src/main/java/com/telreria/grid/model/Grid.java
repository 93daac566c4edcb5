/*
 * Pairs a grid code with its type, title and country code; the constructor sets all four and there
 * are no setters, so a different code needs a new Grid.
 */
package com.telreria.grid.model;

/**
 * One of the user's grid codes; type is one of Globals.GRID_CODE_*.
 */
public class Grid {

	private String type;
	private String gridCode;
	private String title;
	private String countryCode;

	public Grid(String type, String gridCode, String title, String countryCode) {
		this.type = type;
		this.gridCode = gridCode;
		this.title = title;
		this.countryCode = countryCode;
	}

	public String getType() {
		return type;
	}

	public String getGridCode() {
		return gridCode;
	}

	public String getTitle() {
		return title;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
