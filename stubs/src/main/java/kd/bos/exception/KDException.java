/* Stand-in of the host platform's KDException, not the real one. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
