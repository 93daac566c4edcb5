/*
 * Shared constants: three grid code keys for home, office and current location, plus two
 * changeable string settings.
 */
package com.telreria.grid.globals;

public class Globals {

	public final static String GRID_CODE_HOME = "home";
	public final static String GRID_CODE_OFFICE = "office";
	public final static String GRID_CODE_MY_LOCATION = "current";

	public static String DIR_NAME = "grid";
	public static String DEVICE_TYPE = "android";
}
