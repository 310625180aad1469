/*
 * Unchecked exception whose message is always the fixed text "cancel".
 */
package app.bridge;

public final class CancelException extends RuntimeException {
  public CancelException() {
    super("cancel");
  }
}
