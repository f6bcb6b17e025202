package app.codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationScheduler implements EventSink<TimedValue<Operation>> {

    public interface Callback<T> {
        void handle(T operation, long time);
    }

    private static final Logger LOG = LoggerFactory.getLogger(OperationScheduler.class);

    private Callback<Operation> callback;
    private TimedQueue<TimedValue<Operation>> confirmQueue;
    private TimedQueue<TimedValue<Operation>> abortQueue;
    private TimedQueue<TimedValue<Operation>> resendQueue;
    private TimedQueue<TimedValue<Operation>> flushQueue;

    public void configure(TaskQueue queue, Callback<Operation> callback, long confirmTimeout, long resendTimeout,
                          long abortTimeout, long flushTimeout) {
        this.callback = callback;
        this.confirmQueue = new TimedQueue<TimedValue<Operation>>(queue, this, confirmTimeout, true);
        this.resendQueue = new TimedQueue<TimedValue<Operation>>(queue, this, resendTimeout, true);
        this.abortQueue = new TimedQueue<TimedValue<Operation>>(queue, this, abortTimeout, true);
        this.flushQueue = new TimedQueue<TimedValue<Operation>>(queue, this, flushTimeout, true);
    }

    synchronized public void sendConfirm() {
        enqueue(confirmQueue, Operation.CONFIRM);
    }

    synchronized public void sendResend() {
        enqueue(resendQueue, Operation.RESEND);
    }

    synchronized public void sendAbort() {
        enqueue(abortQueue, Operation.ABORT);
    }

    synchronized public void sendFlush() {
        enqueue(flushQueue, Operation.FLUSH);
    }

    synchronized public void cancelConfirm() {
        dequeue(confirmQueue, Operation.CONFIRM);
    }

    synchronized public void cancelResend() {
        dequeue(resendQueue, Operation.RESEND);
    }

    synchronized public void cancelAbort() {
        dequeue(abortQueue, Operation.ABORT);
    }

    synchronized public void cancelFlush() {
        dequeue(flushQueue, Operation.FLUSH);
    }

    public void cancelAll() {
        cancelAbort();
        cancelFlush();
        cancelConfirm();
        cancelResend();
    }

    @Override
    public void onEvent(TimedValue<Operation> value) {
        callback.handle(value.getValue(), value.getTimestamp());
    }

    private static void enqueue(TimedQueue<TimedValue<Operation>> queue, Operation op) {
        if (queue.isPending()) {
            final String message = op.name
                    + StringDecoder.decodeChars("\u0001THKBNz;EJ<79MrDF>=7;3", '\u009e', '\u0003');
            throw new OperationException(message, true);
        }
        TimedValue<Operation> value = new TimedValue<Operation>(op, queue.currentTime());
        new StringBuilder(StringDecoder.decodeTriple("[lrpp\u0003zx~x2", '\u0005', '\u00fb', '\0'))
                .append(op.name)
                .append(StringDecoder.decodeChars("P&\u001c!\u001a(V36Y2%1&^)/6(6;'3gDGj9@", '\u0097', '\u0005'));
        Integer.valueOf(value.hashCode());
        Long.valueOf(queue.currentTime());
        queue.add(value);
    }

    private static void dequeue(TimedQueue<TimedValue<Operation>> queue, Operation op) {
        if (queue.isPending()) {
            new StringBuilder(StringDecoder.decodeChars("}\u001d+!$,-+1+d", '\u009C', '\u0005'))
                    .append(op.name)
                    .append(StringDecoder.decodeTriple("\b[ORIU", 'x', '\u001f', '\u0002'));
            queue.remove();
        }
    }
}
