/*
 * Wraps one shared AsyncHttpClient for the app's server calls. Each post method first runs
 * startSession, which either logs in with a "us" request or, when already logged in, answers at
 * once with a synthetic ok reply. That reply's onSuccess builds the common fields from
 * newBaseParams and posts to a short path. Shared static state is the lazily made client, the
 * ready flag set by handleLogin and the inFlight list, which lets only one request per path run at
 * a time. Photo upload chains three requests: the session, a "fo" request that returns an upload
 * address, then the JPEG itself.
 */
package com.minetro.fofo;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Static helpers that post JSON form requests. A callback gets onSuccess only when the reply's
 * "eR" status is 9; anything else goes to onError. Failures before dispatch call back at once,
 * on the caller's thread.
 */
public class ServerApi {
    static AsyncHttpClient httpClient;
    /**
     * Set true by handleLogin once a user key is stored; while false, sendRequest refuses any
     * request made with checkReady.
     */
    static boolean ready;
    /**
     * Paths of requests still awaiting a reply; every access is synchronized on the list itself.
     */
    static List<String> inFlight = new ArrayList<String>();

    interface Callback {
        void onSuccess(String url, int requestCode, JsonWrapper json);

        void onError(String url, int requestCode, int error);
    }

    /**
     * Builds a reply whose status is 9 so handleResponse passes it to onSuccess; startSession uses
     * it to skip the login once ready.
     */
    static JsonWrapper newOkParams() {
        JsonWrapper params = new JsonWrapper();
        try {
            params.put("eR", 9);
        } catch (Exception ignored) {
        }

        return params;
    }

    /**
     * The inner finalCallback receives the "fo" reply, reads the upload address from its "uU"
     * field and posts the image there with the album, the settings and "fI" set to 1. An error at
     * any of the three steps reaches the caller's onError.
     */
    static void uploadPhoto(final Bitmap image, final String album, final Callback callback) {
        final Callback finalCallback = new Callback() {
            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                JsonWrapper baseParams = newBaseParams();
                if (album != null) baseParams.put("rO", album);

                addSettings(baseParams);
                baseParams.put("fI", 1);

                String uploadUrl = json.getString("uU");
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                // The bitmap is compressed to JPEG at quality 90 in memory and handed to
                // sendRequest as a stream.
                image.compress(Bitmap.CompressFormat.JPEG, 90, imageStream);
                byte[] byteArray = imageStream.toByteArray();
                ByteArrayInputStream reader = new ByteArrayInputStream(byteArray);
                // checkReady is false, so the upload skips the login check; the request code is
                // the 0 that the "fo" post was sent with.
                sendRequest(uploadUrl, requestCode, baseParams, reader, callback, false);
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                notifyError(callback, url, requestCode, error);
            }
        };
        startSession(new Callback() {
            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                JsonWrapper baseParams = newBaseParams();
                if (album != null) baseParams.put("rO", album);

                post("fo", 0, baseParams, finalCallback);
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                notifyError(callback, url, requestCode, error);
            }
        });
    }

    /**
     * Requires ff_sBY to be nonzero, ff_gcm to be stored and ff_gcmv to equal the current version
     * code; otherwise the callback gets error 34 at once under path "us".
     */
    static void startSession(final Callback callback) {
        // Not all required info is ready
        if (AppUtils.getIntPref("ff_sBY") == 0 || AppUtils.getStringPref("ff_gcm") == null || AppUtils.getIntPref("ff_gcmv") != AppUtils.getVersionCode()) {
            notifyError(callback, "us", 0, 34);
            return;
        }

        // Not logged in
        if (!isReady()) {
            // The login passes checkReady false, since ready is false on this path, and hands its
            // reply to handleLogin.
            sendRequest("us", 0, newBaseParams(), null, new Callback() {
                @Override
                public void onError(String url, int requestCode, int error) {
                    notifyError(callback, url, requestCode, error);
                }

                @Override
                public void onSuccess(String url, int requestCode, JsonWrapper json) {
                    handleLogin(url, requestCode, json, callback);
                }
            }, false);
            return;
        }

        handleResponse(callback, "us", 0, newOkParams());
    }

    static void postReviewRequest(Map<String, Object> room, Callback callback) {
        postCommand(room, "a", false, callback);
    }

    /**
     * Puts the room's key in "rO" and the command letter in "cM". Settings are added only
     * when asked: "s" adds them, "a", "d" and "r" do not.
     */
    static void postCommand(final Map<String, Object> room, final String cm, final boolean addSettings, final Callback callback) {
        startSession(new Callback() {
            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                JsonWrapper baseParams = newBaseParams();
                baseParams.put("rO", FotoManager.getRoomKey(room));
                baseParams.put("cM", cm);
                if (addSettings) addSettings(baseParams);

                post("cm", 0, baseParams, callback);
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                notifyError(callback, url, requestCode, error);
            }
        });
    }

    static void postRoom(final Map<String, Object> room, final Map<String, Object> roomData,
                          final Callback callback) {
        startSession(new Callback() {
            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                JsonWrapper baseParams = newBaseParams();
                baseParams.put("rO", FotoManager.getRoomKey(room));
                baseParams.put("dRU", FotoManager.getRoomTime(roomData));

                post("ro", 0, baseParams, callback);
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                notifyError(callback, url, requestCode, error);
            }
        });
    }

    static boolean isSuccess(JsonWrapper json) {
        return getStatusCode(json) == 9;
    }

    /**
     * A non-null reply without a readable "eR" yields 0, so handleResponse sends it to onError
     * with code 0; a null reply is caught there first and gets 34.
     */
    static int getStatusCode(JsonWrapper json) {
        if (json instanceof JsonWrapper) {
            try {
                return json.getInt("eR");
            } catch (Exception ignored) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Every request body starts with "pV" set to 2 and the stored user and license keys.
     */
    static JsonWrapper newBaseParams() {
        JsonWrapper baseParams = new JsonWrapper();
        try {
            baseParams.put("pV", 2);
            baseParams.put("uK", FotoManager.getUserKey());
            baseParams.put("lK", FotoManager.getLicenseKey());
        } catch (Exception ignored) {
        }

        return baseParams;
    }

    static void postReset(final Callback callback) {
        startSession(new Callback() {
            @Override
            public void onError(String url, int requestCode, int error) {
                notifyError(callback, url, requestCode, error);
            }

            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                JsonWrapper baseParams = newBaseParams();
                baseParams.put("cM", "x");

                post("cm", 0, baseParams, callback);
            }
        });
    }

    /**
     * Always returns false, so sendRequest can return its result directly as a failure.
     */
    static boolean notifyError(Callback callback, String url, int requestCode, int error) {
        if (callback != null) callback.onError(url, requestCode, error);
        return false;
    }

    /**
     * With no callback it only reports whether the status is 9; the device-info post in
     * handleLogin takes this path.
     */
    static boolean handleResponse(Callback callback, String url, int requestCode, JsonWrapper json) {
        if (callback == null) return isSuccess(json);

        if (json == null) {
            callback.onError(url, requestCode, 34);
        } else {
            int code = getStatusCode(json);
            if (code == 9) {
                callback.onSuccess(url, requestCode, json);
                return true;
            }
            callback.onError(url, requestCode, code);
        }

        return false;
    }

    static void markDone(String url) {
        synchronized (inFlight) {
            inFlight.remove(url);
        }
    }

    /**
     * The check and the add happen under one lock, so of two racing calls for a path exactly one
     * proceeds. The key is the path alone: a "cm" delete and a "cm" report sent together leave the
     * second failing with 36 until the first reply arrives.
     */
    static boolean markInFlight(String url) {
        synchronized (inFlight) {
            boolean busy = inFlight.contains(url);
            if (!busy) inFlight.add(url);
            return busy;
        }
    }

    /**
     * Each optional field is read in its own try, so a missing license key or limit skips only
     * that field, not the login.
     */
    static void handleLogin(String url, int requestCode, JsonWrapper json, final Callback callback) {
        if (isSuccess(json)) {
            try {
                String key = json.getString("uK");
                // A key of 4 characters or fewer is not stored, ready stays false and the login
                // fails with 34.
                if (key != null && key.length() > 4) {
                    AppUtils.setStringPref("ff_uk", key);

                    try {
                        String lKey = json.getString("lK");
                        if (lKey != null && lKey.length() > 4) AppUtils.setStringPref("ff_lk", lKey);
                    } catch (Exception ignored) {
                    }

                    try {
                        Long dataLimit = json.getLong("dAL");
                        if (dataLimit != null) AppUtils.setLongPref("ff_dAL", dataLimit);
                    } catch (Exception ignored) {
                    }

                    try {
                        Long deleteLimit = json.getLong("dLL");
                        if (deleteLimit != null) AppUtils.setLongPref("ff_dLL", deleteLimit);
                    } catch (Exception ignored) {
                    }

                    // ready must be set before the device-info post, since post checks it and
                    // would otherwise fail with 35.
                    ready = true;

                    // Send device info only when it has changed
                    try {
                        JsonWrapper params = newBaseParams();
                        params.put("dN", "Android");
                        params.put("dM", Build.MANUFACTURER + "/" + Build.MODEL);
                        params.put("dV", "A" + Build.VERSION.RELEASE);
                        params.put("dT", AppUtils.getStringPref("ff_gcm"));
                        params.put("pS", "true");
                        params.put("pA", "true");
                        params.put("pB", "true");
                        params.put("aN", "fofo");
                        params.put("aV", "A" + AppUtils.getVersionName());

                        // The hash covers every field, including the keys and the stored ff_gcm
                        // value, so a change in any of them sends "dv" again; the post has no
                        // callback, so its result is not reported.
                        long hash = AppUtils.hashString(params.flatten());
                        long previousHash = AppUtils.getLongPref("ff_dh");
                        if (previousHash != hash) {
                            AppUtils.setLongPref("ff_dh", hash);
                            post("dv", 0, params, null);
                        }
                    } catch (Exception ignored) {
                    }

                    // The login reply, whose status is 9 here, goes to the caller as the session's
                    // success.
                    handleResponse(callback, url, requestCode, json);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        notifyError(callback, url, requestCode, 34);
    }

    static boolean isReady() {
        return ready;
    }

    static void postDelete(Map<String, Object> room, Callback callback) {
        postCommand(room, "d", false, callback);
    }

    static void postRoomList(final Callback callback) {
        startSession(new Callback() {
            @Override
            public void onError(String url, int requestCode, int error) {
                notifyError(callback, url, requestCode, error);
            }

            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                JsonWrapper baseParams = newBaseParams();
                baseParams.put("dRU", FotoManager.getLatestStamp());

                post("ga", 0, baseParams, callback);
            }
        });
    }

    static void postReport(Map<String, Object> room, Callback callback) {
        postCommand(room, "r", false, callback);
    }

    /**
     * Returns false if any put throws, and the fields put before it stay in params.
     */
    static boolean addSettings(JsonWrapper params) {
        try {
            params.put("sG", AppUtils.getIntPref("ff_sG") == 1);
            params.put("sBY", AppUtils.getIntPref("ff_sBY"));

            params.put("sMBY", AppUtils.getIntPref("ff_sMBY"));
            params.put("sXBY", AppUtils.getIntPref("ff_sXBY"));

            // sBO and sGO are never both false: with neither pref at 1 both are sent true, with
            // only ff_sBO at 1 sBO is true and sGO false, and the reverse for ff_sGO.
            params.put("sBO", AppUtils.getIntPref("ff_sBO") == 1 || AppUtils.getIntPref("ff_sGO") != 1);
            params.put("sGO", AppUtils.getIntPref("ff_sGO") == 1 || AppUtils.getIntPref("ff_sBO") != 1);
            params.put("sLT", AppUtils.getFloatPref("ff_sLT"));
            params.put("sLN", AppUtils.getFloatPref("ff_sLN"));
            params.put("sLO1", AppUtils.getStringPref("ff_lo1"));
            params.put("sLO2", AppUtils.getStringPref("ff_lo2"));
            params.put("sLO3", AppUtils.getStringPref("ff_lo3"));
            params.put("sA", AppUtils.getIntPref("ff_sA"));
            params.put("fO", FotoManager.isPremium());
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    static void postResend(Map<String, Object> room, Callback callback) {
        postCommand(room, "s", true, callback);
    }

    static boolean post(String request, int requestCode, JsonWrapper baseParams, Callback callback) {
        return sendRequest(request, requestCode, baseParams, null, callback, true);
    }

    /**
     * The checks run in order, login first when checkReady and then the per-path lock, so a
     * request refused with 35 never takes the lock. The JSON travels as form field "j" and any
     * image as multipart part "f".
     */
    static boolean sendRequest(final String urlPath, final int reqCode, JsonWrapper baseParams, InputStream imageData,
                               final Callback callback, boolean checkReady) {
        // Not logged in
        if (checkReady && !ready) return notifyError(callback, urlPath, reqCode, 35);

        if (markInFlight(urlPath)) {
            return notifyError(callback, urlPath, reqCode, 36);
        }

        RequestParams params = new RequestParams();
        if (baseParams != null) params.put("j", baseParams.toString());

        if (imageData != null) {
            try {
                params.put("f", imageData, "foto.a", "image/jpeg");
            } catch (Exception ignored) {
                return notifyError(callback, urlPath, reqCode, 34);
            }
        }

        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
            httpClient.setConnectTimeout(30 * 1000);
            httpClient.setResponseTimeout(30 * 1000);
        }

        String requestUrl;
        // Absolute addresses such as the "uU" upload address are used as given, apart from one
        // host rewrite; short paths are joined to the base address.
        if (urlPath.startsWith("http")) {
            if (urlPath.contains("dev:58880")) {
                requestUrl = urlPath.replace("dev:58880", "dev-server.example:58880");
            } else {
                requestUrl = urlPath;
            }
        } else {
            // The base address is a setting; runs and tests point it at a local server.
            requestUrl = System.getProperty("fofo.server", "https://api.example/ff/") + urlPath;
        }

        AppUtils.log(requestUrl);

        httpClient.post(requestUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] binaryData) {
                // The path is released before the callback runs, so the callback can send the same
                // path again without getting 36.
                markDone(urlPath);
                JsonWrapper json = null;
                // The body is decoded with the platform default charset and trimmed before
                // parsing.
                if (binaryData != null) json = new JsonWrapper(new String(binaryData).trim());
                handleResponse(callback, urlPath, reqCode, json);
                AppUtils.log("Comm-O " + urlPath + " " + json);
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] binaryData, Throwable error) {
                markDone(urlPath);
                // Any HTTP or network failure reaches the callback as error 34, whatever the
                // status code.
                notifyError(callback, urlPath, reqCode, 34);
                AppUtils.log("Comm-X " + urlPath + " " + reqCode);
            }
        });

        return true;
    }
}
