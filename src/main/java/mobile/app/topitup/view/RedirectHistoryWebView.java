package mobile.app.topitup.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobile.app.topitup.listener.RedirectHistoryWebViewListener;

public class RedirectHistoryWebView extends WebView{

    private static final String TAG = "OfferWallWebView";
    private AddWallWebClient webClient;
    private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;
    private CountDownTimer mRedirectionWait;
    /**
     * Counts shouldOverrideUrlLoading calls for logging only; StopTimer and clearData reset it to
     * 0.
     */
    private int mRedirectedCount = 0;
    /**
     * Set by CheckForClickId and reset to empty by clearData and after a referrer report.
     */
    public String ClickID = "";
    private String mLastUrl = "";

    public RedirectHistoryWebView(Context context) {
        super(context);
    }

    public RedirectHistoryWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedirectHistoryWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cancels any pending timer so that its onFinish cannot report an error for a chain that has
     * been abandoned.
     */
    public void clearData() {
        if(mRedirectionWait != null) {
            mRedirectionWait.cancel();
        }

        mRedirectionWait = null;
        mRedirectedCount = 0;
        ClickID = "";
        mLastUrl = "";
    }

    /**
     * Installs the client and web settings; the fragment must implement
     * RedirectHistoryWebViewListener or the cast throws ClassCastException.
     */
    public void init(Fragment fragment) {

        webClient = new AddWallWebClient();
        this.setWebViewClient(webClient);

        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener)fragment;

    }

    /**
     * Any exception is swallowed, including one from webClient when init was never called.
     */
    public void StopWebViewLoading() {
        try {
            stopLoading();
            clearHistory();
            webClient.StopTimer();

        }
        catch (Exception e){}
    }

    private class AddWallWebClient extends WebViewClient{

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            super.shouldOverrideUrlLoading(view, url);
            Log.d("OfferWallWebView", "LoadUrl: " + url);
            mRedirectedCount++;
            // Starts a timer only when none is pending and the URL differs from the last one;
            // after onFinish fires the field stays set, so no new timer starts until StopTimer or
            // clearData nulls it.
            if (mRedirectionWait == null && !url.equals(mLastUrl)) {
                // 20000 ms in total; the 5000 ms tick does nothing.
                mRedirectionWait = new CountDownTimer(20000, 5000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        // Reports whichever URL was seen last when the 20 seconds ran out.
                        mRedirectHistoryWebViewListener.onMarketUrlError(mLastUrl);
                    }
                };
                mRedirectionWait.start();
            }
            mLastUrl = url;

            Log.i("mRedirectCounter:", " " + mRedirectedCount);
            CheckForClickId(url);
            if (checkPlaystore(url)){

                this.StopTimer();

                view.stopLoading();
                view.clearHistory();
                String mURL;
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    String appDetail = url.split("apps/")[1];
                    mURL = "market://" + appDetail;
                } else {
                    mURL = url;
                }

                // With a referrer the id and referrer query values go to onMarkAppDetails, and
                // parse failures are only printed; onMarketUrlLoaded still follows.
                if(mURL.contains("referrer")) {
                    try {
                        Uri uri = Uri.parse(mURL);
                        String pkg = uri.getQueryParameter("id");
                        String referrer = uri.getQueryParameter("referrer");
                        mRedirectHistoryWebViewListener.onMarkAppDetails(pkg, referrer, ClickID);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    mRedirectHistoryWebViewListener.onMarketUrlLoaded(mURL);
                    // Clearing the id lets the next chain capture a fresh clickid.
                    ClickID = "";

                }
                else{
                    mRedirectHistoryWebViewListener.onMarketUrlWithoutReferrer(mURL);


                }
            }

            // Returning false lets the WebView load every URL itself, store URLs included, after
            // the listener has been notified.
            return false;
        }

        /**
         * Called on detecting a store URL, so the pending error report never fires for a chain
         * that succeeded.
         */
        public void StopTimer() {
            if(mRedirectionWait != null) {
                try {
                    mRedirectionWait.cancel();
                    mRedirectionWait = null;
                } catch (Exception e) {}
            }
            mRedirectedCount = 0;
        }

        /**
         * Captures only while ClickID still holds the empty value, so the first clickid in a chain
         * wins over later ones.
         */
        public void CheckForClickId(String url) {
            try {
                if(url.contains("clickid") && ClickID == ""){
                    Uri uri = Uri.parse(url) ;
                    ClickID = uri.getQueryParameter("clickid");
                }
            }
            catch (Exception e){}
        }

        public boolean checkPlaystore(String url) {
            return (url.startsWith("http://play.google.com/store")||url.startsWith("https://play.google.com/store")||url.startsWith("market://"));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }
    }
}
