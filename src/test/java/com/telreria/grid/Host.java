package com.telreria.grid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.webServices.rest.ApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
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

    /**
     * Points the app at a server in front of the stand-in that hands each request on, except those
     * whose path starts with the given one: with no gate they get a 500 and no body, else they wait
     * for the gate to open.
     */
    public static HttpServer front(GridServer server, String path, CountDownLatch gate) throws IOException {
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", exchange -> {
            String target = exchange.getRequestURI().toString().substring(1);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean held = target.startsWith(path);
            int code = 500;
            byte[] answer = new byte[0];
            if (!held || gate != null) {
                try {
                    if (held)
                        gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                Request.Builder request = new Request.Builder().url(server.getBaseUrl() + target);
                if (type != null)
                    request.post(RequestBody.create(MediaType.parse(type), body));
                try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
                    code = response.code();
                    answer = response.body().bytes();
                }
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        front.start();
        ApiClient.BASE_URL = "http://127.0.0.1:" + front.getAddress().getPort() + "/";
        ApiClient.QR_URL = ApiClient.BASE_URL + "v1/create-qr-code/";
        return front;
    }

    /** Stores the server's user as sign-in would. */
    public static User signIn(GridServer server, String userId) {
        Gson gson = new Gson();
        User user = gson.fromJson(gson.toJson(server.user(userId)), User.class);
        UserPreference.setCurrentUser(user, RuntimeEnvironment.getApplication());
        return user;
    }

    /** A request to the server as another device of the user would make it. */
    public static JsonObject post(GridServer server, String path, String... keysAndValues) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2)
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        Request request = new Request.Builder().url(server.getBaseUrl() + path).post(form.build()).build();
        try {
            return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A message from one user to another; the answer's response is the message. */
    public static JsonObject send(GridServer server, String from, String to, String text, String dataType, String type) {
        return post(server, "PrivateMessages/AddPrivateMessage", "access_token", server.user(from).get("access_token"),
                "sender_id", from, "receiver_id", to, "message", text, "data_type", dataType, "grid_code_type", type, "country_code", "CH");
    }

    /** The user's grid code of the type for the place, made on the server. */
    public static String gridCode(GridServer server, String user, String type, String latitude, String longitude) {
        return post(server, "user/AddGridCode", "user_id", user, "latitude", latitude, "longitude", longitude,
                "type", type, "country_code", "CH").getAsJsonObject("response").get("grid_code").getAsString();
    }

    /** A fix from the device's GPS. */
    public static void feedLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper until no dialog shows, as when the requests of a screen are answered. */
    public static void idle() {
        until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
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
