package com.mivorio.dev656972.app844459;

/** The name one screen uses for {@link IdGenerator}. */
public final class RequestCodeGenerator {
    private RequestCodeGenerator() {
    }

    public static int next() {
        return IdGenerator.nextId();
    }
}
