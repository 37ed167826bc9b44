// Stand-in for the host API's SoyException: a failure to render a template.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message) {
        super(message);
    }

    public SoyException(Throwable cause) {
        super(cause);
    }
}
