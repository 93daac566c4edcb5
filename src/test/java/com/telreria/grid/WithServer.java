package com.telreria.grid;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import stub.GridServer;

/**
 * A test against the stand-in server with three users, signed in as the first.
 */
public abstract class WithServer {

    protected GridServer server;
    protected String me, bob, cy;
    /** A server in front of the stand-in, when a test sets one. */
    protected HttpServer front;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        me = server.addUser("100", "pw", "Ann", "Lee");
        bob = server.addUser("200", "pw", "Bob", "Ray");
        cy = server.addUser("300", "pw", "Cy", "Lo");
        Host.signIn(server, me);
    }

    @After
    public void stopServer() {
        server.stop();
        if (front != null)
            front.stop(0);
    }
}
