/*
 * Plain holder for one store product, filled field by field through its setters. Only the SKU,
 * credits, value and currency have getters, so those four are the only fields other code can read
 * back; the rest are written and kept but never returned.
 */
package store.data;

/**
 * A store product as the store status lists it: the credits it buys, its price and its billing SKU.
 */
public class Product {
    /**
     * Fields that are never set keep Java's defaults: 0 for the ints, false for mActive and null
     * for the strings.
     */
    private int mId;
    private int mAppId;
    private boolean mActive;
    private String mUpdatedAt;
    private String mCreatedAt;
    private String mPaymentMethodId;
    private String mSku;
    private String mName;
    private String mCountryCode;
    private String mDescription;
    private int mCredits;
    private int mValue;
    private String mCurrency;

    public void setId(int id) {
        mId = id;
    }

    public void setAppId(int appId) {
        mAppId = appId;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        mPaymentMethodId = paymentMethodId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getCredits() {
        return mCredits;
    }

    public void setCredits(int credits) {
        mCredits = credits;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }
}
