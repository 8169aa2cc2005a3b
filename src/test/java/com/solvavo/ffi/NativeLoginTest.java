/*
 * Exercises the nativelogin library through its Library interface against a LoginServer that is
 * started fresh before each test and stopped after it. The send methods return the reply and a
 * status. A delete request instead hands its reply to a script Function later. The tests check
 * what the server received (method, headers, body), wrong argument counts, error replies, a send
 * after a failed create, and that credentials never reach stdout or the Android log.
 */
package com.solvavo.ffi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvavo.vm.Function;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTest {

    private LoginServer server;

    private final N_nativelogin library = new N_nativelogin();

    @Before
    public void startServer() throws Exception {
        server = new LoginServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Looks up the method name's index in getMethods() and calls execute with it.
     */
    private Object[] call(String method, Object... args) {
        return library.execute(Arrays.asList(library.getMethods()).indexOf(method), args);
    }

    /**
     * nativesenddeleterequest takes the body and a callback. Each round idles the main looper so
     * posted work can run, then sleeps 10 ms, for up to about 10 seconds. The result is null if no
     * reply arrived.
     */
    private String sendInBackground(String body) throws InterruptedException {
        AtomicReference<Object> callbackReply = new AtomicReference<>();
        call("nativesenddeleterequest", body, (Function) args -> callbackReply.set(args[0]));
        for (int i = 0; i < 1000 && callbackReply.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (String) callbackReply.get();
    }

    @Test
    public void postSendsHeaderAndBody() {
        call("nativecreaterequest", server.loginUrl());
        call("nativesetrequesthdr", "Authorization", "Basic dXNlcg==");

        Object[] result = call("nativesenddata", "user=anna&password=secret");

        // On success, result[1] is the Double 0.0, and result[0] is the server's line prefixed
        // with "status=200&".
        assertEquals(0.0, result[1]);
        String reply = (String) result[0];
        assertTrue(reply, reply.startsWith("status=200&method=POST;"));
        // LoginServer lists headers sorted by name, each as "; header Name=value", so the header
        // set here appears in that form.
        assertTrue(reply, reply.contains("; header Authorization=Basic dXNlcg==;"));
        assertTrue(reply, reply.endsWith("; body=user=anna&password=secret"));
    }

    @Test
    public void getAndDeleteRequestsReturnReply() throws Exception {
        call("nativecreategetrequest", server.loginUrl());
        // GET is sent with an empty body. The prefix shows the method the server saw.
        String reply = (String) call("nativesenddata", "")[0];
        assertTrue(reply, reply.startsWith("status=200&method=GET;"));

        call("nativecreatedeleterequest", server.loginUrl());
        String deleteReply = sendInBackground("session=1");

        assertNotNull(deleteReply);
        assertTrue(deleteReply, deleteReply.startsWith("status=200&method=DELETE;"));
        assertTrue(deleteReply, deleteReply.endsWith("; body=session=1"));
    }

    @Test
    public void wrongArgumentCountIsInvalidParams() {
        // One argument where two are needed returns {100.0, "Invalid Params"} instead of changing
        // the request.
        assertArrayEquals(new Object[] {100.0, "Invalid Params"}, call("nativesetrequesthdr", "Authorization"));
    }

    @Test
    public void errorStatusIsReturnedWithItsReply() {
        // Replacing the path with /unknown makes LoginServer answer 404 "not found", which comes
        // back with its status prefix.
        call("nativecreaterequest", server.loginUrl().replace(LoginServer.LOGIN_PATH, "/unknown"));

        assertEquals("status=404&not found", call("nativesenddata", "user=anna")[0]);
    }

    @Test
    public void sendAfterFailedCreateStillAnswersCallback() throws Exception {
        call("nativecreatedeleterequest", "not an address");

        // The create fails on the malformed address, yet the send must still call back, with
        // status 500 and "No Data".
        assertEquals("status=500&No Data", sendInBackground("session=1"));
    }

    @Test
    public void credentialsAndRepliesStayOutOfTheLog() throws Exception {
        // stdout is captured only around the calls and restored in finally. ShadowLog separately
        // covers everything written through android.util.Log.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            call("nativecreatedeleterequest", server.loginUrl());
            assertNotNull(sendInBackground("user=anna&password=secret"));
        } finally {
            System.setOut(out);
        }

        assertFalse(printed.toString(), printed.toString().contains("secret"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret"));
        }
    }
}
