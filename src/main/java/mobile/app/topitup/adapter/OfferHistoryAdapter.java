/*
 * Turns each cursor row into a transaction record and fills a history row with an icon, a text
 * line and a formatted time. newView inflates the row layout once and caches its three views in a
 * ViewHolder stored as the view's tag. bindView reads that holder back, parses the transaction at
 * the cursor's current position, and picks the icon and text from the first type check in its
 * chain that matches. Changing the selected position triggers a rebind of the visible rows.
 */
package mobile.app.topitup.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobile.app.topitup.R;
import mobile.app.topitup.data.db.utils.TopitAppDBUtils;
import mobile.app.topitup.data.model.Transaction;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.utils.DateUtils;
import mobile.app.topitup.utils.TopitupUtils;

public class OfferHistoryAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private int mSelectedPosition;

    /**
     * These final fields have literal initializers, so they are constant variables in Java, which
     * lets them serve as case labels in the string switch of bindView; the match is exact and
     * case-sensitive.
     */
    private final String TRANSACTION_SUCCESS = "SUCCESS";
    private final String TRANSACTION_FAILURE = "FAIL";
    private final String TRANSACTION_PENDING = "PENDING";

    private TopItUpListener mListener;


    public OfferHistoryAdapter(Context context) {
        // Starts with a null cursor and flags 0, so the list stays empty until a cursor is
        // supplied to the adapter later.
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // The context must implement TopItUpListener, otherwise this cast throws
        // ClassCastException at construction.
        mListener = (TopItUpListener) context;
    }

    public OfferHistoryAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Runs only when no recycled row is available; bindView relies on the tag set here holding a
     * ViewHolder.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view, which the list does itself.
        final View view = mInflater.inflate(R.layout.row_offer_history_item, viewGroup, false);

        holder.mOfferTypeImageView = (ImageView) view.findViewById(R.id.offer_type_image);
        holder.mEarnedCreditsText = (TextView) view.findViewById(R.id.offer_earned_credits_text);
        holder.mEarnedCreditsTimestampText = (TextView) view.findViewById(R.id.offer_earned_credits_timestamp_text);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // The cursor is already moved to this row's position, so parsing reads exactly one
        // transaction.
        Transaction trs = TopitAppDBUtils.parseTransaction(cursor);

        // The stored timestamp is first converted to milliseconds and then formatted for display.
        holder.mEarnedCreditsTimestampText.setText(DateUtils.getTimestampChatHistory(DateUtils.getMillsFromTimeStamp(trs.getTimestamp())));
        // The checks run in this order and the first true one wins, so a transaction for which
        // several predicates hold is shown with the earliest branch.
        if (trs.isAdWall()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_app), trs.getCredits()));
        } else if (trs.isTopup()) {
            // Only top-ups show a recipient, so the number is derived just in this branch.
            String phoneNumber = TopitupUtils.getRawPhoneNumber(trs.getRecipient());
            // The status picks both the icon and the message; only the success text also carries
            // the value and currency.
            switch (trs.getTransactionStatus()) {
                case TRANSACTION_SUCCESS:
                    holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_success);
                    // Format arguments go in this order: phone number, value, currency, so the
                    // string resource must expect them in that sequence.
                    holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_topped_up), phoneNumber, trs.getValue(), trs.getCurrency()));
                    break;
                case TRANSACTION_FAILURE:
                    holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_failure);
                    holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_topped_up_fail), phoneNumber));
                    break;
                case TRANSACTION_PENDING:
                    holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_pending);
                    holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_topped_up_pending), phoneNumber));
                    break;
            }

        } else if (trs.isFacebookLike()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_invitation), trs.getCredits()));
        } else if (trs.isDailyRewards()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), trs.getCredits()));
        } else if (trs.isVideo()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_video), trs.getCredits()));
        } else if (trs.isLoyaltyRewards()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_loaylty_reward), trs.getCredits()));
        } else if (trs.isFacebookShare()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            // Share and referrer transactions use the same invitation text, and so appear
            // identical in the list.
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_invite), trs.getCredits()));
        } else if (trs.isFacebookReferrer()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_invite), trs.getCredits()));
        } else if (trs.isAdwallTree()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_adwalltree), trs.getCredits()));
        } else if (trs.isCoinup()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_coinup), trs.getCredits()));
        } else if (trs.isReferral()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_referral), trs.getCredits()));
        } else if (trs.isRegistration()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_registration), trs.getCredits()));
        } else if (trs.isPayment()) {
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_payment), trs.getCredits())));
        } else {
            // Any transaction matching none of the checks is shown as credits earned from an app,
            // with the same resource the ad wall branch uses.
            holder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            holder.mEarnedCreditsText.setText(Html.fromHtml(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_app), trs.getCredits())));
        }

    }

    /**
     * notifyDataSetChanged makes the list rebind its visible rows after the position is stored.
     */
    public void setSelectedPosition(int position) {
        this.mSelectedPosition = position;
        this.notifyDataSetChanged();
    }


    /**
     * Static, so holders keep no reference to the adapter; one instance lives in each row's tag
     * for its lifetime.
     */
    private static class ViewHolder {
        ImageView mOfferTypeImageView;
        TextView mEarnedCreditsText;
        TextView mEarnedCreditsTimestampText;
    }


}
