package net.sf.zalnetec;

/** Unchecked exception thrown when the aspect runtime can't weave or route a call. */
public class AspectRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AspectRuntimeException() {
        super();
    }

    public AspectRuntimeException(String message) {
        super(message);
    }

    public AspectRuntimeException(Throwable cause) {
        super(cause);
    }
}
