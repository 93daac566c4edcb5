package com.telreria.grid.webServices.rest;

import retrofit2.Retrofit;

/**
 * The REST server's client. BASE_URL and the QR image service's QR_URL are settings: the system
 * properties grid.server and grid.qr, by default the stand-in server on this machine.
 */
public class ApiClient {

	public static String BASE_URL = System.getProperty("grid.server", "http://127.0.0.1:8080/");
	public static String QR_URL = System.getProperty("grid.qr", "http://127.0.0.1:8080/v1/create-qr-code/");

	public static Retrofit getClient() {
		return new Retrofit.Builder().baseUrl(BASE_URL).build();
	}
}
