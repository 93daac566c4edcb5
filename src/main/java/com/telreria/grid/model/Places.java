package com.telreria.grid.model;

import com.google.gson.annotations.SerializedName;

/**
 * A grid code sent or received in a chat (status "sender" or "receiver") or marked favourite. id
 * and the names are the other party's. A header row of My Places holds only a date.
 */
public class Places {

	private String id;
	@SerializedName("grid_code")
	private String gridCode;
	@SerializedName("grid_code_type")
	private String type;
	@SerializedName("location_title")
	private String placeTitle;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	@SerializedName("is_favourite")
	private String isFavourite;
	@SerializedName("country_code")
	private String countryCode;
	private String status;
	@SerializedName("dt_date")
	private String dtDate;

	public String getId() {
		return id;
	}

	public String getGridCode() {
		return gridCode;
	}

	public String getType() {
		return type;
	}

	public String getPlaceTitle() {
		return placeTitle;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getIsFavourite() {
		return isFavourite;
	}

	public void setIsFavourite(String isFavourite) {
		this.isFavourite = isFavourite;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getStatus() {
		return status;
	}

	public String getDtDate() {
		return dtDate;
	}

	public void setDtDate(String dtDate) {
		this.dtDate = dtDate;
	}
}
