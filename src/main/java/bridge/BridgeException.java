/*
 * Checked exception that carries an integer code alongside its message.
 */
package bridge;

public final class BridgeException extends Exception {
    public final int code;

    public BridgeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
