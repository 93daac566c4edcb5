/*
 * Drives HomeActivity against the test server reached through Host, with server, me and bob
 * inherited from WithServer. Data is put on the server with Host.post, Host.gridCode and
 * Host.send, then the screen is opened and the main looper is run until its requests finish. The
 * test then reads the GridApplication singleton, the row views, or the intent the activity
 * started. Location steps wait for a position given through Host.feedLocation.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telreria.grid.activity.AddContactActivity;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.application.GridApplication;
import com.telreria.grid.fragments.ChatListFragment;
import com.telreria.grid.fragments.MyPlacesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithServer {

    private final GridApplication app = (GridApplication) RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Fine location is granted before each test, as the tests that feed a GPS position need
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private HomeActivity open(boolean places) {
        // The "places" extra picks the first screen: true is expected to show My Places, false the
        // grid code rows.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("places", places);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Waits until no dialog shows, so the screen's first requests have been answered before
        // anything is read.
        Host.idle();
        return home;
    }

    private static View row(HomeActivity home, int rowId) {
        return home.findViewById(rowId);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void myGridCodesLoadIntoTheAppAndShow() {
        String code = Host.gridCode(server, me, "home", "47.3769", "8.5417");
        Host.post(server, "user/UpdateGridCodeTitle", "user_id", me, "type", "home", "title", "Flat");
        HomeActivity home = open(false);
        // Loading the screen is expected to copy the server's home code, its title "Flat" and the
        // country "CH" that Host.gridCode sends into the application.
        assertEquals(code + "/Flat/CH", app.getHomeGrid() + "/" + app.getHomeGridTitle() + "/" + app.getHomeGridCountry());
        // Only a home code exists on the server, so no office code is set.
        assertNull(app.getOfficeGrid());
        assertEquals("Home: " + code, text(row(home, R.id.home_row_home), R.id.listMyGrid_txt_GRIDCode));
        assertEquals("Flat", text(row(home, R.id.home_row_home), R.id.listMyGrid_edt_title));
        assertEquals("My GRIDs", home.getSupportActionBar().getTitle());
    }

    @Test
    public void aCodeIsMadeForWhereTheDeviceIsAndFoundThere() {
        HomeActivity home = open(false);
        // Generating starts a location request; the code appears only once the position below
        // arrives, so the test waits on getCurrentGrid.
        row(home, R.id.home_row_current).findViewById(R.id.listMyGrid_btn_generate).performClick();
        Host.feedLocation(46.2044, 6.1432);
        Host.until(() -> app.getCurrentGrid() != null);
        assertTrue(text(row(home, R.id.home_row_current), R.id.listMyGrid_txt_GRIDCode).startsWith("Current location: " + app.getCurrentGrid() + "\nCell at"));
        // Searching the new code on the server is expected to give back the fed position to within
        // 0.001 degrees.
        JsonObject found = Host.post(server, "user/searchByGridCodes", "grid_code", app.getCurrentGrid()).getAsJsonObject("response");
        assertEquals(46.2044, found.get("latitude").getAsDouble(), 0.001);
        assertEquals(6.1432, found.get("longitude").getAsDouble(), 0.001);
    }

    @Test
    public void aSavedTitleShows() {
        Host.gridCode(server, me, "office", "47.3769", "8.5417");
        HomeActivity home = open(false);
        View office = row(home, R.id.home_row_office);
        ((TextView) office.findViewById(R.id.listMyGrid_edt_title)).setText("Work");
        // Saving goes through the server, so the application's office title changes only after the
        // answer is handled.
        office.findViewById(R.id.listMyGrid_btn_save).performClick();
        Host.until(() -> "Work".equals(app.getOfficeGridTitle()));
        // This user has only one code, so the first entry of the server's list is the office one.
        assertEquals("Work", Host.post(server, "user/getGridCode", "user_id", me).getAsJsonArray("response")
                .get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void aPlaceRowLeadsToMapsDirections() {
        // bob makes a home code and sends it to me as data type "1", a grid code message.
        Host.send(server, bob, me, Host.gridCode(server, bob, "home", "47.3769", "8.5417"), "1", "home");
        HomeActivity home = open(true);
        ListView received = home.findViewById(R.id.FragmentMyPlaces_list_receivedPlaces);
        Host.until(() -> received.getAdapter() != null);
        // The row at position 1 is the one taken as the received place; its navigation icon starts
        // a wait for a position.
        received.getAdapter().getView(1, null, received).findViewById(R.id.listReceivedPlace_img_nav).performClick();
        Host.feedLocation(46.5, 6.6);
        // peek leaves the intent in place, so getNextStartedActivity can still take it below.
        Host.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Uri directions = shadowOf(home).getNextStartedActivity().getData();
        // Directions go from the fed position, as saddr "46.5,6.6", to the code's own coordinates
        // in daddr.
        assertEquals("46.5,6.6", directions.getQueryParameter("saddr"));
        String[] destination = directions.getQueryParameter("daddr").split(",");
        assertEquals(47.3769, Double.parseDouble(destination[0]), 0.001);
        assertEquals(8.5417, Double.parseDouble(destination[1]), 0.001);
    }

    @Test
    public void placesExtraOpensMyPlacesAndTheTabsSwitch() {
        HomeActivity home = open(true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof MyPlacesFragment);
        assertEquals("My Places", home.getSupportActionBar().getTitle());
        home.findViewById(R.id.home_btn_chats).performClick();
        Host.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ChatListFragment);
        assertEquals("Chats", home.getSupportActionBar().getTitle());
        home.findViewById(R.id.home_btn_grids).performClick();
        // The grids button removes the fragment, which takes effect only as the looper runs, hence
        // the wait.
        Host.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content) == null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_layout_grids).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_content).getVisibility());
        shadowOf(home).clickMenuItem(R.id.item_home_contacts);
        assertEquals(AddContactActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
