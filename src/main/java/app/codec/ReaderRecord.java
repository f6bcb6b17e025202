package app.codec;

import java.util.UUID;

/** What a reader's advertisement says about it: service, profile flags, name and lock service code slot. */
public class ReaderRecord extends ProfileConfig {

    public ReaderRecord(UUID serviceUuid, ProfileSettings config, String label, Integer slot) {
        super(serviceUuid, config, label, slot);
    }

    public ProfileSettings getFlags() {
        return getConfig();
    }
}
