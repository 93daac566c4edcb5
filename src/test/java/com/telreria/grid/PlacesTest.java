/*
 * Checks the Places screen of HomeActivity against GridServer. Each test seeds places through sent
 * messages, Host helpers or GridServer.addPlace, then opens the screen with openPlaces. Rows are
 * read by asking the list adapters for views directly. The sent and received lists put a date
 * header row above the places of each day, so positions count the headers: one place under one
 * date sits at position 1. The favourites list has no header rows. A click on a row's button is
 * checked by what reaches the server, the activity's placeGridCode field, a started intent, a
 * drawable resource or a saved file.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.model.Places;
import com.telreria.grid.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends WithServer {

    /**
     * The "places" extra opens HomeActivity straight on the Places screen. The lists fill only
     * after the server answers, so this waits until the sent list has an adapter before handing
     * the activity back.
     */
    private HomeActivity openPlaces() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("places", true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        Host.until(() -> list(activity, R.id.FragmentMyPlaces_list_sentPlaces).getAdapter() != null);
        return activity;
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Builds the row from the adapter with no convertView, so the result does not depend on which
     * rows the ListView has laid out. A view built before a change is not rebuilt, so tests ask
     * for the row again after a click.
     */
    private static View row(Activity activity, int listId, int position) {
        ListView list = list(activity, listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void sentAndReceivedPlacesShowUnderDateHeadersWithAFavouritesTab() {
        // Seeds these places for me: 2222-2222 sent to bob and 3333-3333 received from him, each
        // stamped with the server's current time, plus two received places with fixed timestamps.
        // Only 3333-3333 is then flagged favourite.
        Host.send(server, me, bob, "2222-2222", "1", "home");
        Host.send(server, bob, me, "3333-3333", "1", "office");
        server.addPlace(me, bob, "4444-4444", "current", "receiver", "2026-11-05 09:00:00");
        server.addPlace(me, bob, "5555-5555", "current", "receiver", "2026-11-02 09:00:00");
        Host.post(server, "PrivateMessages/Markfavourite", "user_id", me, "grid_code", "3333-3333", "is_favourite", "1");
        HomeActivity activity = openPlaces();

        // One date header and the one sent place, so the place is at position 1.
        assertEquals(2, list(activity, R.id.FragmentMyPlaces_list_sentPlaces).getCount());
        assertEquals("2222-2222", text(row(activity, R.id.FragmentMyPlaces_list_sentPlaces, 1), R.id.listSentPlace_txt_GRIDCode));
        // The line names the other party of the place by the first and last name the server holds
        // for bob.
        assertEquals("Last sent to Bob Ray", text(row(activity, R.id.FragmentMyPlaces_list_sentPlaces, 1), R.id.listSentPlace_txt_from));
        // the newest date first, each under its header
        assertEquals(6, list(activity, R.id.FragmentMyPlaces_list_receivedPlaces).getCount());
        // Three received places on three different days give six rows, a header then a place each
        // time. The later of the two fixed-date places sits at 3 under its header at 2, and the
        // earlier one's header is at 4.
        View header = row(activity, R.id.FragmentMyPlaces_list_receivedPlaces, 2);
        assertEquals(View.VISIBLE, header.findViewById(R.id.txt_date_snippt_received).getVisibility());
        assertEquals(Utility.formatDate("2026-11-05 09:00:00"), text(header, R.id.txt_date_snippt_received));
        assertEquals("4444-4444", text(row(activity, R.id.FragmentMyPlaces_list_receivedPlaces, 3), R.id.listReceivedPlace_txt_GRIDCode));
        // another day of the same ten days has a header of its own
        assertEquals(Utility.formatDate("2026-11-02"), text(row(activity, R.id.FragmentMyPlaces_list_receivedPlaces, 4), R.id.txt_date_snippt_received));
        // Only 3333-3333 was flagged, so the favourites list has exactly one row and no header.
        assertEquals(1, list(activity, R.id.FragmentMyPlaces_list_favouritePlaces).getCount());
        assertEquals("3333-3333", text(row(activity, R.id.FragmentMyPlaces_list_favouritePlaces, 0), R.id.listFavPlace_txt_GRIDCode));

        // The sent list shows first. The myPlaces button switches to favourites and the
        // receivedPlaces button to the received list, and each switch hides the list shown before.
        assertEquals(View.VISIBLE, list(activity, R.id.FragmentMyPlaces_list_sentPlaces).getVisibility());
        activity.findViewById(R.id.FragmentMyPlaces_btn_myPlaces).performClick();
        assertEquals(View.VISIBLE, list(activity, R.id.FragmentMyPlaces_list_favouritePlaces).getVisibility());
        assertEquals(View.GONE, list(activity, R.id.FragmentMyPlaces_list_sentPlaces).getVisibility());
        activity.findViewById(R.id.FragmentMyPlaces_btn_receivedPlaces).performClick();
        assertEquals(View.VISIBLE, list(activity, R.id.FragmentMyPlaces_list_receivedPlaces).getVisibility());
        assertEquals(View.GONE, list(activity, R.id.FragmentMyPlaces_list_favouritePlaces).getVisibility());
    }

    @Test
    public void receivedPlaceIsMarkedFavourite() {
        // One received place under one header, so the place is row 1.
        Host.send(server, bob, me, "3333-3333", "1", "office");
        HomeActivity activity = openPlaces();
        View row = row(activity, R.id.FragmentMyPlaces_list_receivedPlaces, 1);
        row.findViewById(R.id.btnFavPlace).performClick();
        // Waiting on the server's favourites list rather than on the view proves the click reached
        // the server. The row is then built again so it reflects the updated item.
        Host.until(() -> Host.post(server, "User/GetGridCodeHistory", "user_id", me).getAsJsonArray("response").size() == 1);
        ImageView star = row(activity, R.id.FragmentMyPlaces_list_receivedPlaces, 1).findViewById(R.id.btnFavPlace);
        // getCreatedFromResId tells which drawable resource the star was given; here it must be
        // the selected star.
        assertEquals(R.drawable.star_seleted, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void placesWithNoTypeOrFavouriteFlagAreBoundAsTheirOwn() {
        // My places here are 2222-2222 sent, 3333-3333 and 6666-6666 received, and two places with
        // a null grid code type, one sent and one received. Since 3333-3333 and 5555-5555 are
        // flagged, the favourites list has two rows.
        Host.send(server, me, bob, "2222-2222", "1", "home");
        Host.send(server, bob, me, "3333-3333", "1", "office");
        Host.send(server, bob, me, "6666-6666", "1", "office");
        server.addPlace(me, bob, "4444-4444", null, "sender", "2026-11-05 09:00:00");
        server.addPlace(me, bob, "5555-5555", null, "receiver", "2026-11-05 09:00:00");
        Host.post(server, "PrivateMessages/Markfavourite", "user_id", me, "grid_code", "3333-3333", "is_favourite", "1");
        Host.post(server, "PrivateMessages/Markfavourite", "user_id", me, "grid_code", "5555-5555", "is_favourite", "1");
        HomeActivity activity = openPlaces();
        // a row last bound to another place takes this place's buttons
        int[][] listsRowsAndButtons = {
                {R.id.FragmentMyPlaces_list_sentPlaces, 1, 3, R.id.listFavPlace_img_nav},
                {R.id.FragmentMyPlaces_list_receivedPlaces, 1, 4, R.id.listReceivedPlace_img_nav},
                {R.id.FragmentMyPlaces_list_favouritePlaces, 0, 1, R.id.listFavPlace_img_nav}};
        // Each pass builds row l[1] fresh and hands that view to getView as the convertView for
        // row l[2]. It then clicks button l[3] on the result and expects placeGridCode to be row
        // l[2]'s code. A button still wired to the earlier row would leave that row's code
        // instead. For example, the favourites pass reuses row 0 (3333-3333) for row 1.
        for (int[] l : listsRowsAndButtons) {
            ListView list = list(activity, l[0]);
            View recycled = list.getAdapter().getView(l[1], null, list);
            list.getAdapter().getView(l[2], recycled, list).findViewById(l[3]).performClick();
            assertEquals(((Places) list.getAdapter().getItem(l[2])).getGridCode(), activity.placeGridCode);
        }
        // The last pass clicked favourites row 1. GridServer lists favourites in the order their
        // places were added, so that row is 5555-5555.
        assertEquals("5555-5555", activity.placeGridCode);

        // a place with no favourite flag is starred
        ListView received = list(activity, R.id.FragmentMyPlaces_list_receivedPlaces);
        ((Places) received.getAdapter().getItem(2)).setIsFavourite(null);
        // The two favourites on the server become three only if this click reaches the
        // Markfavourite endpoint and flags this place, whose flag is now null.
        received.getAdapter().getView(2, null, received).findViewById(R.id.btnFavPlace).performClick();
        Host.until(() -> Host.post(server, "User/GetGridCodeHistory", "user_id", me).getAsJsonArray("response").size() == 3);
    }

    @Test
    public void placesShowWhenTheFavouritesRequestFails() throws Exception {
        Host.send(server, me, bob, "2222-2222", "1", "home");
        // Host.front puts another server ahead of GridServer on the favourites endpoint, with no
        // latch; per the test name, that request fails. The wait checks that the sent list still
        // fills with its header and its place. WithServer stops front after the test.
        front = Host.front(server, "User/GetGridCodeHistory", null);
        HomeActivity activity = openPlaces();
        Host.until(() -> list(activity, R.id.FragmentMyPlaces_list_sentPlaces).getCount() == 2);
    }

    @Test
    public void placeIsSharedBySms() {
        Host.send(server, me, bob, "2222-2222", "1", "home");
        HomeActivity activity = openPlaces();
        // The message button of the sent place must start an sms: intent whose sms_body holds the
        // code and the country on two lines.
        row(activity, R.id.FragmentMyPlaces_list_sentPlaces, 1).findViewById(R.id.listSentPlace_img_msg).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("GRID code: 2222-2222\nCountry: CH", sms.getStringExtra("sms_body"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeOfAPlaceIsSavedToTheGalleryAfterTheScreenIsLeft() throws Exception {
        // Saving to the public DCIM folder needs this permission granted first. NATIVE graphics
        // mode gives real bitmaps, so the saved QR image has bytes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.send(server, me, bob, "2222-2222", "1", "home");
        // The latch goes to a front server on the QR endpoint. It is counted down only after the
        // chats tab is opened and the main looper is idled, so the QR download finishes after the
        // Places screen is left, the case the test name describes.
        CountDownLatch download = new CountDownLatch(1);
        front = Host.front(server, "v1/create-qr-code", download);
        HomeActivity activity = openPlaces();
        row(activity, R.id.FragmentMyPlaces_list_sentPlaces, 1).findViewById(R.id.img_qr).performClick();
        activity.findViewById(R.id.home_btn_chats).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        download.countDown();
        // The toast marks the end of the save. After it, exactly one non-empty file must be in
        // DCIM/GridCodes.
        Host.until(() -> "QRCode saved to gallery".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GridCodes").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }
}
