package net.ixletro.android.taskerm;

public class LicenceCheck {
    /**
     * Told the check type (0 validate, 2 release) and its result code (299 or 499).
     */
    public interface CompletionHandler {
        void onCheckComplete(int type, int resultCode, int extraCode);
    }
}
