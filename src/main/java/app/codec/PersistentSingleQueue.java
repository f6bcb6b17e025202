package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

/**
 * Persistent queue with maximum of one task.
 */
public class PersistentSingleQueue extends AbstractQueue<QueuedCommand> implements Queue<QueuedCommand> {
    public static final String PREFERENCES_NAME = StringDecoder.decodeTriple("", '\u0088', '\u0099', '\u0003');
    public static final String KEY_BODY = StringDecoder.decodeChars("", '9', '\u0002');
    public static final String KEY_PATH = StringDecoder.decodeChars("", 'I', '\u0001');
    public static final String KEY_METHOD = StringDecoder.decodeChars("", '\u0094', '\u0002');
    private final Context context;

    public PersistentSingleQueue(Context ctx) {
        this.context = ctx;
    }

    @Override
    public Iterator<QueuedCommand> iterator() {
        if (this.isEmpty()) {
            return Collections.<QueuedCommand>emptyList().iterator();
        } else {
            return Arrays.asList(new QueuedCommand[] {this.peek()}).iterator();
        }
    }

    @Override
    public int size() {
        return this.getPreferences()
                .getString(KEY_BODY, null) == null ? 0 : 1;
    }

    @Override
    public boolean offer(QueuedCommand e) {
        if (e == null) {
            throw new IllegalArgumentException(StringDecoder.decodeChars("", '@', '\u0004'));
        }

        if (!this.isEmpty()) {
            return false;
        }

        this.getPreferences()
                .edit()
                .putString(KEY_BODY, e.getBody())
                .putString(KEY_PATH, e.getPath())
                .putString(KEY_METHOD, e.getMethod().toString())
                .commit();

        return true;
    }

    @Override
    public QueuedCommand poll() {
        QueuedCommand task = this.peek();

        if (task != null) {
            this.getPreferences()
                    .edit()
                    .remove(KEY_BODY)
                    .remove(KEY_PATH)
                    .commit();
        }

        return task;
    }

    @Override
    public QueuedCommand peek() {
        SharedPreferences sp = this.getPreferences();

        String body = sp.getString(KEY_BODY, null);
        String path = sp.getString(KEY_PATH, null);
        String method = sp.getString(KEY_METHOD, null);

        return (body != null) ? new QueuedCommand(path, body, ServerClient.Encoding.decode(method)) : null;
    }

    @Override
    public void clear() {
        this.getPreferences().edit().clear().commit();
    }

    public SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
