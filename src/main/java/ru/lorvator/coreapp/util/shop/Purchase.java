package ru.lorvator.coreapp.util.shop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it: its original JSON and signature, which the game's server
 * checks, and the fields read from that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        // The JSON is parsed first, so bad JSON throws before any field is set.
        JSONObject o = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        // A missing orderId gives an empty string instead of throwing.
        mOrderId = o.optString("orderId");
        // productId and purchaseToken are required; if either is missing, the constructor throws
        // JSONException.
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getOrderId() { return mOrderId; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }

    public String getSku() { return mSku; }

    public String getToken() { return mToken; }
}
