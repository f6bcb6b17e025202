package app.codec;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

/** Turns a refused command into a SeosException carrying its status word. */
public final class ResponseChecker {
    private ResponseChecker() {
    }

    public static void checkResponse(CommandResult<?> result, String message) {
        if (!result.isSuccess()) {
            throw new SeosException(message, result.statusWord());
        }
    }
}
