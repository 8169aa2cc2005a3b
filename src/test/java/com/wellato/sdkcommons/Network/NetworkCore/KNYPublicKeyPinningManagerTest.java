/*
 * Tests public-key pinning against one TLS session with LoginServer, opened once for the class
 * with the default socket factory. configure reads NetworkTrustConfig from Properties. A value
 * other than ALLOW_PINNED is expected to leave pinning off, while spaces around ALLOW_PINNED are
 * tolerated. handlePinning is expected to accept pinned host names in any letter case and to throw
 * SSLPeerUnverifiedException for others. The host set differs on a large screen.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import loginserver.LoginServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Pinning stays on once configured, so the test that expects it off runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KNYPublicKeyPinningManagerTest {

    private static LoginServer server;

    private static SSLSession session;

    @BeforeClass
    public static void connectToServer() throws Exception {
        server = new LoginServer();
        // Only the session is kept. try-with-resources closes the socket once the handshake is
        // done.
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", server.port())) {
            socket.startHandshake();
            session = socket.getSession();
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void configure(String networkTrustConfig) {
        Properties properties = new Properties();
        properties.setProperty("NetworkTrustConfig", networkTrustConfig);
        KNYPublicKeyPinningManager.configure(properties);
    }

    @Test
    public void configureWithOtherValueLeavesPinningOff() {
        configure("ALLOW_ALL");

        assertFalse(KNYPublicKeyPinningManager.isPinningEnabled());
    }

    @Test
    public void pinnedDomainPassesAndOthersFail() throws Exception {
        // Both the surrounding spaces and the mixed-case host "LocalHost" are expected to be
        // accepted.
        configure(" ALLOW_PINNED ");
        KNYPublicKeyPinningManager manager = new KNYPublicKeyPinningManager();

        assertTrue(KNYPublicKeyPinningManager.isPinningEnabled());
        manager.handlePinning("LocalHost", session);
        manager.handlePinning("127.0.0.1", session);
        // The same certificate fails for a host outside the pins, so the host name, not only the
        // key, decides.
        assertThrows(SSLPeerUnverifiedException.class, () -> manager.handlePinning("login.example.com", session));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletReadsTabletPins() throws Exception {
        configure("ALLOW_PINNED");
        KNYPublicKeyPinningManager manager = new KNYPublicKeyPinningManager();

        manager.handlePinning("localhost", session);
        assertThrows(SSLPeerUnverifiedException.class, () -> manager.handlePinning("127.0.0.1", session));
    }
}
