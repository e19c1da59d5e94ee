/*
 * Stand-in for the Branch deep link SDK (link service). No link service answers here: there is
 * never a referral, and a short link is made locally from the link's own channel, feature, stage
 * and parameters.
 */
package io.branch.referral;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class Branch {

    private static final String LINK_BASE = "https://link.example/a?";
    private static Branch sInstance;

    private Branch() {
    }

    public static synchronized Branch getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    /** No install came through a link here, so there are no referring parameters. */
    public JSONObject getLatestReferringParams() {
        return new JSONObject();
    }

    public void getShortUrl(String channel, String feature, String stage, JSONObject params,
                            BranchLinkCreateListener callback) {
        StringBuilder url = new StringBuilder(LINK_BASE);
        appendParam(url, "channel", channel);
        appendParam(url, "feature", feature);
        appendParam(url, "stage", stage);
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appendParam(url, key, params.opt(key) == null ? null : String.valueOf(params.opt(key)));
            }
        }
        url.setLength(url.length() - 1);
        Log.d("Branch", "Link created: " + url);
        if (callback != null) {
            callback.onLinkCreate(url.toString(), null);
        }
    }

    private static void appendParam(StringBuilder url, String key, String value) {
        if (value == null) {
            return;
        }
        try {
            url.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8")).append('&');
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
