/*
 * Holds one credit-history entry as strings plus a credit count. It has three constructors that
 * all chain to the base one: the base for most types, one adding an offer name, and one adding
 * top-up details. Each is... check compares the stored type string with a Type constant's name,
 * the same match TopitAppDBUtils uses to pick a constructor when reading rows back.
 */
package mobile.app.topitup.data.model;

/**
 * One entry of the user's credit history. Type and status are kept as the strings the parsers
 * pass (the enum names, or the server's top-up status in upper case).
 */
public class Transaction {

    /**
     * The constant names are the type strings that get stored and compared, so renaming one stops
     * it matching rows already stored under the old name.
     */
    public enum Type {
        ADWALL, TOPUP, FACEBOOK, FBINV, FBREF, DAILY, LOYALTY, ADW_TREE, VIDEO, REFERRAL, COINUP,
        REGISTRATION, PAYMENT
    }

    /**
     * A single constant; the status field stays a free string and is never checked against this
     * enum in this class.
     */
    public enum Status {
        SUCCESSFULL
    }

    private String mType;
    private String mTransactionStatus;
    private String mTimestamp;
    private String mId;
    private String mOfferName;
    private String mValue;
    private String mRecipient;
    private String mCurrency;
    private String mCarrier;
    private String mCountryCode;
    private int mCredits;

    /**
     * Fields the chosen constructor doesn't set stay null, so getValue returns null for an entry
     * built without top-up details.
     */
    public Transaction(String type, String status, String timestamp, String id, int credits) {
        mType = type;
        mTransactionStatus = status;
        mTimestamp = timestamp;
        mId = id;
        mCredits = credits;
    }

    /**
     * The database parser uses this one for ADWALL entries; the offer name is its only extra
     * field.
     */
    public Transaction(String type, String status, String timestamp, String id, String offerName,
                       int credits) {
        this(type, status, timestamp, id, credits);
        mOfferName = offerName;
    }

    public Transaction(String type, String status, String timestamp, String id, String value,
                       String recipient, String currency, String carrier, String countryCode,
                       int credits) {
        this(type, status, timestamp, id, credits);
        mValue = value;
        mRecipient = recipient;
        mCurrency = currency;
        mCarrier = carrier;
        mCountryCode = countryCode;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getTransactionStatus() {
        return mTransactionStatus;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getOfferName() {
        return mOfferName;
    }

    public String getValue() {
        return mValue;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public int getCredits() {
        return mCredits;
    }

    private boolean isType(Type type) {
        // Written as name().equals(mType), so a null type gives false for every check instead of
        // throwing.
        return type.name().equals(mType);
    }

    public boolean isAdWall() {
        return isType(Type.ADWALL);
    }

    public boolean isTopup() {
        return isType(Type.TOPUP);
    }

    public boolean isFacebookLike() {
        return isType(Type.FACEBOOK);
    }

    public boolean isFacebookShare() {
        return isType(Type.FBINV);
    }

    public boolean isFacebookReferrer() {
        return isType(Type.FBREF);
    }

    public boolean isDailyRewards() {
        return isType(Type.DAILY);
    }

    public boolean isLoyaltyRewards() {
        return isType(Type.LOYALTY);
    }

    public boolean isAdwallTree() {
        return isType(Type.ADW_TREE);
    }

    public boolean isVideo() {
        return isType(Type.VIDEO);
    }

    public boolean isReferral() {
        return isType(Type.REFERRAL);
    }

    public boolean isCoinup() {
        return isType(Type.COINUP);
    }

    public boolean isRegistration() {
        return isType(Type.REGISTRATION);
    }

    public boolean isPayment() {
        return isType(Type.PAYMENT);
    }
}
