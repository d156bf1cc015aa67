package fr.m2m.bart.actions;

/**
 * Outcome of an action, sent to the client as "[OK]" or "[KO code description]".
 */
public enum EnumActionErrCode {
    /**
     * SUCCESS goes out as [OK]; the others show code and description, so clients rely on both.
     */
    SUCCESS(0, "Success"),
    BAD_REQUEST(1, "Bad request"),
    BAD_DATA_FORMAT(2, "Bad data format"),
    UNSUPPORTED(3, "Unsupported command");

    private final int errCode;
    private final String description;

    EnumActionErrCode(int errCode, String description) {
        this.errCode = errCode;
        this.description = description;
    }

    public int getErrCode() {
        return this.errCode;
    }

    public String getDescription() {
        return this.description;
    }
}
