/*
 * Lets the user choose, for each of four groups of music link sources (keys prefixed kw, kg, wy
 * and qq), one free source, or instead a paid source with its key and a playback quality, and
 * stores the choices in Config/Config.json through ExternalCacheData. onCreate maps twelve source
 * keys to their cards and labels, restores the saved selection, then runs one probe per free
 * source on a four-thread pool. Each probe ends in updateApiStatus, which records the result and
 * dims failed cards on the main thread. Clicking a free card saves its group at once, while the
 * paid source and quality are written only when the confirm button is pressed.
 */
package com.music;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.kongzue.dialogx.dialogs.PopTip;
import com.music.Tool.ExternalCacheData;
import com.music.databinding.LayoutMusicSetBinding;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicSet extends AppCompatActivity {
    /**
     * Assigned in onCreate before any other method runs, so every view access below depends on
     * onCreate having run first.
     */
    private LayoutMusicSetBinding binding;
    /**
     * The three colors stay 0 until initColors fills them, so styling a card before that would
     * paint it with 0.
     */
    private int colorSelectedBg;
    private int colorSelectedStroke;
    private int colorDefaultBg;
    /**
     * All config and key file I/O goes through this one instance: load takes (folder, file) and
     * save takes (content, folder, file).
     */
    ExternalCacheData storageData = new ExternalCacheData();

    /**
     * Null means no paid source. Otherwise it is "Xlmusic" or "Ikmusic", set either by a paid card
     * click or by restoreSavedSelection.
     */
    private String selectedPaidSource = null;
    /**
     * Null until a quality card is chosen or restored. The value is the same string later written
     * under "qualitys".
     */
    private String selectedQuality = null;

    /**
     * The currently selected card for each group, or null. The select methods compare these by
     * reference to tell a repeat click from a switch.
     */
    private MaterialCardView selectedKwCard = null;
    private MaterialCardView selectedKgCard = null;
    private MaterialCardView selectedWyCard = null;
    private MaterialCardView selectedQqCard = null;
    private MaterialCardView selectedPaidCard = null;
    private MaterialCardView selectedQualityCard = null;

    /**
     * One client serves all twelve probes.
     */
    private OkHttpClient okHttpClient;
    private ExecutorService executorService;
    private Handler mainHandler;

    /**
     * Written from worker threads by updateApiStatus and read on the main thread by
     * isApiAvailable. A key that is absent counts as unavailable.
     */
    private Map<String, Boolean> apiStatusMap = new HashMap<>();
    /**
     * Both maps use the same twelve keys that the probes report under. updateApiStatus looks up
     * the card and label to restyle through them.
     */
    private Map<String, MaterialCardView> apiCardMap = new HashMap<>();
    private Map<String, TextView> apiLabelMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        okHttpClient = new OkHttpClient();
        // With four threads, at most four of the twelve probes run at once and the rest wait in
        // the queue.
        executorService = Executors.newFixedThreadPool(4);
        // Probes finish on worker threads, so every view change they cause is posted through this
        // handler to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // Must run before restoreSavedSelection, which paints restored selections with these colors.
        initColors();

        // XML绑定
        binding = LayoutMusicSetBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen's decor bounds. The flag
        // is OR-ed in, so any flags already set are kept.
        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        layoutparams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // The maps must be filled before startApiTesting, which seeds its status entries from
        // apiCardMap's keys and restyles cards through both maps.
        initApiMaps();
        initListeners();
        // Restore runs before testing starts. A restored free card therefore shows as selected at
        // first, and is dimmed later if its probe fails.
        restoreSavedSelection();
        startApiTesting();
    }

    private void initColors() {
        // If the resource lookup throws, the fixed ARGB value is used instead. For example, a
        // missing primary90 resource yields 0xFFEADDFF.
        colorSelectedBg = getColorSafe(com.google.android.material.R.color.material_dynamic_primary90, 0xFFEADDFF);
        colorSelectedStroke = getColorSafe(com.google.android.material.R.color.material_dynamic_primary50, 0xFF6750A4);
        colorDefaultBg = getColorSafe(com.google.android.material.R.color.material_dynamic_neutral95, 0xFFF5EFF7);
    }

    /**
     * Returns the resource color, or the fallback when ContextCompat.getColor throws for any
     * reason.
     */
    private int getColorSafe(int dynamicResId, int fallbackColor) {
        try {
            return ContextCompat.getColor(this, dynamicResId);
        } catch (Exception e) {
            return fallbackColor;
        }
    }

    /**
     * This map is the only link between a source key and its card, and a key and its card's
     * binding name need not match, as with "kg_lc" and cardKgLl.
     */
    private void initApiMaps() {
        apiCardMap.put("kw_ikun", binding.cardKwIkun);
        apiCardMap.put("kw_nx", binding.cardKwNx);
        apiCardMap.put("kw_cq", binding.cardKwCq);
        apiCardMap.put("kg_lc", binding.cardKgLl);
        apiCardMap.put("kg_cq", binding.cardKgCq);
        apiCardMap.put("kg_nx", binding.cardKgNx);
        apiCardMap.put("wy_ikun", binding.cardWyIkun);
        apiCardMap.put("wy_nx", binding.cardWyNx);
        apiCardMap.put("wy_lc", binding.cardWyLl);
        apiCardMap.put("qq_cy", binding.cardQqCy);
        apiCardMap.put("qq_cq", binding.cardQqCq);
        apiCardMap.put("qq_nx", binding.cardQqNx);

        // Each card's first child must be a TextView, or this cast throws ClassCastException and
        // onCreate fails.
        apiLabelMap.put("kw_ikun", (TextView) binding.cardKwIkun.getChildAt(0));
        apiLabelMap.put("kw_nx", (TextView) binding.cardKwNx.getChildAt(0));
        apiLabelMap.put("kw_cq", (TextView) binding.cardKwCq.getChildAt(0));
        apiLabelMap.put("kg_lc", (TextView) binding.cardKgLl.getChildAt(0));
        apiLabelMap.put("kg_cq", (TextView) binding.cardKgCq.getChildAt(0));
        apiLabelMap.put("kg_nx", (TextView) binding.cardKgNx.getChildAt(0));
        apiLabelMap.put("wy_ikun", (TextView) binding.cardWyIkun.getChildAt(0));
        apiLabelMap.put("wy_nx", (TextView) binding.cardWyNx.getChildAt(0));
        apiLabelMap.put("wy_lc", (TextView) binding.cardWyLl.getChildAt(0));
        apiLabelMap.put("qq_cy", (TextView) binding.cardQqCy.getChildAt(0));
        apiLabelMap.put("qq_cq", (TextView) binding.cardQqCq.getChildAt(0));
        apiLabelMap.put("qq_nx", (TextView) binding.cardQqNx.getChildAt(0));
    }

    private void initListeners() {
        // The confirm button is re-checked after every edit, including the setText calls that
        // loadSavedKey makes.
        binding.inputKey.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) { updateConfirmButtonState(); }
        });

        // Until a card's probe reports success, isApiAvailable returns false and the click is
        // ignored without any feedback.
        binding.cardKwIkun.setOnClickListener(v -> { if (isApiAvailable("kw_ikun")) selectKwSource(binding.cardKwIkun, "ikun"); });
        binding.cardKwNx.setOnClickListener(v -> { if (isApiAvailable("kw_nx")) selectKwSource(binding.cardKwNx, "nx"); });
        binding.cardKwCq.setOnClickListener(v -> { if (isApiAvailable("kw_cq")) selectKwSource(binding.cardKwCq, "cq"); });

        binding.cardKgLl.setOnClickListener(v -> { if (isApiAvailable("kg_lc")) selectKgSource(binding.cardKgLl, "lc"); });
        binding.cardKgCq.setOnClickListener(v -> { if (isApiAvailable("kg_cq")) selectKgSource(binding.cardKgCq, "cq"); });
        binding.cardKgNx.setOnClickListener(v -> { if (isApiAvailable("kg_nx")) selectKgSource(binding.cardKgNx, "nx"); });

        binding.cardWyIkun.setOnClickListener(v -> { if (isApiAvailable("wy_ikun")) selectWySource(binding.cardWyIkun, "ikun"); });
        binding.cardWyNx.setOnClickListener(v -> { if (isApiAvailable("wy_nx")) selectWySource(binding.cardWyNx, "nx"); });
        binding.cardWyLl.setOnClickListener(v -> { if (isApiAvailable("wy_lc")) selectWySource(binding.cardWyLl, "lc"); });

        binding.cardQqCy.setOnClickListener(v -> { if (isApiAvailable("qq_cy")) selectQqSource(binding.cardQqCy, "cy"); });
        binding.cardQqCq.setOnClickListener(v -> { if (isApiAvailable("qq_cq")) selectQqSource(binding.cardQqCq, "cq"); });
        binding.cardQqNx.setOnClickListener(v -> { if (isApiAvailable("qq_nx")) selectQqSource(binding.cardQqNx, "nx"); });

        // Paid cards are not gated by any probe and can always be clicked.
        binding.cardPaidLl.setOnClickListener(v -> selectPaidSource(binding.cardPaidLl, "Xlmusic"));
        binding.cardPaidIkun.setOnClickListener(v -> selectPaidSource(binding.cardPaidIkun, "Ikmusic"));

        binding.cardQuality128k.setOnClickListener(v -> selectQuality(binding.cardQuality128k, "128k"));
        binding.cardQuality320k.setOnClickListener(v -> selectQuality(binding.cardQuality320k, "320k"));
        binding.cardQualityFlac.setOnClickListener(v -> selectQuality(binding.cardQualityFlac, "flac"));
        binding.cardQualityFlac24bit.setOnClickListener(v -> selectQuality(binding.cardQualityFlac24bit, "flac24bit"));
        binding.cardQualityAtmos.setOnClickListener(v -> selectQuality(binding.cardQualityAtmos, "atmos"));
        binding.cardQualityAtmosPlus.setOnClickListener(v -> selectQuality(binding.cardQualityAtmosPlus, "atmos_plus"));
        binding.cardQualityMaster.setOnClickListener(v -> selectQuality(binding.cardQualityMaster, "master"));

        binding.confirmButton.setOnClickListener(v -> savePaidConfig());
    }

    /**
     * The null check comes before unboxing, so a key with no entry returns false instead of
     * throwing NullPointerException.
     */
    private boolean isApiAvailable(String apiKey) {
        Boolean status = apiStatusMap.get(apiKey);
        return status != null && status;
    }

    /**
     * Every key is first set to false, so free cards ignore clicks while probing is in progress.
     * Each probe then overwrites its own key exactly once.
     */
    private void startApiTesting() {
        for (String apiKey : apiCardMap.keySet()) {
            apiStatusMap.put(apiKey, false);
        }
        executorService.execute(() -> testKuwoIkun());
        executorService.execute(() -> testKuwoNx());
        executorService.execute(() -> testKuwoCq());
        executorService.execute(() -> testKugouLc());
        executorService.execute(() -> testKugouCq());
        executorService.execute(() -> testKugouNx());
        executorService.execute(() -> testWangyiyunIkun());
        executorService.execute(() -> testWangyiyunNx());
        executorService.execute(() -> testWangyiyunLc());
        executorService.execute(() -> testQqCy());
        executorService.execute(() -> testQqCq());
        executorService.execute(() -> testQqNx());
    }

    /**
     * The map write happens on the calling worker thread, and only the view changes are posted to
     * the main thread.
     */
    private void updateApiStatus(String apiKey, boolean isAvailable) {
        apiStatusMap.put(apiKey, isAvailable);
        mainHandler.post(() -> {
            MaterialCardView card = apiCardMap.get(apiKey);
            TextView label = apiLabelMap.get(apiKey);
            // A key that is not in the maps is skipped.
            if (card == null || label == null) return;
            // A failed card is set to alpha 0.4, made non-clickable and gets the suffix. The
            // contains check stops a repeated failure from adding the suffix twice. Success
            // restores alpha and clickability but leaves any existing suffix in place.
            if (!isAvailable) {
                card.setAlpha(0.4f);
                card.setClickable(false);
                card.setFocusable(false);
                String originalText = label.getText().toString();
                if (!originalText.contains("(失效)")) {
                    label.setText(originalText + "(失效)");
                }
            } else {
                card.setAlpha(1.0f);
                card.setClickable(true);
                card.setFocusable(true);
            }
        });
    }

    // ===== 测试代码 =====
    private void testKuwoIkun() {
        // POSTs a fixed test song id at 320k as JSON. The probe succeeds only on HTTP 200 with a
        // top-level "url" that is neither empty nor the literal text "null". Any exception, such
        // as a network error or a body that is not JSON, marks the key unavailable. For example,
        // {"code":1} gives optString's default "" and so false.
        try {
            String apiUrl = "https://alpha.example/music/url";
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("source", "kw");
            bodyJson.put("musicId", "308768246");
            bodyJson.put("quality", "320k");
            // Uses the (MediaType, String) overload of RequestBody.create from OkHttp 3.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyJson.toString());
            Request request = new Request.Builder().url(apiUrl).post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", "lx-music-mobile/2.0.0").build();
            // execute blocks the calling thread until the reply arrives, so the probe must run on
            // the executor and not on the main thread.
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                String url = json.optString("url", "");
                success = !url.isEmpty() && !"null".equals(url);
            }
            // Closing the response returns its connection to the client's pool.
            response.close();
            updateApiStatus("kw_ikun", success);
        } catch (Exception e) { updateApiStatus("kw_ikun", false); }
    }

    private void testKuwoNx() {
        try {
            // GETs the test song by query parameters. Here the link is expected under data.url,
            // not at the top level.
            String apiUrl = "https://bravo.example/kw.php?id=308768246&level=exhigh&type=json";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                // optJSONObject returns null when "data" is missing or is not an object, and in
                // that case success stays false.
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) {
                    String url = dataObj.optString("url", "");
                    success = !url.isEmpty() && !"null".equals(url);
                }
            }
            response.close();
            updateApiStatus("kw_nx", success);
        } catch (Exception e) { updateApiStatus("kw_nx", false); }
    }

    private void testKuwoCq() {
        try {
            // Uses the same data.url check as testKuwoNx, against a different host and path.
            String apiUrl = "https://charlie.example/music/kw.php?type=json&id=308768246&level=exhigh";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) {
                    String url = dataObj.optString("url", "");
                    success = !url.isEmpty() && !"null".equals(url);
                }
            }
            response.close();
            updateApiStatus("kw_cq", success);
        } catch (Exception e) { updateApiStatus("kw_cq", false); }
    }

    private void testKugouLc() {
        try {
            // Passes its parameters as a GET query and checks a top-level "url", like the POST
            // probes.
            String apiUrl = "https://delta.example/api/music/url?source=kg&songId=74390d89b6bd2e18cfd7f25968efd98a&quality=320k";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                String url = json.optString("url", "");
                success = !url.isEmpty() && !"null".equals(url);
            }
            response.close();
            updateApiStatus("kg_lc", success);
        } catch (Exception e) { updateApiStatus("kg_lc", false); }
    }

    private void testKugouCq() {
        try {
            // Reads the link from data.url, like testKuwoNx.
            String apiUrl = "https://echo.example/kgqq/kg.php?type=url&id=74390d89b6bd2e18cfd7f25968efd98a&level=exhigh";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) {
                    String url = dataObj.optString("url", "");
                    success = !url.isEmpty() && !"null".equals(url);
                }
            }
            response.close();
            updateApiStatus("kg_cq", success);
        } catch (Exception e) { updateApiStatus("kg_cq", false); }
    }

    private void testKugouNx() {
        try {
            String apiUrl = "https://bravo.example/kgqq/kg.php?id=74390d89b6bd2e18cfd7f25968efd98a&level=exhigh&type=json";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                // The header defaults to "", so toLowerCase never sees null. Lower-casing lets
                // "Application/JSON" match as well.
                String contentType = response.header("Content-Type", "").toLowerCase();
                if (contentType.contains("application/json")) {
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);
                    JSONObject dataObj = json.optJSONObject("data");
                    if (dataObj != null) {
                        JSONArray urlArray = dataObj.optJSONArray("url");
                        // An empty array or a missing array leaves success false. For example,
                        // {"data":{"url":[]}} fails.
                        if (urlArray != null && urlArray.length() > 0) {
                            success = !urlArray.getString(0).isEmpty();
                        }
                    }
                } else if (contentType.startsWith("audio/") || response.isRedirect()) {
                    success = true;
                }
            }
            response.close();
            updateApiStatus("kg_nx", success);
        } catch (Exception e) { updateApiStatus("kg_nx", false); }
    }

    /**
     * Same POST probe as testKuwoIkun, with source "wy" and a different test id.
     */
    private void testWangyiyunIkun() {
        try {
            String apiUrl = "https://alpha.example/music/url";
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("source", "wy");
            bodyJson.put("musicId", "30352891");
            bodyJson.put("quality", "320k");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyJson.toString());
            Request request = new Request.Builder().url(apiUrl).post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", "lx-music-mobile/2.0.0").build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                String url = json.optString("url", "");
                success = !url.isEmpty() && !"null".equals(url);
            }
            response.close();
            updateApiStatus("wy_ikun", success);
        } catch (Exception e) { updateApiStatus("wy_ikun", false); }
    }

    private void testWangyiyunNx() {
        try {
            // Unlike the other host's kw and kg paths, this reply is checked for a top-level
            // "url".
            String apiUrl = "https://bravo.example/wy.php?id=30352891&level=exhigh&type=json";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                String url = json.optString("url", "");
                success = !url.isEmpty() && !"null".equals(url);
            }
            response.close();
            updateApiStatus("wy_nx", success);
        } catch (Exception e) { updateApiStatus("wy_nx", false); }
    }

    private void testWangyiyunLc() {
        try {
            // Same query-style probe as testKugouLc, with source "wy".
            String apiUrl = "https://delta.example/api/music/url?source=wy&songId=30352891&quality=320k";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                String url = json.optString("url", "");
                success = !url.isEmpty() && !"null".equals(url);
            }
            response.close();
            updateApiStatus("wy_lc", success);
        } catch (Exception e) { updateApiStatus("wy_lc", false); }
    }

    private void testQqCy() {
        try {
            // Checks a top-level "url" from a plain GET.
            String apiUrl = "https://foxtrot.example/API/qq_music.php?apikey=YOUR_API_KEY&msg=&num=20&type=json&n=1&mid=0045YS522mDQH5";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                // The link is the body's "url", as the player reads it.
                String url = new JSONObject(response.body().string()).optString("url", "");
                success = !url.isEmpty() && !"null".equals(url);
            }
            response.close();
            updateApiStatus("qq_cy", success);
        } catch (Exception e) { updateApiStatus("qq_cy", false); }
    }

    private void testQqCq() {
        try {
            // Uses the data.url check, like testKuwoNx, and sends the request over plain http.
            String apiUrl = "http://203.0.113.10/kgqq/qq.php?type=json&id=0045YS522mDQH5&level=exhigh";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) {
                    String url = dataObj.optString("url", "");
                    success = !url.isEmpty() && !"null".equals(url);
                }
            }
            response.close();
            updateApiStatus("qq_cq", success);
        } catch (Exception e) { updateApiStatus("qq_cq", false); }
    }

    private void testQqNx() {
        try {
            String apiUrl = "https://bravo.example/kgqq/tx.php?id=0045YS522mDQH5&level=exhigh&type=json";
            Request request = new Request.Builder().url(apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            boolean success = false;
            if (response.code() == 200) {
                // As the player reads it: a JSON reply carries the link under data.url, any other
                // reply is the audio it was redirected to.
                String url = response.request().url().toString();
                if (response.header("Content-Type", "").toLowerCase().contains("application/json")) {
                    JSONObject dataObj = new JSONObject(response.body().string()).optJSONObject("data");
                    url = dataObj != null ? dataObj.optString("url", "") : "";
                }
                // The null check covers a JSON reply whose data.url is absent.
                success = url != null && !url.isEmpty() && !"null".equals(url);
            }
            response.close();
            updateApiStatus("qq_nx", success);
        } catch (Exception e) { updateApiStatus("qq_nx", false); }
    }

    // ===== 选择逻辑：单选但可取消 =====
    private void selectKwSource(MaterialCardView card, String api) {
        // Each group allows one selection: picking another card unstyles the previous one, and
        // clicking the selected card again clears it, saving "" (no source) for the group.
        if (selectedKwCard != null && selectedKwCard != card)
            applyCardDeselectedStyle(selectedKwCard);
        // For example, with ikun selected, clicking nx unstyles ikun, selects nx and saves "nx".
        // Clicking nx again clears it and saves "".
        if (selectedKwCard == card) {
            // 再次点击：取消选择
            applyCardDeselectedStyle(card);
            selectedKwCard = null;
        } else {
            selectedKwCard = card;
            applyCardSelectedStyle(card);
        }
        // Group keys are fixed: "api" for kw, "api1" for kg, "api2" for wy and "api3" for qq.
        // restoreSavedSelection reads the same keys back.
        saveApi("api", selectedKwCard == null ? "" : api);
    }

    /**
     * Same toggle as selectKwSource, saved under "api1".
     */
    private void selectKgSource(MaterialCardView card, String api) {
        if (selectedKgCard != null && selectedKgCard != card)
            applyCardDeselectedStyle(selectedKgCard);
        if (selectedKgCard == card) {
            applyCardDeselectedStyle(card);
            selectedKgCard = null;
        } else {
            selectedKgCard = card;
            applyCardSelectedStyle(card);
        }
        saveApi("api1", selectedKgCard == null ? "" : api);
    }

    /**
     * Same toggle as selectKwSource, saved under "api2".
     */
    private void selectWySource(MaterialCardView card, String api) {
        if (selectedWyCard != null && selectedWyCard != card)
            applyCardDeselectedStyle(selectedWyCard);
        if (selectedWyCard == card) {
            applyCardDeselectedStyle(card);
            selectedWyCard = null;
        } else {
            selectedWyCard = card;
            applyCardSelectedStyle(card);
        }
        saveApi("api2", selectedWyCard == null ? "" : api);
    }

    /**
     * Same toggle as selectKwSource, saved under "api3".
     */
    private void selectQqSource(MaterialCardView card, String api) {
        if (selectedQqCard != null && selectedQqCard != card)
            applyCardDeselectedStyle(selectedQqCard);
        if (selectedQqCard == card) {
            applyCardDeselectedStyle(card);
            selectedQqCard = null;
        } else {
            selectedQqCard = card;
            applyCardSelectedStyle(card);
        }
        saveApi("api3", selectedQqCard == null ? "" : api);
    }

    /**
     * Unlike the free groups, nothing is saved here. The choice stays in memory until
     * savePaidConfig runs.
     */
    private void selectPaidSource(MaterialCardView card, String source) {
        if (selectedPaidCard != null && selectedPaidCard != card)
            applyCardDeselectedStyle(selectedPaidCard);
        if (selectedPaidCard == card) {
            // 再次点击：取消选择
            applyCardDeselectedStyle(card);
            selectedPaidCard = null;
            // Deselecting clears only the source. The key text stays in the input field, but the
            // confirm button turns off because the source is now null.
            selectedPaidSource = null;
        } else {
            selectedPaidCard = card;
            applyCardSelectedStyle(card);
            selectedPaidSource = source;
            // Switching paid sources replaces the input with the stored key of the new source, or
            // with an empty string.
            loadSavedKey();
        }
        updateConfirmButtonState();
    }

    /**
     * Quality is kept only in memory. It reaches the config through savePaidConfig.
     */
    private void selectQuality(MaterialCardView card, String quality) {
        if (selectedQualityCard != null && selectedQualityCard != card)
            applyCardDeselectedStyle(selectedQualityCard);
        if (selectedQualityCard == card) {
            // 再次点击：取消选择
            applyCardDeselectedStyle(card);
            selectedQualityCard = null;
            selectedQuality = null;
        } else {
            selectedQualityCard = card;
            applyCardSelectedStyle(card);
            selectedQuality = quality;
        }
        updateConfirmButtonState();
    }

    private void applyCardSelectedStyle(MaterialCardView card) {
        card.setCardBackgroundColor(colorSelectedBg);
        // setStrokeWidth takes pixels, so the border is 2 px whatever the screen density.
        card.setStrokeWidth(2);
        card.setStrokeColor(colorSelectedStroke);
    }

    private void applyCardDeselectedStyle(MaterialCardView card) {
        card.setCardBackgroundColor(colorDefaultBg);
        // Only the width is reset. A width of 0 hides the border, while the stroke color stays at
        // the selected color.
        card.setStrokeWidth(0);
    }

    /**
     * Loads, changes and writes back the whole config, so keys it does not touch keep their
     * values. If the loaded text does not parse as a JSON object, the exception is printed and
     * nothing is written.
     */
    private void saveApi(String key, String value) {
        try {
            String configJson = storageData.load("Config", "Config.json");
            JSONObject configObj = new JSONObject(configJson);
            configObj.put(key, value);
            storageData.save(configObj.toString(), "Config", "Config.json");
        } catch (Exception err) { err.printStackTrace(); }
    }

    private void savePaidConfig() {
        String inputText = binding.inputKey.getText().toString().trim();
        // This return repeats the checks in updateConfirmButtonState, so nothing is written while
        // any of the three inputs is missing. The key is stored trimmed.
        if (selectedPaidSource == null || inputText.isEmpty() || selectedQuality == null) return;
        try {
            // Each paid source has its own key file under KEYS. The key is written before the
            // config, so it stays saved even if the config update below fails.
            if (selectedPaidSource.equals("Xlmusic"))
                storageData.save(inputText, "KEYS", "XLMUSIC.txt");
            else if (selectedPaidSource.equals("Lcmusic"))
                storageData.save(inputText, "KEYS", "LCMUSIC.txt");
            else if (selectedPaidSource.equals("Ikmusic"))
                storageData.save(inputText, "KEYS", "IKMUSIC.txt");

            String configJson = storageData.load("Config", "Config.json");
            JSONObject configObj = new JSONObject(configJson);
            // The paid source overwrites all four group keys. On reload, restoreSavedSelection finds
            // it under "api1" and reselects the paid card. It matches no free card in the other
            // groups, so those stay unselected.
            configObj.put("api", selectedPaidSource);
            configObj.put("api1", selectedPaidSource);
            configObj.put("api2", selectedPaidSource);
            configObj.put("api3", selectedPaidSource);
            // Quality is stored only on this path, never by the free-source clicks.
            configObj.put("qualitys", selectedQuality);
            storageData.save(configObj.toString(), "Config", "Config.json");
            // The toast appears only after both the key and the config have been written without
            // an exception.
            PopTip.show("设置已保存");
        } catch (Exception err) { err.printStackTrace(); }
    }

    /**
     * Called from the text watcher, from both paid and quality selection, and from restore. The
     * button is enabled only when all three inputs are present.
     */
    public void updateConfirmButtonState() {
        String inputText = binding.inputKey.getText().toString().trim();
        boolean enabled = !inputText.isEmpty() && selectedPaidSource != null && selectedQuality != null;
        binding.confirmButton.setEnabled(enabled);
    }

    /**
     * Does nothing while no paid source is set. A source with no stored key, or with an empty one,
     * clears the field so that the previous source's key does not linger.
     */
    public void loadSavedKey() {
        if (selectedPaidSource != null) {
            String key = "";
            if (selectedPaidSource.equals("Xlmusic"))
                key = storageData.load("KEYS", "XLMUSIC.txt");
            else if (selectedPaidSource.equals("Lcmusic"))
                key = storageData.load("KEYS", "LCMUSIC.txt");
            else if (selectedPaidSource.equals("Ikmusic"))
                key = storageData.load("KEYS", "IKMUSIC.txt");

            if (key != null && !key.isEmpty())
                binding.inputKey.setText(key);
            else
                binding.inputKey.setText("");
        }
    }

    /**
     * Only rebuilds fields and styles and never saves. A missing key defaults to the text "null",
     * which matches no branch, and a cleared group saved as "" also matches nothing and stays
     * unselected.
     */
    public void restoreSavedSelection() {
        try {
            String data = storageData.load("Config", "Config.json");
            JSONObject jsonobject = new JSONObject(data);

            String api = jsonobject.optString("api", "null");
            if (api.equals("ikun")) { selectedKwCard = binding.cardKwIkun; applyCardSelectedStyle(selectedKwCard); }
            else if (api.equals("nx")) { selectedKwCard = binding.cardKwNx; applyCardSelectedStyle(selectedKwCard); }
            else if (api.equals("cq")) { selectedKwCard = binding.cardKwCq; applyCardSelectedStyle(selectedKwCard); }

            String api1 = jsonobject.optString("api1", "null");
            if (api1.equals("lc")) { selectedKgCard = binding.cardKgLl; applyCardSelectedStyle(selectedKgCard); }
            else if (api1.equals("cq")) { selectedKgCard = binding.cardKgCq; applyCardSelectedStyle(selectedKgCard); }
            else if (api1.equals("nx")) { selectedKgCard = binding.cardKgNx; applyCardSelectedStyle(selectedKgCard); }
            else if (api1.equals("Xlmusic")) { selectedPaidCard = binding.cardPaidLl; selectedPaidSource = "Xlmusic"; applyCardSelectedStyle(selectedPaidCard); loadSavedKey(); }
            else if (api1.equals("Ikmusic")) { selectedPaidCard = binding.cardPaidIkun; selectedPaidSource = "Ikmusic"; applyCardSelectedStyle(selectedPaidCard); loadSavedKey(); }

            String api2 = jsonobject.optString("api2", "null");
            if (api2.equals("ikun")) { selectedWyCard = binding.cardWyIkun; applyCardSelectedStyle(selectedWyCard); }
            else if (api2.equals("nx")) { selectedWyCard = binding.cardWyNx; applyCardSelectedStyle(selectedWyCard); }
            else if (api2.equals("lc")) { selectedWyCard = binding.cardWyLl; applyCardSelectedStyle(selectedWyCard); }

            String api3 = jsonobject.optString("api3", "null");
            if (api3.equals("cy")) { selectedQqCard = binding.cardQqCy; applyCardSelectedStyle(selectedQqCard); }
            else if (api3.equals("cq")) { selectedQqCard = binding.cardQqCq; applyCardSelectedStyle(selectedQqCard); }
            else if (api3.equals("nx")) { selectedQqCard = binding.cardQqNx; applyCardSelectedStyle(selectedQqCard); }

            String qualitys = jsonobject.optString("qualitys", "null");
            // selectedQuality takes any stored value other than "null", but only the seven listed
            // values also get a styled card.
            if (!qualitys.equals("null")) {
                selectedQuality = qualitys;
                if (qualitys.equals("128k")) { selectedQualityCard = binding.cardQuality128k; applyCardSelectedStyle(selectedQualityCard); }
                else if (qualitys.equals("320k")) { selectedQualityCard = binding.cardQuality320k; applyCardSelectedStyle(selectedQualityCard); }
                else if (qualitys.equals("flac")) { selectedQualityCard = binding.cardQualityFlac; applyCardSelectedStyle(selectedQualityCard); }
                else if (qualitys.equals("flac24bit")) { selectedQualityCard = binding.cardQualityFlac24bit; applyCardSelectedStyle(selectedQualityCard); }
                else if (qualitys.equals("atmos")) { selectedQualityCard = binding.cardQualityAtmos; applyCardSelectedStyle(selectedQualityCard); }
                else if (qualitys.equals("atmos_plus")) { selectedQualityCard = binding.cardQualityAtmosPlus; applyCardSelectedStyle(selectedQualityCard); }
                else if (qualitys.equals("master")) { selectedQualityCard = binding.cardQualityMaster; applyCardSelectedStyle(selectedQualityCard); }
                // Runs only when a quality was restored. Without one the button must stay disabled
                // anyway, since selectedQuality is still null.
                updateConfirmButtonState();
            }
        } catch (Exception err) { err.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets queued and running probes finish.
        executorService.shutdown();
    }
}
