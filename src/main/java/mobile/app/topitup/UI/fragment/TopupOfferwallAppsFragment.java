/*
 * Lists offerwall offers and follows a tapped offer through redirects to a store page. Offers
 * arrive as AdwallAppsEvent posts on the default EventBus, which the fragment registers for in
 * onResume and leaves in onDetach. A successful fetch is sorted by weight and loaded into the
 * adapter, while a failure shows the empty view and re-enables retry. A tap that passes the
 * usage-access check loads the offer URL into RedirectHistoryWebView with a bearer token and shows
 * a progress dialog. The web view answers through RedirectHistoryWebViewListener: the store URL is
 * opened, or an offer-not-available dialog is shown. Each of those answers ends with
 * StopClickTracking, which posts the final URL and click id; either server reply asks the host
 * activity to refresh the offerwall.
 */
package mobile.app.topitup.UI.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import mobile.app.topitup.Events.AdwallAppsEvent;
import mobile.app.topitup.Events.NoUsageAccessEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.dialog.OfferNotAvailableDialogFragment;
import mobile.app.topitup.adapter.OfferwallAppAdapter;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.db.operations.TopitAppDBOperations;
import mobile.app.topitup.data.model.AdwallOffer;
import mobile.app.topitup.listener.RedirectHistoryWebViewListener;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.utils.DateUtils;
import mobile.app.topitup.utils.TopitupUtils;
import mobile.app.topitup.view.RedirectHistoryWebView;

import org.json.JSONObject;

public class TopupOfferwallAppsFragment extends ListFragment implements
        AdapterView.OnItemClickListener, RedirectHistoryWebViewListener {

    private static final String TAG = TopupOfferwallAppsFragment.class.getSimpleName();
    /**
     * Created in onCreate and attached to the list in onActivityCreated, so it exists before the
     * empty-view checks in onResume.
     */
    private OfferwallAppAdapter mOfferwallAppsAdapter;
    /**
     * onItemClick indexes this list by row position, so it must match the adapter's order; sorting
     * before addAll keeps them aligned.
     */
    private ArrayList<AdwallOffer> mOfferApps;
    private EventBus mEventBus = EventBus.getDefault();

    private RelativeLayout mEmptyView;
    private ImageView mEmptyImageView;
    private TopItUpListener mTopItUpListener;
    private RedirectHistoryWebView mRedirectHistoryWebView;
    private ProgressDialog mProgressDialog;
    /**
     * Set at tap time by StartClickTracking, together with StartTimeinMillis.
     */
    private String OfferURLClicked;

    /**
     * The Handler binds to the looper of the thread that creates the fragment and is used for the
     * one-second delay before a refresh.
     */
    private Handler mHandler = new Handler();
    private RelativeLayout mRetryRelative;
    long StartTimeinMillis = 0;
    long EndTimeinMillis = 0;

    /**
     * Static accessor for creating new instances of the topupOfferwallFragment
     */
    public static TopupOfferwallAppsFragment newInstance() {
        TopupOfferwallAppsFragment offerwallFragment = new TopupOfferwallAppsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", TAG);
        offerwallFragment.setArguments(bundle);
        return offerwallFragment;
    }

    /**
     * Callback method getting called when the event bus receives an AdwallAppsEvent event
     */
    public void onEvent(AdwallAppsEvent event) {
        // Statuses other than the two cases are ignored; a null status would make the String
        // switch throw NullPointerException.
        String status = event.getmStatus();
        switch (status) {
            case "OfferwallFetchSucceded":
                // The adapter is cleared first so that a repeated fetch replaces the rows instead
                // of appending duplicates.
                mOfferwallAppsAdapter.clear();
                Log.i("success", "");
                hideEmptyView();
                mOfferApps = event.getmOffers();

                // An empty result still reaches addAll below, which leaves the adapter empty
                // behind the visible empty view.
                if (mOfferApps.size() == 0) {
                    showEmptyView();
                } else {
                    sortOffers();
                    hideEmptyView();

                    for (AdwallOffer adwallOffer : mOfferApps) {
                        // Each offer gets the adapter for its image load.
                        adwallOffer.loadImage(mOfferwallAppsAdapter);
                    }
                }
                mOfferwallAppsAdapter.addAll(mOfferApps);

                mOfferwallAppsAdapter.notifyDataSetChanged();
                break;
            case "OfferwallFetchFailed":
                Log.i("failure", "");
                showEmptyView();
                // Re-enables the retry row that the refresh click disabled.
                mRetryRelative.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.id.list is passed as the adapter's second constructor argument.
        mOfferwallAppsAdapter = new OfferwallAppAdapter(getActivity(), android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTopItUpListener = (TopItUpListener) getActivity();
        // The empty image and the retry row (set in onCreateView) share the same refresh
        // behaviour.
        mEmptyImageView.setOnClickListener(setupRefreshOfferwallClickListener());
        getListView().setAdapter(mOfferwallAppsAdapter);
        getListView().setOnItemClickListener(this);
        // Registers this fragment as the receiver of the web view's redirect results.
        mRedirectHistoryWebView.init(this);
        mProgressDialog = new ProgressDialog(getActivity());
        // One dialog is reused for every tap: it is shown in onItemClick, hidden by each redirect
        // callback, and dismissed in onDestroyView.
        mProgressDialog.setMessage("Please wait..");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topup_apps, container, false);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_offerapps_relative);
        mRedirectHistoryWebView = (RedirectHistoryWebView) view.findViewById(R.id.topup_apps_redirectsHistoryWebview);
        mEmptyImageView = (ImageView) view.findViewById(R.id.activity_offerwall_apps_empty_image);
        mRetryRelative = (RelativeLayout) view.findViewById(R.id.activity_oferwall_retry_relative);
        mRetryRelative.setOnClickListener(setupRefreshOfferwallClickListener());
        return view;
    }

    @Override
    public void onResume() {
        // Keeps the empty view in step with the adapter, because events can still arrive while the
        // fragment is paused.
        if (mOfferwallAppsAdapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
        mOfferwallAppsAdapter.notifyDataSetChanged();
        // The guard is needed because onResume runs on every return but unregistering waits until
        // onDetach, and greenrobot EventBus throws if a subscriber registers twice.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        super.onResume();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventBus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        // hide() keeps the dialog's window; it goes with the view.
        mProgressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * shows the empty view
     */
    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!checkUsageStatsPermissionGranted()) {
            mEventBus.post(new NoUsageAccessEvent());
            return;
        }
        try {
            // Any exception from here on, including a position outside mOfferApps, is caught and
            // ignored, so no dialog appears.
            AdwallOffer appItem = mOfferApps.get(position);

            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", "Bearer " + PreferencesManager.getInstance(getActivity()).getAuthToken());
            // Clears the web view's recorded data before the new load, so an earlier tap's
            // redirects do not mix with this one.
            mRedirectHistoryWebView.clearData();
            mRedirectHistoryWebView.loadUrl(appItem.getmObjectiveUrl(), extraHeaders);
            StartClickTracking(appItem.getmObjectiveUrl());
            mProgressDialog.show();
        } catch (Exception e) {

        }
    }

    private void StartClickTracking(String mOfferURLClicked) {
        // Remembers the tapped URL and the wall-clock start time in milliseconds.
        OfferURLClicked = mOfferURLClicked;
        StartTimeinMillis = System.currentTimeMillis();
    }

    private void StopClickTracking(String marketURL) {
        try {
            EndTimeinMillis = System.currentTimeMillis();
            // Sends the final market URL with the web view's ClickID. Both response listeners
            // trigger a refresh, and a failure to build the request is logged to Crashlytics.
            RequestManager.getInstance(getActivity()).createPostFinalUrlOnAdClickRequest(createPostFinalUrlRequestSuccessListener(),
                    createPostFinalUrlRequestErrorListener(),
                    marketURL, mRedirectHistoryWebView.ClickID);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onMarketUrlLoaded(String url) {
        // A null or empty URL opens nothing, but loading is still stopped, the dialog hidden and
        // tracking ended.
        if (url != null && !url.isEmpty()) {
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);

            } catch (ActivityNotFoundException e) {
                // No store app: the same page on the store's web site.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("market://", "https://play.google.com/store/apps/")));
                getActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mRedirectHistoryWebView.StopWebViewLoading();
        // hide() rather than dismiss() keeps the dialog for the next tap.
        mProgressDialog.hide();
        StopClickTracking(url);
    }

    @Override
    public void onMarketUrlWithoutReferrer(String url) {
        // A store URL without a referrer is handled like an error: loading stops and the
        // not-available dialog appears.
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();
        showOfferNotAvailableDialog();
        StopClickTracking(url);
    }

    @Override
    public void onMarketUrlError(String url) {
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();
        showOfferNotAvailableDialog();
        StopClickTracking(url);
    }

    @Override
    public void onMarkAppDetails(String packageId, String referrer, String clickId) {
        // Builds one ClickedOfferDetails record from the web view's package, referrer and click
        // id, plus the stored device id.
        ClickedOfferDetails clickedOfferDetails = new ClickedOfferDetails();
        clickedOfferDetails.setmAppid(packageId);
        clickedOfferDetails.setmClickid(clickId);
        clickedOfferDetails.setmReferrer(referrer);
        clickedOfferDetails.setmDeviceid(PreferencesManager.getInstance(getActivity()).getUserDeviceId());
        clickedOfferDetails.setmClickdate(DateUtils.getJavaScriptFriendlyDateString());

        // A one-element list lets the batch insert store this single click.
        ArrayList<ClickedOfferDetails> clickedOffers = new ArrayList<>();
        clickedOffers.add(clickedOfferDetails);

        TopitAppDBOperations.batchInsertClickedOffers(getActivity(), clickedOffers);
    }

    private boolean checkUsageStatsPermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || TopitupUtils.checkIfAppHasAccessPermission(getActivity());
    }

    /**
     * shows the offer not available dialog
     */
    private void showOfferNotAvailableDialog() {
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Any earlier dialog with the same tag is removed first, so only one is shown.
            // addToBackStack makes the Back button pop it.
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            OfferNotAvailableDialogFragment newFragment = new OfferNotAvailableDialogFragment();
            newFragment.show(ft, "OfferNotAvailableDialog");
        } catch (Exception e) {

        }
    }

    private void sortOffers() {
        Collections.sort(mOfferApps, new Comparator<AdwallOffer>() {

            @Override
            public int compare(AdwallOffer lhs, AdwallOffer rhs) {
                // Sorts by ascending mWeight, so weights 3, 1, 2 come out as 1, 2, 3;
                // Collections.sort is stable, so equal weights keep their fetched order.
                return lhs.mWeight < rhs.mWeight ? -1 : (lhs.mWeight == rhs.mWeight ? 0 : 1);
            }
        });
    }

    private View.OnClickListener setupRefreshOfferwallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry stays disabled until an OfferwallFetchFailed event enables it again, and
                // the host refresh is asked for after 1000 ms.
                mRetryRelative.setEnabled(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTopItUpListener.onAdwallRefreshed();
                    }
                }, 1000);
            }
        };
    }

    private Response.Listener<JSONObject> createPostFinalUrlRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("REFRESH", "OFFERWALL");
                mTopItUpListener.onAdwallRefreshed();
            }
        };
    }

    private Response.ErrorListener createPostFinalUrlRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("REFRESH", "OFFERWALL");
                mTopItUpListener.onAdwallRefreshed();
            }
        };
    }
}
