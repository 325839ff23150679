/*
 * Lists the four phases of a device link, each tied to a fixed integer code that
 * getConnectionState maps back to its phase.
 */
package se.syrevia.itoplight.commons.util;

public enum ConnectionState {
    STATE_DISCONNECTED(0),
    STATE_CONNECTING(1),
    STATE_CONNECTED(2),
    STATE_DISCONNECTING(3);

    private int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ConnectionState getConnectionState(int value) {
        for(ConnectionState state : ConnectionState.values()) {
            if(state.getValue() == value) {
                return state;
            }
        }
        // Any code other than 0 to 3 gives null.
        return null;
    }
}
