package com.bralara.common.os;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Handler with one-line message sending and message codes handed out at run time.
 */
public class PbHandler extends Handler {
    /**
     * Codes handed out by {@link #getNextMessageCode()} start here, above the small fixed codes
     * callers define themselves.
     */
    private static final int FIRST_MESSAGE_CODE = 0x10000;

    private final AtomicInteger nextMessageCode = new AtomicInteger(FIRST_MESSAGE_CODE);

    public PbHandler(@NonNull Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    /**
     * @return a message code not handed out before by this handler.
     */
    public int getNextMessageCode() {
        return nextMessageCode.getAndIncrement();
    }

    public boolean obtainAndSendMessage(int what, Object obj) {
        return sendMessage(obtainMessage(what, obj));
    }

    public boolean obtainAndSendMessage(int what, int arg1, int arg2) {
        return sendMessage(obtainMessage(what, arg1, arg2));
    }
}
