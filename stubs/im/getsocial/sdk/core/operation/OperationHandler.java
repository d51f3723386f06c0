/*
 * Stand-in for the core SDK's operation queue: runs each operation as soon as it is handed in.
 */
package im.getsocial.sdk.core.operation;

public class OperationHandler {
    private static final OperationHandler instance = new OperationHandler();

    public static OperationHandler getInstance() {
        return instance;
    }

    public void execute(OperationBase operation) {
        operation.execute();
    }
}
