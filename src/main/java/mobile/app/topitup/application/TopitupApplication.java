package mobile.app.topitup.application;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import store.data.Product;

/**
 * The application: its instance and context, the Volley request queue, and the store state
 * (products and the other-payments path) that the store status request fills.
 */
public class TopitupApplication extends Application {

    public static final String TAG = "TopitupApplication";

    /**
     * When this system property is set (e.g. "http://127.0.0.1:54321"), requests for the app's
     * hosts go to that address instead, with the original host as the first path segment.
     */
    public static final String SERVER_PROPERTY = "topitup.server";

    private static final Set<String> REWRITTEN_HOSTS = new HashSet<>(Arrays.asList(
            "backend.sample-app.example", "backend.example",
            "ads.sample-ads.example", "ads.example",
            "store.sample-store.example"));

    /** Scheme, host (group 1) and optional port at the start of a URL. */
    private static final Pattern ORIGIN = Pattern.compile("^https?://([^/:?#]+)(:[0-9]+)?");

    private static TopitupApplication mInstance;

    private RequestQueue mRequestQueue;
    private ArrayList<Product> mProducts = new ArrayList<>();
    private String mOtherPaymentsPath;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized TopitupApplication getInstance() {
        return mInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    // --- Volley ---

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(),
                    new HurlStack(new HurlStack.UrlRewriter() {
                        @Override
                        public String rewriteUrl(String originalUrl) {
                            return TopitupApplication.rewriteUrl(originalUrl);
                        }
                    }));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Turns scheme://HOST[:port]/PATH?Q into ${topitup.server}/HOST/PATH?Q for the app's hosts
     * while the topitup.server property is set; any other URL is returned unchanged.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        Matcher matcher = ORIGIN.matcher(url == null ? "" : url);
        if (server == null || !matcher.find() || !REWRITTEN_HOSTS.contains(matcher.group(1))) {
            return url;
        }
        return server + "/" + matcher.group(1) + url.substring(matcher.end());
    }

    // --- Store ---

    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    public void setProducts(ArrayList<Product> products) {
        mProducts = products != null ? products : new ArrayList<Product>();
    }

    public String getOtherPaymentsPath() {
        return mOtherPaymentsPath;
    }

    public void setOtherPaymentsPath(String otherPaymentsPath) {
        mOtherPaymentsPath = otherPaymentsPath;
    }
}
