package ble;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Service UUIDs tried before those a device reports. */
public final class ServiceUuids {
    /** The serial port profile. */
    public static final List<UUID> DEFAULT_UUIDS =
            Collections.singletonList(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));

    private ServiceUuids() {
    }
}
