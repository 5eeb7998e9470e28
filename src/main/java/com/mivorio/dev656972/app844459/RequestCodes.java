package com.mivorio.dev656972.app844459;

/** The name some screens use for {@link IdGenerator}. */
public final class RequestCodes {
    private RequestCodes() {
    }

    public static int next() {
        return IdGenerator.nextId();
    }
}
