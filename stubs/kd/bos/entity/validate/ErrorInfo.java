// Stand-in for the ERP platform's error info of an operation: one message.
package kd.bos.entity.validate;

public class ErrorInfo {

    private final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
