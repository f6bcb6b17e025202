package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;

/** A command for the applet: its APDU and how its response data is read. */
public interface Command<T> {
    ApduCommand toApdu();

    T parse(byte[] responseData);
}
