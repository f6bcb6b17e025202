package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The status word the applet answered and, on success, the parsed response data. */
public final class CommandResult<T> {
    private final int statusWord;
    private final T data;

    public CommandResult(int statusWord, T data) {
        this.statusWord = statusWord;
        this.data = data;
    }

    public boolean isSuccess() {
        return statusWord == StatusWord.NO_ERROR.getCode();
    }

    public int statusWord() {
        return statusWord;
    }

    public T responseData() {
        return data;
    }
}
