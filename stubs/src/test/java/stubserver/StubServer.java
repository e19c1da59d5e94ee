/*
 * Stand-in server for the app's backend (backend.sample-app.example, backend.example), ad server
 * (ads.sample-ads.example, ads.example) and store (store.sample-store.example), used by the tests
 * and the start example. The app rewrites scheme://HOST/PATH?Q to http://127.0.0.1:PORT/HOST/PATH?Q,
 * so the first path segment names the host that was asked. State lives in memory; the offers,
 * top-ups, loyalty apps and products come from catalogue.json beside this class.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing leaves this process: SMS codes are printed and kept for getLastSmsCode, push messages
 * are only kept per account for getPushes, CPA installs are only printed, and offer logos are all
 * the same generated 16×16 PNG, so tests read these back through the public getters.
 */
public class StubServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final List<String> BACKEND_HOSTS = Arrays.asList("backend.sample-app.example", "backend.example");
    private static final List<String> ADS_HOSTS = Arrays.asList("ads.sample-ads.example", "ads.example");
    private static final String STORE_HOST = "store.sample-store.example";
    private static final String[] REFERRER_PREFIXES = {"topitapp_", "app_"};
    private static final byte[] LOGO_PNG = makePng(16, 0x2E7D32);

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private final JSONObject mCatalogue;
    private final long mInterval;
    private final Random mRandom = new Random();
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Device> mDevicesByToken = new HashMap<>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Click> mClicks = new HashMap<>();
    private final Set<String> mPaidOrders = new HashSet<>();
    private final List<String> mRequests = new ArrayList<>();
    private String mLastSmsCode;
    private Map<String, String> mDeviceInfo;
    private JSONObject mPreferences;

    /** A handset: its number, once verified, and the token it authenticates with. */
    private static class Device {
        String mId;
        String mMsisdn;
        String mToken;
        String mPendingMsisdn;
        String mPendingCode;
        Map<String, String> mInfo = new HashMap<>();
    }

    /** A user, by verified number: credits, history, rewards, referral and preferences. */
    private static class Account {
        String mMsisdn;
        String mCode;
        Account mReferrer;
        int mCredits;
        List<JSONObject> mEvents = new ArrayList<>();
        List<Map<String, String>> mPushes = new ArrayList<>();
        JSONObject mPreferences = new JSONObject();
        boolean[] mDailyConsumed;
        long mDailyAvailableAt;
        List<Loyalty> mLoyalty;
    }

    /** One loyalty (retention) app of a user: its click id and which reward days are claimed. */
    private static class Loyalty {
        String mClickId;
        JSONObject mApp;
        boolean[] mConsumed;
        long[] mConsumedAt;
        long mAvailableAt;
    }

    /** A click on an offer: whether the offer still tracked installs, the reported URL. */
    private static class Click {
        JSONObject mOffer;
        boolean mTracked;
        String mReportedUrl;
    }

    private static class Reply {
        int mStatus;
        String mType = "application/json; charset=utf-8";
        byte[] mBody = new byte[0];
        String mLocation;
    }

    private StubServer() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            throw new IOException("stubserver/catalogue.json is not on the classpath");
        }
        try {
            mCatalogue = new JSONObject(new String(readAll(in), UTF8));
            mInterval = mCatalogue.getLong("reward_interval_hours") * 3600000L;
        } catch (JSONException e) {
            throw new IOException("catalogue.json: " + e.getMessage());
        } finally {
            in.close();
        }
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mServer.createContext("/", server);
        server.mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StubServer listening at " + server.getBaseUrl()
                + " (run the app with -Dtopitup.server=" + server.getBaseUrl() + ")");
        Thread.currentThread().join();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // --- What tests read ---

    /** Credits of the user behind a device id or a verified number; -1 when there is none. */
    public synchronized int getCredits(String deviceIdOrMsisdn) {
        Account account = findAccount(deviceIdOrMsisdn);
        return account == null ? -1 : account.mCredits;
    }

    public synchronized String getLastSmsCode() {
        return mLastSmsCode;
    }

    /** The fields of the last device info PUT, under the names the app sent them. */
    public synchronized Map<String, String> getDeviceInfo() {
        return mDeviceInfo == null ? null : new HashMap<>(mDeviceInfo);
    }

    /** The body of the last preferences POST. */
    public synchronized JSONObject getPreferences() {
        try {
            return mPreferences == null ? null : new JSONObject(mPreferences.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Every request so far as "METHOD /host/path" (slashes collapsed, no query). */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** The push messages the server would have sent to a user, as the GCM extras the app reads. */
    public synchronized List<Map<String, String>> getPushes(String deviceIdOrMsisdn) {
        Account account = findAccount(deviceIdOrMsisdn);
        return account == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(account.mPushes);
    }

    /** The market URL the app reported for a click, or null. */
    public synchronized String getReportedUrl(String clickId) {
        Click click = mClicks.get(clickId);
        return click == null ? null : click.mReportedUrl;
    }

    /** Registers and verifies a device as the SMS flow does; returns its token. */
    public synchronized String register(String deviceId, String msisdn) {
        Device device = device(deviceId);
        device.mPendingMsisdn = msisdn;
        return verify(device);
    }

    // --- HTTP ---

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String route = slash < 0 ? "/" : path.substring(slash);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            String text = new String(raw, UTF8).trim();
            String method = exchange.getRequestMethod();
            synchronized (this) {
                mRequests.add(method + " " + path);
                try {
                    JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                    reply = route(exchange, host, method, route, query, body);
                } catch (JSONException e) {
                    reply = error(400, "bad request: " + e.getMessage());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        if (reply.mLocation != null) {
            exchange.getResponseHeaders().set("Location", reply.mLocation);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mType);
        exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length == 0 ? -1 : reply.mBody.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.mBody);
        out.close();
    }

    private Reply route(HttpExchange exchange, String host, String method, String route,
                        Map<String, String> query, JSONObject body) throws JSONException {
        String key = method + " " + route;
        if (BACKEND_HOSTS.contains(host)) {
            switch (key) {
                case "POST /auth/local/device":
                    return authenticate(body);
                case "POST /validate/sms":
                    return requestSms(body);
                case "POST /validate/by/sms":
                    return validateSms(body);
                case "POST /validate/flashcall":
                    // No phone line here: a flash call cannot be placed.
                    return error(503, "flash calls are not available");
                case "POST /validate/by/flashcall":
                    return error(404, "no flash call was placed for this device");
            }
            Device device = authorized(exchange, null);
            if (device == null) {
                return error(401, "invalid token");
            }
            Account account = mAccounts.get(device.mMsisdn);
            switch (key) {
                case "PUT /api/devices":
                    return updateDevice(device, body);
                case "GET /api/credits":
                    return ok(new JSONObject().put("credits", account.mCredits));
                case "GET /api/status":
                    return userStatus(account);
                case "POST /api/topup":
                    return topup(account, body);
                case "GET /api/topup/countries":
                    return topupCountries();
                case "GET /api/history":
                    return history(account, query.get("since"));
                case "GET /api/daily-rewards":
                    return dailyRewards(account);
                case "POST /api/daily-rewards":
                    return claimDailyReward(account);
                case "GET /api/referrer":
                    return ok(new JSONObject().put("referrer", account.mCode));
                case "GET /api/referrals":
                    return participants(account);
                case "POST /api/referrals":
                    return joinReferrer(account, body.optString("referrer", ""));
                case "GET /api/preferences":
                    return ok(account.mPreferences);
                case "POST /api/preferences":
                    return savePreferences(account, body);
                case "POST /api/coinup":
                    return redeem(account, body);
                case "GET /api/cpa":
                    System.out.println("[StubServer] CPA install reported for " + account.mMsisdn + ": " + query.get("sid"));
                    return ok(new JSONObject());
            }
            if (method.equals("GET") && route.startsWith("/api/topup/")) {
                return topupOffers(route.substring("/api/topup/".length()));
            }
        } else if (ADS_HOSTS.contains(host)) {
            String[] parts = route.substring(1).split("/");
            if (parts.length >= 3 && parts[0].equals("campaigns")) {
                String id = parts.length > 3 ? parts[3] : null;
                if (parts[2].equals("redirect") && id != null && method.equals("GET")) {
                    return redirectToStore(id);
                }
                Device device = authorized(exchange, null);
                if (device == null) {
                    return error(401, "invalid token");
                }
                Account account = mAccounts.get(device.mMsisdn);
                switch (method + " " + parts[2] + (id == null ? "" : " id")) {
                    case "GET offers":
                        return offers();
                    case "GET offers id":
                        return click(id);
                    case "PUT click id":
                        return reportClick(id, body.optString("url", ""));
                    case "GET retentions":
                        return retentions(account);
                    case "GET retentions id":
                        return claimRetention(account, id);
                }
            } else if (parts[0].equals("logos") && method.equals("GET")) {
                Reply reply = new Reply();
                reply.mStatus = 200;
                reply.mType = "image/png";
                reply.mBody = LOGO_PNG;
                return reply;
            }
        } else if (STORE_HOST.equals(host)) {
            Device device = authorized(exchange, query.get("token"));
            if (device == null) {
                return error(401, "invalid token");
            }
            Account account = mAccounts.get(device.mMsisdn);
            switch (key) {
                case "GET /api/status":
                    return storeStatus(query.get("app"), device.mToken);
                case "POST /api/pay/googleplay":
                    return verifyPurchase(account, exchange.getRequestHeaders().getFirst("signature"), body);
            }
        }
        return error(404, "no such endpoint: " + method + " /" + host + route);
    }

    // --- Registration ---

    private Reply authenticate(JSONObject body) throws JSONException {
        Device device = mDevices.get(body.optString("device_id", ""));
        String msisdn = body.optString("msisdn", "");
        if (device == null || device.mToken == null || (!msisdn.isEmpty() && !msisdn.equals(device.mMsisdn))) {
            return error(401, "device not verified");
        }
        return ok(new JSONObject().put("token", device.mToken));
    }

    private Reply requestSms(JSONObject body) throws JSONException {
        String msisdn = body.optString("msisdn", "");
        if (body.optString("device_id", "").isEmpty() || msisdn.isEmpty()) {
            return error(400, "device_id and msisdn are required");
        }
        Device device = device(body.getString("device_id"));
        device.mPendingMsisdn = msisdn;
        // A random four-digit code, zero-padded (e.g. 42 becomes "0042"), that is only printed and
        // stored here, never sent as an SMS.
        device.mPendingCode = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
        mLastSmsCode = device.mPendingCode;
        System.out.println("[StubServer] SMS to " + msisdn + ": your code is " + device.mPendingCode);
        return ok(new JSONObject());
    }

    private Reply validateSms(JSONObject body) throws JSONException {
        Device device = mDevices.get(body.optString("device_id", ""));
        if (device == null || device.mPendingCode == null) {
            return error(404, "no code was sent to this device");
        }
        String msisdn = body.optString("msisdn", device.mPendingMsisdn);
        if (!msisdn.equals(device.mPendingMsisdn) || !device.mPendingCode.equals(body.optString("code", ""))) {
            return error(403, "wrong code");
        }
        return ok(new JSONObject().put("token", verify(device)));
    }

    private String verify(Device device) {
        if (device.mToken != null) {
            mDevicesByToken.remove(device.mToken);
        }
        device.mMsisdn = device.mPendingMsisdn;
        device.mPendingMsisdn = null;
        device.mPendingCode = null;
        device.mToken = UUID.randomUUID().toString();
        mDevicesByToken.put(device.mToken, device);
        if (!mAccounts.containsKey(device.mMsisdn)) {
            createAccount(device.mMsisdn);
        }
        return device.mToken;
    }

    private void createAccount(String msisdn) {
        Account account = new Account();
        account.mMsisdn = msisdn;
        account.mCode = Integer.toHexString(0x10000000 + mRandom.nextInt(0x70000000));
        account.mDailyConsumed = new boolean[mCatalogue.optJSONArray("daily_rewards").length()];
        account.mDailyAvailableAt = System.currentTimeMillis();
        try {
            account.mPreferences.put("people1", 0).put("people2", 0).put("people3", 0)
                    .put("credits1", 0).put("credits2", 0).put("credits3", 0)
                    .put("notifications", true).put("daily_notifications", false);
            int bonus = mCatalogue.getInt("registration_credits");
            account.mCredits = bonus;
            addEvent(account, "registration", bonus);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mAccounts.put(msisdn, account);
    }

    private Reply updateDevice(Device device, JSONObject body) throws JSONException {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            device.mInfo.put(name, body.getString(name));
        }
        mDeviceInfo = new HashMap<>(device.mInfo);
        return ok(new JSONObject());
    }

    // --- Credits, top-ups, redeem, history ---

    private Reply userStatus(Account account) throws JSONException {
        JSONObject redeem = mCatalogue.getJSONObject("redeem");
        return ok(new JSONObject().put("credits", account.mCredits)
                .put("conversion_rate", redeem.getDouble("conversion_rate"))
                .put("rate", redeem.getDouble("rate"))
                .put("min", redeem.getInt("min"))
                .put("max", redeem.getInt("max")));
    }

    private Reply topupCountries() throws JSONException {
        JSONArray topups = mCatalogue.getJSONArray("topups");
        Set<String> countries = new HashSet<>();
        JSONArray result = new JSONArray();
        for (int i = 0; i < topups.length(); i++) {
            if (countries.add(topups.getJSONObject(i).getString("country_code"))) {
                result.put(topups.getJSONObject(i).getString("country_code"));
            }
        }
        return ok(new JSONObject().put("countries", result));
    }

    private Reply topupOffers(String countryCode) throws JSONException {
        JSONArray topups = mCatalogue.getJSONArray("topups");
        JSONArray result = new JSONArray();
        for (int i = 0; i < topups.length(); i++) {
            JSONObject topup = topups.getJSONObject(i);
            if (topup.getString("country_code").equalsIgnoreCase(countryCode)) {
                result.put(new JSONObject().put("id", topup.getString("id"))
                        .put("carrier", topup.getString("carrier"))
                        .put("country_code", topup.getString("country_code"))
                        .put("value", topup.getString("value"))
                        .put("currency", topup.getString("currency"))
                        .put("credits", topup.getInt("credits")));
            }
        }
        if (result.length() == 0) {
            return error(404, "no top-ups for country " + countryCode);
        }
        return ok(new JSONObject().put("topups", result));
    }

    private Reply topup(Account account, JSONObject body) throws JSONException {
        JSONObject topup = findById(mCatalogue.getJSONArray("topups"), "id", body.optString("topup_id", ""));
        String msisdn = body.optString("msisdn", "");
        if (topup == null) {
            return error(404, "unknown top-up");
        }
        if (msisdn.isEmpty()) {
            return error(400, "msisdn is required");
        }
        int credits = topup.getInt("credits");
        if (account.mCredits < credits) {
            return error(403, "not enough credits");
        }
        boolean failed = topup.optBoolean("out_of_service");
        if (!failed) {
            account.mCredits -= credits;
        }
        String status = failed ? "fail" : "success";
        JSONObject event = addEvent(account, "topup", credits).put("status", status)
                .put("value", topup.getString("value")).put("currency", topup.getString("currency"))
                .put("msisdn", msisdn).put("country_code", topup.getString("country_code"))
                .put("carrier", topup.getString("carrier"));
        push(account, "type", "topup", "status", status, "value", topup.getString("value"),
                "currency", topup.getString("currency"), "msisdn", msisdn);
        if (failed) {
            return error(500, topup.getString("carrier") + " top-ups are out of service");
        }
        return ok(new JSONObject().put("id", event.getString("id")).put("credits", account.mCredits));
    }

    private Reply redeem(Account account, JSONObject body) throws JSONException {
        JSONObject redeem = mCatalogue.getJSONObject("redeem");
        int credits = body.optInt("credits", 0);
        String address = body.optString("address", "");
        if (address.isEmpty() || credits < redeem.getInt("min") || credits > redeem.getInt("max")) {
            return error(400, "address required and credits between " + redeem.getInt("min") + " and " + redeem.getInt("max"));
        }
        if (account.mCredits < credits) {
            return error(403, "not enough credits");
        }
        account.mCredits -= credits;
        addEvent(account, "coinup", credits).put("address", address);
        push(account, "type", "coinup", "status", "success",
                "value", String.format(Locale.US, "%.2f", credits * redeem.getDouble("conversion_rate")),
                "currency", redeem.getString("currency"), "address", address);
        return ok(new JSONObject().put("credits", account.mCredits));
    }

    private Reply history(Account account, String since) throws JSONException {
        long from = since == null ? Long.MIN_VALUE : parseDate(since);
        JSONArray events = new JSONArray();
        for (JSONObject event : account.mEvents) {
            if (parseDate(event.getString("date")) >= from) {
                events.put(event);
            }
        }
        return ok(new JSONObject().put("events", events));
    }

    // --- Daily rewards, loyalty, referrals, preferences ---

    private void renewDailyRewards(Account account) {
        for (boolean consumed : account.mDailyConsumed) {
            if (!consumed) {
                return;
            }
        }
        if (System.currentTimeMillis() >= account.mDailyAvailableAt) {
            Arrays.fill(account.mDailyConsumed, false);
        }
    }

    private Reply dailyRewards(Account account) throws JSONException {
        renewDailyRewards(account);
        JSONArray credits = mCatalogue.getJSONArray("daily_rewards");
        JSONArray rewards = new JSONArray();
        for (int i = 0; i < account.mDailyConsumed.length; i++) {
            rewards.put(new JSONObject().put("credits", String.valueOf(credits.getInt(i)))
                    .put("consumed", account.mDailyConsumed[i]));
        }
        return ok(new JSONObject().put("daily_rewards", rewards).put("available_at", account.mDailyAvailableAt));
    }

    private Reply claimDailyReward(Account account) throws JSONException {
        renewDailyRewards(account);
        long now = System.currentTimeMillis();
        for (int i = 0; i < account.mDailyConsumed.length; i++) {
            if (!account.mDailyConsumed[i]) {
                if (now < account.mDailyAvailableAt) {
                    break;
                }
                int credits = mCatalogue.getJSONArray("daily_rewards").getInt(i);
                account.mDailyConsumed[i] = true;
                account.mDailyAvailableAt = now + mInterval;
                account.mCredits += credits;
                addEvent(account, "daily", credits);
                push(account, "type", "daily_reward", "credits", String.valueOf(credits));
                return ok(new JSONObject().put("credits", account.mCredits));
            }
        }
        return error(403, "no daily reward available before " + formatDate(account.mDailyAvailableAt));
    }

    private List<Loyalty> loyalty(Account account) throws JSONException {
        if (account.mLoyalty == null) {
            account.mLoyalty = new ArrayList<>();
            JSONArray apps = mCatalogue.getJSONArray("retentions");
            for (int i = 0; i < apps.length(); i++) {
                Loyalty loyalty = new Loyalty();
                loyalty.mClickId = UUID.randomUUID().toString();
                loyalty.mApp = apps.getJSONObject(i);
                loyalty.mConsumed = new boolean[loyalty.mApp.getJSONArray("rewards").length()];
                loyalty.mConsumedAt = new long[loyalty.mConsumed.length];
                loyalty.mAvailableAt = System.currentTimeMillis();
                account.mLoyalty.add(loyalty);
            }
        }
        return account.mLoyalty;
    }

    private Reply retentions(Account account) throws JSONException {
        JSONArray result = new JSONArray();
        for (Loyalty loyalty : loyalty(account)) {
            JSONArray credits = loyalty.mApp.getJSONArray("rewards");
            JSONArray rewards = new JSONArray();
            int pending = 0;
            for (int j = 0; j < loyalty.mConsumed.length; j++) {
                long date = loyalty.mConsumed[j] ? loyalty.mConsumedAt[j] : loyalty.mAvailableAt + mInterval * pending++;
                rewards.put(new JSONObject().put("credits", credits.getInt(j))
                        .put("consumed", loyalty.mConsumed[j]).put("available_at", formatDate(date)));
            }
            result.put(new JSONObject().put("pkg_id", loyalty.mApp.getString("pkg_id"))
                    .put("click_id", loyalty.mClickId).put("title", loyalty.mApp.getString("title"))
                    .put("minimob_id", loyalty.mApp.getString("minimob_id"))
                    .put("available_at", pending == 0 ? -1 : loyalty.mAvailableAt).put("rewards", rewards));
        }
        return ok(new JSONObject().put("retentions", result));
    }

    private Reply claimRetention(Account account, String clickId) throws JSONException {
        for (Loyalty loyalty : loyalty(account)) {
            if (!loyalty.mClickId.equals(clickId)) {
                continue;
            }
            long now = System.currentTimeMillis();
            for (int j = 0; j < loyalty.mConsumed.length; j++) {
                if (!loyalty.mConsumed[j]) {
                    if (now < loyalty.mAvailableAt) {
                        return error(403, "next loyalty reward from " + formatDate(loyalty.mAvailableAt));
                    }
                    int credits = loyalty.mApp.getJSONArray("rewards").getInt(j);
                    loyalty.mConsumed[j] = true;
                    loyalty.mConsumedAt[j] = now;
                    loyalty.mAvailableAt = now + mInterval;
                    account.mCredits += credits;
                    addEvent(account, "loyalty", credits).put("name", loyalty.mApp.getString("title"));
                    return ok(new JSONObject().put("credits", account.mCredits));
                }
            }
            return error(409, "every loyalty reward of this app is claimed");
        }
        return error(404, "unknown click id");
    }

    private Reply participants(Account account) throws JSONException {
        int[] levels = new int[3];
        for (Account other : mAccounts.values()) {
            Account ancestor = other.mReferrer;
            for (int depth = 0; depth < levels.length && ancestor != null; depth++) {
                if (ancestor == account) {
                    levels[depth]++;
                }
                ancestor = ancestor.mReferrer;
            }
        }
        return ok(new JSONObject().put("participants", new JSONArray().put(levels[0]).put(levels[1]).put(levels[2])));
    }

    private Reply joinReferrer(Account account, String referrer) throws JSONException {
        for (String prefix : REFERRER_PREFIXES) {
            if (referrer.startsWith(prefix)) {
                referrer = referrer.substring(prefix.length());
            }
        }
        Account inviter = null;
        for (Account other : mAccounts.values()) {
            if (other.mCode.equals(referrer)) {
                inviter = other;
            }
        }
        if (inviter == null) {
            return error(404, "unknown referrer");
        }
        if (inviter == account) {
            return error(400, "a user cannot refer himself");
        }
        if (account.mReferrer != null) {
            return error(409, "already referred");
        }
        account.mReferrer = inviter;
        JSONArray bonus = mCatalogue.getJSONArray("referral_credits");
        for (int depth = 1; depth <= bonus.length() && inviter != null; depth++) {
            int credits = bonus.getInt(depth - 1);
            inviter.mCredits += credits;
            addEvent(inviter, "referral", credits);
            JSONObject prefs = inviter.mPreferences;
            prefs.put("people" + depth, prefs.optInt("people" + depth) + 1);
            prefs.put("credits" + depth, prefs.optInt("credits" + depth) + credits);
            push(inviter, "type", "referral", "name", "referral", "credits", String.valueOf(credits),
                    "depth", String.valueOf(depth));
            inviter = inviter.mReferrer;
        }
        return ok(new JSONObject());
    }

    private Reply savePreferences(Account account, JSONObject body) throws JSONException {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            account.mPreferences.put(name, body.get(name));
        }
        mPreferences = new JSONObject(body.toString());
        return ok(new JSONObject());
    }

    // --- Offer wall ---

    private Reply offers() throws JSONException {
        return ok(new JSONObject().put("offers", mCatalogue.getJSONArray("offers")));
    }

    /** The offer's objective URL: records a click and sends the browser on towards the store. */
    private Reply click(String adId) throws JSONException {
        JSONObject offer = findById(mCatalogue.getJSONArray("offers"), "ad_id", adId);
        if (offer == null) {
            return error(404, "unknown offer");
        }
        Click click = new Click();
        click.mOffer = offer;
        click.mTracked = offer.getInt("left") > 0;
        String clickId = UUID.randomUUID().toString();
        mClicks.put(clickId, click);
        return redirect("http://ads.example/campaigns/topitapp/redirect/" + clickId + "?clickid=" + clickId);
    }

    private Reply redirectToStore(String clickId) throws JSONException {
        Click click = mClicks.get(clickId);
        if (click == null) {
            return error(404, "unknown click");
        }
        String url = "https://play.google.com/store/apps/details?id=" + click.mOffer.getString("pkg_id");
        if (click.mTracked) {
            url += "&referrer=" + encode("clickid=" + clickId);
        }
        return redirect(url);
    }

    private Reply reportClick(String clickId, String url) throws JSONException {
        Click click = mClicks.get(clickId);
        if (click == null) {
            return error(404, "unknown click");
        }
        click.mReportedUrl = url;
        return ok(new JSONObject());
    }

    // --- Store ---

    private JSONArray activeProducts() throws JSONException {
        JSONArray products = mCatalogue.getJSONArray("products");
        JSONArray result = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getBoolean("active")) {
                result.put(products.getJSONObject(i));
            }
        }
        return result;
    }

    private Reply storeStatus(String app, String token) throws JSONException {
        JSONObject googleplay = new JSONObject().put("products", activeProducts());
        return ok(new JSONObject().put("payment_methods", new JSONObject().put("googleplay", googleplay))
                .put("path", mCatalogue.getString("other_payments_path") + "?app=" + encode(String.valueOf(app))
                        + "&token=" + encode(token)));
    }

    private Reply verifyPurchase(Account account, String signature, JSONObject purchase) throws JSONException {
        if (signature == null || signature.isEmpty()) {
            return error(400, "signature header is required");
        }
        JSONObject product = findById(activeProducts(), "sku", purchase.optString("productId", ""));
        String order = purchase.optString("orderId", purchase.optString("purchaseToken", ""));
        if (product == null) {
            return error(404, "unknown product");
        }
        if (order.isEmpty() || purchase.optInt("purchaseState", 0) != 0) {
            return error(400, "not a completed purchase");
        }
        if (!mPaidOrders.add(order)) {
            return error(409, "purchase already credited");
        }
        int credits = product.getInt("credits");
        account.mCredits += credits;
        addEvent(account, "payment", credits).put("sku", product.getString("sku"));
        push(account, "type", "payment", "credits", String.valueOf(credits), "status", "success");
        return ok(new JSONObject().put("credits", account.mCredits));
    }

    // --- Helpers ---

    private Device authorized(HttpExchange exchange, String token) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && header != null && header.startsWith("Bearer ")) {
            token = header.substring("Bearer ".length()).trim();
        }
        return token == null ? null : mDevicesByToken.get(token);
    }

    private Device device(String deviceId) {
        Device device = mDevices.get(deviceId);
        if (device == null) {
            device = new Device();
            device.mId = deviceId;
            mDevices.put(deviceId, device);
        }
        return device;
    }

    private Account findAccount(String deviceIdOrMsisdn) {
        Device device = mDevices.get(deviceIdOrMsisdn);
        if (device != null && device.mMsisdn != null) {
            return mAccounts.get(device.mMsisdn);
        }
        return mAccounts.get(deviceIdOrMsisdn);
    }

    private JSONObject addEvent(Account account, String type, int credits) throws JSONException {
        JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type)
                .put("date", formatDate(System.currentTimeMillis())).put("credits", credits);
        account.mEvents.add(event);
        return event;
    }

    private void push(Account account, String... keysAndValues) {
        Map<String, String> message = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            message.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        account.mPushes.add(message);
    }

    private static JSONObject findById(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(field).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatDate(long millis) {
        return isoFormat().format(new Date(millis));
    }

    /** Reads JavaScript's ISO form, with or without milliseconds; anything else reads as 0. */
    private static long parseDate(String date) {
        try {
            return isoFormat().parse(date.length() == 20 ? date.replace("Z", ".000Z") : date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static Reply ok(JSONObject json) {
        Reply reply = new Reply();
        reply.mStatus = 200;
        reply.mBody = json.toString().getBytes(UTF8);
        return reply;
    }

    private static Reply error(int status, String message) {
        Reply reply = new Reply();
        reply.mStatus = status;
        reply.mBody = ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(UTF8);
        return reply;
    }

    private static Reply redirect(String url) {
        Reply reply = new Reply();
        reply.mStatus = 302;
        reply.mLocation = url;
        return reply;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** A square PNG of one colour, the placeholder answered for every offer logo. */
    private static byte[] makePng(int size, int rgb) {
        try {
            byte[] pixels = new byte[size * (1 + size * 3)];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int at = y * (1 + size * 3) + 1 + x * 3;
                    pixels[at] = (byte) (rgb >> 16);
                    pixels[at + 1] = (byte) (rgb >> 8);
                    pixels[at + 2] = (byte) rgb;
                }
            }
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
            deflater.write(pixels);
            deflater.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(size);
            ihdr.writeInt(size);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            writeChunk(png, "IHDR", header.toByteArray());
            writeChunk(png, "IDAT", compressed.toByteArray());
            writeChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
