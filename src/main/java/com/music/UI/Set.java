/*
 * Settings screen fragment where each row of the inflated layout opens a bottom sheet, a dialog or
 * another screen. Most choices are saved to a shared JSON config by loading Config.json, changing
 * one key and saving the whole object back. The quality and search-source sheets build their rows
 * from parallel static arrays and store the chosen key. Turning on floating lyrics or the capsule
 * first checks the overlay permission, which may send the user to system settings through one
 * shared result launcher, and then starts the matching service. The playlist search clears a
 * cached list, fetches results on a background thread, caches them, then dismisses the progress
 * dialog on the UI thread and opens the results screen only when the cache holds data.
 */
package com.music.UI;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.GdSearch;
import com.music.Jcapi;
import com.music.MusicSet;
import com.music.R;
import com.music.Service.LrcFloatingService;
import com.music.Service.TopLrcService;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.databinding.LayoutSetBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the binding, the two storage helpers, the last playlist query and the
 * capsule flag; everything the user changes lives in Config.json or GdList.json, not in fields.
 */
public class Set extends Fragment {
    /**
     * Internal cache helper used only for GdList.json, the hand-off file between the playlist
     * search and the results screen.
     */
    CacheData cachedata = new CacheData();
    /**
     * Non-null only between onCreateView and onDestroyView; any code that touches it, such as the
     * quality text update, must run while the view exists.
     */
    private LayoutSetBinding binding;
    /**
     * Assigned in onCreateView rather than at declaration, so the config helpers below depend on
     * the view having been created before they run.
     */
    ExternalCacheData storageData;
    /**
     * Last playlist query typed by the user; it is stored here because gdlist's completion
     * callback reads this field, not its own parameter, when it builds the results intent.
     */
    String text;
    /**
     * Result handler forwards the picked image URI to handleSelectedImage only when the result is
     * RESULT_OK and carries data.
     */
    private ActivityResultLauncher<Intent> pickImageLauncher;
    /**
     * One launcher serves both the lyrics and the capsule permission flow; its callback reads
     * capsuleAsked to decide which feature to enable once the overlay permission is granted, and
     * shows a toast otherwise.
     */
    private ActivityResultLauncher<Intent> overlayPermissionLauncher;
    /**
     * Set to true just before the capsule permission screen is launched and to false before the
     * lyrics one, so the shared launcher callback knows which request returned.
     */
    private boolean capsuleAsked;

    // 音质列表
    private static final String[] QUALITY_KEYS = {"128k", "320k", "flac", "flac24bit", "hires", "atmos", "master"};
    /**
     * QUALITY_KEYS, QUALITY_LABELS and QUALITY_DESC are parallel arrays of seven entries; index i
     * in each describes the same option, so adding a quality means adding to all three at the same
     * position.
     */
    private static final String[] QUALITY_LABELS = {"标准音质", "高音质", "无损音质", "高清无损", "Hi-Res音质", "全景声", "母带音质"};
    private static final String[] QUALITY_DESC = {"128k", "320k", "FLAC", "FLAC 24bit", "Hi-Res", "Atmos", "Master"};

    // 搜索源列表
    private static final String[] SOURCE_KEYS = {"kw", "wy", "qq", "kg"};
    /**
     * SOURCE_KEYS, SOURCE_LABELS and SOURCE_DESCS are parallel arrays of four entries indexed
     * together; the key is what gets saved under Msou, the other two are only shown.
     */
    private static final String[] SOURCE_LABELS = {"酷我音乐", "网易云音乐", "QQ音乐", "酷狗音乐"};
    private static final String[] SOURCE_DESCS = {"默认来源 - 酷我", "丰富歌单资源", "最全曲库", "经典音乐平台"};

    /**
     * Both result launchers are registered here because AndroidX requires
     * registerForActivityResult to be called while the fragment is being created; registering
     * later, for example in a click handler, throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化图片选择器
        pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick arrives with a result code other than RESULT_OK and is ignored,
                // leaving the stored image untouched.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri imageUri = data.getData();
                        // handleSelectedImage itself ignores a null URI, so an intent without data
                        // changes nothing.
                        handleSelectedImage(imageUri);
                    }
                }
            });

        // 初始化悬浮窗权限请求处理
        overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // 检查用户是否已授权悬浮窗权限
                if (Settings.canDrawOverlays(getActivity())) {
                    // 已有权限，直接启用歌词
                    if (capsuleAsked) enableCapsule(); else enableLyrics();
                } else {
                    // 用户拒绝了权限
                    Toast.makeText(getActivity(), "需要悬浮窗权限才能显示悬浮歌词", Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Inflates the layout, shows the saved quality and wires one click listener per settings row;
     * each listener first gives short haptic feedback through vibrate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = LayoutSetBinding.inflate(inflater, container, false);
        // Must be assigned before refreshQualityDisplay runs just below, which reads the config
        // through it.
        storageData = new ExternalCacheData();

        // 初始化音质显示
        refreshQualityDisplay();

        // 音质设置 - 使用美观的BottomSheet
        binding.set1.setOnClickListener(view -> {
            vibrate();
            // The sheet reads the current quality itself, so it reflects changes saved since the
            // screen opened.
            showQualityBottomSheet();
        });

        binding.set2.setOnClickListener(view -> {
            vibrate();
            // Click listeners already run on the UI thread, where Activity.runOnUiThread executes
            // the action immediately rather than posting it.
            getActivity().runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(getActivity())
                    .setTitle("音质说明")
                    .setMessage("·标准音质：128k，适合普通网络\n" +
                               "·高音质：320k，提供更好音质\n" +
                               "·无损音质：FLAC，最佳音质体验\n" +
                               "·高清无损：FLAC 24bit，超越无损的高清音质\n" +
                               "·Hi-Res音质：Hi-Res，高解析度音频，细节更丰富\n" +
                               "·全景声：Atmos，沉浸式声场效果\n" +
                               "·母带级音质：Master，还原录音室原声")
                    .setPositiveButton("确定", (dialog, which) -> { })
                    .show();
            });
        });

        binding.set3.setOnClickListener(view -> {
            vibrate();
            // Opens another settings screen; the custom transition is applied right after
            // startActivity so it affects this launch.
            Intent intent = new Intent(getActivity(), MusicSet.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
        });

        // 默认搜索源设置 - 使用美观的BottomSheet
        binding.set4.setOnClickListener(view -> {
            vibrate();
            // Choosing a row in the sheet saves the key under Msou and shows a toast; nothing on
            // this screen displays the source afterwards.
            showSearchSourceBottomSheet();
        });

        // 歌单搜索
        binding.gdss.setOnClickListener(view -> {
            // Builds the query dialog in code: an EditText inside a padded LinearLayout, because
            // the dialog's custom view would otherwise sit flush against its edges.
            vibrate();
            //弹窗获取内容然后搜索
            EditText input = new EditText(getActivity());
            // Single-line input makes the keyboard show an action key instead of inserting new
            // lines into the query.
            input.setHint("请输入歌单名称");
            input.setSingleLine(true);

            LinearLayout containers = new LinearLayout(getActivity());
            containers.setOrientation(LinearLayout.VERTICAL);
            // Converts 20dp to pixels for the current screen; at a density of 2.0 this gives 40
            // pixels, and the cast truncates any fractional part.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            containers.setPadding(padding, 0, padding, 0);
            containers.addView(input);

            // Only the positive button starts a search; the negative button's null listener just
            // closes the dialog.
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle("搜索歌单")
                    .setMessage("请输入歌单名称")
                    .setView(containers) // 添加输入框容器
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Trimmed so a query of only spaces counts as empty and is rejected by
                            // the check below.
                            text = input.getText().toString().trim();
                            // On empty input the dialog still closes, because the positive button
                            // dismisses it, but no search starts and the cache is left as it was.
                            if (text.isEmpty()) {
                                Toast.makeText(getActivity(), "歌单名称不能为空", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // 1. 先清空旧缓存
                            cachedata.save("", getActivity(), "GdList.json");

                            // 2. 显示加载对话框
                            LinearLayout progressContainer = new LinearLayout(getActivity());
                            // Same 20dp padding as the input dialog, but applied on all four sides
                            // so the bar does not touch the message text.
                            progressContainer.setOrientation(LinearLayout.VERTICAL);
                            int progressPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                            progressContainer.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);

                            // Horizontal style with indeterminate mode shows a moving bar, since
                            // the request reports no progress.
                            ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
                            progressBar.setIndeterminate(true);
                            progressContainer.addView(progressBar);

                            // Not cancelable, so back and outside touches are ignored; the only
                            // thing that closes it is the dismiss in gdlist's finally block.
                            AlertDialog loadingDialog = new MaterialAlertDialogBuilder(getActivity())
                                    .setTitle("加载中")
                                    .setMessage("正在搜索歌单，请稍候...")
                                    .setCancelable(false)
                                    .setView(progressContainer) // 添加进度条容器
                                    .show();

                            // 3. 开启搜索任务，传入加载对话框
                            gdlist(text, loadingDialog);
                        }
                    })
                    .setNegativeButton("取消", null) // 对话框关闭
                    .show();
        });

        binding.set5.setOnClickListener(view -> {
            vibrate();
            // Opens the link in whatever app handles ACTION_VIEW for that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/q/group"));
            startActivity(intent);
        });

        //开启滑动
        binding.set6.setOnClickListener(view -> {
            vibrate();
            // Each toggle row below follows the same pattern: a two-item list where index 0 writes
            // "on" and index 1 writes "off" under one config key.
            getActivity().runOnUiThread(() -> {
                // The position of each label fixes the which value the handler receives, so
                // reordering these strings swaps the meaning of the choices.
                String[] items = {"开启滑动", "关闭滑动"};
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            // Read-modify-write keeps every other key in the config; only slide
                            // changes.
                            if (which == 0) {
                                //开启滑动
                                try {
                                    // If the file cannot be loaded or parsed, the exception is
                                    // caught below and nothing is saved, so the setting silently
                                    // keeps its old value.
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject configObj = new JSONObject(configText);
                                    configObj.put("slide", "on");
                                    // 保存更新后的Config
                                    storageData.save(configObj.toString(), "Config", "Config.json");

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else if (which == 1) {
                                try {
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject configObj = new JSONObject(configText);
                                    configObj.put("slide", "off");
                                    // 保存更新后的Config
                                    storageData.save(configObj.toString(), "Config", "Config.json");
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        })
                        .show();
            });
        });

        //开启胶囊
        binding.set7.setOnClickListener(view -> {
            // Turning the capsule on may leave the app for the permission screen; turning it off
            // writes the flag and stops the service at once.
            vibrate();
            getActivity().runOnUiThread(() -> {
                String[] items = {"开启胶囊", "关闭胶囊"};
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            // The flag is not written here; enableCapsule writes Capsule=on only
                            // after the permission is confirmed, so a refused permission leaves
                            // the config unchanged.
                            if (which == 0) {
                                //开启胶囊
                                checkAndRequestCapsuleOverlayPermission();
                            } else if (which == 1) {
                                // The config is saved before stopService, so if the save throws
                                // the service keeps running and no toast appears.
                                try {
                                    //关闭胶囊
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject config = new JSONObject(configText);
                                    config.put("Capsule", "off"); // 设置开关状态
                                    // 保存更新后的Config
                                    storageData.save(config.toString(), "Config", "Config.json");
                                    // 停止服务
                                    Intent intent = new Intent(getActivity(), TopLrcService.class);
                                    // Stopping a service that is not running has no effect, so
                                    // this choice is harmless to repeat.
                                    getActivity().stopService(intent);
                                    Toast.makeText(getActivity(), "胶囊已关闭", Toast.LENGTH_SHORT).show();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        })
                        .show();
            });
        });

        //开启防误触
        binding.set8.setOnClickListener(view -> {
            // Same on/off pattern as the slide toggle, stored under the Mistouch key.
            vibrate();
            getActivity().runOnUiThread(() -> {
                String[] items = {"开启防误触", "关闭防误触"};
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            if (which == 0) {
                                //开启防误触
                                try {
                                    // Any load or parse failure skips the save, leaving Mistouch
                                    // at its previous value.
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject configObj = new JSONObject(configText);
                                    configObj.put("Mistouch", "on");
                                    // 保存更新后的Config
                                    storageData.save(configObj.toString(), "Config", "Config.json");

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else if (which == 1) {
                                try {
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject configObj = new JSONObject(configText);
                                    configObj.put("Mistouch", "off");
                                    // 保存更新后的Config
                                    storageData.save(configObj.toString(), "Config", "Config.json");
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        })
                        .show();
            });
        });

        //自动检查更新
        binding.set9.setOnClickListener(view -> {
            // Same on/off pattern, stored under the NewApp key; this screen only records the
            // choice.
            vibrate();
            getActivity().runOnUiThread(() -> {
                String[] items = {"开启自动检查更新", "关闭自动检查更新"};
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            if (which == 0) {
                                //开启自动检查更新
                                try {
                                    // The whole config is rewritten with the one key changed, so
                                    // concurrent edits from elsewhere made between load and save
                                    // would be lost.
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject configObj = new JSONObject(configText);
                                    configObj.put("NewApp", "on");
                                    // 保存更新后的Config
                                    storageData.save(configObj.toString(), "Config", "Config.json");

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else if (which == 1) {
                                try {
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject configObj = new JSONObject(configText);
                                    configObj.put("NewApp", "off");
                                    // 保存更新后的Config
                                    storageData.save(configObj.toString(), "Config", "Config.json");
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        })
                        .show();
            });
        });

        //开启悬浮歌词
        binding.set10.setOnClickListener(view -> {
            // Mirrors the capsule row but drives LrcX and the floating lyrics service.
            vibrate();
            getActivity().runOnUiThread(() -> {
                String[] items = {"开启悬浮歌词", "关闭悬浮歌词"};
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("请选择操作")
                        .setItems(items, (dialog, which) -> {
                            // As with the capsule, LrcX=on is written only inside enableLyrics
                            // once the overlay permission is present.
                            if (which == 0) {
                                //开启悬浮歌词
                                checkAndRequestOverlayPermission();
                            } else if (which == 1) {
                                // Config is updated first and the service stopped second; a
                                // failure in the save skips both the stop and the toast.
                                try {
                                    //关闭悬浮歌词
                                    String configText = storageData.load("Config", "Config.json");
                                    JSONObject config = new JSONObject(configText);
                                    config.put("LrcX", "off"); // 设置开关状态
                                    // 保存更新后的Config
                                    storageData.save(config.toString(), "Config", "Config.json");
                                    // 停止服务
                                    Intent intent = new Intent(getActivity(), LrcFloatingService.class);
                                    // Stops the service started by enableLyrics; calling it when
                                    // the service is not running does nothing.
                                    getActivity().stopService(intent);
                                    Toast.makeText(getActivity(), "悬浮歌词已关闭", Toast.LENGTH_SHORT).show();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        })
                        .show();
            });
        });

        //接口设置
        binding.setJiekou.setOnClickListener(view -> {
            // Opens the API settings screen with the same slide transition used for the other
            // pushed screens.
            vibrate();
            Intent intent = new Intent(getActivity(), Jcapi.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
        });

        //关于软件
        binding.set11.setOnClickListener(view -> {
            // Static information dialog; the positive button only closes it.
            vibrate();
            getActivity().runOnUiThread(() -> {
                new MaterialAlertDialogBuilder(getActivity())
                    .setTitle("关于软件")
                    .setMessage("·软件名称：MeloYou\n" +
                               "·作者：阿明\n" +
                               "·反馈邮箱：feedback@mail.example")
                    .setPositiveButton("确定", (dialog, which) -> { })
                    .show();
            });
        });

        // The binding root is what the fragment manager attaches to the container.
        return binding.getRoot();

    }

    // 刷新当前音质显示
    private void refreshQualityDisplay() {
        // Looks up the saved quality and writes "current: label: description" into dqyz, accepting
        // both the plain keys and the three alias values selectQuality stores for the qz API.
        try {
            // getString below throws when the quality key is missing, which lands in the catch and
            // shows the fixed fallback text.
            String configText = storageData.load("Config", "Config.json");
            JSONObject configObj = new JSONObject(configText);
            String savedQuality = configObj.getString("quality");
            String displayText = "当前：";
            // The first matching index wins and the loop breaks; if nothing matches, the text
            // stays as the bare prefix.
            for (int i = 0; i < QUALITY_KEYS.length; i++) {
                // Example: a saved value of exhigh fails the key comparison at every index but
                // matches the alias test at i == 1, so the text becomes the second label and
                // "320k".
                if (QUALITY_KEYS[i].equals(savedQuality) || (savedQuality.equals("standard") && i == 0) || (savedQuality.equals("exhigh") && i == 1) || (savedQuality.equals("lossless") && i == 2)) {
                    displayText += QUALITY_LABELS[i] + "：" + QUALITY_DESC[i];
                    break;
                }
            }
            // Assigns the prefix-only text as well when no index matched, so an unknown saved
            // value shows nothing after the prefix.
            binding.dqyz.setText(displayText);
        } catch (Exception err) {
            err.printStackTrace();
            // Any failure to read or parse the config shows the lossless FLAC text regardless of
            // what is actually saved.
            binding.dqyz.setText("当前：无损音质：FLAC");
        }
    }

    // 显示音质选择BottomSheet
    private void showQualityBottomSheet() {
        // A new sheet is built on every click; nothing is cached between openings.
        BottomSheetDialog bottomSheet = new BottomSheetDialog(getActivity(), R.style.BottomSheetDialogTheme);
        // Inflated with a null root because the sheet supplies its own container when
        // setContentView is called later.
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_quality, null);

        LinearLayout container = sheetView.findViewById(R.id.quality_container);
        TextView title = sheetView.findViewById(R.id.sheet_title);
        ImageView infoIcon = sheetView.findViewById(R.id.info_icon);

        // 获取当前音质
        String currentQuality = "flac";
        // Falls back to flac when the config or its quality key cannot be read, so the FLAC row
        // appears selected in that case.
        try {
            String configText = storageData.load("Config", "Config.json");
            JSONObject configObj = new JSONObject(configText);
            // getString throws on a missing key, which leaves currentQuality at its flac default.
            currentQuality = configObj.getString("quality");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set in code so the sheet layout can be shared with text chosen here.
        title.setText("选择音质");

        // 音质说明按钮
        infoIcon.setOnClickListener(v -> {
            // The sheet closes before the explanation dialog opens, so the two are never on screen
            // together.
            bottomSheet.dismiss();
            new MaterialAlertDialogBuilder(getActivity())
                .setTitle("音质说明")
                .setMessage("·标准音质：128k，适合普通网络\n" +
                           "·高音质：320k，提供更好音质\n" +
                           "·无损音质：FLAC，最佳音质体验\n" +
                           "·高清无损：FLAC 24bit，超越无损的高清音质\n" +
                           "·Hi-Res音质：Hi-Res，高解析度音频，细节更丰富\n" +
                           "·全景声：Atmos，沉浸式声场效果\n" +
                           "·母带级音质：Master，还原录音室原声")
                .setPositiveButton("确定", null)
                .show();
        });

        // 动态添加音质选项
        for (int i = 0; i < QUALITY_KEYS.length; i++) {
            // Inflated with the container as parent but not attached, so the row gets the
            // container's layout params; addView at the end of the loop attaches it.
            View itemView = getLayoutInflater().inflate(R.layout.item_quality_option, container, false);

            TextView label = itemView.findViewById(R.id.quality_label);
            TextView desc = itemView.findViewById(R.id.quality_desc);
            RadioButton radio = itemView.findViewById(R.id.quality_radio);
            View divider = itemView.findViewById(R.id.divider);

            label.setText(QUALITY_LABELS[i]);
            desc.setText(QUALITY_DESC[i]);

            // 判断是否选中
            boolean isSelected = QUALITY_KEYS[i].equals(currentQuality) || (currentQuality.equals("standard") && i == 0) || (currentQuality.equals("exhigh") && i == 1) || (currentQuality.equals("lossless") && i == 2);
            // The selection test repeats refreshQualityDisplay's alias rule, so both must change
            // together when keys or aliases change; with value standard, only index 0 is checked.
            radio.setChecked(isSelected);

            // Only the selected row's label is recolored; other rows keep the colour from the
            // layout.
            if (isSelected) {
                label.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_theme_primary));
            }

            // 最后一个不显示分隔线
            if (i == QUALITY_KEYS.length - 1) {
                // Example: with seven qualities, the row at index 6 hides its divider so no line
                // sits under the last option.
                divider.setVisibility(View.GONE);
            }

            // The loop variable changes each pass, so a per-iteration copy is captured by the
            // click lambda; each row then selects its own index.
            int index = i;
            // Selection is saved before the sheet is dismissed, so the quality text updates while
            // the sheet is still closing.
            itemView.setOnClickListener(v -> {
                vibrate();
                selectQuality(index);
                bottomSheet.dismiss();
            });

            container.addView(itemView);
        }

        // All rows are added before setContentView so the sheet measures its full content when
        // shown.
        bottomSheet.setContentView(sheetView);

        // 允许窗口超出屏幕边界布局
        Window window = bottomSheet.getWindow();
        // getWindow can return null before the dialog has a window, hence the check.
        if (window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // FLAG_LAYOUT_NO_LIMITS lets the window be laid out beyond the screen bounds, for
            // example under the navigation bar.
            attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            window.setAttributes(attrs);
        }

        bottomSheet.show();
    }

    // 显示搜索源选择BottomSheet
    private void showSearchSourceBottomSheet() {
        // Same construction as the quality sheet, using the source arrays and a separate layout.
        BottomSheetDialog bottomSheet = new BottomSheetDialog(getActivity(), R.style.BottomSheetDialogTheme);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_search_source, null);

        LinearLayout container = sheetView.findViewById(R.id.source_container);
        TextView title = sheetView.findViewById(R.id.sheet_title);

        // 获取当前搜索源
        String currentSource = "kw";
        // Defaults to kw when the config cannot be read, so the first row appears selected.
        try {
            String configText = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configText);
            // optString returns kw when Msou is absent, unlike the getString used for quality, so
            // a missing key does not throw.
            currentSource = config.optString("Msou", "kw");
        } catch (Exception e) {
            e.printStackTrace();
        }

        title.setText("默认搜索源");

        // 动态添加搜索源选项
        for (int i = 0; i < SOURCE_KEYS.length; i++) {
            // Inflated against the container without attaching, then added at the end of the loop.
            View itemView = getLayoutInflater().inflate(R.layout.item_search_source_option, container, false);

            TextView label = itemView.findViewById(R.id.source_label);
            TextView desc = itemView.findViewById(R.id.source_desc);
            RadioButton radio = itemView.findViewById(R.id.source_radio);
            View divider = itemView.findViewById(R.id.divider);

            label.setText(SOURCE_LABELS[i]);
            desc.setText(SOURCE_DESCS[i]);

            // 判断是否选中
            boolean isSelected = SOURCE_KEYS[i].equals(currentSource);
            // No alias matching here; a saved value not in SOURCE_KEYS leaves every radio button
            // unchecked.
            radio.setChecked(isSelected);

            if (isSelected) {
                label.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_theme_primary));
            }

            // 最后一个不显示分隔线
            if (i == SOURCE_KEYS.length - 1) {
                divider.setVisibility(View.GONE);
            }

            // Per-iteration copy so each row's listener saves its own source index.
            int index = i;
            itemView.setOnClickListener(v -> {
                vibrate();
                selectSource(index);
                bottomSheet.dismiss();
            });

            container.addView(itemView);
        }

        // Content is set only after all four rows are added.
        bottomSheet.setContentView(sheetView);

        // 允许窗口超出屏幕边界布局
        Window window = bottomSheet.getWindow();
        // The same no-limits window flag as the quality sheet, guarded against a null window.
        if (window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            window.setAttributes(attrs);
        }

        bottomSheet.show();
    }

    // 选择音质
    private void selectQuality(int index) {
        // Saves the chosen quality, translating the first three indices to alias values when the
        // configured API is qz, then updates the on-screen text.
        try {
            String configText = storageData.load("Config", "Config.json");
            JSONObject configObj = new JSONObject(configText);
            // getString throws when the api key is missing, which skips the save entirely and
            // leaves the old quality in place.
            String savedApi = configObj.getString("api");

            // For other APIs the plain key is stored unchanged.
            String quality = QUALITY_KEYS[index];

            // Example: index 1 with api qz stores exhigh instead of 320k; index 3 has no case, so
            // flac24bit is stored for every API.
            if (savedApi.equals("qz")) {
                switch (index) {
                    case 0:
                        quality = "standard";
                        break;
                    case 1:
                        quality = "exhigh";
                        break;
                    case 2:
                        quality = "lossless";
                        break;
                }
            }

            // put replaces any previous quality value; the rest of the config is written back
            // unchanged.
            configObj.put("quality", quality);
            storageData.save(configObj.toString(), "Config", "Config.json");

            // 更新显示
            String displayText = "当前：" + QUALITY_LABELS[index] + "：" + QUALITY_DESC[index];
            // The label comes from the index, not the stored string, so aliases still show the
            // matching label.
            binding.dqyz.setText(displayText);

        } catch (Exception err) {
            // Any failure, including a missing config, leaves both the file and the displayed text
            // unchanged.
            err.printStackTrace();
        }
    }

    // 选择搜索源
    private void selectSource(int index) {
        // Stores the source key by index and confirms with a toast naming the label.
        try {
            String configText = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configText);
            // index comes only from the row loop, so it is always within SOURCE_KEYS.
            config.put("Msou", SOURCE_KEYS[index]);
            storageData.save(config.toString(), "Config", "Config.json");

            // Shown only after a successful save; on failure the catch below runs instead.
            Toast.makeText(getActivity(), "已切换至" + SOURCE_LABELS[index], Toast.LENGTH_SHORT).show();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // 检查并请求悬浮窗权限
    private void checkAndRequestOverlayPermission() {
        // With the permission already granted the feature starts at once; otherwise the user is
        // asked before being sent to system settings.
        if (Settings.canDrawOverlays(getActivity())) {
            // 已有权限，直接启用歌词
            enableLyrics();
        } else {
            // 没有权限，显示对话框引导用户授权
            new MaterialAlertDialogBuilder(getActivity())
                .setTitle("悬浮窗权限申请")
                .setMessage("悬浮歌词功能需要悬浮窗权限，请允许应用在其他应用上层显示")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // 跳转到悬浮窗权限设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    // Cleared before launch so the shared callback enables lyrics rather than the
                    // capsule when this request returns.
                    capsuleAsked = false;
                    overlayPermissionLauncher.launch(intent);
                })
                .setNegativeButton("取消", null)
                .show();
        }
    }

    // 检查并请求悬浮窗权限
    private void checkAndRequestCapsuleOverlayPermission() {
        // Same flow as the lyrics check, but it ends in enableCapsule.
        if (Settings.canDrawOverlays(getActivity())) {
            // 已有权限，直接启用胶囊
            enableCapsule();
        } else {
            // 没有权限，显示对话框引导用户授权
            new MaterialAlertDialogBuilder(getActivity())
                .setTitle("悬浮窗权限申请")
                .setMessage("悬浮歌词功能需要悬浮窗权限，请允许应用在其他应用上层显示")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // 跳转到悬浮窗权限设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    // This uses the same overlayPermissionLauncher as the lyric request. Its
                    // callback checks the permission again and then calls enableCapsule.
                    capsuleAsked = true;
                    // capsuleAsked must be set before launch because the callback reads it when
                    // the settings screen returns.
                    overlayPermissionLauncher.launch(intent);
                })
                .setNegativeButton("取消", null)
                .show();
        }
    }

    // 启用悬浮歌词
    private void enableLyrics() {
        // Writes LrcX=on, then starts the floating lyrics service and confirms with a toast.
        try {
            // 更新配置
            String configText = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configText);
            config.put("LrcX", "on");
            // The flag is persisted before the service starts, so the config reads on even if
            // starting the service throws afterwards.
            storageData.save(config.toString(), "Config", "Config.json");

            // 启动服务
            Intent intent = new Intent(getActivity(), LrcFloatingService.class);
            // From API 26 a started service must be launched with startForegroundService when the
            // app may be in the background; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The platform then expects the service to call startForeground within a few
                // seconds of starting.
                getActivity().startForegroundService(intent);
            } else {
                getActivity().startService(intent);
            }

            // Reached only when the save and the service start both succeeded.
            Toast.makeText(getActivity(), "悬浮歌词已开启", Toast.LENGTH_SHORT).show();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // 启用胶囊
    private void enableCapsule() {
        // Same sequence as enableLyrics for the Capsule flag and the capsule service.
        try {
            // 更新配置
            String configText = storageData.load("Config", "Config.json");
            JSONObject config = new JSONObject(configText);
            config.put("Capsule", "on");
            // Persisted before the service start, mirroring enableLyrics.
            storageData.save(config.toString(), "Config", "Config.json");

            // 启动服务
            Intent intent = new Intent(getActivity(), TopLrcService.class);
            // API 26 and newer use startForegroundService, earlier versions plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(intent);
            } else {
                getActivity().startService(intent);
            }

            Toast.makeText(getActivity(), "胶囊已开启", Toast.LENGTH_SHORT).show();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    //开启振动效果
    private void vibrate() {
        // requireActivity throws when the fragment is detached, so this must only be called while
        // attached, as from click handlers.
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator skip feedback entirely instead of failing.
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15; // 振动时长 15 毫秒
            // 振动强度，值为 1-255，数值越大强度越大
            int amplitude = 100;
            // VibrationEffect with an explicit amplitude exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                // Older versions get the same 15 ms pulse at the device's default strength, since
                // this call takes no amplitude.
                vibrator.vibrate(duration);
            }
        }
    }

    
    
    // 处理选中的图片
    private void handleSelectedImage(Uri imageUri) {
        // A null URI skips everything, leaving both the stored file and the config untouched.
        if (imageUri != null) {
            try {
                // 将选中的图片保存到应用私有目录
                // Uses a fixed name, so each pick overwrites the previous image.
                File outputFile = new File(requireActivity().getFilesDir(), "start_pic.jpg");
                // Both streams are closed on the normal path and when the copy throws.
                try (InputStream inputStream = requireActivity().getContentResolver().openInputStream(imageUri);
                     FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    // Copies in 1 KB chunks, so large images are never held in memory at once.
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop; each chunk writes
                    // only the bytes actually read.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }
                // 更新配置文件，保存图片路径
                String configText = storageData.load("Config", "Config.json");
                // The config is updated only after the copy has finished without an exception, so
                // Pic never points to a file whose copy failed.
                JSONObject configObj = new JSONObject(configText);
                // Stores the absolute path of the private copy, not the picked URI, so the image
                // stays readable after the original is removed.
                configObj.put("Pic", outputFile.getAbsolutePath());
                // 保存更新后的Config
                storageData.save(configObj.toString(), "Config", "Config.json");
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * The fragment can outlive its view, for example on the back stack, so the view reference is
     * released here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the binding lets the old view tree be garbage collected; it is recreated in the
        // next onCreateView.
        binding = null;
    }

    /**
     * One client per fragment instance, reused across searches.
     */
    OkHttpClient okhttp = new OkHttpClient();

    /**
     * Runs the playlist search off the UI thread, caches the results, and in finally closes
     * loadingDialog and decides whether to open the results screen.
     */
    public void gdlist(String name, AlertDialog loadingDialog) {
        // Android forbids network calls on the main thread, so the blocking execute call runs on a
        // plain background thread.
        new Thread(() -> {
            try {
                // 从网易云搜索歌单
                Request request = new Request.Builder().url("https://music.163.com/api/search/get?type=1000&s=" + URLEncoder.encode(name, "UTF-8") + "&limit=100&offset=0").build();
                Response response = okhttp.newCall(request).execute();
                // The whole body is read into one string before parsing.
                String jsonData = response.body().string();
                // Results are reshaped into a new array of objects carrying rid, name, pic,
                // artist, lrc, url and from, the fields written to GdList.json.
                JSONArray array = new JSONArray();
                JSONObject ndata = new JSONObject(jsonData);
                // A response without result or playlists throws here, so the cache keeps the empty
                // value written before the search and the empty-results toast is shown.
                JSONArray playlists = ndata.getJSONObject("result").getJSONArray("playlists");
                for (int i = 0; i < playlists.length(); i++) {
                    JSONObject playlist = playlists.getJSONObject(i);
                    JSONObject data = new JSONObject();
                    // getString converts the numeric id to text, so rid is stored as a string.
                    data.put("rid", playlist.getString("id"));
                    data.put("name", playlist.getString("name"));
                    data.put("pic", playlist.getString("coverImgUrl"));
                    data.put("artist", "网易云音乐");
                    data.put("lrc", "");
                    data.put("url", "");
                    // Every entry is tagged wy as its source; lrc and url are left empty.
                    data.put("from", "wy");
                    array.put(data);
                }
                // 保存歌单数组
                cachedata.save(array.toString(), getActivity(), "GdList.json");
            } catch (Exception e) {
                // Errors are only logged; the finally block still runs and reports through the
                // cache contents.
                e.printStackTrace();
            } finally {
                // The fragment may have been detached while the request ran; without an activity
                // there is no UI to update, so the callback is skipped.
                if (getActivity() != null) {
                    // Dialogs, toasts and startActivity must run on the UI thread, hence the post
                    // back from the worker.
                    getActivity().runOnUiThread(() -> {
                        // 关闭加载对话框
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        try {
                            // The cache file, not a local variable, decides the outcome, which is
                            // why the earlier clear matters: a failed search reads back the
                            // cleared value instead of old results.
                            String playlistResults = cachedata.load(getActivity(), "GdList.json");
                            // Results are considered empty only when the stored text is empty; a
                            // successful search that returned no playlists still stores an empty
                            // JSON array, which is not an empty string.
                            if (playlistResults.isEmpty()) {
                                Toast.makeText(getActivity(), "搜索结果为空", Toast.LENGTH_SHORT).show();
                            } else {
                                // The results screen receives only the query as an extra; the
                                // playlists are left in GdList.json for it.
                                Intent intent = new Intent(getActivity(), GdSearch.class);
                                // Uses the text field set by the dialog rather than gdlist's name
                                // parameter; both hold the same query when called from that
                                // dialog.
                                intent.putExtra("name", text);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    });
                }
            }
        }).start();
    }
}
