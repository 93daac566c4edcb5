package com.telreria.grid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.application.GridApplication;
import com.telreria.grid.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final GridApplication app = (GridApplication) RuntimeEnvironment.getApplication();

    private MessagesActivity open(Contact contact) {
        Intent intent = new Intent(app, MessagesActivity.class).putExtra("contact", contact);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    private static String text(MessagesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chatOpensForAContactWithTheGridCodesTheAppHolds() {
        app.setHomeGrid("AAAA-2222");
        app.setCurrentGrid("bcde-3456");
        MessagesActivity activity = open(new Contact("7", "Bob", "Ray", "200", "yes", ""));
        assertEquals("AAAA-2222", text(activity, R.id.messages_txt_homeGrid));
        assertEquals("", text(activity, R.id.messages_txt_officeGrid));
        assertEquals("BCDE-3456", text(activity, R.id.messages_txt_CurrentGrid));
        assertEquals("Bob Ray ", activity.getSupportActionBar().getTitle().toString());
    }
}
