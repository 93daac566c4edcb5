/*
 * Drives MessagesActivity for a chat with bob, opened through an intent carrying a Contact,
 * against the test server. Each test seeds the server or the GridApplication singleton, opens the
 * screen, and reads the message list's adapter, its row views, dialogs, toasts or started intents.
 * Server answers arrive off the main thread, so results are awaited with Host.until, which keeps
 * running the main looper. One test puts Host.front between app and server to make a request fail.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.adapters.MessagesAdapter;
import com.telreria.grid.application.GridApplication;
import com.telreria.grid.model.Contact;
import com.telreria.grid.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithServer {

    private final GridApplication app = (GridApplication) RuntimeEnvironment.getApplication();

    /**
     * An empty conversation id opens a chat with no history; a real id makes the screen load that
     * conversation from the server.
     */
    private MessagesActivity open(String conversationId) {
        Intent intent = new Intent(app, MessagesActivity.class)
                .putExtra("contact", new Contact(bob, "Bob", "Ray", "200", "yes", conversationId));
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.messages_ls_messages);
    }

    private static Message message(Activity activity, int position) {
        ListView list = list(activity);
        return (Message) list.getAdapter().getItem(position);
    }

    /**
     * A fresh row view is built from the adapter each time, so it shows the item as it is now
     * rather than what the ListView last laid out.
     */
    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void chatOpensForAContactWithTheGridCodesTheAppHolds() {
        app.setHomeGrid("AAAA-2222");
        app.setCurrentGrid("bcde-3456");
        MessagesActivity activity = open("");
        View screen = activity.getWindow().getDecorView();
        assertEquals("AAAA-2222", text(screen, R.id.messages_txt_homeGrid));
        // Nothing is held for the office code, so its field is expected to stay empty.
        assertEquals("", text(screen, R.id.messages_txt_officeGrid));
        // The current code, set in lower case, is expected to show in upper case.
        assertEquals("BCDE-3456", text(screen, R.id.messages_txt_CurrentGrid));
        // The title is expected to be first name, last name and a trailing space.
        assertEquals("Bob Ray ", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void conversationLoadsWithTimesInTheDeviceZone() throws Exception {
        JsonObject sent = Host.send(server, bob, me, "Hello Ann", "0", "").getAsJsonObject("response");
        TimeZone zone = TimeZone.getDefault();
        // The JVM-wide default zone is moved to GMT+05:30 so local and server times differ: a
        // server time of 03:04 UTC would show as 08:34.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            MessagesActivity activity = open(sent.get("conversation_id").getAsString());
            assertEquals(1, list(activity).getAdapter().getCount());
            View row = row(activity, 0);
            assertEquals("Hello Ann", text(row, R.id.listMessages_txt_receiveMessage));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The expected text is built as the screen should build it: message_time read as UTC,
            // then formatted in the default zone.
            String expected = new SimpleDateFormat("dd MMM yyyy HH:mm").format(utc.parse(sent.get("message_time").getAsString()));
            assertEquals(expected, text(row, R.id.listMessages_txt_timeStampReceiver));

            // a sent time in another form shows as it came
            Message odd = new Message();
            odd.setStatus("sender");
            odd.setDataType("0");
            odd.setMessage("Hi");
            odd.setTimeStamp("2026-12-17T18:00");
            ((MessagesAdapter) list(activity).getAdapter()).addMessage(odd);
            assertEquals("2026-12-17T18:00", text(row(activity, 1), R.id.listMessages_txt_timeStampSender));
        } finally {
            // Restored in finally so the changed zone cannot leak into later tests in the same
            // JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void textIsSentAndAnEmptyBoxSendsNothing() throws Exception {
        MessagesActivity activity = open("");
        // With the box empty, sending is expected to open no progress dialog and add no row.
        activity.findViewById(R.id.messages_btn_send).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, list(activity).getAdapter().getCount());

        ((TextView) activity.findViewById(R.id.messages_edt_message)).setText("Hi Bob");
        activity.findViewById(R.id.messages_btn_send).performClick();
        // The row appears only after the server answers, hence the wait.
        Host.until(() -> list(activity).getAdapter().getCount() == 1);
        assertEquals("Hi Bob", text(row(activity, 0), R.id.listMessages_txt_sendMessage));
        // The message box is expected to be cleared after a successful send.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.messages_edt_message));
        // bob's conversation list on the server now names the other party Ann, so the message
        // reached the server as coming from me.
        JsonObject chats = Host.post(server, "PrivateMessages/GetConversationslist", "id", bob);
        assertEquals("Ann", chats.getAsJsonArray("response").get(0).getAsJsonObject().get("first_name").getAsString());
    }

    @Test
    public void gridCodeIsSentAfterTheConfirmDialog() {
        app.setHomeGrid("AAAA-2222");
        app.setHomeGridTitle("Flat");
        app.setHomeGridCountry("CH");
        MessagesActivity activity = open("");
        // Tapping a held code asks for confirmation first; nothing is sent until the dialog's send
        // button is pressed.
        activity.findViewById(R.id.messages_txt_homeGrid).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sending Grid code to Bob Ray....confirm?", text(dialog.getWindow().getDecorView(), R.id.dialogSendGrids_txt_details));
        dialog.findViewById(R.id.dialogSendGrids_btn_send).performClick();
        Host.until(() -> list(activity).getAdapter().getCount() == 1);
        Message sent = message(activity, 0);
        // A grid code message carries data type "1", the code's type, the code itself as text, and
        // the country held in the application.
        assertEquals("1/home/AAAA-2222/CH", sent.getDataType() + "/" + sent.getGridCodeType() + "/" + sent.getMessage() + "/" + sent.getCountryCode());
        // For a grid code row the type line is expected to show the code's title, not its type.
        assertEquals("Flat", text(row(activity, 0), R.id.listMessages_txt_sendType));
    }

    @Test
    public void photoFromTheGalleryIsUploaded() {
        // Storage is granted for reading the picture; the content resolver then serves three bytes
        // for its uri.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Uri picture = Uri.parse("content://media/external/images/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture,
                () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        MessagesActivity activity = open("");
        activity.findViewById(R.id.messages_img_attachFile).performClick();
        // Attaching opens a chooser for a result; the picked uri is handed back through
        // receiveResult below.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // no location search follows the next fix
        Host.feedLocation(46.5, 6.6);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        // The image confirmation dialog must be sent before anything is uploaded.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSendImage_btn_send).performClick();
        Host.until(() -> list(activity).getAdapter().getCount() == 1);
        Message sent = message(activity, 0);
        // Data type "2" marks an image; its text is the upload's address under the server's images
        // path.
        assertEquals("2", sent.getDataType());
        assertTrue(sent.getMessage().startsWith(server.getBaseUrl() + "images/"));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.listMessages_img_sendImage).getVisibility());
    }

    /** A chat whose received grid code was tapped, with Maps installed, waiting for a fix. */
    private MessagesActivity searchFromAReceivedCode() {
        // bob makes an office code and sends it as a grid code message, which becomes row 0 of the
        // chat.
        String code = Host.gridCode(server, bob, "office", "47.3769", "8.5417");
        JsonObject sent = Host.send(server, bob, me, code, "1", "office").getAsJsonObject("response");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        MessagesActivity activity = open(sent.get("conversation_id").getAsString());
        // Tapping the action on the received code starts a wait for a position; the search and
        // directions follow only once one is fed.
        row(activity, 0).findViewById(R.id.listMessages_img_receivedAction).performClick();
        return activity;
    }

    @Test
    public void receivedGridCodeLeadsToMapsDirections() {
        MessagesActivity activity = searchFromAReceivedCode();
        Host.feedLocation(46.5, 6.6);
        // The position leads to a search of the code on the server, then to a directions intent
        // built from both places.
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri directions = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("46.5,6.6", directions.getQueryParameter("saddr"));
        String[] destination = directions.getQueryParameter("daddr").split(",");
        assertEquals(47.3769, Double.parseDouble(destination[0]), 0.001);
        assertEquals(8.5417, Double.parseDouble(destination[1]), 0.001);
    }

    @Test
    public void aSearchTheServerFailsEndsItsDialogWithAMessage() throws Exception {
        // Set before the screen opens so its requests go through the front; with no gate, each
        // search by code gets a 500 and an empty body. It is kept in the inherited field front.
        front = Host.front(server, "user/searchByGridCodes", null);
        MessagesActivity activity = searchFromAReceivedCode();
        Host.feedLocation(46.5, 6.6);
        // The failed search is expected to toast this text, close its progress dialog and start
        // nothing.
        Host.until(() -> "Unable to get response.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
