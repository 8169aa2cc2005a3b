/*
 * Enforces public-key pinning on HTTPS connections. configure reads a trust setting and, when it
 * selects pinned trust, loads a JSON asset that maps host names to Base64 SHA-256 hashes of public
 * keys. The entries are split into exact and wildcard maps held in static fields shared by every
 * instance. Each handlePinning call takes the peer certificates, on API 17 and above swaps them
 * for the chain validated by the platform trust manager, and hashes each key. It throws
 * SSLPeerUnverifiedException unless a hash is among the pins for the host; if no pins are loaded,
 * every host is rejected.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.KNYNetworkHelper;
import com.wellato.sdkcommons.Network.Utils.KNYNetworkTrustConfigEnum;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class KNYPublicKeyPinningManager {
    private static String TAG = KNYPublicKeyPinningManager.class.getSimpleName();

    private static KNYLoggerUtility loggerUtility = KNYLoggerUtility.getSharedInstance();
    //Sample
    //{"domain1": [pin1, pin2], "domain2": [pin3, pin4] }

    private static HashMap<String, Set<String>> exactDomainsMap = new HashMap<>();

    //{"domain3": [pin3, pin4] }
    private static HashMap<String, Set<String>> wildcardDomainsMap = new HashMap<>();

    /**
     * Pin sets resolved from wildcard entries, keyed by the full lower-case host. An empty set is
     * stored when no wildcard matches, so misses are remembered too. validatePinning reads and
     * writes it only while synchronized on this map.
     */
    private static HashMap<String, Set<String>> cachedDomainsMap = new HashMap<>();

    //used on Android API Level 17 and above
    private X509TrustManagerExtensions trustManagerExtensions = null;

    /**
     * Set only to true, by configure; nothing shown resets it.
     */
    private static boolean isPinningEnabled = false;

    /**
     * The extensions object is built only where getTrustedChain is called, on API 17
     * (JELLY_BEAN_MR1) and above.
     */
    public KNYPublicKeyPinningManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            initializeTrustManagerExtensions();
        }
    }

    /**
     * Replaces the pin maps with the contents of the asset file; the loaded pins stay in the
     * static maps for the life of the process.
     */
    private static void loadPinsFromAssets(){

        // load pins from public_keys.json

        String pinsFileName = "certs/public_keys.json";
        // On tablets the path becomes "tab/certs/public_keys.json".
        if (KNYNetworkHelper.isTablet()) {
            pinsFileName = "tab/" + pinsFileName;
        }

        try {
            InputStream inputStream = KNYNetworkHelper.getApplicationContext().getAssets().open(pinsFileName);
            // The buffer is sized from available() and filled by one read call, so the file is
            // taken as a whole in a single read.
            byte[] buffer = new byte[inputStream.available()];
            int readBytes = inputStream.read(buffer);
            inputStream.close();

            // The maps are cleared only past this check, so an exception from open or read leaves
            // earlier pins in place.
            if (readBytes != -1) {

                String jsonStr;
                JSONObject jsonObject;
                JSONArray pinsArray;
                String domain;

                //empty all maps
                clearAllDomainMaps();

                jsonStr = new String(buffer, "UTF-8");
                jsonObject = new JSONObject(jsonStr);

                //iterate the JSON file
                for (Iterator<String> parentKey = jsonObject.keys(); parentKey.hasNext(); ) {
                    domain = parentKey.next();

                    // Keys that fail the host-name check are skipped, and their pins are never
                    // loaded.
                    if (!KNYNetworkHelper.isHostNameValidWithRegexPrefix(domain)) {
                        continue;
                    }

                    //fetch the value (pins) for respective domain
                    pinsArray = jsonObject.getJSONArray(domain);
                    Set<String> pinsSet = new HashSet<>();
                    //add pins to the set
                    for (int idx = 0, pinsCount = pinsArray.length(); idx < pinsCount; idx++) {
                        // Repeated pins for one host collapse into one set entry.
                        pinsSet.add(pinsArray.getString(idx));
                    }

                    //if domain starts with "*.", consider it as a wildcard domain
                    if (domain.startsWith("*.")) {
                        // The "*." prefix is cut off, so "*.Example.com" is stored under
                        // "example.com".
                        wildcardDomainsMap.put(domain.substring(domain.indexOf(".") + 1).toLowerCase(), pinsSet);
                    } else {
                        exactDomainsMap.put(domain.toLowerCase(), pinsSet);
                    }
                }

                /**
                 Sample
                 {"domain1": [pin1, pin2], "domain2": [pin3, pin4] }
                 {"*.domain3": [pin3, pin4] }
                 */
            } else {
                loggerUtility.logError(TAG + "Error while reading " + pinsFileName + ". File is empty");
            }

        } catch (Exception ex) {
            // A malformed file or a non-array value lands here after the maps were cleared, so
            // entries read before the failure remain and later ones are lost.
            loggerUtility.logError(TAG + "Error while reading " + pinsFileName + ex.getMessage());
        }
    }

    private static void clearAllDomainMaps() {
        exactDomainsMap.clear();
        wildcardDomainsMap.clear();
        cachedDomainsMap.clear();
    }

    /**
     * Only an ALLOW_PINNED value has an effect. A missing key or any other value leaves both the
     * flag and the maps as they were, including an earlier enabled state.
     */
    public static void configure(Properties konyNetworkProperties) {

        String networkTrustConfig = konyNetworkProperties.getProperty("NetworkTrustConfig");

        if (networkTrustConfig != null) {
            KNYNetworkTrustConfigEnum knyNetworkTrustConfigEnum = KNYNetworkTrustConfigEnum.get(networkTrustConfig.trim());

            if (knyNetworkTrustConfigEnum == KNYNetworkTrustConfigEnum.ALLOW_PINNED) {
                isPinningEnabled = true;
                loadPinsFromAssets();
            }
        }
    }

    public static boolean isPinningEnabled() {
        return isPinningEnabled;
    }

    /**
     * Matches the exact-host entry first and tries the wildcard entry only if that gives no match;
     * a host passes if either matches.
     */
    private void validatePinning(List<X509Certificate> trustedChain, String domain) throws SSLException {

        //retain only lower case
        domain = domain.toLowerCase(Locale.ENGLISH);

        boolean isTrusted;
        List<String> serverPins;
        int domainLabelCount;
        serverPins = getPinsFromCertificateChain(trustedChain);

        //Validation priority
        // 1. Exact match in exactDomainsMap
        // 2. Search in cachedDomainsMap
        //      if found, match against the cached pins
        //      if not found, copy exactly one corresponding wildcard entry from wildcardDomainsMap to cachedDomainsMap

        Set<String> exactPinSet = exactDomainsMap.get(domain);
        // With no exact entry this is false and the wildcard path decides.
        isTrusted = (exactPinSet != null) ? matchPins(serverPins, exactPinSet) : false;

        //Server pins not matched in exactDomainsMap. Search for the parent domain in wildcardDomainsMap.
        //This will always be the last check in pinning validation.
        //Early exit is possible if a match is found in exactDomainsMap

        //number of labels in the domain, labels are separated by .(dot)
        domainLabelCount = domain.split("\\.").length;

        //wildcard lookup only for domains with at least 2 labels
        if (!isTrusted && (domainLabelCount >= 2)) {

            // Lookup and insert happen under one lock, so two threads cannot both resolve the same
            // host at once.
            synchronized (cachedDomainsMap) {
                Set<String> cacheSet = cachedDomainsMap.get(domain);

                // First check for this host: find its wildcard parent, then cache the result.
                if (cacheSet == null) {
                    Set<String> copiedSet;
                    String parentDomain = "";
                    Set<String> wildcardDomainsSet = wildcardDomainsMap.keySet();

                    //with exactly 2 labels the whole domain is used, otherwise the part after the first dot
                    if (domainLabelCount == 2) {
                        // A two-label host is its own parent, so "*.example.com" also covers
                        // "example.com". For "api.example.com" the parent is "example.com".
                        // "a.b.example.com" gives "b.example.com", so one wildcard covers one
                        // level only.
                        parentDomain = domain;
                    } else {
                        parentDomain = domain.substring(domain.indexOf(".") + 1);
                    }

                    //matching pins for a fresh host in wildcard entries in config
                    copiedSet = new HashSet<>(); //empty set

                    for (String key : wildcardDomainsSet)
                        if (parentDomain.equals(key)) {
                            // The cache gets its own copy, so it no longer shares that set object
                            // with wildcardDomainsMap.
                            copiedSet.addAll(wildcardDomainsMap.get(key));
                            break;
                        }

                    // An empty set is cached when no wildcard matched, and matchPins on it is
                    // always false.
                    cachedDomainsMap.put(domain, copiedSet);
                    isTrusted = matchPins(serverPins, copiedSet);
                } else {
                    isTrusted = matchPins(serverPins, cacheSet);
                }
            }
        }

        if (!isTrusted) {
            // Also thrown when the host has neither an exact nor a wildcard entry.
            throw new SSLPeerUnverifiedException("Pin verification failed\n");
        }
    }

    /**
     * True if at least one server pin is in the configured set; the whole list is scanned either
     * way.
     */
    private boolean matchPins(List<String> serverPins, Set<String> configuredPins) {
        boolean found = false;

        for (String serverPin : serverPins)
            if (configuredPins.contains(serverPin))
                found = true;

        return found;
    }

    /**
     * Produces one pin per certificate, in chain order. digest() resets the MessageDigest, so one
     * instance serves the whole loop.
     */
    private ArrayList<String> getPinsFromCertificateChain(List<X509Certificate> trustedChain) {
        MessageDigest messageDigest;
        byte[] publicKey;
        ArrayList<String> serverPins = new ArrayList<>();

        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate x509Cert : trustedChain) {
                // Get subject public key bytes
                publicKey = x509Cert.getPublicKey().getEncoded();
                // Compute sha-256 hash of the public key
                messageDigest.update(publicKey, 0, publicKey.length);
                // A 32-byte SHA-256 value encodes to a 44-character Base64 string, with no line
                // breaks because of NO_WRAP.
                serverPins.add(Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP));
            }
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable the list stays empty, so validatePinning throws for every
            // host.
            loggerUtility.logDebug(TAG + " " + Log.getStackTraceString(e));
        }

        return serverPins;
    }

    // get the trusted chain for Android API Level 17 and above.
    private List<X509Certificate> getTrustedChain(X509Certificate[] certs, String domain) throws CertificateException {
        // Validates the certificates against the system trust store for this host and returns the
        // chain up to the trust anchor. A pin may therefore match a root certificate the server
        // did not send. An invalid chain raises CertificateException before any pin is checked.
        return trustManagerExtensions.checkServerTrusted(certs, "RSA", domain);
    }

    /**
     * A null KeyStore makes the factory use the system default trust store; the first
     * X509TrustManager it returns is wrapped.
     */
    private void initializeTrustManagerExtensions() {

        try {
            X509TrustManager defaultTrustManager = null;
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }

            trustManagerExtensions = new X509TrustManagerExtensions(defaultTrustManager);
        } catch (Exception e) {
            // After a failure here trustManagerExtensions stays null.
            loggerUtility.logError(TAG + "Error while configuring KonyPublicKeyPinningManager. " + e.getMessage());
        }
    }

    /**
     * Pins a connection whose handshake has finished, taking the host from the request URL.
     */
    void handlePinning(HttpsURLConnection urlConnection) throws SSLException, CertificateException {
        List<X509Certificate> trustedChain = null;
        String domain = urlConnection.getURL().getHost();
        Certificate certs[] = urlConnection.getServerCertificates();
        // Arrays.copyOf with the X509Certificate[] type throws ArrayStoreException if any peer
        // certificate is not X.509.
        X509Certificate[] x509Certificates = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
        trustedChain = Arrays.asList(x509Certificates);

        // Below API 17 the server-sent chain is hashed as is, without platform chain validation.
        trustedChain = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ?
                trustedChain : getTrustedChain(x509Certificates, domain);

        validatePinning(trustedChain, domain);
    }

    /**
     * Same check for a raw SSL session; the host is given by the caller, not read from the
     * session.
     */
    public void handlePinning(String domain, SSLSession sslSession) throws SSLException, CertificateException {
        List<X509Certificate> trustedChain = null;
        Certificate certs[] = sslSession.getPeerCertificates();
        X509Certificate[] x509Certificates = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
        trustedChain = Arrays.asList(x509Certificates);

        trustedChain = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ?
                trustedChain : getTrustedChain(x509Certificates, domain);
        validatePinning(trustedChain, domain);
    }
}
