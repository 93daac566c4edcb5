package com.telreria.grid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.webServices.rest.ApiClient;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.GridServer;

/**
 * What the tests share: the stand-in server with the app pointed at it, a stored user, and waiting
 * for a request's callback on the main looper.
 */
public final class Host {

    public static GridServer startServer() throws IOException {
        GridServer server = GridServer.start(0);
        ApiClient.BASE_URL = server.getBaseUrl();
        ApiClient.QR_URL = server.getQrUrl();
        return server;
    }

    /** Stores the server's user as sign-in would. */
    public static User signIn(GridServer server, String userId) {
        Gson gson = new Gson();
        User user = gson.fromJson(gson.toJson(server.user(userId)), User.class);
        UserPreference.setCurrentUser(user, RuntimeEnvironment.getApplication());
        return user;
    }

    /** Runs the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
