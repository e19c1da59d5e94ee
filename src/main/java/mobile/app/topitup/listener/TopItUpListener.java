package mobile.app.topitup.listener;

import mobile.app.topitup.data.adwall.MarketReport;

/**
 * Implemented by the main screen for the pages it hosts.
 */
public interface TopItUpListener {
    void onAdwallRefreshed();

    void onAdwallClick(String serverURL, MarketReport report);

    void onfacebookGetInvitation();
}
