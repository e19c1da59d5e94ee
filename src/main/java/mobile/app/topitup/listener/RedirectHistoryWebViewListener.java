package mobile.app.topitup.listener;

/**
 * Outcomes of following an offer's redirects in RedirectHistoryWebView.
 */
public interface RedirectHistoryWebViewListener {
    void onMarketUrlLoaded(String url);

    void onMarketUrlWithoutReferrer(String url);

    void onMarketUrlError(String url);

    void onMarkAppDetails(String packageId, String referrer, String clickId);
}
