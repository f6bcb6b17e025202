// Stand-in for the network reader device, which can't be had here. It listens on 127.0.0.1 on a free port, and to
// the phone that connects it sends the APDU commands it was given (a SELECT and more), one at a time, reading the
// phone's answer to each before the next. It keeps the answers as they came and notes how the exchange ended.
package stubs.networkreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NetworkReader implements AutoCloseable {
    /** How an exchange ended: every command answered, the phone closed the connection, or an answer didn't come. */
    public enum Ending { ANSWERED, CLOSED, TIMEOUT }

    private final ServerSocket server;
    private final List<byte[]> commands;
    private final int answerTimeoutMs;
    private final List<byte[]> answers = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile Ending ending;

    public NetworkReader(int answerTimeoutMs, byte[]... commands) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        this.commands = Arrays.asList(commands);
        this.answerTimeoutMs = answerTimeoutMs;
        Thread thread = new Thread(this::serve, "network-reader");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        try (Socket phone = server.accept()) {
            connected.countDown();
            phone.setSoTimeout(answerTimeoutMs);
            InputStream in = phone.getInputStream();
            byte[] buffer = new byte[65536];
            ending = Ending.ANSWERED;
            for (byte[] command : commands) {
                phone.getOutputStream().write(command);
                phone.getOutputStream().flush();
                int n = in.read(buffer);
                if (n < 0) {
                    ending = Ending.CLOSED;
                    break;
                }
                answers.add(Arrays.copyOf(buffer, n));
            }
        } catch (SocketTimeoutException e) {
            ending = Ending.TIMEOUT;
        } catch (IOException e) {
            if (connected.getCount() == 0) {
                ending = Ending.CLOSED;
            }
        } finally {
            ended.countDown();
        }
    }

    public boolean awaitConnection(long ms) throws InterruptedException {
        return connected.await(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the exchange to end and tells how it did (null when no phone connected or the wait ran out). */
    public Ending awaitEnd(long ms) throws InterruptedException {
        return ended.await(ms, TimeUnit.MILLISECONDS) ? ending : null;
    }

    public List<byte[]> answers() {
        return new ArrayList<>(answers);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
