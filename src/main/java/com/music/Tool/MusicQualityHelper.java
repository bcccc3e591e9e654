/*
 * Works out which audio quality tiers a platform and a configured provider can serve, then
 * resolves a playable link for a song by trying tiers from a requested one downward. The app's
 * platform code is mapped to an API code, and the provider is read from a JSON config using a
 * per-platform key. Nearly the same provider filtering builds both the list shown to callers and
 * the fallback list. A background thread requests each tier in turn from a provider-specific HTTP
 * endpoint and reports either the first usable link or one failure through the callback.
 */
package com.music.Tool;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MusicQualityHelper {
    
    /**
     * One client is reused for every request this instance makes, so connections can be pooled
     * across fallback attempts.
     */
    private OkHttpClient okhttp = new OkHttpClient();
    /**
     * Loads Config.json, which picks the provider per platform, and the KEYS files that some
     * providers send as request headers.
     */
    ExternalCacheData storageData = new ExternalCacheData();
    CacheData cachedata = new CacheData();

    /**
     * Ranks every known tier from best to worst, so an index is a rank. Both the displayed order
     * and the fallback walk come from this array, so a tier missing here never appears in any
     * result.
     */
    private static final String[] QUALITY_ORDER_DESC = {
            "master", "atmos_plus", "atmos", "hires", "flac24bit", "flac", "320k", "128k"
    };
    
    /**
     * Argument errors are reported on the calling thread, but network outcomes arrive on a worker
     * thread, so a caller that touches views has to hand the result to the main thread.
     */
    public interface MusicUrlCallback {
        void onSuccess(String url);
        void onFailure(String errorMsg);
    }

    /**
     * Keyed by API codes, which are the output of convertToApiPlatform, and each list is in
     * ascending quality order. The lists are fixed-size, so code that removes entries works on a
     * copy.
     */
    private static final Map<String, List<String>> PLATFORM_QUALITIES = new HashMap<>();
    static {
        PLATFORM_QUALITIES.put("kuwo", Arrays.asList("128k", "320k", "flac", "flac24bit", "hires"));
        PLATFORM_QUALITIES.put("wyy", Arrays.asList("128k", "320k", "flac", "flac24bit", "hires", "atmos", "master"));
        PLATFORM_QUALITIES.put("tx", Arrays.asList("128k", "320k", "flac", "flac24bit", "atmos", "atmos_plus", "master"));
        PLATFORM_QUALITIES.put("kg", Arrays.asList("128k", "320k", "flac", "flac24bit", "hires", "atmos", "master"));
    }
    /**
     * Only these providers keep hires, master, atmos and atmos_plus. Matching is exact and
     * case-sensitive.
     */
    private static final List<String> PROVIDER_SUPPORTS_ALL = Arrays.asList("ikun", "Ikmusic", "Xlmusic", "Lcmusic");

    /**
     * With no provider, no premium filtering happens, so the platform's full list comes back in
     * descending order.
     */
    public List<String> getAvailableQualities(String platform) {
        return getAvailableQualities(platform, null);
    }

    /**
     * Example: for tx with provider nx, the table list loses atmos, atmos_plus and master because
     * nx lacks premium support, then loses flac24bit, and comes back as flac, 320k, 128k.
     */
    public List<String> getAvailableQualities(String platform, String provider) {
        // Lower-casing lets "KUWO" match, but a null platform throws here. App codes such as "kw"
        // are not converted, so they yield an empty list.
        List<String> supported = PLATFORM_QUALITIES.get(platform.toLowerCase());
        if (supported == null || supported.isEmpty()) return new ArrayList<>();

        List<String> filteredSupported = supported;
        if (provider != null && !PROVIDER_SUPPORTS_ALL.contains(provider)) {

            filteredSupported = new ArrayList<>();
            for (String q : supported) {
                if (!"hires".equals(q) && !"master".equals(q) && !"atmos".equals(q) && !"atmos_plus".equals(q)) {
                    filteredSupported.add(q);
                }
            }
        }
        
        // The cy provider serves only the lowest tier, whatever the platform supports.
        if ("cy".equals(provider)){
            return  Arrays.asList("128k");
        }
        // These providers are never in PROVIDER_SUPPORTS_ALL, so filteredSupported is already a
        // mutable copy and the removal leaves the shared table untouched.
        if (provider != null && ("cq".equals(provider) || "nx".equals(provider) || "lc".equals(provider))) {
            filteredSupported.remove("flac24bit");
        }
      
        // Walking the ranking array instead of the table turns the ascending table order into
        // best-first order.
        List<String> orderedList = new ArrayList<>();
        for (String q : QUALITY_ORDER_DESC) {
            if (filteredSupported.contains(q)) {
                orderedList.add(q);
            }
        }
        return orderedList;
    }

    /**
     * Returns at once through the callback when the song ID is null or empty or the platform is
     * unknown. Otherwise it resolves the provider and starts one thread that reports exactly one
     * success or one failure.
     */
    public void getMusicDownloadUrl(String platform, String songId, String targetQuality, Context context, MusicUrlCallback callback) {
        if (songId == null || songId.isEmpty()) {
            callback.onFailure("歌曲ID无效");
            return;
        }

        String apiPlatform = convertToApiPlatform(platform);
        // Checking the converted code rejects unknown platforms before any thread starts. It also
        // ensures getFallbackQualities never reads a missing list.
        if (!PLATFORM_QUALITIES.containsKey(apiPlatform)) {
            callback.onFailure("不支持的平台: " + platform);
            return;
        }


        // A missing or unparsable config leaves provider null. Each fetch then tries to resolve it
        // from config again, while the fallback list drops the premium tiers.
        String provider = null;
        try {
            String configData = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configData);
            String apiProviderKey = "api";
            // The kuwo platform keeps the plain "api" key, and each other platform reads its own
            // numbered key.
            switch (apiPlatform) {
                case "wyy":
                    apiProviderKey = "api2";
                    break;
                case "tx":
                    apiProviderKey = "api3";
                    break;
                case "kg":
                    apiProviderKey = "api1";
                    break;
            }
            // A config without the key falls back to the platform default; for example, tx with no
            // api3 entry resolves to "cy".
            provider = config.optString(apiProviderKey, getDefaultProvider(apiPlatform));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final List<String> qualitiesToTry = getFallbackQualities(apiPlatform, targetQuality, provider);
        final String finalProvider = provider;

        // The network calls block, so they run on a fresh thread. Tiers are tried strictly in
        // order, and the first usable link ends the loop.
        new Thread(() -> {
            for (String quality : qualitiesToTry) {
                String url = tryFetchUrlWithQuality(apiPlatform, songId, quality, context, finalProvider);
                // A null result means the request failed, and "" means the provider answered
                // without a link. Both cases move on to the next lower tier.
                if (url != null && !url.isEmpty() && !"null".equals(url)) {
                    callback.onSuccess(url);
                    return;
                }
            }
            callback.onFailure("无法获取指定音质及更低音质的链接");
        }).start();
    }

    /**
     * Maps app codes to the keys of PLATFORM_QUALITIES. Unknown codes pass through unchanged, so
     * the caller's containsKey check rejects them. A null code throws from the string switch.
     */
    private String convertToApiPlatform(String appPlatform) {
        switch (appPlatform) {
            case "wy": return "wyy";
            case "kw": return "kuwo";
            case "tx": return "tx";
            case "kg": return "kg";
            default: return appPlatform;
        }
    }

    /**
     * Callers must pass a code present in PLATFORM_QUALITIES; otherwise the loop below
     * dereferences null.
     */
    private List<String> getFallbackQualities(String apiPlatform, String targetQuality, String provider) {
        List<String> supported = PLATFORM_QUALITIES.get(apiPlatform);

        List<String> filteredSupported = new ArrayList<>();
        for (String q : supported) {
            // Unlike getAvailableQualities, a null provider also drops the premium tiers here,
            // because the list never contains null.
            if (!PROVIDER_SUPPORTS_ALL.contains(provider) && ("hires".equals(q) || "master".equals(q) || "atmos".equals(q) || "atmos_plus".equals(q))) {
                continue;
            }
            filteredSupported.add(q);
        }
        
        if ("cy".equals(provider)){
            return  Arrays.asList("128k");
        }
        if (provider != null && ("cq".equals(provider) || "nx".equals(provider) || "lc".equals(provider))) {
            filteredSupported.remove("flac24bit");
        }
        
        List<String> fallbackList = new ArrayList<>();
        // 从目标音质开始向下添加
        int targetIdx = Arrays.asList(QUALITY_ORDER_DESC).indexOf(targetQuality);
        if (targetIdx == -1) targetIdx = 0; // 默认从最高音质开始

        // Example: kuwo, target flac, provider cq gives the filtered list 128k, 320k, flac. The
        // index of flac in the ranking is 5, so the walk yields flac, 320k, 128k.
        for (int i = targetIdx; i < QUALITY_ORDER_DESC.length; i++) {
            String q = QUALITY_ORDER_DESC[i];
            if (filteredSupported.contains(q)) {
                fallbackList.add(q);
            }
        }
        
        // This applies only when no tier at or below the target survived filtering. It then tries
        // the last filtered entry, which is the highest tier because the table is ascending.
        if (fallbackList.isEmpty() && !filteredSupported.isEmpty()) {
            fallbackList.add(filteredSupported.get(filteredSupported.size() - 1));
        }
        return fallbackList;
    }

    /**
     * Returns the link on success, "" when the provider replied without one, and null when no
     * endpoint matches, the status is not 200, or anything throws.
     */
    private String tryFetchUrlWithQuality(String apiPlatform, String songId, String quality, Context context, String provider) {
        try {
            String configData = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configData);
            String apiProviderKey = "api";
            switch (apiPlatform) {
                case "wyy": apiProviderKey = "api2"; break;
                case "tx": apiProviderKey = "api3"; break;
                case "kg": apiProviderKey = "api1"; break;
            }
            // A provider resolved by the caller wins. The config is only re-read for a null
            // provider, using the same key mapping as getMusicDownloadUrl.
            String resolvedProvider = provider != null ? provider : config.optString(apiProviderKey, getDefaultProvider(apiPlatform));
            // All three keys are loaded on every attempt, even for providers that send none.
            String xlmusicApiKey = storageData.load("KEYS", "XLMUSIC.txt");
            String lcmusicApiKey = storageData.load("KEYS", "LCMUSIC.txt");
            String ikmusicApiKey = storageData.load("KEYS", "IKMUSIC.txt");
            String apiUrl = "";
            Request.Builder requestBuilder = new Request.Builder();
            boolean isPost = false;
            JSONObject postBody = null;

            // Each platform branch picks an endpoint by exact provider name. A provider without a
            // case leaves apiUrl empty.
            if ("kuwo".equals(apiPlatform)) {
                if ("Xlmusic".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=kw&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", xlmusicApiKey);
                } else if ("ikun".equals(resolvedProvider)) {
                    apiUrl = "https://c.wwwweb.top/music/url";
                    postBody = new JSONObject();
                    postBody.put("source", "kw");
                    postBody.put("musicId", songId);
                    postBody.put("quality", quality);
                    isPost = true;
                } else if ("cenguigui".equals(resolvedProvider)) {
                    // This endpoint always asks for the exhigh level, so every fallback tier sends
                    // the same request.
                    apiUrl = "https://kw-api.music-source-c.example?id=" + songId + "&type=song&format=json&level=" + "exhigh";
                } else if ("nx".equals(resolvedProvider)) {
                    // These endpoints take a level name rather than the tier code, via
                    // qualityToLevel.
                    String lvl = qualityToLevel(quality);
                    apiUrl = "http://music.music-source-d.example/kw.php?id=" + songId + "&level=" + lvl + "&type=json";
                } else if ("cq".equals(resolvedProvider)) {
                    String lvl = qualityToLevel(quality);
                    apiUrl = "https://musicapi.music-source-e.example/music/kw.php?type=json&id=" + songId + "&level=" + lvl;
                } else if ("Lcmusic".equals(resolvedProvider)) {
                    apiUrl = "https://lc.music-source-b.example/api/music/url?source=kw&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", lcmusicApiKey);
                } else if ("Ikmusic".equals(resolvedProvider)) {
                    apiUrl = "https://c.wwwweb.top/music/url";
                    postBody = new JSONObject();
                    postBody.put("source", "kw");
                    postBody.put("musicId", songId);
                    postBody.put("quality", quality);
                    isPost = true;
                    requestBuilder.addHeader("X-Api-Key", ikmusicApiKey);
                } else if ("Xhmusic".equals(resolvedProvider)) {
                    apiUrl = "https://music-api.gdstudio.xyz/api.php?use_xbridge3=true&loader_name=forest&need_sec_link=1&sec_link_scene=im&theme=light&types=url&source=kuwo&id=" + songId + "&br=" + quality;
                }
            } else if ("wyy".equals(apiPlatform)) {
                if ("Xlmusic".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=wy&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", xlmusicApiKey);
                } else if ("ikun".equals(resolvedProvider)) {
                    apiUrl = "https://c.wwwweb.top/music/url";
                    postBody = new JSONObject();
                    postBody.put("source", "wy");
                    postBody.put("musicId", songId);
                    postBody.put("quality", quality);
                    isPost = true;
                } else if ("nx".equals(resolvedProvider)) {
                    String lvl = qualityToLevel(quality);
                    apiUrl = "https://music.music-source-d.example/wy.php?id=" + songId + "&level=" + lvl + "&type=json";
                } else if ("lc".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=wy&songId=" + songId + "&quality=" + quality;
                } else if ("Lcmusic".equals(resolvedProvider)) {
                    apiUrl = "https://lc.music-source-b.example/api/music/url?source=wy&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", lcmusicApiKey);
                } else if ("Ikmusic".equals(resolvedProvider)) {
                    apiUrl = "https://c.wwwweb.top/music/url";
                    postBody = new JSONObject();
                    postBody.put("source", "wy");
                    postBody.put("musicId", songId);
                    postBody.put("quality", quality);
                    isPost = true;
                    requestBuilder.addHeader("X-Api-Key", ikmusicApiKey);
                } else if ("Xhmusic".equals(resolvedProvider)) {
                    apiUrl = "https://music-api.gdstudio.xyz/api.php?use_xbridge3=true&loader_name=forest&need_sec_link=1&sec_link_scene=im&theme=light&types=url&source=netease&id=" + songId + "&br=" + quality;
                }
            } else if ("tx".equals(apiPlatform)) {
                if ("cy".equals(resolvedProvider)) {
                    // The quality is not sent at all, which fits cy being limited to 128k
                    // elsewhere.
                    apiUrl = "https://cyapi.top/API/qq_music.php?apikey=YOUR_API_KEY&msg=&num=20&type=json&n=1&mid=" + songId;
                } else if ("nx".equals(resolvedProvider)) {
                    String lvl = qualityToLevel(quality);
                    apiUrl = "https://music.music-source-d.example/kgqq/tx.php?id=" + songId + "&level=" + lvl + "&type=json";
                } else if ("lc".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=tx&songId=" + songId + "&quality=" + quality;
                } else if ("cq".equals(resolvedProvider)) {
                    String lvl = qualityToLevel(quality);
                    apiUrl = "http://203.0.113.10/kgqq/qq.php?type=json&id=" + songId + "&level=" + lvl;
                } else if ("Xlmusic".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=tx&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", xlmusicApiKey);
                } else if ("Lcmusic".equals(resolvedProvider)) {
                    apiUrl = "https://lc.music-source-b.example/api/music/url?source=tx&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", lcmusicApiKey);
                } else if ("Ikmusic".equals(resolvedProvider)) {
                    apiUrl = "https://c.wwwweb.top/music/url";
                    postBody = new JSONObject();
                    postBody.put("source", "tx");
                    postBody.put("musicId", songId);
                    postBody.put("quality", quality);
                    isPost = true;
                    requestBuilder.addHeader("X-Api-Key", ikmusicApiKey);
                }
            } else if ("kg".equals(apiPlatform)) {
                if ("Xlmusic".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=kg&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", xlmusicApiKey);
                } else if ("lc".equals(resolvedProvider)) {
                    apiUrl = "https://source.music-source-a.example/api/music/url?source=kg&songId=" + songId + "&quality=" + quality;
                } else if ("cq".equals(resolvedProvider)) {
                    String lvl = qualityToLevel(quality);
                    apiUrl = "https://music.music-source-f.example/kgqq/kg.php?type=url&id=" + songId + "&level=" + lvl;
                } else if ("nx".equals(resolvedProvider)) {
                    String lvl = qualityToLevel(quality);
                    apiUrl = "https://music.music-source-d.example/kgqq/kg.php?id=" + songId + "&level=" + lvl + "&type=json";
                } else if ("Ikmusic".equals(resolvedProvider)) {
                    apiUrl = "https://c.wwwweb.top/music/url";
                    postBody = new JSONObject();
                    postBody.put("source", "kg");
                    postBody.put("musicId", songId);
                    postBody.put("quality", quality);
                    isPost = true;
                    requestBuilder.addHeader("X-Api-Key", ikmusicApiKey);
                } else if ("Lcmusic".equals(resolvedProvider)) {
                    apiUrl = "https://lc.music-source-b.example/api/music/url?source=kg&songId=" + songId + "&quality=" + quality;
                    requestBuilder.addHeader("X-API-Key", lcmusicApiKey);
                }
            }

            // A provider with no endpoint for this platform returns null for every tier, so the
            // caller ends with onFailure.
            if (apiUrl.isEmpty()) return null;

            // Sent with GET requests too, since the header is added before the method is decided.
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.addHeader("User-Agent", "lx-music-mobile/2.0.0");

            // Without a body the builder stays a GET request.
            if (isPost && postBody != null) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), postBody.toString());
                requestBuilder.post(body);
            }

            Request request = requestBuilder.url(apiUrl).build();
            // This blocks until the reply arrives, which is why it runs only on the worker thread.
            Response response = okhttp.newCall(request).execute();
            // The body is read before the status check, so a non-200 reply is fully consumed and
            // then discarded.
            String responseBody = response.body().string();

            if (response.code() != 200) return null;

            // A reply that is not a JSON object, such as plain text or an array, is parsed as an
            // empty object, so lookups yield "" instead of throwing.
            JSONObject jsonResponse = new JSONObject(responseBody.trim().startsWith("{") ? responseBody : "{}");
            String fetchedUrl = "";

            // These provider and platform pairs nest the link under data.url, while the final else
            // branch reads a top-level url.
            if ("kuwo".equals(apiPlatform)
                    && ("cenguigui".equals(resolvedProvider) || "nx".equals(resolvedProvider) || "cq".equals(resolvedProvider))) {
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                if (dataObj != null) fetchedUrl = dataObj.optString("url", "");
            } else if ("tx".equals(apiPlatform) && "cq".equals(resolvedProvider)) {
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                if (dataObj != null) fetchedUrl = dataObj.optString("url", "");
            } else if ("kg".equals(apiPlatform) && "cq".equals(resolvedProvider)) {
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                if (dataObj != null) fetchedUrl = dataObj.optString("url", "");
            } else if ("kg".equals(apiPlatform) && "nx".equals(resolvedProvider)) {
                // A missing Content-Type header becomes "", which matches neither branch and
                // leaves the link empty.
                String contentType = response.header("Content-Type", "").toLowerCase();
                if (contentType.contains("application/json")) {
                    JSONObject dataObj = jsonResponse.optJSONObject("data");
                    if (dataObj != null) fetchedUrl = dataObj.optString("url", "");
                } else if (contentType.startsWith("audio/") || response.isRedirect()) {
                    // OkHttp follows redirects, so the URL of the final request is where the audio
                    // was served from.
                    fetchedUrl = response.request().url().toString();
                }
            } else if ("tx".equals(apiPlatform) && "nx".equals(resolvedProvider)) {
                // A JSON reply carries the link under data.url. Any other reply is the audio
                // OkHttp was redirected to, so the URL of that final request is the link.
                if (response.header("Content-Type", "").toLowerCase().contains("application/json")) {
                    JSONObject dataObj = jsonResponse.optJSONObject("data");
                    if (dataObj != null) fetchedUrl = dataObj.optString("url", "");
                } else {
                    fetchedUrl = response.request().url().toString();
                }
            } else { 
                // Every other provider returns the link as a top-level url field.
                fetchedUrl = jsonResponse.optString("url", "");
            }

            // The literal text "null" is treated as no link, so the caller moves to the next tier.
            return (fetchedUrl == null || "null".equals(fetchedUrl)) ? "" : fetchedUrl;

        } catch (Exception e) {
            // Network, HTTP and JSON errors all end here and become null, which the caller treats
            // as a failed tier.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Translates tier codes into the level names of level-based endpoints; for example, flac24bit
     * and hires both map to hires. Unknown codes get exhigh.
     */
    private String qualityToLevel(String quality) {
        switch (quality) {
            case "128k": return "standard";
            case "320k": return "exhigh";
            case "flac": return "lossless";
            case "flac24bit": return "hires";
            case "hires": return "hires";
            case "master": return "master";
            case "atmos": return "atmos";
            case "atmos_plus": return "atmos_plus";
            default: return "exhigh";
        }
    }

    /**
     * Used when the config lacks the platform's key. The tx default of cy limits that platform to
     * 128k, and kuwo and wyy fall to ikun.
     */
    private String getDefaultProvider(String platform) {
        switch (platform) {
            case "tx": return "cy";
            case "kg": return "lc";
            default: return "ikun";
        }
    }
}
