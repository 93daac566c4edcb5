package com.telreria.grid.model;

/**
 * The place a grid code stands for, as searchByGridCodes answers it.
 */
public class SearchGrid {

	private String latitude;
	private String longitude;

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
