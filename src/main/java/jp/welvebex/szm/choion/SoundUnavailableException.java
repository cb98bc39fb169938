/*
 * Checked exception reporting that sound cannot be used, built from a cause, a message, or both.
 */
package jp.welvebex.szm.choion;

public class SoundUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public SoundUnavailableException(Exception e) {
        super(e);
    }

    public SoundUnavailableException(String message) {
        super(message);
    }

    public SoundUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
