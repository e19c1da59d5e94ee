package mobile.app.topitup.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's analytics data points to MixPanel.
 */
public class WasabeeMixPanel {

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public enum TrackTypes {
        TrackFunnel
    }

    /**
     * Tracks the event with its type and value as properties. Does nothing when MixPanel gives no
     * instance (e.g. without the network permissions).
     */
    public static void TrackDataPoint(Context context, TrackTypes type, String event, String value) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        if (mixpanel == null) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", type.name());
            properties.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track(event, properties);
    }
}
