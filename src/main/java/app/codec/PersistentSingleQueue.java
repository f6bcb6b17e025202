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
    public static final String PREF_KEY_FIRST = StringDecoder.decodeTriple("", '\u0088', '\u0099', '\u0003');
    public static final String PREF_KEY_SECOND = StringDecoder.decodeChars("", '9', '\u0002');
    public static final String PREF_KEY_THIRD = StringDecoder.decodeChars("", 'I', '\u0001');
    public static final String PREF_KEY_FOURTH = StringDecoder.decodeChars("", '\u0094', '\u0002');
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
                .getString(PREF_KEY_SECOND, null) == null ? 0 : 1;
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
                .putString(PREF_KEY_SECOND, e.getBody())
                .putString(PREF_KEY_THIRD, e.getPath())
                .putString(PREF_KEY_FOURTH, e.getMethod().toString())
                .commit();

        return true;
    }

    @Override
    public QueuedCommand poll() {
        QueuedCommand task = this.peek();

        if (task != null) {
            this.getPreferences()
                    .edit()
                    .remove(PREF_KEY_SECOND)
                    .remove(PREF_KEY_THIRD)
                    .commit();
        }

        return task;
    }

    @Override
    public QueuedCommand peek() {
        SharedPreferences sp = this.getPreferences();

        String body = sp.getString(PREF_KEY_SECOND, null);
        String path = sp.getString(PREF_KEY_THIRD, null);
        String method = sp.getString(PREF_KEY_FOURTH, null);

        return (body != null) ? new QueuedCommand(path, body, ServerClient.Encoding.decode(method)) : null;
    }

    @Override
    public void clear() {
        this.getPreferences().edit().clear().commit();
    }

    public SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(PREF_KEY_FIRST, Context.MODE_PRIVATE);
    }
}
