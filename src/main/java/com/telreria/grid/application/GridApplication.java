/*
 * Starts crash reporting and the Facebook SDK when the process launches, then logs a Base64 digest
 * of each signing certificate; MultiDex is installed earlier, while the base context is attached.
 * It also keeps twelve string slots, one grid, detail, title and country value each for home,
 * office and current. Any component can read and write them through the single Application
 * instance. The slots live only in memory: each starts null, setters overwrite without checks, and
 * every value is gone when the process ends.
 */
package com.telreria.grid.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GridApplication extends Application {
    /**
     * Grid values for the three places; each getter returns null until its matching setter has
     * been called.
     */
    private String homeGrid = null;
    private String officeGrid = null;
    private String currentGrid = null;

    /**
     * Detail strings are separate fields from the grid values above, so setting a grid never
     * changes its detail and the reverse.
     */
    private String homeGridDetail = null;
    private String officeGridDetail = null;
    private String currentGridDetail = null;

    private String homeGridTitle = null;
    private String currentGirdTitle = null;
    private String officeGridTitle = null;

    private String homeGridCountry = null;
    private String currentGirdCountry = null;
    private String officeGridCountry = null;

    @Override
    public void onCreate(){
        super.onCreate();
        // Fabric starts before the Facebook SDK and the key-hash step, so crashes in those later
        // steps can already be reported.
        Fabric.with(this, new Crashlytics());


        // Initialize the SDK before executing any other operations
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // log the signing key hash
        try {
            // The package name is written out here, so a build whose package name differs gets
            // NameNotFoundException, which the empty catch swallows, and nothing is logged.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.telreria.grid",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1, so each certificate yields 20 bytes, which Base64.DEFAULT
                // turns into 28 characters followed by a newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    // multi dex setup
    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so installing MultiDex here lets classes in
        // secondary dex files load before any Fabric or Facebook code is touched.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public String getHomeGrid(){
        return homeGrid;
    }

    public void setHomeGrid(String grid){
        this.homeGrid = grid;
    }

    public String getOfficeGrid(){
        return officeGrid;
    }

    public void setOfficeGrid(String grid){
        this.officeGrid = grid;
    }

    public String getCurrentGrid(){
        return currentGrid;
    }

    public void setCurrentGrid(String grid){
        this.currentGrid = grid;
    }





    public String getHomeGridDetail(){
        return homeGridDetail;
    }

    public String getOfficeGridDetail(){
        return officeGridDetail;
    }

    public String getCurrentGridDetail(){
        return currentGridDetail;
    }

    public void setHomeGridDetail(String grid){
        this.homeGridDetail = grid;
    }

    public void setOfficeGridDetail(String grid){
        this.officeGridDetail = grid;
    }

    public void setCurrentGridDetail(String grid){
        this.currentGridDetail = grid;
    }




    public void setHomeGridTitle(String title) {
        homeGridTitle = title;
    }

    public void setCurrentGirdTitle(String currentGirdTitle) {
        this.currentGirdTitle = currentGirdTitle;
    }

    public void setOfficeGridTitle(String officeGridTitle) {
        this.officeGridTitle = officeGridTitle;
    }


    public String getHomeGridTitle() {
        return homeGridTitle;
    }

    public String getCurrentGirdTitle() {
        return currentGirdTitle;
    }

    public String getOfficeGridTitle() {
        return officeGridTitle;
    }


    public String getHomeGridCountry() {
        return homeGridCountry;
    }

    public void setHomeGridCountry(String grid){
        this.homeGridCountry = grid;
    }

    public String getCurrentGirdCountry() {
        return currentGirdCountry;
    }

    public void setCurrentGirdCountry(String grid){
        this.currentGirdCountry = grid;
    }

    public String getOfficeGridCountry() {
        return officeGridCountry;
    }

    public void setOfficeGridCountry(String grid){
        this.officeGridCountry = grid;
    }
}
