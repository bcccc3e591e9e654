/*
 * Probes a fixed set of playback-link sources as soon as the screen opens, one button per source,
 * keyed "platform_source". Each key gets its own worker thread, which picks the platform's test
 * method and a fixed test ID, sends one request and passes only if a usable link comes back. While
 * its test runs each button is disabled. It is then relabelled green or red and enabled again on
 * the UI thread. The per-platform methods differ only in how each source's request is built and
 * where the link sits in its reply.
 */
package com.music;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.music.databinding.LayoutJcapiBinding;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jcapi extends AppCompatActivity {

    private LayoutJcapiBinding binding;
    private OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * The key decides both the platform method and the source branch. Because this is a HashMap,
     * the tests start in no fixed order.
     */
    private Map<String, Button> testButtonMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = LayoutJcapiBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The map must be filled before the tests start, since startAllTests iterates over it and
        // an empty map would run nothing.
        initButtonMap();
        startAllTests();
    }
    private void initButtonMap() {
        testButtonMap.put("kuwo_ikun", binding.kwIkunBtn);
        testButtonMap.put("kuwo_nianxin", binding.kwNianxinBtn);
        testButtonMap.put("kuwo_changqing", binding.kwChangqingBtn);

        testButtonMap.put("kugou_linglan", binding.kgLinglanBtn);
        testButtonMap.put("kugou_changqing", binding.kgChangqingBtn);
        testButtonMap.put("kugou_nianxin", binding.kgNianxinBtn);

        testButtonMap.put("wangyiyun_ikun", binding.wyIkunBtn);
        testButtonMap.put("wangyiyun_nianxin", binding.wyNianxinBtn);
        testButtonMap.put("wangyiyun_linglan", binding.wyLinglanBtn);


        testButtonMap.put("qq_chiyan", binding.qqChiyanBtn);
        testButtonMap.put("qq_changqing", binding.qqChangqingBtn);
        testButtonMap.put("qq_nianxin", binding.qqNianxinBtn);
    }

    private void startAllTests() {
        for (Map.Entry<String, Button> entry : testButtonMap.entrySet()) {
            String key = entry.getKey();
            Button btn = entry.getValue();

            // The button stays disabled until its own worker posts a result.
            btn.setEnabled(false);
            testApiDirectly(key, btn);
        }
    }

    /**
     * testPassed starts false, so an exception, an unmatched platform, an unknown source or a
     * non-200 reply all show as failure. Each call starts a separate thread, so all twelve probes
     * run at the same time.
     */
    private void testApiDirectly(String testKey, Button statusButton) {
        new Thread(() -> {
            // keys have the form "<platform>_<source>"
            String[] parts = testKey.split("_");
            // For example, "wangyiyun_ikun" gives platform "wangyiyun" and source "ikun". Every
            // key in the map contains exactly one underscore, which parts[1] relies on.
            String platform = parts[0];
            String source = parts[1];
            String musicId = getTestMusicId(platform);

            boolean testPassed = false;
            try {
                switch (platform) {
                    case "kuwo":
                        testPassed = testKuwoApi(source, musicId);
                        break;
                    case "kugou":
                        testPassed = testKugouApi(source, musicId);
                        break;
                    case "wangyiyun":
                        testPassed = testWangyiyunApi(source, musicId);
                        break;
                    case "qq":
                        testPassed = testQqApi(source, musicId);
                        break;
                }
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                if (errorMsg != null && errorMsg.isEmpty()) {

                }
            }

            // The lambda below needs an effectively final copy, because testPassed is reassigned
            // inside the try.
            final boolean finalTestPassed = testPassed;
            runOnUiThread(() -> {
                if (finalTestPassed) {
                    statusButton.setText("成功");
                    statusButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
                } else {
                    statusButton.setText("失败");
                    statusButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
                }
                statusButton.setEnabled(true);
            });
        }).start();
    }
    /**
     * For "ikun" the method POSTs a JSON body of source "kw", the ID and quality "320k", with JSON
     * and user-agent headers. The other two sources use a GET with the ID in the query. An unknown
     * source returns false without sending anything.
     */
    private boolean testKuwoApi(String source, String musicId) throws Exception {
        String apiUrl;
        Request.Builder requestBuilder = new Request.Builder();

        switch (source) {
            case "ikun":
                apiUrl = "https://c.wwwweb.top/music/url";
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("source", "kw");
                bodyJson.put("musicId", musicId);
                bodyJson.put("quality", "320k");
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyJson.toString());
                requestBuilder.post(body);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("User-Agent", "lx-music-mobile/2.0.0");
                break;
            case "nianxin":
                apiUrl = "https://music.nxinxz.com/kw.php?id=" + musicId + "&level=exhigh&type=json";
                break;
            case "changqing":
                apiUrl = "https://musicapi.haitangw.net/music/kw.php?type=json&id=" + musicId + "&level=exhigh";
                break;
            default:
                return false;
        }

        // Any method, body and headers set in the switch are already on the builder, and the URL
        // is added last.
        Request request = requestBuilder.url(apiUrl).build();
        Response response = okHttpClient.newCall(request).execute();

        // Only status 200 counts. Any other code is a failure regardless of the body.
        if (response.code() == 200) {
            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);
            String url;

            // "changqing" and "nianxin" nest the link under data.url, while "ikun" returns it at
            // the top level.
            if ("changqing".equals(source)) {
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                url = dataObj != null ? dataObj.optString("url", "") : "";
            } else if ("nianxin".equals(source)) {
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                url = dataObj != null ? dataObj.optString("url", "") : "";
            } else {
                url = jsonResponse.optString("url", "");
            }

            // A link passes only if it is non-empty and not the text "null". optString can turn a
            // JSON null into that text.
            return url != null && !url.isEmpty() && !"null".equals(url);
        }
        response.close();
        return false;
    }


    /**
     * All three sources use a GET. "linglan" returns the link at the top level and "changqing"
     * under data.url, while "nianxin" is read according to its Content-Type.
     */
    private boolean testKugouApi(String source, String musicId) throws Exception {
        String apiUrl;
        Request.Builder requestBuilder = new Request.Builder();

        switch (source) {
            case "linglan":
                apiUrl = "https://source.shiqianjiang.cn/api/music/url?source=kg&songId=" + musicId + "&quality=320k";
                break;
            case "changqing":
                apiUrl = "https://music.haitangw.cc/kgqq/kg.php?type=url&id=" + musicId + "&level=exhigh";
                break;
            case "nianxin":
                apiUrl = "https://music.nxinxz.com/kgqq/kg.php?id=" + musicId + "&level=exhigh&type=json";
                break;
            default:
                return false;
        }

        Request request = requestBuilder.url(apiUrl).build();
        Response response = okHttpClient.newCall(request).execute();

        if (response.code() == 200) {
            String responseBody = response.body().string();
            String url;

            if ("changqing".equals(source)) {
                JSONObject jsonResponse = new JSONObject(responseBody);
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                url = dataObj != null ? dataObj.optString("url", "") : "";
            } else if ("nianxin".equals(source)) {
                // this source may answer with JSON or directly with the audio stream
                String contentType = response.header("Content-Type", "").toLowerCase();
                if (contentType.contains("application/json")) {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    JSONObject dataObj = jsonResponse.optJSONObject("data");
                    if (dataObj != null) {
                        // For this source data.url is an array, and its first element is taken. An
                        // empty or missing array gives "", which fails.
                        JSONArray urlArray = dataObj.optJSONArray("url");
                        url = (urlArray != null && urlArray.length() > 0) ? urlArray.getString(0) : "";
                    } else {
                        url = "";
                    }
                } else if (contentType.startsWith("audio/") || response.isRedirect()) {
                    // OkHttp follows redirects, and response.request() is the last request sent,
                    // so its URL is where the audio actually came from.
                    url = response.request().url().toString();
                } else {
                    url = "";
                }
            } else {
                JSONObject jsonResponse = new JSONObject(responseBody);
                url = jsonResponse.optString("url", "");
            }

            return url != null && !url.isEmpty() && !"null".equals(url);
        }
        response.close();
        return false;
    }

    /**
     * "ikun" POSTs the same JSON body shape as the kuwo case but with source "wy". Unlike the
     * other platforms, all three sources here are read from the top-level "url".
     */
    private boolean testWangyiyunApi(String source, String musicId) throws Exception {
        String apiUrl;
        Request.Builder requestBuilder = new Request.Builder();

        switch (source) {
            case "ikun":
                apiUrl = "https://c.wwwweb.top/music/url";
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("source", "wy");
                bodyJson.put("musicId", musicId);
                bodyJson.put("quality", "320k");
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyJson.toString());
                requestBuilder.post(body);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("User-Agent", "lx-music-mobile/2.0.0");
                break;
            case "nianxin":
                apiUrl = "https://music.nxinxz.com/wy.php?id=" + musicId + "&level=exhigh&type=json";
                break;
            case "linglan":
                apiUrl = "https://source.shiqianjiang.cn/api/music/url?source=wy&songId=" + musicId + "&quality=320k";
                break;
            default:
                return false;
        }

        Request request = requestBuilder.url(apiUrl).build();
        Response response = okHttpClient.newCall(request).execute();

        if (response.code() == 200) {
            String responseBody = response.body().string();
            JSONObject jsonResponse = new JSONObject(responseBody);
            String url = jsonResponse.optString("url", "");

            return url != null && !url.isEmpty() && !"null".equals(url);
        }
        response.close();
        return false;
    }

    /**
     * All three sources use a GET with the test ID in the query. Each source reads the link in its
     * own way, and an unknown source returns false before any request.
     */
    private boolean testQqApi(String source, String musicId) throws Exception {
        String apiUrl;
        Request.Builder requestBuilder = new Request.Builder();

        switch (source) {
            case "chiyan":
                apiUrl = "https://cyapi.top/API/qq_music.php?apikey=YOUR_API_KEY&msg=&num=20&type=json&n=1&mid=" + musicId;
                break;
            case "changqing":
                apiUrl = "http://203.0.113.10/kgqq/qq.php?type=json&id=" + musicId + "&level=exhigh";
                break;
            case "nianxin":
                apiUrl = "https://music.nxinxz.com/kgqq/tx.php?id=" + musicId + "&level=exhigh&type=json";
                break;
            default:
                return false;
        }

        Request request = requestBuilder.url(apiUrl).build();
        Response response = okHttpClient.newCall(request).execute();

        if (response.code() == 200) {
            String responseBody = response.body().string();
            String url = "";

            // chiyan's link is the body's "url", as the player reads it. For nianxin, as the player
            // reads it, a JSON reply carries the link under data.url and any other reply is the
            // audio it was redirected to, whose URL is the link.
            if ("chiyan".equals(source)) {
                url = new JSONObject(responseBody).optString("url", "");
            } else if ("nianxin".equals(source)) {
                // Unlike the kugou "nianxin" branch, any non-JSON reply is treated as audio
                // without checking for an audio type or a redirect.
                if (response.header("Content-Type", "").toLowerCase().contains("application/json")) {
                    JSONObject dataObj = new JSONObject(responseBody).optJSONObject("data");
                    url = dataObj != null ? dataObj.optString("url", "") : "";
                } else {
                    url = response.request().url().toString();
                }
            } else if ("changqing".equals(source)) {
                JSONObject jsonResponse = new JSONObject(responseBody);
                JSONObject dataObj = jsonResponse.optJSONObject("data");
                url = dataObj != null ? dataObj.optString("url", "") : "";
            }

            return url != null && !url.isEmpty() && !"null".equals(url);
        }
        response.close();
        return false;
    }

    /**
     * Returns one fixed test ID per platform, in the ID form that platform's sources are sent. An
     * unmatched platform gives "", but testApiDirectly's switch then sends no request anyway.
     */
    private String getTestMusicId(String platform) {
        switch (platform) {
            case "kuwo": return "308768246";
            case "kugou": return "74390d89b6bd2e18cfd7f25968efd98a";
            case "wangyiyun": return "30352891";
            case "qq": return "0045YS522mDQH5";
            default: return "";
        }
    }
}
