package mobile.app.topitup.data.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import mobile.app.topitup.adapter.OfferwallAppAdapter;
import mobile.app.topitup.application.TopitupApplication;

/**
 * One offer of the ad wall, filled field by field by the service. The logo is fetched on demand by
 * loadImage and is null until it arrives.
 */
public class AdwallOffer {
    private static final String TAG = "AdwallOfferLogo";

    public String mTitle;
    public String mAppRemains;
    public String mDescription;
    public String mLogoUrl;
    public String mAppId;
    public String mCredits;
    public String mAdId;
    public int mWeight;
    public String mObjectiveUrl;

    private Bitmap mImage;

    public String getmObjectiveUrl() {
        return mObjectiveUrl;
    }

    public String getmAppRemains() {
        return mAppRemains;
    }

    public String getmAppId() {
        return mAppId;
    }

    public Bitmap getImage() {
        return mImage;
    }

    /**
     * Fetches the logo once and redraws the adapter when it arrives. A failed fetch leaves the
     * image null.
     */
    public void loadImage(final OfferwallAppAdapter adapter) {
        if (mImage != null || mLogoUrl == null || mLogoUrl.isEmpty()) {
            return;
        }
        ImageRequest request = new ImageRequest(mLogoUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mImage = response;
                adapter.notifyDataSetChanged();
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        TopitupApplication.getInstance().addToRequestQueue(request, TAG);
    }
}
