/*
 * Stand-in for Firebase Instance ID, which needs Google Play services on the device and Google's
 * servers. It issues tokens itself: each token is derived from an instance ID made at random on
 * first use, so a sender gets the same token until deleteInstanceId() and a different one after.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String instanceId;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
        }
        byte[] key = (instanceId + "|" + senderId + "|" + scope).getBytes(StandardCharsets.UTF_8);
        return instanceId + ":" + UUID.nameUUIDFromBytes(key);
    }

    public synchronized void deleteInstanceId() throws IOException {
        instanceId = null;
    }
}
