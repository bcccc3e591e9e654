/*
 * Finds a playable audio link for a song id on one of four platform keys and reports it through a
 * callback. getMusicUrl picks a per-platform method by the lowercased key. Each of those methods
 * starts a worker thread, reads Config.json and three key files through storageData, and sends
 * requests with the one shared OkHttpClient. Most remote APIs go through a quality ladder from
 * getQualitiesToTry. The ladder stops at the first 200 reply that holds a usable "url", moves to
 * the next tier after a 400, a 500 or any exception, and gives up on any other status. Apart from
 * the unsupported-platform case, callbacks run on that worker thread.
 */
package com.music.Tool;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls share only the fields below. Every lookup reads the config files again when it runs, so
 * edits to Config.json apply to the next call without rebuilding this object.
 */
public class MYAPI {

    /**
     * One client serves every request from every worker thread this instance starts. Its default
     * redirect following is what lets the nx branches read the final request URL as the audio
     * link.
     */
    private OkHttpClient okhttp = new OkHttpClient();
    /**
     * All config and key reads go through this helper. The config text is parsed as a JSONObject,
     * so a config that cannot be read or is not JSON fails the whole lookup in the outer catch of
     * each method.
     */
    ExternalCacheData storageData = new ExternalCacheData();
    CacheData cachedata = new CacheData();

    /**
     * Tiers run from highest to lowest, and a tier's index sets its rank in the fallback. For
     * example, "flac" sits at index 4, so a flac target can fall back only to flac, 320k and 128k.
     */
    private static final String[] QUALITY_ORDER_DESC = {"master", "atmos_plus", "atmos", "flac24bit", "flac", "320k", "128k"};
    /**
     * The order inside each list does not affect the fallback order, because getQualitiesToTry
     * walks QUALITY_ORDER_DESC instead. Each list's last entry is still used as the last-resort
     * tier.
     */
    private static final Map<String, List<String>> PLATFORM_QUALITIES = new HashMap<>();

    static {
        // This key has no atmos, atmos_plus or master tier, so a "master" target here starts its
        // ladder at flac24bit.
        PLATFORM_QUALITIES.put("kuwo", Arrays.asList("128k", "320k", "flac", "flac24bit"));
        PLATFORM_QUALITIES.put("wyy", Arrays.asList("128k", "320k", "flac", "flac24bit", "atmos", "master"));
        PLATFORM_QUALITIES.put("tx", Arrays.asList("128k", "320k", "flac", "flac24bit", "atmos", "atmos_plus", "master"));
        PLATFORM_QUALITIES.put("kg", Arrays.asList("128k", "320k", "flac", "flac24bit", "atmos", "master"));
    }

    /**
     * Returns the platform's supported tiers at or below the target, highest first. Example:
     * platform "kg" with target "atmos_plus" starts at index 1 and skips atmos_plus, which kg
     * lacks, giving [atmos, flac24bit, flac, 320k, 128k]. An unknown platform gets the fixed
     * one-item list ["320k"] no matter what the target is.
     */
    private List<String> getQualitiesToTry(String platform, String targetQuality) {
        List<String> supportedQualities = PLATFORM_QUALITIES.get(platform);
        if (supportedQualities == null) {
            return Arrays.asList("320k");
        }

        List<String> qualitiesToTry = new ArrayList<>();
        // The match is exact and case-sensitive, so "FLAC" or a null target finds no index.
        int targetIndex = Arrays.asList(QUALITY_ORDER_DESC).indexOf(targetQuality);
        
        // A target that is not recognised starts the ladder at the top, so every supported tier is
        // tried from highest down.
        if (targetIndex == -1) {
            targetIndex = 0;
        }

        for (int i = targetIndex; i < QUALITY_ORDER_DESC.length; i++) {
            String quality = QUALITY_ORDER_DESC[i];
            if (supportedQualities.contains(quality)) {
                qualitiesToTry.add(quality);
            }
        }

        // Each of the four lists includes 128k, the last tier in the order, so the loop above
        // always adds at least one entry for them. This branch applies only to a platform list
        // that lacks every tier at or below the target.
        if (qualitiesToTry.isEmpty()) {
            qualitiesToTry.add(supportedQualities.get(supportedQualities.size() - 1));
        }

        return qualitiesToTry;
    }

    /**
     * The platform key is lowercased only to choose the branch, so "KG" also reaches kg. A null
     * platform throws on the caller's thread before any callback runs. The callee gets the
     * unchanged platform string.
     */
    public void getMusicUrl(String platform,String quality1,String id,String cacheSign,Context context, MusicUrlCallback callback) {
        switch (platform.toLowerCase()) {
            case "kuwo":
                kuwo(platform,quality1,id,cacheSign,context, callback);
                break;
            case "wyy":
                wyy(platform,quality1,id,cacheSign,context, callback);
                break;
            case "tx":
                tx(platform,quality1,id,cacheSign,context, callback);
                break;
            case "kg":
                kg(platform,quality1,id,cacheSign,context, callback);
                break;
            // This failure is reported at once on the caller's thread, unlike every other result,
            // which arrives later on a worker thread.
            default:
                if (callback != null) {
                    callback.onFailure("不支持的平台: " + platform);
                }
                break;
        }
    }

    /**
     * Uses the config key "api", with "ikun" as the default. An empty id returns before any thread
     * starts and never calls the callback, so a caller waiting for a result hears nothing.
     */
    public void kuwo(String platform, String quality1, String id, String cacheSign, Context context, MusicUrlCallback callback) {
        if (id.isEmpty()) {
            return;
        }
        // call.execute blocks until the reply arrives, and Android does not allow network calls on
        // the main thread, so all the work runs on a new thread.
        new Thread(() -> {
            try {
                String config = storageData.load("Config", "Config.json");
                JSONObject cfg = new JSONObject(config);
                // "api" picks the remote service. "qualitys" sets the top of the fallback ladder.
                // "quality" is a single fixed tier, and the ikun, nx and cq branches read it
                // instead of the loop value.
                String api = cfg.optString("api", "ikun");
                String qualitys = cfg.optString("qualitys", "320k");
                String q = cfg.optString("quality", "320k");
                // All three keys are read on every call, even when the chosen branch uses none of
                // them.
                String xlmusicApiKey = storageData.load("KEYS", "XLMUSIC.txt");
                String lcmusicApiKey = storageData.load("KEYS", "LCMUSIC.txt");
                String ikmusicApiKey = storageData.load("KEYS", "IKMUSIC.txt");
                
                // Each pass tries one tier. A pass either returns after calling the callback, or
                // falls through to the next tier.
                List<String> qualitiesToTry = getQualitiesToTry("kuwo", qualitys);
                for (String quality : qualitiesToTry) {
                    try {
                        String url = "";
                        // A fresh builder for each pass keeps headers and a POST body from one
                        // attempt out of the next.
                        Request.Builder request = new Request.Builder();

                        // A GET that sends the tier in the query string and the key in a header.
                        if(api.equals("Xlmusic")){
                            url = "https://source.shiqianjiang.cn/api/music/url?source=kw&songId=" + id + "&quality=" + quality;
                            request.addHeader("X-API-Key", xlmusicApiKey);
                            request.addHeader("Content-Type", "application/json");
                            request.addHeader("User-Agent", "CeruMusic-Plugin/v1");
                        } else if(api.equals("ikun")){
                            JSONObject json = new JSONObject();
                            json.put("source", "kw");
                            json.put("musicId", id);
                            json.put("quality", q);
                            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                            request.post(body);
                            request.addHeader("Content-Type", "application/json");
                            request.addHeader("User-Agent", "lx-music-mobile/2.0.0");

                            url = "https://c.wwwweb.top/music/url";
                        } else if(api.equals("nx")) {
                            // Maps q to a level name: 128k gives standard and 320k gives exhigh.
                            // Any other value, flac24bit included, keeps lossless.
                            String level = "lossless";
                            if (q.equals("128k")) {
                                level = "standard";
                            } else if (q.equals("320k")) {
                                level = "exhigh";
                            } else if (q.equals("flac")) {
                                level = "lossless";
                            }
                            url = "http://music.nxinxz.com/kw.php?id=" + id + "&level=" + level + "&type=json";
                        } else if(api.equals("cq")) {
                            String level = "lossless";
                            if (q.equals("128k")) {
                                level = "standard";
                            } else if (q.equals("320k")) {
                                level = "exhigh";
                            } else if (q.equals("flac")) {
                                level = "lossless";
                            }
                            url = "https://musicapi.haitangw.net/music/kw.php?type=json&id=" + id + "&level=" + level;
                        } else if(api.equals("Lcmusic")) {
                            url = "https://source.shiqianjiang.cn/api/music/url?source=kw&songId=" + id + "&quality=" + quality;
                            request.addHeader("X-API-Key", lcmusicApiKey);
                        } else if(api.equals("Ikmusic")) {
                            JSONObject json = new JSONObject();
                            json.put("source", "kw");
                            json.put("musicId", id);
                            json.put("quality",quality);
                            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                            request.post(body);
                            request.addHeader("X-Api-Key", ikmusicApiKey);
                            request.addHeader("Content-Type", "application/json");
                            request.addHeader("User-Agent", "lx-music-mobile/2.0.0");

                            url = "https://c.wwwweb.top/music/url";
                        }

                        // If "api" matches no branch, url is still empty and OkHttp rejects it
                        // with an IllegalArgumentException. The inner catch then skips each tier
                        // in turn, and the lookup ends with "所有音质尝试失败".
                        request.url(url);
                        Call call = okhttp.newCall(request.build());
                        // A network IOException here goes to the inner catch, so the next tier is
                        // tried.
                        Response response = call.execute();

                        // string() reads the whole body and closes it, so the body can be read
                        // only once. The parse below uses this copy.
                        String responseBody = response.body().string();

                        // The parse runs before the status check. A reply that is not JSON, such
                        // as an HTML error page with a 403, throws and moves on to the next tier
                        // instead of ending with an HTTP error.
                        JSONObject json = new JSONObject(responseBody);
                        String musicUrl = "";
                        
                        // 处理nx和cq平台的嵌套URL格式
                        if (api.equals("nx")) {
                            // These two services nest the link under data.url. A missing data
                            // object gives the same "null" marker that a missing url gives.
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                musicUrl = data.optString("url", "null");
                            } else {
                                musicUrl = "null";
                            }
                        } else if (api.equals("cq")) {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                musicUrl = data.optString("url", "null");
                            } else {
                                musicUrl = "null";
                            }
                        } else {
                            // The literal "null" fallback lets one string test below reject a
                            // missing link.
                            musicUrl = json.optString("url", "null");
                        }

                        // Example: a 200 with a link succeeds and returns. A 200 without a link
                        // reaches the end of the pass and tries the next tier. A 400 or 500 also
                        // moves on. Any other code, such as 403, stops the whole lookup with
                        // "HTTP错误: 403".
                        int code = response.code();
                        if (code == 200) {
                            // Both the "null" marker and an empty string count as no link.
                            if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                                if (callback != null) {
                                    callback.onSuccess(musicUrl);
                                }
                                return;
                            }
                        } else if (code == 400 || code == 500) {
                            continue;
                        } else {
                            if (callback != null) {
                                callback.onFailure("HTTP错误: " + code);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // 当前音质失败，尝试下一个
                        continue;
                    }
                }
                
                // Reached only after every tier fell through without a success or a fatal status.
                if (callback != null) {
                    callback.onFailure("所有音质尝试失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }
        }).start();
    }


    /**
     * The same ladder as kuwo, but it uses config key "api2" with "ikun" as the default. There is
     * no empty-id check, so an empty id is still sent to the remote service.
     */
    public void wyy(String platform, String quality1, String id, String cacheSign, Context context, MusicUrlCallback callback) {
        new Thread(() -> {
            try {
                String config = storageData.load("Config", "Config.json");
                JSONObject cfg = new JSONObject(config);
                String api = cfg.optString("api2", "ikun");
                String qualitys = cfg.optString("qualitys", "320k");
                String q = cfg.optString("quality", "320k");
                
                String wyyXlmusicApiKey = storageData.load("KEYS", "XLMUSIC.txt");
                String wyyLcmusicApiKey = storageData.load("KEYS", "LCMUSIC.txt");
                String wyyIkmusicApiKey = storageData.load("KEYS", "IKMUSIC.txt");
                
                // The ladder comes from wyy's list, which adds atmos and master to the tiers kuwo
                // has.
                List<String> qualitiesToTry = getQualitiesToTry("wyy", qualitys);
                for (String quality : qualitiesToTry) {
                    try {
                        String url = "";
                        Request.Builder request = new Request.Builder();

                        // Xlmusic is the only branch that sets Content-Type and User-Agent itself
                        // without also sending a body. The other services are handled in the else
                        // block.
                        if(api.equals("Xlmusic")){
                            url = "https://source.shiqianjiang.cn/api/music/url?source=wy&songId=" + id + "&quality=" + quality;
                            request.addHeader("X-API-Key", wyyXlmusicApiKey);
                            request.addHeader("Content-Type", "application/json");
                            request.addHeader("User-Agent", "CeruMusic-Plugin/v1");
                        } else {
                            if(api.equals("ikun")){
                                JSONObject json = new JSONObject();
                                json.put("source", "wy");
                                json.put("musicId", id);
                                json.put("quality", q);
                                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                                request.post(body);
                                request.addHeader("Content-Type", "application/json");
                                request.addHeader("User-Agent", "lx-music-mobile/2.0.0");

                                url = "https://c.wwwweb.top/music/url";
                            } else if(api.equals("nx")) {
                                String level = "lossless";
                                if (q.equals("128k")) {
                                    level = "standard";
                                } else if (q.equals("320k")) {
                                    level = "exhigh";
                                } else if (q.equals("flac")) {
                                    level = "lossless";
                                }
                                url = "https://music.nxinxz.com/wy.php?id=" + id + "&level=" + level + "&type=json";
                            } else if(api.equals("lc")) {
                                if(!q.equals("128k") && !q.equals("320k") && !q.equals("flac")){
                                    q = "flac";
                                }
                                url = "https://source.shiqianjiang.cn/api/music/url?source=wy&songId=" + id + "&quality=" + q;
                            } else if(api.equals("Lcmusic")) {
                                url = "https://source.shiqianjiang.cn/api/music/url?source=wy&songId=" + id + "&quality=" + quality;
                                request.addHeader("X-API-Key", wyyLcmusicApiKey);
                            } else if(api.equals("Ikmusic")) {
                                JSONObject json = new JSONObject();
                                json.put("source", "wy");
                                json.put("musicId", id);
                                json.put("quality",quality);
                                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                                request.post(body);
                                request.addHeader("X-Api-Key", wyyIkmusicApiKey);
                                request.addHeader("Content-Type", "application/json");
                                request.addHeader("User-Agent", "lx-music-mobile/2.0.0");

                                url = "https://c.wwwweb.top/music/url";
                            }
                        }

                        request.url(url);
                        Call call = okhttp.newCall(request.build());
                        Response response = call.execute();

                        String responseBody = response.body().string();

                        JSONObject json = new JSONObject(responseBody);
                        // Every service here is read from a top-level "url", nx included.
                        String musicUrl = json.optString("url", "null");

                        int code = response.code();
                        if (code == 200) {
                            if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                                if (callback != null) {
                                    callback.onSuccess(musicUrl);
                                }
                                return;
                            }
                        } else if (code == 400 || code == 500) {
                            continue;
                        } else {
                            if (callback != null) {
                                callback.onFailure("HTTP错误: " + code);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // 当前音质失败，尝试下一个
                        continue;
                    }
                }
                
                if (callback != null) {
                    callback.onFailure("所有音质尝试失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Uses config key "api3" with "cy" as the default. The cy, nx, lc and cq services make a
     * single request. Any other value goes through the quality ladder in the final else.
     */
    public void tx(String platform, String quality1, String id, String cacheSign, Context context, MusicUrlCallback callback) {
        new Thread(() -> {
            try {
                // These aliases are read only by the ladder branch.
                String txSong = id;
                String source = "tx";
                String config = storageData.load("Config", "Config.json");
                JSONObject cfg = new JSONObject(config);
                String api = cfg.optString("api3", "cy");
                String qualitys = cfg.optString("qualitys", "320k");
                String q = cfg.optString("quality", "320k");
                
                String txXlmusicApiKey = storageData.load("KEYS", "XLMUSIC.txt");
                String txLcmusicApiKey = storageData.load("KEYS", "LCMUSIC.txt");
                String txIkmusicApiKey = storageData.load("KEYS", "IKMUSIC.txt");
                
                // cy, nx, lc and cq make one request with no quality fallback, and only nx checks
                // the status. The parsed link decides success or failure.
                if (api.equals("cy")) {
                    // Sends a GET with the id as mid. The status code is never checked: only the
                    // parsed "url" decides between onSuccess and "获取URL失败". A body that is not
                    // JSON throws into the outer catch.
                    String url = "https://cyapi.top/API/qq_music.php?apikey=" + "YOUR_CYAPI_KEY" + "&msg=&num=20&type=json&n=1&mid=" + id;

                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    Call call = okhttp.newCall(request);
                    Response response = call.execute();
                    String responseBody = response.body().string();

                    JSONObject json = new JSONObject(responseBody);
                    String musicUrl = json.optString("url", "null");

                    if (callback != null) {
                        if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                            callback.onSuccess(musicUrl);
                        } else {
                            callback.onFailure("获取URL失败");
                        }
                    }
                } else if(api.equals("nx")) {
                    // The same level mapping as elsewhere: 128k gives standard, 320k gives exhigh,
                    // and anything else gives lossless.
                    String level = "lossless";
                    if (q.equals("128k")) {
                        level = "standard";
                    } else if (q.equals("320k")) {
                        level = "exhigh";
                    } else if (q.equals("flac")) {
                        level = "lossless";
                    }
                    String url = "https://music.nxinxz.com/kgqq/tx.php?id=" + id + "&level=" + level + "&type=json";
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    Call call = okhttp.newCall(request);
                    Response response = call.execute();
                    // A JSON reply carries the link under data.url. Any other successful reply is
                    // the audio OkHttp was redirected to, so the URL of that final request is the
                    // link. A failed status gives no link.
                    String musicUrl = "null";
                    if (response.isSuccessful() && response.header("Content-Type", "").toLowerCase().contains("application/json")) {
                        JSONObject data = new JSONObject(response.body().string()).optJSONObject("data");
                        if (data != null) musicUrl = data.optString("url", "null");
                    } else if (response.isSuccessful()) {
                        musicUrl = response.request().url().toString();
                    }
                    // Closing matters on the audio path, where the body is never read. Without it
                    // the connection stays held.
                    response.close();

                    if (callback != null) {
                        if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                            callback.onSuccess(musicUrl);
                        } else {
                            callback.onFailure("获取URL失败");
                        }
                    }
                } else if(api.equals("lc")) {
                    // The same coercion as wyy's lc branch: any tier outside 128k, 320k and flac
                    // is sent as flac.
                    if(!q.equals("128k") && !q.equals("320k") && !q.equals("flac")){
                        q = "flac";
                    }
                    String url = "https://source.shiqianjiang.cn/api/music/url?source=tx&songId=" + id + "&quality=" + q;
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    Call call = okhttp.newCall(request);
                    Response response = call.execute();
                    String responseBody = response.body().string();

                    JSONObject json = new JSONObject(responseBody);
                    String musicUrl = json.optString("url", "null");

                    if (callback != null) {
                        if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                            callback.onSuccess(musicUrl);
                        } else {
                            callback.onFailure("获取URL失败");
                        }
                    }
                } else if(api.equals("cq")) {
                    String level = "lossless";
                    if (q.equals("128k")) {
                        level = "standard";
                    } else if (q.equals("320k")) {
                        level = "exhigh";
                    } else if (q.equals("flac")) {
                        level = "lossless";
                    }
                    String url = "http://203.0.113.10/kgqq/qq.php?type=json&id=" + id + "&level=" + level;
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    Call call = okhttp.newCall(request);
                    Response response = call.execute();
                    String responseBody = response.body().string();

                    JSONObject json = new JSONObject(responseBody);
                    // The link sits under data.url. A missing data object leads to "获取URL失败".
                    JSONObject data = json.optJSONObject("data");
                    String musicUrl = "";
                    if (data != null) {
                        musicUrl = data.optString("url", "null");
                    } else {
                        musicUrl = "null";
                    }

                    if (callback != null) {
                        if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                            callback.onSuccess(musicUrl);
                        } else {
                            callback.onFailure("获取URL失败");
                        }
                    }
                } else {
                    // Only Xlmusic, Lcmusic and Ikmusic build a URL here. Any other "api3" value,
                    // such as "ikun", leaves url empty, so every tier throws and the lookup ends
                    // with "所有音质尝试失败".
                    List<String> qualitiesToTry = getQualitiesToTry("tx", qualitys);
                    for (String quality : qualitiesToTry) {
                        try {
                            String url = "";
                            Request.Builder request = new Request.Builder();

                            // tx's ladder can include atmos_plus, which is the only platform list
                            // that has it.
                            if (api.equals("Xlmusic")) {
                                url = "https://source.shiqianjiang.cn/api/music/url?source=tx&songId=" + txSong + "&quality=" + quality;
                                request.addHeader("X-API-Key", txXlmusicApiKey);
                                request.addHeader("Content-Type", "application/json");
                                request.addHeader("User-Agent", "CeruMusic-Plugin/v1");
                            } else {
                                if (api.equals("Lcmusic")) {
                                    url = "https://source.shiqianjiang.cn/api/music/url?source=tx&songId=" + txSong + "&quality=" + quality;
                                    request.addHeader("X-API-Key", txLcmusicApiKey);
                                } else if (api.equals("Ikmusic")) {
                                    JSONObject json = new JSONObject();
                                    json.put("source", source);
                                    json.put("musicId", txSong);
                                    json.put("quality", quality);
                                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                                    request.post(body);
                                    request.addHeader("X-Api-Key", txIkmusicApiKey);
                                    request.addHeader("Content-Type", "application/json");
                                    request.addHeader("User-Agent", "lx-music-mobile/2.0.0");

                                    url = "https://c.wwwweb.top/music/url";
                                }
                            }

                            request.url(url);
                            Call call = okhttp.newCall(request.build());
                            Response response = call.execute();

                            String responseBody = response.body().string();

                            JSONObject json = new JSONObject(responseBody);
                            String musicUrl = json.optString("url", "null");

                            int code = response.code();
                            if (code == 200) {
                                if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                                    if (callback != null) {
                                        callback.onSuccess(musicUrl);
                                    }
                                    return;
                                }
                            } else if (code == 400 || code == 500) {
                                continue;
                            } else {
                                if (callback != null) {
                                    callback.onFailure("HTTP错误: " + code);
                                }
                                return;
                            }
                        } catch (Exception e) {
                            // 当前音质失败，尝试下一个
                            continue;
                        }
                    }
                    
                    if (callback != null) {
                        callback.onFailure("所有音质尝试失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Uses config key "api1" with "lc" as the default. It goes through the same ladder and status
     * rules as kuwo. How the reply is parsed depends on the chosen service.
     */
    public void kg(String platform, String quality1, String id, String cacheSign, Context context, MusicUrlCallback callback) {
        new Thread(() -> {
            try {
                String config = storageData.load("Config", "Config.json");
                JSONObject cfg = new JSONObject(config);
                // lc, cq and nx read the fixed q instead of the loop tier when they build their
                // URL.
                String api = cfg.optString("api1", "lc");
                String qualitys = cfg.optString("qualitys", "320k");
                String q = cfg.optString("quality", "320k");
                
                String kgXlmusicApiKey = storageData.load("KEYS", "XLMUSIC.txt");
                String kgLcmusicApiKey = storageData.load("KEYS", "LCMUSIC.txt");
                String kgIkmusicApiKey = storageData.load("KEYS", "IKMUSIC.txt");
                
                List<String> qualitiesToTry = getQualitiesToTry("kg", qualitys);
                for (String quality : qualitiesToTry) {
                    try {
                        String url = "";
                        Request.Builder request = new Request.Builder();

                        if (api.equals("Xlmusic")) {
                            url = "https://source.shiqianjiang.cn/api/music/url?source=kg&songId=" + id + "&quality=" + quality;
                            request.addHeader("X-API-Key", kgXlmusicApiKey);
                            request.addHeader("Content-Type", "application/json");
                            request.addHeader("User-Agent", "CeruMusic-Plugin/v1");
                        } else if (api.equals("lc")) {
                            if(!q.equals("128k") && !q.equals("320k") && !q.equals("flac")){
                                q = "flac";
                            }
                            url = "https://source.shiqianjiang.cn/api/music/url?source=kg&songId=" + id + "&quality=" + q;
                        } else if(api.equals("cq")) {
                            String level = "lossless";
                            if (q.equals("128k")) {
                                level = "standard";
                            } else if (q.equals("320k")) {
                                level = "exhigh";
                            } else if (q.equals("flac")) {
                                level = "lossless";
                            }
                            url = "https://music.haitangw.cc/kgqq/kg.php?type=url&id=" + id + "&level=" + level;
                        } else if(api.equals("nx")) {
                            String level = "lossless";
                            if (q.equals("128k")) {
                                level = "standard";
                            } else if (q.equals("320k")) {
                                level = "exhigh";
                            } else if (q.equals("flac")) {
                                level = "lossless";
                            }
                            url = "https://music.nxinxz.com/kgqq/kg.php?id=" + id + "&level=" + level + "&type=json";
                        } else if (api.equals("Ikmusic")) {
                            JSONObject json = new JSONObject();
                            json.put("source", "kg");
                            json.put("musicId", id);
                            json.put("quality",quality);
                            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                            request.post(body);
                            request.addHeader("X-Api-Key", kgIkmusicApiKey);
                            request.addHeader("Content-Type", "application/json");
                            request.addHeader("User-Agent", "lx-music-mobile/2.0.0");

                            url = "https://c.wwwweb.top/music/url";
                        } else if (api.equals("Lcmusic")) {
                            url = "https://source.shiqianjiang.cn/api/music/url?source=kg&songId=" + id + "&quality=" + quality;
                            request.addHeader("X-API-Key", kgLcmusicApiKey);
                        }

                        request.url(url);
                        Call call = okhttp.newCall(request.build());
                        Response response = call.execute();

                        String responseBody = response.body().string();
                        String musicUrl = "";
                        
                        // The parse comes before the status check, so a body that cq or another
                        // JSON-only service cannot parse moves on to the next tier.
                        if (api.equals("cq")) {
                            JSONObject json = new JSONObject(responseBody);
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                musicUrl = data.optString("url", "null");
                            } else {
                                musicUrl = "null";
                            }
                        } else if (api.equals("nx")) {
                            // header() returns "" when Content-Type is absent, which then matches
                            // none of the tests and gives "null".
                            String contentType = response.header("Content-Type", "").toLowerCase();
                            if (contentType.contains("application/json")) {
                                JSONObject json = new JSONObject(responseBody);
                                JSONObject data = json.optJSONObject("data");
                                if (data != null) {
                                    // Here data.url is an array, and only its first entry is used.
                                    // An empty array or one missing counts as no link.
                                    JSONArray urlArray = data.optJSONArray("url");
                                    if (urlArray != null && urlArray.length() > 0) {
                                        musicUrl = urlArray.getString(0);
                                    } else {
                                        musicUrl = "null";
                                    }
                                } else {
                                    musicUrl = "null";
                                }
                            } else if (contentType.startsWith("audio/") || response.isRedirect()) {
                                musicUrl = response.request().url().toString();
                            } else {
                                musicUrl = "null";
                            }
                        } else {
                            // Every other service puts the link at the top-level "url".
                            JSONObject json = new JSONObject(responseBody);
                            musicUrl = json.optString("url", "null");
                        }

                        // The same status rules as kuwo. An nx audio reply with status 200
                        // therefore succeeds with the final URL.
                        int code = response.code();
                        if (code == 200) {
                            if (!"null".equals(musicUrl) && !musicUrl.isEmpty()) {
                                if (callback != null) {
                                    callback.onSuccess(musicUrl);
                                }
                                return;
                            }
                        } else if (code == 400 || code == 500) {
                            continue;
                        } else {
                            if (callback != null) {
                                callback.onFailure("HTTP错误: " + code);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // 当前音质失败，尝试下一个
                        continue;
                    }
                }
                
                if (callback != null) {
                    callback.onFailure("所有音质尝试失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * onSuccess receives the link text and onFailure receives a message, which may be null when it
     * comes from an exception. Callers must not assume either one arrives on the main thread.
     */
    public interface MusicUrlCallback {
        void onSuccess(String musicUrl);
        void onFailure(String error);
    }

}
