/*
 * Runs the offer wall on the main screen's first pager page against the stub server. It covers
 * listing, row reuse, clicking through tracking redirects to the store, the not-available dialog,
 * a redirect timeout, retrying after a failed fetch, and repeated 401 refusals. openOfferWall()
 * registers a user, grants usage access and waits until the list has rows, and most tests begin
 * with it. The Robolectric WebView loads nothing, so clickAndFollow() fetches each hop itself and
 * feeds every Location to the app's WebViewClient.
 */
package mobile.app.topitup;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import mobile.app.topitup.Events.AdwallAppsEvent;
import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.fragment.TopupOfferwallAppsFragment;
import mobile.app.topitup.adapter.OfferwallAppAdapter;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.data.db.TopitAppDBHelper;
import mobile.app.topitup.data.model.AdwallOffer;
import mobile.app.topitup.service.RequestsHandlingService;
import mobile.app.topitup.view.RedirectHistoryWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offer wall, from the main screen's first page to the store link. */
public class OfferWallTest extends AppTestBase {

    private MainActivity mActivity;
    private TopupOfferwallAppsFragment mFragment;
    private ListView mList;

    private void openOfferWall() throws Exception {
        registerUser("0030" + System.nanoTime() % 1000000000L);
        AppOpsManager appOps = (AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                mApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Pager position 0 holds the offer wall fragment. A non-empty adapter means the
                // fetch has returned.
                mFragment = (TopupOfferwallAppsFragment) mActivity.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
                return mFragment != null && mFragment.getView() != null
                        && mFragment.getListView().getAdapter().getCount() > 0;
            }
        });
        mList = mFragment.getListView();
    }

    private OfferwallAppAdapter adapter() {
        return (OfferwallAppAdapter) mList.getAdapter();
    }

    private int position(String title) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (adapter().getItem(i).mTitle.equals(title)) {
                return i;
            }
        }
        // Fails the test with the missing title, so a change in the server's data shows up
        // clearly.
        throw new AssertionError(title + " not listed");
    }

    /** Clicks an offer and plays the WebView's part: follows the server's redirects itself. */
    private String clickAndFollow(String title) throws Exception {
        int position = position(title);
        // The click makes the fragment load the offer's URL and headers into its redirect WebView,
        // and both are read back below.
        mList.performItemClick(mList.getChildAt(position), position, position);
        RedirectHistoryWebView webView = (RedirectHistoryWebView) mFragment.getView()
                .findViewById(R.id.topup_apps_redirectsHistoryWebview);
        String url = shadowOf(webView).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String clickId = null;
        // onPageStarted is called for the first URL and again for each hop that is followed.
        client.onPageStarted(webView, url, null);
        while (true) {
            // Each hop goes through TopitupApplication.rewriteUrl before it is fetched. Automatic
            // redirects are turned off so every Location can be shown to the client.
            HttpURLConnection connection = (HttpURLConnection) new URL(TopitupApplication.rewriteUrl(url)).openConnection();
            connection.setInstanceFollowRedirects(false);
            // The extra headers the app passed with the load are sent on every hop, not only the
            // first.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Reading the header sends the request. No Location means the redirect chain has
            // ended.
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                break;
            }
            url = location;
            // Only the first clickid seen is kept, so later hops cannot replace it.
            if (clickId == null) {
                clickId = Uri.parse(url).getQueryParameter("clickid");
            }
            // Stops when the app's client returns true for the URL, or when a Play store URL is
            // reached.
            if (client.shouldOverrideUrlLoading(webView, url) || url.contains("play.google.com")) {
                break;
            }
            client.onPageStarted(webView, url, null);
        }
        return clickId;
    }

    @Test
    public void offersAreListedByWeightWithTheirLogos() throws Exception {
        openOfferWall();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < adapter().getCount(); i++) {
                    // Waits until every offer's logo has loaded, so the row checked below has an
                    // image.
                    if (adapter().getItem(i).getImage() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertEquals(3, adapter().getCount());
        // The order follows the offers' weights in the stub server's data.
        assertEquals("Runner Go", adapter().getItem(0).mTitle);
        assertEquals("Puzzle Town", adapter().getItem(1).mTitle);
        assertEquals("Quick Notes", adapter().getItem(2).mTitle);
        View row = adapter().getView(1, null, mList);
        String shown = texts(row);
        assertTrue(shown, shown.contains("Puzzle Town") && shown.contains("Up to 150"));
        assertNotNull(((ImageView) row.findViewById(R.id.offer_app_image)).getDrawable());
        // Once the logo has loaded, the loader view is hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.offer_app_image_loader).getVisibility());
        assertEquals(View.GONE, mFragment.getView().findViewById(R.id.empty_offerapps_relative).getVisibility());
    }

    /** A row reused for an offer with no logo yet and many installs left shows that offer's count. */
    @Test
    public void recycledRowShowsTheNewOffersCountAndNoOldLogo() throws Exception {
        openOfferWall();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter().getItem(0).getImage() != null;
            }
        });
        // The row is first rendered for offer 0, so it holds that offer's logo before it is
        // reused.
        View row = adapter().getView(0, null, mList);
        AdwallOffer offer = new AdwallOffer();
        offer.mTitle = "Big Game";
        offer.mAppRemains = "900";
        offer.mCredits = "40";
        adapter().add(offer);
        // Passing row as the convertView makes the adapter reuse it for the new offer, which has
        // 900 installs left.
        adapter().getView(adapter().getCount() - 1, row, mList);
        String left = ((TextView) row.findViewById(R.id.offer_app_count_remains)).getText().toString();
        // Any count of 500 or more passes, so this checks that the new offer's large count is
        // shown without fixing its exact text.
        assertTrue(left, Integer.parseInt(left.replace(" left", "")) >= 500);
        // No drawable and a visible loader mean the previous offer's logo does not remain on the
        // reused row.
        assertNull(((ImageView) row.findViewById(R.id.offer_app_image)).getDrawable());
        assertEquals(View.VISIBLE, row.findViewById(R.id.offer_app_image_loader).getVisibility());
    }

    @Test
    public void clickFollowsRedirectsToTheStoreStoresTheClickAndReportsTheUrl() throws Exception {
        openOfferWall();
        shadowOf(mActivity).clearNextStartedActivities();
        final String clickId = clickAndFollow("Puzzle Town");
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(store);
        final String marketUrl = store.getData().toString();
        // The market URI must carry the package and a referrer; the referrer's full value is not
        // fixed here.
        assertTrue(marketUrl, marketUrl.startsWith("market://details?id=com.example.puzzle&referrer="));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app reports the final store URL to the server under the click id.
                return marketUrl.equals(sServer.getReportedUrl(clickId));
            }
        });
        Cursor cursor = TopitAppDBHelper.getInstance(mApp).getReadableDatabase().query(
                TopitAppDBHelper.TABLE_CLICKED_OFFERS, null, TopitAppDBHelper.COLUMN_CLICK_ID + " = ?",
                new String[]{clickId}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("com.example.puzzle", cursor.getString(cursor.getColumnIndex(TopitAppDBHelper.COLUMN_APP_ID)));
        // The stored referrer is the clickid pair taken from the redirects.
        assertEquals("clickid=" + clickId, cursor.getString(cursor.getColumnIndex(TopitAppDBHelper.COLUMN_REFERRER)));
        cursor.close();
    }

    @Test
    public void withoutAStoreAppTheStoresWebPageOpens() throws Exception {
        openOfferWall();
        // With checkActivities on, startActivity fails for intents that nothing resolves. That
        // leaves the browser registered below as the only handler, for https pages.
        shadowOf(mApp).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(mActivity).clearNextStartedActivities();
        final String clickId = clickAndFollow("Puzzle Town");
        String page = shadowOf(mActivity).getNextStartedActivity().getData().toString();
        assertTrue(page, page.startsWith("https://play.google.com/store/apps/details?id=com.example.puzzle&referrer="));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sServer.getReportedUrl(clickId) != null;
            }
        });
    }

    @Test
    public void offerWithoutInstallsLeftShowsNotAvailable() throws Exception {
        openOfferWall();
        shadowOf(mActivity).clearNextStartedActivities();
        final String clickId = clickAndFollow("Quick Notes");
        // Idling lets the dialog fragment's transaction commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog"));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An offer with no installs left still reports its market URL, and this one has no
                // referrer.
                return "market://details?id=com.example.notes".equals(sServer.getReportedUrl(clickId));
            }
        });
    }

    @Test
    public void redirectThatLeadsNowhereTimesOutToNotAvailable() throws Exception {
        openOfferWall();
        RedirectHistoryWebView webView = (RedirectHistoryWebView) mFragment.getView()
                .findViewById(R.id.topup_apps_redirectsHistoryWebview);
        int position = position("Runner Go");
        mList.performItemClick(mList.getChildAt(position), position, position);
        // The client is given a URL that leads nowhere, so the store is never reached and only the
        // timeout can end the click.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://ads.example/nowhere");
        // After 19 seconds there is no dialog yet; after 21 it is there, so the timeout falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(19, TimeUnit.SECONDS);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog"));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog"));
    }

    @Test
    public void failedFetchShowsRetryWhichReloads() throws Exception {
        String server = System.getProperty("topitup.server");
        // Nothing listens on loopback port 1, so the connection is refused and the fetch fails.
        // The finally block restores the stub's address for later steps and tests.
        System.setProperty("topitup.server", "http://127.0.0.1:1");
        try {
            registerUser("0030" + System.nanoTime() % 1000000000L);
            final FetchResults results = new FetchResults();
            // Registered before the activity starts so the first fetch's result is not missed.
            EventBus.getDefault().register(results);
            mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return results.mStatuses.contains("OfferwallFetchFailed");
                }
            });
        } finally {
            System.setProperty("topitup.server", server);
        }
        // Also sets mFragment, which is used just below even though openOfferWall() was never
        // called in this test.
        assertTrue(emptyViewShown());
        assertEquals(0, mFragment.getListView().getAdapter().getCount());
        View retry = mFragment.getView().findViewById(R.id.activity_oferwall_retry_relative);
        retry.performClick();
        // The retry control stays disabled while the new fetch is running.
        assertFalse(retry.isEnabled());
        // Advances one second of looper time before polling for the reloaded list.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !emptyViewShown() && mFragment.getListView().getAdapter().getCount() == 3;
            }
        });
    }

    /**
     * A fetch the server keeps refusing with 401 ends in a failure, whether the token request
     * gives a new token every time or fails, and the fetch is not repeated.
     */
    @Test
    public void refusedFetchFailsWhenANewTokenDoesNotHelp() throws Exception {
        // RefusingServer takes the stub's place for this test; port 0 lets the system choose a
        // free port.
        RefusingServer refusing = new RefusingServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", refusing);
        server.start();
        String stub = System.getProperty("topitup.server");
        System.setProperty("topitup.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
            service.onBind(new Intent());
            final FetchResults results = new FetchResults();
            EventBus.getDefault().register(results);
            // Two rounds: in the first, the token request gives a new token every time (t1, t2 and
            // so on); in the second, it answers 500.
            for (String answer : new String[]{"{\"token\":\"t%d\"}", null}) {
                // Each round starts from the same refused token.
                mPrefs.setAuthToken("t0");
                refusing.mAnswer = answer;
                results.mStatuses.clear();
                service.getOfferwallApps();
                waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return results.mStatuses.contains("OfferwallFetchFailed");
                    }
                });
                // The fetch count taken at the failure must stay the same through 300 ms more, so
                // no fetch is repeated after the failure is reported.
                int fetches = refusing.mFetches;
                settle(300);
                assertEquals(answer, fetches, refusing.mFetches);
            }
        } finally {
            System.setProperty("topitup.server", stub);
            server.stop(0);
        }
    }

    /** Refuses every request with 401, except the token request: given answer, or 500 for none. */
    static class RefusingServer implements HttpHandler {
        /**
         * Volatile because the test thread writes it and the server's handler thread reads it;
         * mFetches is shared the other way round.
         */
        volatile String mAnswer;
        volatile int mFetches;
        /**
         * Only touched inside the synchronized handle, so it needs no volatile.
         */
        private int mTokens;

        @Override
        public synchronized void handle(HttpExchange exchange) throws IOException {
            int status = 401;
            byte[] body = "{}".getBytes("UTF-8");
            // Any path that does not end in /auth/local/device counts as a fetch and is refused
            // with 401.
            if (!exchange.getRequestURI().getPath().endsWith("/auth/local/device")) {
                mFetches++;
            } else if (mAnswer != null) {
                status = 200;
                // For example, the answer {"token":"t%d"} gives t1 and then t2 across two token
                // requests.
                body = String.format(mAnswer, ++mTokens).getBytes("UTF-8");
            } else {
                status = 500;
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    /** Hears the offer wall's fetch results as the fragment does. */
    public static class FetchResults {
        /**
         * Statuses in arrival order; the tests look for "OfferwallFetchFailed".
         */
        final List<String> mStatuses = new ArrayList<>();

        /**
         * greenrobot EventBus delivers to public methods named onEvent, so renaming this method
         * would stop delivery.
         */
        public void onEvent(AdwallAppsEvent event) {
            mStatuses.add(event.getmStatus());
        }
    }

    private boolean emptyViewShown() {
        // Looks the fragment up again on each call and stores it in mFragment, so later steps use
        // the current page.
        mFragment = (TopupOfferwallAppsFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        return mFragment != null && mFragment.getView() != null
                && mFragment.getView().findViewById(R.id.empty_offerapps_relative).getVisibility() == View.VISIBLE;
    }
}
