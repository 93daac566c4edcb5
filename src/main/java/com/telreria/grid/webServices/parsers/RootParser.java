/*
 * Holds the JSON key names, the success status value and the log tag that the parser classes
 * inherit.
 */
package com.telreria.grid.webServices.parsers;

public class RootParser {

	protected static String TAG = "Robin";

	protected static String STATUS = "status";

	protected static String RESPONSE = "response";

    protected static String SUCCESS = "success";

}
