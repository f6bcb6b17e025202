package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A reader reached through a stream: it sends APDU commands and takes their results. */
public interface SeosResource {
    void open() throws SeosResourceException;

    /** The next command, or null when the reader has no more. */
    ApduCommand read() throws SeosResourceException;

    void write(ApduResult result) throws SeosResourceException;

    void close() throws SeosResourceException;
}
