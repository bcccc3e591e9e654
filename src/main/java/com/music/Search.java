/*
 * Android screen that searches songs on one of four selectable sources, shows the results and a
 * horizontal keyword history, and passes songs on to playback, favorites, song lists or the play
 * queue. onCreate wires the views, restores the source from the stored config, builds both lists
 * and attaches listeners, then loads history. A search runs on a background thread: it calls the
 * fetcher for the current source, reads searchResult.json from the cache and, back on the UI
 * thread, parses it into searchDataList and the adapter. Song actions read and rewrite JSON arrays
 * of rid/name/artist/pic/lrc/url/from objects: the queue in the cache file Collection.json, and
 * favorites and song lists in external storage. Other components are told through broadcasts
 * limited to this package, and batch selection is tracked in isBatchMode alongside the adapter's
 * selection set, keyed by rid.
 */
package com.music;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.music.Adadpter.HistoryAdapter;
import com.music.Adadpter.SongListAdapter;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.MYAPI;
import com.music.Tool.MusicGet;
import com.music.Tool.PLGet;
import com.music.Tool.Song;
import com.music.Utils.LoadingBottomSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends AppCompatActivity {

    // UI组件
    private EditText searchText;
    /**
     * Shown only while the search box holds text; the TextWatcher and the clear handler keep it in
     * step.
     */
    private ImageButton clearBtn;
    private ChipGroup sourceChipGroup;
    private ImageButton deleteBtn;
    private LinearLayout historyContainer;
    private LinearLayout listNull;
    private RecyclerView searchList;
    private RecyclerView historyRecyclerView;
    private View divider;
    private ExtendedFloatingActionButton batchFab;

    // 适配器和数据
    SongListAdapter searchAdapter;
    HistoryAdapter historyAdapter;
    /**
     * Holds the same rows the adapter shows; the batch methods walk this list and match each
     * song's rid against the adapter's selection set.
     */
    List<Song> searchDataList = new ArrayList<>();
    /**
     * Keywords from the history file, newest first as written by saveSearchHistory; rebuilt from
     * scratch on every loadHistory call.
     */
    List<String> historyList = new ArrayList<>();

    // 工具类
    CacheData cacheData = new CacheData();
    /**
     * cacheData works against a Context (cache files such as nowPlaying.json), while storageData
     * takes a folder and a file name (Config, History, SongList).
     */
    ExternalCacheData storageData = new ExternalCacheData();
    /**
     * Created in initPlatform; used only from the background thread started by performSearch.
     */
    MusicGet musicget;

    // 状态变量
    String currentPlatform = "kuwo";
    /**
     * currentPlatform above holds the display label that performSearch switches on, while
     * apiPlatform holds the short code passed to MYAPI.getMusicUrl when sharing; both are changed
     * together by initPlatform, the chip listener and performSearch.
     */
    String apiPlatform = "kuwo";
    /**
     * Mirrors whether the adapter is selecting; set from the selection-change callback and cleared
     * by search, back press and the batch actions.
     */
    boolean isBatchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search);

        // Letting the window lay out under the status bar is why the search container's top
        // padding is enlarged below.
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        initViews();

        int statusBarHeight = 0;
        // The system status_bar_height dimension; if it is not found the height stays 0 and only
        // the 12dp padding is applied.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        float density = getResources().getDisplayMetrics().density;
        // 12dp converted to pixels with +0.5 for rounding; at density 2.75 this is 12*2.75 + 0.5 =
        // 33.5, truncated to 33 px.
        int originalPaddingTop = (int) (12 * density + 0.5f);

        // The container is taken as the grandparent of the search box, so this depends on the
        // nesting in layout_search.
        ViewGroup searchContainer = (ViewGroup) searchText.getParent().getParent();
        if (searchContainer != null) {
            searchContainer.setPadding(
                searchContainer.getPaddingLeft(),
                statusBarHeight + originalPaddingTop,
                searchContainer.getPaddingRight(),
                searchContainer.getPaddingBottom()
            );
        }

        // initPlatform must run before setupListeners so checking a chip does not trigger a
        // search, and setupRecyclerViews must run before setupListeners because the listeners are
        // attached to searchAdapter, which is created there.
        initPlatform();
        setupRecyclerViews();
        setupListeners();
        loadHistory();
    }

    private void initViews() {
        searchText = findViewById(R.id.search_text);
        clearBtn = findViewById(R.id.clear_btn);
        sourceChipGroup = findViewById(R.id.source_chip_group);
        deleteBtn = findViewById(R.id.delete);
        batchFab = findViewById(R.id.batch_action_fab);
        historyContainer = findViewById(R.id.history_container);
        listNull = findViewById(R.id.list_null);
        divider = findViewById(R.id.divider);
        searchList = findViewById(R.id.search_list);
        historyRecyclerView = findViewById(R.id.search_ls);
    }

    /**
     * Reads the Msou key from Config/Config.json, defaulting to "kw" when the key is missing. A
     * value outside the four cases leaves both platform fields at their initial values and no chip
     * is checked here.
     */
    private void initPlatform() {
        try {
            String data = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(data);
            String msou = config.optString("Msou", "kw");

            switch (msou) {
                case "kw":
                    sourceChipGroup.check(R.id.chip_kw);
                    currentPlatform = "酷我音乐";
                    apiPlatform = "kuwo";
                    break;
                case "kg":
                    sourceChipGroup.check(R.id.chip_kg);
                    currentPlatform = "酷狗音乐";
                    apiPlatform = "kg";
                    break;
                case "qq":
                    sourceChipGroup.check(R.id.chip_qq);
                    currentPlatform = "QQ音乐";
                    apiPlatform = "tx";
                    break;
                case "wy":
                    sourceChipGroup.check(R.id.chip_wy);
                    currentPlatform = "网易云";
                    apiPlatform = "wyy";
                    break;
            }
        } catch (Exception e) {
            sourceChipGroup.check(R.id.chip_kw);
            // 监听器尚未注册，需同步设置平台
            currentPlatform = "酷我音乐";
            apiPlatform = "kuwo";
        }

        // musicget is created here, after the try, so it exists even when the config could not be
        // read.
        musicget = new MusicGet();
    }

    /**
     * The search adapter is built over searchDataList; nested scrolling is turned off so the list
     * scrolls with its parent. History runs as a horizontal row.
     */
    private void setupRecyclerViews() {
        // 搜索结果列表
        searchList.setLayoutManager(new LinearLayoutManager(this));
        searchAdapter = new SongListAdapter(searchDataList);
        searchList.setAdapter(searchAdapter);
        searchList.setNestedScrollingEnabled(false);

        // 历史记录列表
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        historyAdapter = new HistoryAdapter();
        historyRecyclerView.setAdapter(historyAdapter);

        // 历史记录点击事件
        historyAdapter.setOnItemClickListener(history -> {
            // A history tap searches without saving history again, so the stored order of keywords
            // is unchanged.
            performSearch(history);
        });

        // 历史记录长按删除
        historyAdapter.setOnItemLongClickListener(history -> {
            // Long press removes the keyword from the file on a background thread and then reloads
            // the row.
            vibrate();
            deleteHistoryItem(history);
            return true;
        });
    }

    /**
     * Attaches every user-input and adapter callback; each handler gives haptic feedback through
     * vibrate() before acting.
     */
    private void setupListeners() {
        // 平台切换
        sourceChipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty set means no chip is checked; the previous platform is kept.
            if (checkedIds.isEmpty()) return;

            // Only the first id is read, since one source is chosen at a time.
            int id = checkedIds.get(0);
            if (id == R.id.chip_kw) {
                currentPlatform = "酷我音乐";
                apiPlatform = "kuwo";
            } else if (id == R.id.chip_kg) {
                currentPlatform = "酷狗音乐";
                apiPlatform = "kg";
            } else if (id == R.id.chip_qq) {
                currentPlatform = "QQ音乐";
                apiPlatform = "tx";
            } else if (id == R.id.chip_wy) {
                currentPlatform = "网易云";
                apiPlatform = "wyy";
            }

            String keyword = searchText.getText().toString().trim();
            // The new source is searched only when a keyword is typed and results are already
            // shown, so switching chips on an empty screen fetches nothing.
            if (!keyword.isEmpty() && !searchDataList.isEmpty()) {
                performSearch(keyword);
            }
        });

        // 搜索框文本监听
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs for every edit, including setText from performSearch and the clear button.
                clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 清除按钮
        clearBtn.setOnClickListener(v -> {
            vibrate();
            searchText.setText("");
            clearBtn.setVisibility(View.GONE);
        });

        // 搜索事件
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is consumed; any other action returns false so the
            // default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                vibrate();
                hideKeyboard();
                String keyword = searchText.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    // The keyword is saved before searching, so it moves to the front of the
                    // history even if the search fails.
                    saveSearchHistory(keyword);
                    performSearch(keyword);
                }
                return true;
            }
            return false;
        });

        // 删除历史
        deleteBtn.setOnClickListener(v -> {
            vibrate();
            new MaterialAlertDialogBuilder(this)
                    .setTitle("清空历史")
                    .setMessage("确定删除所有搜索记录？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        // Writing "[]" and reloading hides the history container, because
                        // loadHistory hides it when the list is empty.
                        historyList.clear();
                        storageData.save("[]", "History", "历史搜索.json");
                        loadHistory();
                        Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // 批量操作
        batchFab.setOnClickListener(v -> {
            vibrate();
            // The options dialog opens only when at least one song is selected.
            if (searchAdapter.getSelectedItems().isEmpty()) {
                Toast.makeText(this, "请先选择歌曲", Toast.LENGTH_SHORT).show();
                return;
            }
            showBatchOptions();
        });

        // 选择变化监听
        searchAdapter.setOnSelectionChangeListener(count -> {
            // The adapter reports its selection count; the FAB label shows it, e.g. "已选 3 项" for
            // three songs.
            if (count > 0) {
                batchFab.setVisibility(View.VISIBLE);
                batchFab.setText("已选 " + count + " 项");
                isBatchMode = true;
            } else {
                batchFab.setVisibility(View.GONE);
                isBatchMode = false;
                // When the last selection is removed, the adapter leaves batch mode too, so a
                // plain tap plays again.
                searchAdapter.setBatchMode(false);
            }
        });

        // 歌曲点击
        searchAdapter.setOnItemClickListener((song, position) -> {
            // While selecting, a tap does not start playback here.
            if (isBatchMode) {
                vibrate();
                return;
            }
            playSong(song);
        });

        // 长按进入批量
        searchAdapter.setOnItemLongClickListener((song, position) -> {
            vibrate();
            // The first long press enters batch mode and selects the pressed song by rid; later
            // long presses only vibrate.
            if (!isBatchMode) {
                searchAdapter.setBatchMode(true);
                searchAdapter.toggleSelection(song.getRid(), position);
            }
            return true;
        });

        // 更多按钮
        searchAdapter.setOnMoreClickListener((song, position, view) -> {
            vibrate();
            showSongOptions(song);
        });
    }

    /**
     * Resets batch state, puts the keyword into the box, shows a loading sheet, then fetches off
     * the main thread and fills the list on the UI thread before dismissing the sheet.
     */
    private void performSearch(String keyword) {
        // Selections are dropped before the result list is replaced.
        if (isBatchMode) {
            searchAdapter.setBatchMode(false);
            searchAdapter.clearSelection();
            isBatchMode = false;
            batchFab.setVisibility(View.GONE);
        }

        // Needed for history taps, where the box does not yet hold the keyword; the TextWatcher
        // then shows the clear button.
        searchText.setText(keyword);
        hideKeyboard();

        LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("搜索中...");
        bottomSheet.show(getSupportFragmentManager(), "loading");

        // The platform call and the cache read block, so they run off the UI thread.
        new Thread(() -> {
            switch (currentPlatform) {
                case "酷我音乐":
                    musicget.kuwo(this, keyword);
                    // apiPlatform is reset to the code of the source that just answered, so
                    // sharing from these results uses the same source.
                    apiPlatform = "kuwo";
                    break;
                case "网易云":
                    musicget.wy(this, keyword);
                    apiPlatform = "wyy";
                    break;
                case "QQ音乐":
                    musicget.tx(this, keyword);
                    apiPlatform = "tx";
                    break;
                case "酷狗音乐":
                    musicget.kg(this, keyword);
                    apiPlatform = "kg";
                    break;
            }

            // The result is read from the cache after the platform call returns on this same
            // thread.
            String result = cacheData.load(this, "searchResult.json");

            // Parsing and view changes happen on the UI thread because they touch the adapter and
            // views.
            runOnUiThread(() -> {
                loadSearchResult(result);
                listNull.setVisibility(View.GONE);

                // With no results the divider and list are hidden; the empty placeholder stays
                // hidden either way.
                if (searchDataList.isEmpty()) {
                    divider.setVisibility(View.GONE);
                    searchList.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                    searchList.setVisibility(View.VISIBLE);
                }

                bottomSheet.dismiss();
            });
        }).start();
    }

    /**
     * Parses a JSON array of song objects into Song instances. getString throws when any of the
     * seven keys is missing, so one bad entry empties the whole list.
     */
    private void loadSearchResult(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<Song> newList = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Song song = new Song(
                        obj.getString("rid"),
                        obj.getString("name"),
                        obj.getString("artist"),
                        obj.getString("pic"),
                        obj.getString("lrc"),
                        obj.getString("url"),
                        obj.getString("from")
                );
                newList.add(song);
            }

            // searchDataList is refilled in place so the batch methods see the same songs the
            // adapter was given.
            searchDataList.clear();
            searchDataList.addAll(newList);
            searchAdapter.updateData(newList);

        } catch (Exception e) {
            // Any parse failure, including an empty or cleared cache string, leaves an empty list
            // on screen.
            e.printStackTrace();
            searchDataList.clear();
            searchAdapter.updateData(new ArrayList<>());
        }
    }

    /**
     * Writes the song as the current track, resets progress, places it in the queue and broadcasts
     * the change, then fetches lyrics in the background and opens the player screen.
     */
    private void playSong(Song song) {
        vibrate();

        try {
            JSONObject json = new JSONObject();
            json.put("rid", song.getRid());
            json.put("name", song.getName());
            json.put("artist", song.getArtist());
            json.put("pic", song.getPic());
            json.put("lrc", song.getLrc());
            json.put("url", "");
            json.put("from", song.getFrom());

            cacheData.save(json.toString(), this, "nowPlaying.json");
            // Progress is stored as the string "0" so the new track starts from the beginning.
            cacheData.save("0", this, "playbackProgress.json");
            // The queue index of the song (existing or newly appended) is sent with
            // UPDATE_CURRENT_INDEX below.
            int index = addToRecent(song);

            // setPackage limits these broadcasts to receivers in this app; they follow the file
            // writes, so receivers can read the new state.
            sendBroadcast(new Intent("SONG_INFO_UPDATED").setPackage(getPackageName()));
            sendBroadcast(new Intent("PLAY_NEW_SONG").setPackage(getPackageName()));
            sendBroadcast(new Intent("UPDATE_CURRENT_INDEX").setPackage(getPackageName()).putExtra("current_index", index));

            // Chooses the lyric source by the song's from field: "wy" also runs pl.wy, "tx" and
            // "kg" fetch lyrics only, and any other value uses the kuwo lyric call plus pl.kw.
            new Thread(() -> {
                try {
                    LrcGet lrc = new LrcGet();
                    PLGet pl = new PLGet();
                    String from = song.getFrom();

                    if ("wy".equals(from)) {
                        lrc.wy(this);
                        pl.wy(this);
                    } else if ("tx".equals(from)) {
                        lrc.tx(this);
                    } else if ("kg".equals(from)) {
                        lrc.kg(this);
                    } else {
                        lrc.kuwo(this);
                        pl.kw(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();

            // The player is started without waiting for the lyric thread, so it opens while lyrics
            // are still being fetched.
            Intent intent = new Intent(this, SongPlay.class);
            startActivity(intent);
            overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The item index selects the action: 0 favorites, 1 song list, 2 play next, 3 share link.
     */
    private void showSongOptions(Song song) {
        String[] items = {"添加到收藏", "添加到歌单", "下一首播放", "分享链接"};

        new MaterialAlertDialogBuilder(this)
                .setTitle(song.getName())
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        case 0: addToCollection(song); break;
                        case 1: addToPlaylist(song); break;
                        case 2: insertNext(song); break;
                        case 3: shareLink(song); break;
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Adds one song to the favorites file unless its rid is already present; the new entry is
     * placed first.
     */
    private void addToCollection(Song song) {
        try {
            String data = storageData.load("SongList", "我的收藏.json");
            JSONArray array = (data == null || data.isEmpty()) ?
                    new JSONArray() : new JSONArray(data);

            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("rid").equals(song.getRid())) {
                    Toast.makeText(this, "已存在", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("rid", song.getRid());
            obj.put("name", song.getName());
            obj.put("artist", song.getArtist());
            obj.put("pic", song.getPic());
            obj.put("lrc", song.getLrc());
            obj.put("url", "");
            obj.put("from", song.getFrom());

            // A new array is built so the song lands at index 0 ahead of the existing entries.
            JSONArray newArray = new JSONArray();
            newArray.put(obj);
            for (int i = 0; i < array.length(); i++) {
                newArray.put(array.get(i));
            }

            // The reload broadcast and toast happen only when save reports success.
            if (storageData.save(newArray.toString(), "SongList", "我的收藏.json")) {
                sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(getPackageName()));
                Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the song-list files in a fixed external-storage folder and appends the song to the one
     * the user picks, skipping it if the rid is already there.
     */
    private void addToPlaylist(Song song) {
        File dir = new File("/storage/emulated/0/MeloYou/SongList/");
        List<String> names = new ArrayList<>();

        if (dir.exists()) {
            // Only .json files count, excluding the favorites and download-management files, which
            // are not offered as lists.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json") &&
                    !name.equals("我的收藏.json") && !name.equals("下载管理.json"));
            if (files != null) {
                for (File f : files) {
                    // The display name is the file name with ".json" removed, and it is turned
                    // back into the file name when loading and saving.
                    names.add(f.getName().replace(".json", ""));
                }
            }
        }

        if (names.isEmpty()) {
            Toast.makeText(this, "无可用歌单", Toast.LENGTH_SHORT).show();
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("选择歌单")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // names keeps the same order as the dialog items, so which indexes it
                    // directly.
                    String selected = names.get(which);
                    try {
                        String data = storageData.load("SongList", selected + ".json");
                        JSONArray array = (data == null || data.isEmpty()) ?
                                new JSONArray() : new JSONArray(data);

                        for (int i = 0; i < array.length(); i++) {
                            if (array.getJSONObject(i).getString("rid").equals(song.getRid())) {
                                Toast.makeText(this, "已存在", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        JSONObject obj = new JSONObject();
                        obj.put("rid", song.getRid());
                        obj.put("name", song.getName());
                        obj.put("artist", song.getArtist());
                        obj.put("pic", song.getPic());
                        obj.put("lrc", song.getLrc());
                        obj.put("url", "");
                        obj.put("from", song.getFrom());

                        // Unlike favorites, song-list entries are appended to the end.
                        array.put(obj);
                        Toast.makeText(this, storageData.save(array.toString(), "SongList", selected + ".json")
                                ? "已添加" : "添加失败", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Moves or inserts the song right after the currently playing entry in the queue, on a
     * background thread.
     */
    private void insertNext(Song song) {
        new Thread(() -> {
            try {
                String current = cacheData.load(this, "nowPlaying.json");
                String playlist = cacheData.load(this, "Collection.json");
                JSONArray array = (playlist == null || playlist.isEmpty()) ?
                        new JSONArray() : new JSONArray(playlist);

                // Stays -1 when nothing is playing or the current rid is not in the queue.
                int currentIndex = -1;
                if (current != null && !current.isEmpty()) {
                    String rid = new JSONObject(current).optString("rid");
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).getString("rid").equals(rid)) {
                            currentIndex = i;
                            break;
                        }
                    }
                }

                // An existing copy is removed first; if it sat at or before the current entry, the
                // current index shifts down by one. Example: queue A,B,C,D with B current (1) and
                // song A: A is removed, currentIndex becomes 0, and A is reinserted at 1, giving
                // B,A,C,D.
                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).getString("rid").equals(song.getRid())) {
                        array.remove(i);
                        if (i <= currentIndex) currentIndex--;
                        break;
                    }
                }

                JSONObject obj = new JSONObject();
                obj.put("rid", song.getRid());
                obj.put("name", song.getName());
                obj.put("artist", song.getArtist());
                obj.put("pic", song.getPic());
                obj.put("lrc", song.getLrc());
                obj.put("url", "");
                obj.put("from", song.getFrom());

                // Without a current entry the song goes to the front. Example: queue A,B,C,D, B
                // current, song D: D is removed from 3, pos = 2, result A,B,D,C.
                int pos = (currentIndex >= 0) ? currentIndex + 1 : 0;
                JSONArray newArray = new JSONArray();

                for (int i = 0; i < pos; i++) newArray.put(array.get(i));
                newArray.put(obj);
                for (int i = pos; i < array.length(); i++) newArray.put(array.get(i));

                // The queue file is written before the reload broadcast so receivers read the new
                // order.
                cacheData.save(newArray.toString(), this, "Collection.json");
                sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(getPackageName()));

                // Toasts must be shown from the UI thread.
                runOnUiThread(() -> Toast.makeText(this, "已设置下一首", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Asks MYAPI for a "hires" URL using apiPlatform plus the song's from and rid, and shows it in
     * a dialog with a copy button.
     */
    private void shareLink(Song song) {
        MYAPI api = new MYAPI();
        api.getMusicUrl(apiPlatform, song.getFrom(), song.getRid(), "hires", this,
                new MYAPI.MusicUrlCallback() {
                    @Override
                    public void onSuccess(String url) {
                        // Both callbacks post to the UI thread, so the dialog and toast are shown
                        // there whichever thread delivers the result.
                        runOnUiThread(() -> {
                            new MaterialAlertDialogBuilder(Search.this)
                                    .setTitle("分享链接")
                                    .setMessage(url)
                                    .setPositiveButton("复制", (d, w) -> {
                                        ClipboardManager cm =
                                                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        cm.setPrimaryClip(ClipData.newPlainText("url", url));
                                        Toast.makeText(Search.this, "已复制", Toast.LENGTH_SHORT).show();
                                    })
                                    .setNegativeButton("关闭", null)
                                    .show();
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            Toast.makeText(Search.this, "获取失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    private void showBatchOptions() {
        String[] items = {"批量收藏", "批量添加到歌单"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("批量操作")
                .setItems(items, (dialog, which) -> {
                    // The list has two items, so every index other than 0 means song list.
                    if (which == 0) batchAddToCollection();
                    else batchAddToPlaylist();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Appends every selected song not already in favorites, in search-result order, then saves and
     * leaves batch mode.
     */
    private void batchAddToCollection() {
        Set<String> selected = searchAdapter.getSelectedItems();
        try {
            String data = storageData.load("SongList", "我的收藏.json");
            JSONArray array = (data == null || data.isEmpty()) ?
                    new JSONArray() : new JSONArray(data);

            int count = 0;
            // Walking searchDataList rather than the selection set gives each rid its Song data;
            // selected rids missing from the list are skipped.
            for (Song song : searchDataList) {
                if (selected.contains(song.getRid())) {
                    boolean exists = false;
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).getString("rid").equals(song.getRid())) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        JSONObject obj = new JSONObject();
                        obj.put("rid", song.getRid());
                        obj.put("name", song.getName());
                        obj.put("artist", song.getArtist());
                        obj.put("pic", song.getPic());
                        obj.put("lrc", song.getLrc());
                        obj.put("url", "");
                        obj.put("from", song.getFrom());
                        array.put(obj);
                        count++;
                    }
                }
            }

            // The file is saved even when count is 0; the save result is not checked here.
            storageData.save(array.toString(), "SongList", "我的收藏.json");
            sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(getPackageName()));
            Toast.makeText(this, "收藏 " + count + " 首", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Selection is cleared even after a failure, so the screen always leaves batch mode.
        searchAdapter.clearSelection();
        isBatchMode = false;
        batchFab.setVisibility(View.GONE);
    }

    /**
     * Same folder scan as addToPlaylist, but adds every selected song to the chosen list.
     */
    private void batchAddToPlaylist() {
        File dir = new File("/storage/emulated/0/MeloYou/SongList/");
        List<String> names = new ArrayList<>();

        if (dir.exists()) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json") &&
                    !name.equals("我的收藏.json") && !name.equals("下载管理.json"));
            if (files != null) {
                for (File f : files) {
                    names.add(f.getName().replace(".json", ""));
                }
            }
        }

        if (names.isEmpty()) {
            Toast.makeText(this, "无可用歌单", Toast.LENGTH_SHORT).show();
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("选择歌单")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    String selected = names.get(which);
                    // The selection is read when the list is picked, not when the dialog opened.
                    Set<String> selectedItems = searchAdapter.getSelectedItems();

                    try {
                        String data = storageData.load("SongList", selected + ".json");
                        JSONArray array = (data == null || data.isEmpty()) ?
                                new JSONArray() : new JSONArray(data);

                        int count = 0;
                        for (Song song : searchDataList) {
                            if (selectedItems.contains(song.getRid())) {
                                boolean exists = false;
                                for (int i = 0; i < array.length(); i++) {
                                    if (array.getJSONObject(i).getString("rid").equals(song.getRid())) {
                                        exists = true;
                                        break;
                                    }
                                }

                                if (!exists) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("rid", song.getRid());
                                    obj.put("name", song.getName());
                                    obj.put("artist", song.getArtist());
                                    obj.put("pic", song.getPic());
                                    obj.put("lrc", song.getLrc());
                                    obj.put("url", "");
                                    obj.put("from", song.getFrom());
                                    array.put(obj);
                                    count++;
                                }
                            }
                        }

                        storageData.save(array.toString(), "SongList", selected + ".json");
                        Toast.makeText(this, "添加 " + count + " 首", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the try, so batch mode ends on success or failure.
                    searchAdapter.clearSelection();
                    isBatchMode = false;
                    batchFab.setVisibility(View.GONE);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Moves the keyword to the front of the history file, removing an earlier copy, keeps at most
     * 20 entries, and reloads the row on the UI thread.
     */
    private void saveSearchHistory(String keyword) {
        new Thread(() -> {
            try {
                String data = storageData.load("History", "历史搜索.json");
                JSONArray array = (data == null || data.isEmpty()) ?
                        new JSONArray() : new JSONArray(data);

                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).getString("ls").equals(keyword)) {
                        array.remove(i);
                        break;
                    }
                }

                JSONObject item = new JSONObject();
                item.put("ls", keyword);

                JSONArray newArray = new JSONArray();
                newArray.put(item);
                // The new keyword plus at most 19 older ones: with 25 stored and no duplicate,
                // entries 0 to 18 are kept and the rest dropped.
                int max = Math.min(array.length(), 19);
                for (int i = 0; i < max; i++) {
                    newArray.put(array.get(i));
                }

                storageData.save(newArray.toString(), "History", "历史搜索.json");
                // loadHistory touches views, so it is posted to the UI thread.
                runOnUiThread(this::loadHistory);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // 删除单个历史
    private void deleteHistoryItem(String history) {
        // Removes the first history entry equal to the keyword and reloads; an empty file returns
        // before any reload or toast.
        new Thread(() -> {
            try {
                String data = storageData.load("History", "历史搜索.json");
                if (data == null || data.isEmpty()) return;

                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).getString("ls").equals(history)) {
                        array.remove(i);
                        break;
                    }
                }

                storageData.save(array.toString(), "History", "历史搜索.json");
                runOnUiThread(() -> {
                    loadHistory();
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, which is the UI thread here. On an empty list or any parse
     * error the container is hidden and the adapter is left as it was.
     */
    private void loadHistory() {
        try {
            historyList.clear();
            String data = storageData.load("History", "历史搜索.json");

            if (data != null && !data.isEmpty()) {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    historyList.add(array.getJSONObject(i).getString("ls"));
                }
            }

            if (historyList.isEmpty()) {
                historyContainer.setVisibility(View.GONE);
            } else {
                historyContainer.setVisibility(View.VISIBLE);
                historyAdapter.updateData(historyList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            historyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the queue index of the song, appending it to Collection.json when its rid is new and
     * broadcasting a reload. Returns 0 on any error.
     */
    private int addToRecent(Song song) {
        try {
            String data = cacheData.load(this, "Collection.json");
            JSONArray array = (data == null || data.isEmpty()) ?
                    new JSONArray() : new JSONArray(data);

            // A song already in the queue is not added again; its existing index is returned.
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("rid").equals(song.getRid())) {
                    return i;
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("rid", song.getRid());
            obj.put("name", song.getName());
            obj.put("artist", song.getArtist());
            obj.put("pic", song.getPic());
            obj.put("lrc", song.getLrc());
            obj.put("url", "");
            obj.put("from", song.getFrom());

            JSONArray newArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                newArray.put(array.get(i));
            }
            newArray.put(obj);

            cacheData.save(newArray.toString(), this, "Collection.json");
            sendBroadcast(new Intent("RELOAD_PLAYLIST").setPackage(getPackageName()));
            // The old length is the index of the appended entry: with 3 entries the new song sits
            // at index 3.
            return array.length();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Hides the soft keyboard using the search box's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * Gives a 15 ms tap; the check skips devices without a vibrator.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitude 100 on the 1-255 scale that VibrationEffect accepts.
                v.vibrate(VibrationEffect.createOneShot(15, 100));
            } else {
                v.vibrate(15);
            }
        }
    }

    /**
     * While selecting, back only leaves batch mode; a second press closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (isBatchMode) {
            searchAdapter.clearSelection();
            searchAdapter.setBatchMode(false);
            isBatchMode = false;
            batchFab.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Empties the cached search result when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cacheData.save("", this, "searchResult.json");
    }

    /**
     * The slide animation is applied after super.finish() so it replaces the default exit
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.drawable.slide_in_left, R.drawable.slide_out_right);
    }
}
