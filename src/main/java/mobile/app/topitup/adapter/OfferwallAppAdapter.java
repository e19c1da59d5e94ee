/*
 * Adapts a list of ad wall offers to rows showing title, description, remaining count, credits and
 * an image or loading spinner. getView reuses recycled rows through a ViewHolder kept in the row
 * tag and rebinds every field from the offer at that position. Counts above 500 are replaced by a
 * random figure between 500 and 950, redrawn only when the row's parsed count changes; unparsable
 * counts show a fixed 45.
 */
package mobile.app.topitup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import mobile.app.topitup.R;
import mobile.app.topitup.data.model.AdwallOffer;

public class OfferwallAppAdapter extends ArrayAdapter<AdwallOffer> {

    public static class ViewHolder {
        ImageView appImage;
        TextView appName;
        TextView appDescription;
        TextView appCountRemains;
        TextView creditsTxt;
        ProgressBar imageLoader;

        /**
         * The value -1 means this holder has not been bound yet. After a successful parse it holds
         * the offer's remaining count, so the random count is written again only when the row is
         * bound to another count.
         */
        int counter = -1;

    }

    private int mRandom;
    private Context mContext;

    private boolean shouldReCheckAppRemainTime = true;
    private String mAppId;

    public ArrayList<AdwallOffer> mOffer = new ArrayList<AdwallOffer>();

    public OfferwallAppAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    /**
     * Both getCount and getItem delegate unchanged to ArrayAdapter, so the rows come from the
     * items added through the ArrayAdapter API.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public AdwallOffer getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = new ViewHolder();


        // A null convertView means no row to recycle; the holder is built here and tagged,
        // otherwise the tagged holder is reused.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.row_offerwall_app, parent, false);

            holder.appImage = (ImageView) row.findViewById(R.id.offer_app_image);
            holder.appName = (TextView) row.findViewById(R.id.offer_app_name);
            holder.appDescription = (TextView) row.findViewById(R.id.offer_app_description_text);
            holder.appCountRemains = (TextView) row.findViewById(R.id.offer_app_count_remains);
            holder.creditsTxt = (TextView) row.findViewById(R.id.offer_app_credits_txt);
            holder.imageLoader = (ProgressBar) row.findViewById(R.id.offer_app_image_loader);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        AdwallOffer adwallApp = getItem(position);

        holder.appName.setText(adwallApp.mTitle);
        holder.appDescription.setText(adwallApp.mDescription);

        try {
            // Example: remains "800" on a holder with counter -1 draws a random figure such as 712
            // and stores 800; binding the same row again with 800 skips the draw and keeps 712 on
            // screen. At 500 or below the real value is shown.
            if (Integer.parseInt(adwallApp.getmAppRemains()) > 500) {
                if (holder.counter != Integer.parseInt(adwallApp.getmAppRemains())) {
                    holder.appCountRemains.setText(String.format(mContext.getResources().getString(R.string.activity_offerwall_apps_remains), String.valueOf(checkAppCountRemaining(adwallApp.getmAppId()))));
                }
            } else {
                holder.appCountRemains.setText(String.format(mContext.getResources().getString(R.string.activity_offerwall_apps_remains), adwallApp.getmAppRemains()));
            }

            holder.counter = Integer.parseInt(adwallApp.getmAppRemains());

        } catch (Exception e) {
            holder.appCountRemains.setText(String.format(mContext.getResources().getString(R.string.activity_offerwall_apps_remains), 45));
        }

        // Only the literal text "null", in any letter case, counts as no credits and shows 0; any
        // other value is shown after "Up to".
        if (!adwallApp.mCredits.equalsIgnoreCase("null")) {
            holder.creditsTxt.setText("Up to " + adwallApp.mCredits + " " + mContext.getResources().getString(R.string.topup_activity_credits_dynamic_btn));
        } else {
            holder.creditsTxt.setText("0 " + mContext.getResources().getString(R.string.topup_activity_credits_dynamic_btn));
        }

        // Without a bitmap, the loader shows and the image view is cleared.
        if (adwallApp.getImage() != null) {
            holder.appImage.setImageBitmap(adwallApp.getImage());
            holder.imageLoader.setVisibility(View.INVISIBLE);

        } else {
            holder.appImage.setImageDrawable(null);
            holder.imageLoader.setVisibility(View.VISIBLE);
        }


        return row;
    }

    // Random count between 500 and 950
    private int checkAppCountRemaining(String appId) {
        Random random = new Random();
        mRandom = random.nextInt((500 - 50) + 1) + 500;
        return mRandom;
    }


}
