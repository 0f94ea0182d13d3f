package ble;

import kotlin.jvm.functions.Function0;

/** One way to open a socket: a name for the log and a factory giving the socket. */
public final class TransportCandidate {
    public final String name;
    public final Function0 factory;

    public TransportCandidate(String name, Function0 factory) {
        this.name = name;
        this.factory = factory;
    }
}
