package unnamed;

/**
 * Receives the answer of a ConfirmDialog: its code and the state of its check box.
 */
public interface ConfirmListener {
    void handleConfirm(int code, boolean checked);

    void handleCancel(int code, boolean checked);
}
