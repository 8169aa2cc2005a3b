/*
 * Runs one end-to-end pass inside a Robolectric activity. It drives the nativelogin library
 * through its create, header and send methods against a local LoginServer and prints the reply.
 * Then it sets push callbacks, registers, and waits for either outcome.
 */
package com.solvavo.android;

import com.solvavo.fcm.FcmManager;
import com.solvavo.ffi.N_nativelogin;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import loginserver.LoginServer;
import ny0k.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and does the script host's part: calls the nativelogin library by name against
 * the login stand-in, and registers for push. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Methods are called by index, so the name is looked up in getMethods(). An unknown name gives
     * -1, which is passed to execute unchanged.
     */
    private static Object[] call(Library library, String method, Object... args) {
        return library.execute(Arrays.asList(library.getMethods()).indexOf(method), args);
    }

    @Test
    public void run() throws Exception {
        // Building the activity resumes a KonyMain, so the push app state is 1 when registration
        // starts.
        Robolectric.buildActivity(KonyMain.class).setup();
        LoginServer server = new LoginServer();
        try {
            Library nativelogin = new N_nativelogin();
            System.out.println("library " + nativelogin.getNameSpace() + ": " + Arrays.toString(nativelogin.getMethods()));
            call(nativelogin, "nativecreaterequest", server.loginUrl());
            call(nativelogin, "nativesetrequesthdr", "Content-Type", "application/x-www-form-urlencoded");
            Object[] reply = call(nativelogin, "nativesenddata", "username=demo&password=demo");
            System.out.println("login reply: " + reply[0] + " (status " + reply[1] + ")");
        } finally {
            // Stopped in finally so that a throwing library call does not leave the server's port
            // open.
            server.stop();
        }

        // One count is enough because either callback ends the wait. await gives up after 10
        // seconds, and its result is ignored, so a timeout does not fail the test.
        CountDownLatch done = new CountDownLatch(1);
        Function registered = args -> {
            System.out.println("push token: " + args[0]);
            done.countDown();
        };
        Function failed = args -> {
            System.out.println("push registration failed: " + args[0]);
            done.countDown();
        };
        // Deregistration callbacks are null, so PushManager.call skips those outcomes.
        PushManager.setCallbacks(registered, failed, null, null);
        new FcmManager().registerForRemoteNotifications("123456789012");
        done.await(10, TimeUnit.SECONDS);
    }
}
