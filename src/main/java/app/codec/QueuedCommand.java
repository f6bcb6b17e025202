/*
 * Holds a request's path, body and method as a value, with equality over all three fields, so
 * equal requests compare and hash alike.
 */
package app.codec;

public class QueuedCommand {
    private final String path;
    private final String body;
    private final ServerClient.Method method;

    public QueuedCommand(String path, String body, ServerClient.Method method) {
        this.path = path;
        this.body = body;
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }

    public ServerClient.Method getMethod() {
        return method;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        QueuedCommand that = (QueuedCommand) o;

        // Two null paths count as equal, but a null and a non-null path do not; body is checked
        // the same way below.
        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }
        // Method is compared by reference, so a null method equals only null.
        if (method != that.method) {
            return false;
        }
        return body != null ? body.equals(that.body) : that.body == null;
    }

    @Override
    public int hashCode() {
        // Null fields add 0, and each step multiplies by 31 before adding, so field order changes
        // the hash.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }
}
