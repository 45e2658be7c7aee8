/*
 * Runs the keystore channel against a software AndroidKeyStore provider that is installed before
 * each test. The identity alias is deleted first, so every test starts without a key.
 * ensureIdentityKey creates a P-256 identity key under that alias once. ecdhEphemeral agrees a
 * fresh key pair with a recipient public key, and agree derives the same secret on the identity
 * side.
 */
package ru.melridex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.util.Map;

import keystore.SoftwareKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoreChannelTest {
    DartSide dart;

    @Before
    public void launch() throws Exception {
        SoftwareKeyStore.install();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must come before any other KeyStore call.
        ks.load(null);
        ks.deleteEntry("monolith_identity_ec_v1");
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).create().get());
    }

    Object call(String method, Map<String, Object> args) {
        return dart.call("monolith/keystore", method, args).value();
    }

    @Test
    public void ensureIdentityKeyIsIdempotent() {
        // Before any key exists, the public-key query answers success with a null value.
        assertNull(call("getIdentityPublicKey", null));
        Map<?, ?> first = (Map<?, ?>) call("ensureIdentityKey", null);
        assertEquals(false, first.get("existed"));
        assertEquals("software", first.get("securityLevel"));
        assertEquals(35, first.get("api"));
        assertEquals("P-256", first.get("curve"));
        Map<?, ?> second = (Map<?, ?>) call("ensureIdentityKey", null);
        assertEquals(true, second.get("existed"));
        assertEquals(first.get("publicKey"), second.get("publicKey"));
        assertEquals(first.get("publicKey"), call("getIdentityPublicKey", null));
    }

    @Test
    public void ephemeralAndAgreeDeriveTheSameSecret() {
        String identity = (String) ((Map<?, ?>) call("ensureIdentityKey", null)).get("publicKey");
        Map<?, ?> sent = (Map<?, ?>) call("ecdhEphemeral", ChannelJobsTest.args("recipientPublicKey", identity));
        String secret = (String) call("agree", ChannelJobsTest.args("ephemeralPublicKey", sent.get("ephemeralPublicKey")));
        assertEquals(sent.get("sharedSecret"), secret);
        assertEquals(44, secret.length());
        Map<?, ?> other = (Map<?, ?>) call("ecdhEphemeral", ChannelJobsTest.args("recipientPublicKey", identity));
        // Each ecdhEphemeral call makes a new ephemeral key, so two calls give different secrets.
        assertNotEquals(secret, other.get("sharedSecret"));
    }

    @Test
    public void kemSelfTestAgrees() {
        Map<?, ?> result = (Map<?, ?>) call("kemSelfTest", null);
        assertEquals(true, result.get("agreeOk"));
        assertEquals("software", result.get("securityLevel"));
        assertEquals("P-256", result.get("curve"));
    }

    @Test
    public void keystoreErrorPaths() {
        // Without arguments both methods throw an IllegalStateException. Its text becomes the
        // error message under code "keystore".
        for (String method : new String[]{"agree", "ecdhEphemeral"}) {
            DartSide.Reply reply = dart.call("monolith/keystore", method, null);
            assertEquals("keystore", reply.errorCode());
            assertTrue(reply.errorMessage(), reply.errorMessage().startsWith("java.lang.IllegalStateException: "));
        }
        // An unknown method is answered as not implemented, with a null envelope.
        assertNull(dart.call("monolith/keystore", "deleteKey", null).envelope);
    }
}
