package mobile.app.topitup.Events;

import org.json.JSONObject;

/**
 * Tells the main screen what to do by an action string. The JSON object is set only by the
 * two-argument constructor and is null otherwise.
 */
public class MainActivityEvent {
    private String mAction;
    private JSONObject mJsonObject;

    public MainActivityEvent(String action) {
        mAction = action;
    }

    public MainActivityEvent(JSONObject jsonObject, String action) {
        mJsonObject = jsonObject;
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    public JSONObject getJsonObject() {
        return mJsonObject;
    }
}
