/*
 * Unchecked exception carrying the fixed message "privacy consent required".
 */
package app.bridge;

public final class PrivacyConsentException extends RuntimeException {
    public PrivacyConsentException() {
        super("privacy consent required");
    }
}
