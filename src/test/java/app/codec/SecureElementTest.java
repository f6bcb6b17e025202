/*
 * Runs the secure-element session manager against a StubSecureElement whose applet holds three
 * keys before each test, with the connection's change notifications counted in a field. Each test
 * follows one path through the manager: key listing through KeyListLoader, a reader session
 * passing APDUs to the applet, an offline APDU script, uninstall and vault wipe, waiting for a
 * busy connection, a second connection, failures while a session opens, and read-back posting to a
 * local HTTP server. Most tests end by asserting that the connection is closed again, so these
 * manager operations must release the connection they opened.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubs.applet.StubApplet;
import stubs.applet.StubSecureElement;

public class SecureElementTest {
    /**
     * Two different keys, so a check made under the wrong key gives a different answer.
     */
    private static final byte[] KEY_A = bytes(0x11);
    private static final byte[] KEY_B = bytes(0x22);

    private StubSecureElement se;
    private SecureElementSessionManager manager;
    /**
     * Counts the connection's change notifications; the uninstall test compares it before and
     * after wipeVault.
     */
    private int changes;

    /**
     * Fills 16 bytes with fill but sets byte 0 to fill+1, so bytes(0x22) gives 0x23 followed by
     * fifteen 0x22 bytes.
     */
    private static byte[] bytes(int fill) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) fill);
        b[0] = (byte) (fill + 1);
        return b;
    }

    @Before
    public void setUp() {
        se = new StubSecureElement();
        se.applet().putKey("1.3.6.1.4.1.99.1", new Metadata("ext-a", "Front door", null, 0), KEY_A);
        se.applet().putKey("1.3.6.1.4.1.99.2", new Metadata("ext-b", "Garage", null, 0), KEY_B);
        // This key carries Metadata.FLAG_SECOND and reuses KEY_B, so the listing test can tell the
        // filtered list from the full one.
        se.applet().putKey("1.3.6.1.4.1.99.300", new Metadata("ext-c", "Hidden", null, Metadata.FLAG_SECOND), KEY_B);
        se.connection().registerListener(() -> changes++);
        manager = new SecureElementSessionManager(se.connection(), () -> { });
        manager.setRetryPolicy(2, 1);
    }

    /**
     * Turns each key into "oid=externalId" so a whole list, in the loader's order, can be checked
     * with one assertEquals.
     */
    private static List<String> ids(List<MobileKey> keys) {
        List<String> out = new ArrayList<>();
        for (MobileKey k : keys) {
            out.add(k.getIdentifier().value() + "=" + k.getExternalId());
        }
        return out;
    }

    @Test
    public void listKeysReturnsTheAppletsKeysAndAllKeysAlsoTheFlaggedOne() throws Exception {
        KeyListLoader loader = new KeyListLoader(manager);
        // The flagged key 99.300 is missing from listKeys but present in listAllKeys, and both
        // lists follow the order in which the keys were added.
        assertEquals(Arrays.asList("1.3.6.1.4.1.99.1=ext-a", "1.3.6.1.4.1.99.2=ext-b"), ids(loader.listKeys()));
        assertEquals(Arrays.asList("1.3.6.1.4.1.99.1=ext-a", "1.3.6.1.4.1.99.2=ext-b", "1.3.6.1.4.1.99.300=ext-c"),
                ids(loader.listAllKeys()));
        // Both listings must give back the connection they opened.
        assertFalse(se.connection().isConnectionOpen());
    }

    @Test
    public void readerSessionAnswersAReaderThroughTheApplet() throws Exception {
        ReaderSession session = manager.openReaderSession(SeosConstants.getSeosAppletAid(), false);
        ApduResult select = session.process(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()));
        assertEquals(StatusWord.NO_ERROR, select.status());
        // SELECT of an unknown five-byte AID is refused with FILE_NOT_FOUND, while the applet's
        // own AID above is accepted.
        assertEquals(StatusWord.FILE_NOT_FOUND,
                session.process(SeosApduFactory.selectAidCommand(new byte[]{1, 2, 3, 4, 5})).status());
        byte[] challenge = "challenge-0001".getBytes(StandardCharsets.US_ASCII);
        // Opens an ADF session on key 99.1, so the following authenticate is answered with KEY_A.
        assertTrue(session.process(SeosApduFactory.openSessionCommand(SessionParameters.MODE_ADF, new Oid("1.3.6.1.4.1.99.1").encode())).isValidStatus());
        ApduResult auth = session.process(SeosApduFactory.authenticateCommand(challenge));
        // The expected answer is the first 16 bytes of the applet's HMAC of the challenge under
        // KEY_A, put in tag 0x82 inside tag 0x7C. It is computed with the applet's own hmac, so
        // the test does not fix the algorithm.
        byte[] appletAnswer = ApduUtils.tlv(0x7C, ApduUtils.tlv(0x82, Arrays.copyOf(StubApplet.hmac(KEY_A, challenge), 16)));
        assertArrayEquals(appletAnswer, auth.getData());
        session.close();
        assertFalse(session.isSessionOpen());
        // After close, process must throw ApiException instead of reaching the applet.
        try {
            session.process(SeosApduFactory.authenticateCommand(challenge));
            fail("closed connection must refuse");
        } catch (ApiException expected) {
            // API_SESSION_CLOSED
        }
    }

    @Test
    public void offlineScriptRunsUntilTheFirstRefusedCommand() {
        // TLV 0x06 holds the encoded oid 99.3, shared by both put commands.
        byte[] put = ApduUtils.tlv(0x06, new Oid("1.3.6.1.4.1.99.3").encode());
        // The first put carries a valid 16-byte key, the second a 3-byte key that the applet
        // refuses, and the delete of 99.1 would run only if the script went on after a refusal.
        List<String> script = Arrays.asList(
                SeosApduFactory.putAdfCommand(concat(put, ApduUtils.tlv(0x84, KEY_A))).toHexString(),
                SeosApduFactory.putAdfCommand(concat(put, ApduUtils.tlv(0x84, new byte[3]))).toHexString(),
                SeosApduFactory.deleteAdfCommand(new Oid("1.3.6.1.4.1.99.1").encode()).toHexString());
        OfflineScriptResult result = manager.executeOfflineScript(new ApduCommandBatch(script));
        // Only two responses come back (9000, then 6700), so the delete was never sent.
        assertEquals(Arrays.asList("9000", "6700"), result.getResponses());
        assertFalse(result.isSuccess());
        // Three keys from setUp plus 99.3 make 4, which shows that 99.1 survived.
        assertEquals(4, se.applet().keyCount());
        assertFalse(se.connection().isConnectionOpen());
    }

    @Test
    public void uninstallClearsTheKeysAndWipeResetsTheState() throws Exception {
        // A fresh stub has no applet installed, so uninstall returns FAILED instead of throwing.
        SecureElementSessionManager fresh = new SecureElementSessionManager(new StubSecureElement().connection(), () -> { });
        assertEquals(SecureElementConnection.UninstallResult.FAILED,
                fresh.uninstallApplet(new AsynchronousUninstallParameters(1000)));   // applet not installed yet
        assertEquals(3, new KeyListLoader(manager).listAllKeys().size());
        assertEquals(SecureElementConnection.UninstallResult.OK,
                manager.uninstallApplet(new AsynchronousUninstallParameters(1000)));
        assertEquals(0, new KeyListLoader(manager).listAllKeys().size());
        int before = changes;
        // wipeVault fires exactly one change notification and leaves the state with no stored
        // chunks.
        assertTrue(manager.wipeVault());
        assertEquals(before + 1, changes);
        assertFalse(se.state().getState().hasChunks());
    }

    @Test
    public void busyConnectionEndsInSdkBusyAndUnselectedAppletIsRefused() {
        SecureElementConnection connection = se.connection();
        // The first wait opens the connection. A second wait while it is still open throws
        // ApiException.
        manager.waitForConnection(connection, 10, 5);
        assertTrue(connection.isConnectionOpen());
        try {
            manager.waitForConnection(connection, 10, 5);
            fail("busy");
        } catch (ApiException expected) {
            // SDK_BUSY
        }
        // Once closed, send throws ApiException; the IOException branch is there only because send
        // declares it.
        connection.close();
        try {
            connection.send(ApduCommand.parse(new byte[]{0, (byte) 0xA4, 4, 0}));
            fail("closed");
        } catch (ApiException expected) {
            // API_SESSION_CLOSED
        } catch (java.io.IOException e) {
            fail(e.toString());
        }
    }

    @Test
    public void secondConnectionOverAnInstalledAppletClosesAndKeepsThePages() {
        // A new connection over the same stub, whose applet is installed, opens and closes without
        // clearing the stored pages.
        SeosSecureElementConnection again = se.newConnection();
        again.open();
        again.close();
        assertFalse(again.isConnectionOpen());
        assertTrue(se.state().getState().hasChunks());
    }

    @Test
    public void failedSessionOpeningClosesTheConnection() throws Exception {
        SecureElementConnection real = se.connection();
        // A dynamic proxy passes every call to the real connection except select, which throws
        // IOException as if the card were removed while a session opens.
        SecureElementConnection failing = (SecureElementConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SecureElementConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("select")) {
                        throw new IOException("card removed");
                    }
                    return method.invoke(real, args);
                });
        SecureElementSessionManager failingManager = new SecureElementSessionManager(failing, () -> { });
        // The IOException comes out as SecureElementConnectionException, and the next assertion
        // requires the real connection to be closed even though opening failed.
        assertThrows(SecureElementConnectionException.class, () -> failingManager.openSession(SessionParameters.admin()));
        assertFalse(real.isConnectionOpen());
        assertThrows(SecureElementConnectionException.class,
                () -> failingManager.openReaderSession(SeosConstants.getSeosAppletAid(), false));
        assertFalse(real.isConnectionOpen());
        // With the working manager, opening a session for an oid the applet lacks (99.9) throws
        // SessionException, and the connection is still closed afterwards.
        assertThrows(SessionException.class, () -> manager.openSession(SessionParameters.forAdf(new Oid("1.3.6.1.4.1.99.9"))));
        assertFalse(real.isConnectionOpen());
    }

    @Test
    public void refreshPostsReadbackOfKeysWithAReadbackUrl() throws Exception {
        // Port 0 lets the system choose a free port. The handler records each request body and
        // answers 204 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> bodies = new ArrayList<>();
        server.createContext("/rb", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rb";
            // Only these two keys have a read-back URL, and one of them is flagged FLAG_SECOND.
            // Two bodies therefore show that refresh skips keys without a URL but includes flagged
            // ones.
            se.applet().putKey("1.3.6.1.4.1.99.4", new Metadata("ext-d", "Lift", url, 0), KEY_A);
            se.applet().putKey("1.3.6.1.4.1.99.5", new Metadata("ext-e", "Gym", url, Metadata.FLAG_SECOND), KEY_B);
            new ReadbackNotifier(manager).refresh();
        } finally {
            // The server is stopped even if refresh throws. The assertions then check the bodies
            // it collected, in the order they were posted.
            server.stop(0);
        }
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"externalId\":\"ext-d\""));
        assertTrue(bodies.get(1), bodies.get(1).contains("\"oid\":\"1.3.6.1.4.1.99.5\""));
    }

    /**
     * Joins two arrays into a new one, a first and b after it, to build the put payloads.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
