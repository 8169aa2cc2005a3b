package com.solvavo.ffi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvavo.vm.Function;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import loginserver.LoginServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTest {

    private static LoginServer server;

    private final N_nativelogin library = new N_nativelogin();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LoginServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Object[] call(String method, Object... args) {
        return library.execute(Arrays.asList(library.getMethods()).indexOf(method), args);
    }

    @Test
    public void postSendsHeaderAndBody() {
        call("nativecreaterequest", server.loginUrl());
        call("nativesetrequesthdr", "Authorization", "Basic dXNlcg==");

        Object[] result = call("nativesenddata", "user=anna&password=secret");

        assertEquals(0.0, result[1]);
        String reply = (String) result[0];
        assertTrue(reply, reply.startsWith("status=200&method=POST;"));
        assertTrue(reply, reply.contains("; header Authorization=Basic dXNlcg==;"));
        assertTrue(reply, reply.endsWith("; body=user=anna&password=secret"));
    }

    @Test
    public void getAndDeleteRequestsReturnReply() throws Exception {
        call("nativecreategetrequest", server.loginUrl());
        String reply = (String) call("nativesenddata", "")[0];
        assertTrue(reply, reply.startsWith("status=200&method=GET;"));

        AtomicReference<Object> callbackReply = new AtomicReference<>();
        call("nativecreatedeleterequest", server.loginUrl());
        call("nativesenddeleterequest", "session=1", (Function) args -> callbackReply.set(args[0]));
        for (int i = 0; i < 1000 && callbackReply.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull(callbackReply.get());
        String deleteReply = (String) callbackReply.get();
        assertTrue(deleteReply, deleteReply.startsWith("status=200&method=DELETE;"));
        assertTrue(deleteReply, deleteReply.endsWith("; body=session=1"));
    }

    @Test
    public void wrongArgumentCountIsInvalidParams() {
        assertArrayEquals(new Object[] {100.0, "Invalid Params"}, call("nativesetrequesthdr", "Authorization"));
    }

    @Test
    public void unknownPathGivesDefaultReply() {
        call("nativecreaterequest", server.loginUrl().replace(LoginServer.LOGIN_PATH, "/unknown"));

        assertEquals("{status:\"500\", \"data:\"No Data\"}", call("nativesenddata", "user=anna")[0]);
    }
}
