/*
 * Runs SetupSession end to end under Robolectric against a SetupServer that offers invitation GOOD
 * with a 16-byte key for oid 99.1 and BADKEY with a 24-byte key for 99.2. runSetup builds a
 * session with a callback that stores outcomes and a tracker that records event names and
 * properties, runs it synchronously through execute().activate(), and returns the single outcome.
 * Tests then check the server's request log, the reported steps, the applet's key count, the
 * persistent queue and the error code of the last SETUP_FAILED event.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.tsm.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.applet.StubSecureElement;
import stubs.setupserver.SetupServer;

@RunWith(RobolectricTestRunner.class)
public class SetupSessionTest {
    /**
     * events and eventProperties grow together, so index i in one matches index i in the other.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> eventProperties = new ArrayList<>();
    private final List<Object> outcomes = new ArrayList<>();
    private SetupServer server;
    private PersistentSingleQueue queue;
    private KeyStore keyStore;
    private SettingsStore settings;
    private StubSecureElement secureElement;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the applet stand-in takes 16-byte keys only
        server = new SetupServer().invite("GOOD", "1.3.6.1.4.1.99.1", 16).invite("BADKEY", "1.3.6.1.4.1.99.2", 24);
        // The queue lives in app storage and is cleared so that no entry from another test carries
        // over.
        queue = new PersistentSingleQueue(context);
        queue.clear();
        settings = new DevicePreferences(context);
        secureElement = new StubSecureElement();
        keyStore = new KeyStore(new SecureElementSessionManager(secureElement.connection(), () -> { }), settings);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Object runSetup(String code) {
        MobileKeysCallback callback = new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                outcomes.add("completed");
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                outcomes.add(e);
            }
        };
        SetupSession session = new SetupSession(queue, new Environment(server.url()), new ServerClient(),
                code, callback, keyStore, (name, properties) -> {
                    events.add(name);
                    eventProperties.add(properties);
                }, settings);
        // execute().activate() finishes within this call, and exactly one callback is expected for
        // each run.
        session.execute().activate();
        assertEquals(1, outcomes.size());
        // Removing the outcome keeps the list empty for the next runSetup in the same test.
        return outcomes.remove(0);
    }

    private String lastErrorCode() {
        // The last recorded event must be SETUP_FAILED, and its errorCode property is read as a
        // string.
        assertEquals(ProgressTracker.SETUP_FAILED, events.get(events.size() - 1));
        return (String) eventProperties.get(events.size() - 1).get("errorCode");
    }

    @Test
    public void wholeSetupInstallsKeyPollsAndStoresEndpoint() {
        assertEquals("completed", runSetup("GOOD"));

        // key install, poll, read-back (its check value checked by the server), then nothing left
        assertEquals(Arrays.asList("POST /invitations/GOOD -> 200", "PUT /invitations/GOOD/commands/1 -> 200",
                "PUT /invitations/GOOD/commands/2 -> 200", "PUT /invitations/GOOD/commands/3 -> 204"), server.requests);
        assertEquals(Arrays.asList(ProgressTracker.SETUP_COMPLETED), events);
        // Each step pairs a request with its status, and commands carry their numbers, so
        // AKE:3:204 is the empty answer that ends polling.
        assertEquals(Arrays.asList("invitation:200", "AKE:1:200", "POLL:2:200", "AKE:3:204"),
                eventProperties.get(0).get("steps"));
        // the endpoint's info was read from the applet after the setup
        assertEquals(server.url(), eventProperties.get(0).get("server"));
        assertEquals(1, secureElement.applet().keyCount());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void nonSuccessStatusFailsWithItsErrorCode() {
        // The first run redeems GOOD, so the second run with the same code meets an answer other
        // than success.
        assertEquals("completed", runSetup("GOOD"));
        // a redeemed invitation answers 410 Gone
        assertTrue(runSetup("GOOD") instanceof MobileKeysException);
        // The error code is derived from the HTTP status through InternalErrorCode.fromStatusCode
        // and compared as text.
        assertEquals(String.valueOf(InternalErrorCode.fromStatusCode(410)), lastErrorCode());

        assertTrue(runSetup("UNKNOWN") instanceof MobileKeysException);
        assertEquals(String.valueOf(InternalErrorCode.UNKNOWN_INVITATION_CODE), lastErrorCode());
    }

    @Test
    public void unreachableServerIsCommunicationFailure() {
        // With the server closed before setup, the request cannot connect, which must map to
        // SERVER_COMMUNICATION_FAILED.
        server.close();
        assertTrue(runSetup("GOOD") instanceof MobileKeysException);
        assertEquals(String.valueOf(InternalErrorCode.SERVER_COMMUNICATION_FAILED), lastErrorCode());
    }

    @Test
    public void keyRefusedBySecureElementIsAcknowledgedAsFailed() {
        assertTrue(runSetup("BADKEY") instanceof MobileKeysException);
        // The server logs command 1 of BADKEY as failed. No key is installed, and the queue is
        // left empty with nothing to peek.
        assertEquals(Arrays.asList("BADKEY/1"), server.failedCommands);
        assertEquals(0, secureElement.applet().keyCount());
        assertEquals(String.valueOf(InternalErrorCode.SECURE_ELEMENT_ERROR), lastErrorCode());
        assertTrue(queue.isEmpty());
        assertNull(queue.peek());
    }
}
