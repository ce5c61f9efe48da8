package ru.lorvator.coreapp.util.core;

/**
 * Outcome of a billing call: the store's response code (0 is success) and a message for the log.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    /**
     * Only 0 is success. The negative codes come from IabHelper, and the positive ones come from
     * the store.
     */
    public boolean isSuccess() { return mResponse == 0; }
}
