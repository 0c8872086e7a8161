// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
