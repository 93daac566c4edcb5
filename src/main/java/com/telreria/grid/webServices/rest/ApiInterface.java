/*
 * Declares the app's HTTP endpoints as a Retrofit service interface, which Retrofit turns into
 * working calls at runtime. Each method returns a Call for a POST that has not run yet; the caller
 * runs it with execute or enqueue. Most methods send a map of form fields. One method uploads a
 * file.
 */
package com.telreria.grid.webServices.rest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

/**
 * Paths carry no leading slash, so each is resolved against the base URL this interface's Retrofit
 * instance was built with.
 */
public interface ApiInterface {

    /**
     * FormUrlEncoded with FieldMap sends each map entry as a form field in the request body.
     * Retrofit rejects a null key or value in the map.
     */
    @FormUrlEncoded
    @POST("user/userSignin")
    Call<ResponseBody> authenticate(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/userSignup")
    Call<ResponseBody> registration(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/ForgotPassword")
    Call<ResponseBody> forgotPassword(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/getGridCode")
    Call<ResponseBody> getGRIDCode(@FieldMap Map<String, String > param);

    /**
     * Despite the method name, this posts to the grid code history endpoint.
     */
    @FormUrlEncoded
    @POST("User/GetGridCodeHistory")
    Call<ResponseBody> getFavPlaces(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/AddGridCode")
    Call<ResponseBody> generateGRIDCode(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/UpdateGridCodeTitle")
    Call<ResponseBody> saveGridTitle(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/searchByGridCodes")
    Call<ResponseBody> searchByGRIDCode(@FieldMap Map<String, String > param);

    @FormUrlEncoded
    @POST("user/GetContactslist")
    Call<ResponseBody> verifyContacts(@FieldMap Map<String, String> param);

    /**
     * Text-only variant of the same endpoint that addMessageWithImage uses.
     */
    @FormUrlEncoded
    @POST("PrivateMessages/AddPrivateMessage")
    Call<ResponseBody> addMessage(@FieldMap Map<String , String> params);

    /**
     * The file goes as the single multipart part. The other parameters go in the URL query string
     * through QueryMap, not in the body.
     */
    @Multipart
    @POST("PrivateMessages/AddPrivateMessage")
    Call<ResponseBody> addMessageWithImage(@Part MultipartBody.Part file, @QueryMap HashMap<String, String> param);


    @FormUrlEncoded
    @POST("PrivateMessages/GetConversationslist")
    Call<ResponseBody> getConversationList(@FieldMap Map<String , String> params);

    @FormUrlEncoded
    @POST("PrivateMessages/Conversation")
    Call<ResponseBody> getConversation(@FieldMap Map<String , String> params);

    @FormUrlEncoded
    @POST("PrivateMessages/Markfavourite")
    Call<ResponseBody> setPlaceFavourite(@FieldMap Map<String , String> params);

    @FormUrlEncoded
    @POST("PrivateMessages/GetAllPlaces")
    Call<ResponseBody> getAllPlaces(@FieldMap Map<String , String> params);

    @FormUrlEncoded
    @POST("PrivateMessages/GetReceivingPlaces")
    Call<ResponseBody> getReceivedPlaces(@FieldMap Map<String , String> params);

    /**
     * The body comes back raw, so callers parse it themselves and must close it.
     */
    @FormUrlEncoded
    @POST("PrivateMessages/GetSendingPlaces")
    Call<ResponseBody> getSentPlaces(@FieldMap Map<String , String> params);

}
