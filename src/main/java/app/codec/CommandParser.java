/*
 * Parses a server setup command in two passes: a JSON tree read finds the commandType field, then
 * Gson binds that same tree to the matching class.
 */
package app.codec;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Reads a setup command from the server's JSON, choosing the class by its {@code commandType}. */
public final class CommandParser {
    private CommandParser() {
    }

    public static SetupCommand parseCommand(String json) {
        // Gson throws IllegalStateException here when the JSON is not an object.
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        SetupCommand.CommandType type = SetupCommand.CommandType.valueOf(object.get("commandType").getAsString());
        // Only AKE selects AkeCommand; every other type becomes PollForMoreData.
        Class<? extends SetupCommand> commandClass = type == SetupCommand.CommandType.AKE ? AkeCommand.class : PollForMoreData.class;
        return new Gson().fromJson(object, commandClass);
    }
}
