/*
 * Lists the user's playlist files as cards and lets the user create, import, rename, delete and
 * open playlists. Each card stands for one .json file in a fixed directory on shared storage.
 * refreshFileList rescans that directory into the fileNames list that the adapter holds. It runs
 * when the view is built, on every resume and after each change that succeeds. Creating a playlist
 * saves an empty file through ExternalCacheData. Importing hands a link or code to one gedanGet
 * method on a background thread, and its callback returns to the UI thread to rescan the directory
 * and close the loading sheet. Rename and delete act directly on files in the same directory.
 */
package com.music.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.music.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.music.SongList_Details;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.gedanGet;
import com.music.Utils.LoadingBottomSheet;
import com.music.databinding.LayoutSongListBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * A fragment that shows the playlist screen; two names are reserved for built-in lists and are
 * kept out of its list and its edit actions.
 */
public class SongList extends Fragment {
    /**
     * Holds the inflated views only between onCreateView and onDestroyView; it is null outside
     * that window.
     */
    private LayoutSongListBinding binding;
    /**
     * Created in onCreateView; it writes the empty file for a new playlist and reads each
     * playlist's JSON to find a cover image.
     */
    ExternalCacheData storageData;//外部缓存存储类

    /**
     * One instance is shared by every import, whichever of the five sources is chosen.
     */
    gedanGet gedanget =new gedanGet();
    // 所有jsonfile的name都在这里
    private List<String> fileNames;
    /**
     * Wraps the same list object as fileNames, so refreshFileList only has to change that list in
     * place and notify this adapter.
     */
    private SongListAdapter adapter;
    //加载歌单的进度条
    LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("歌单内容操作中...");

    /**
     * Builds the screen: the add button opens the create/import chooser, and the RecyclerView is
     * bound to the shared name list and filled right away.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化 ViewBinding
        binding = LayoutSongListBinding.inflate(inflater, container, false);

        // Must exist before refreshFileList runs below, because binding a card reads its playlist
        // JSON through this object.
        storageData = new ExternalCacheData();

        // 初始化文件列表
        fileNames = new ArrayList<>();

        // 设置 FAB 点击事件 - 显示创建或导入歌单的ListView选择对话框
        ExtendedFloatingActionButton fab = binding.fabAddPlaylist;
        // A short vibration comes first, then the chooser dialog with the create and import items.
        fab.setOnClickListener(v -> {
            vibrate();
            showSelectionDialog();
        });

        // 设置 RecyclerView
        RecyclerView recyclerView = binding.gedanList;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps a reference to fileNames rather than a copy, which is why
        // refreshFileList clears and refills that list instead of assigning a new one.
        adapter = new SongListAdapter(fileNames);
        recyclerView.setAdapter(adapter);
        // Fills the list before the view is returned, so the first frame already shows the files
        // on disk.
        refreshFileList();
        return binding.getRoot();
    }

    /**
     * Rescans on every resume, so changes made on another screen, such as the details activity
     * opened from a card, appear when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFileList();
    }

    /**
     * 显示创建或导入歌单的ListView选择对话框
     */
    private void showSelectionDialog() {
        // Shows a two-item list; the item index decides the next sheet.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle("选择操作");

        // Material 3风格的选项列表
        String[] options = {"创建歌单", "导入歌单"};
        // Item 0 opens the create sheet and item 1 opens the import sheet; any other index does
        // nothing.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                switch (which) {
                    case 0:
                        // Material 3风格的底部弹窗
                        showCreatePlaylistBottomSheet();
                        break;
                    case 1:
                        showImportPlaylistBottomSheet();
                        break;
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 显示创建歌单的底部弹窗
     */
    private void showCreatePlaylistBottomSheet() {
        // Builds the create sheet in code, with no layout file: a scrolling container holds a
        // vertical layout with a name field, a spacer and a full-width button.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        WindowManager.LayoutParams params = bottomSheetDialog.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;     //允许窗口超出屏幕边界
        // 使用NestedScrollView作为根容器
        NestedScrollView scrollView = new NestedScrollView(getActivity());
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollParams);

        // 创建底部弹窗内容布局
        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Turns 24 dp into pixels for the current screen; at a density of 2.0 this gives 48 px on
        // each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        contentLayout.setPadding(padding, padding, padding, padding);

        // 使用MaterialTextField，遵循Material 3设计
        TextInputLayout textField = new TextInputLayout(getActivity(), null, com.google.android.material.R.style.Widget_Material3_TextInputLayout_OutlinedBox);
        textField.setHint("歌单名称");
        LinearLayout.LayoutParams textFieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textField.setLayoutParams(textFieldParams);

        // 添加输入框
        TextInputEditText editText = new TextInputEditText(getActivity());
        // Keeps the name on one line, so a newline cannot be typed into the file name.
        editText.setSingleLine(true);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(editTextParams);
        textField.addView(editText);

        contentLayout.addView(textField);

        // 添加间距
        View spacer = new View(getActivity());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        spacer.setLayoutParams(spacerParams);
        contentLayout.addView(spacer);

        // 添加创建按钮 - Material 3风格的大按钮
        MaterialButton createButton = new MaterialButton(getActivity());
        createButton.setText("创建");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()));
        createButton.setLayoutParams(buttonParams);

        // 按钮点击事件
        createButton.setOnClickListener(v -> {
                    // Trims the input and replaces each of the characters \ / : * ? " < > | with
                    // an underscore. For example "Rock/Pop" becomes "Rock_Pop". The empty,
                    // reserved-name and duplicate checks below all test this cleaned name.
                    String name = editText.getText().toString().trim().replaceAll("[\\\\/:*?\"<>|]", "_");
                    if (name.isEmpty()) {
                        Toast.makeText(getActivity(), "歌单名称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 检查是否为系统保留名称
                    if (name.equals("我的收藏") || name.equals("下载管理")) {
                        Toast.makeText(getActivity(), "不能使用系统保留名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 检查歌单是否已存在（忽略大小写）
                    if (isNameExists(name)) {
                        Toast.makeText(getActivity(), "歌单名称已存在，请使用其他名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The sheet closes only after all three checks pass, so a rejected name leaves
                    // the sheet open with the text still there to correct.
                    bottomSheetDialog.dismiss();

                    // 以空内容创建歌单文件
                    storageData.save("", "SongList", name + ".json");

                    // The file is written first and the directory is rescanned afterward, so the
                    // new card appears at once.
                    Toast.makeText(getActivity(), "歌单创建成功", Toast.LENGTH_SHORT).show();
                    refreshFileList();
                }
        );
        contentLayout.addView(createButton);

        //添加完成
        scrollView.addView(contentLayout);
        bottomSheetDialog.setContentView(scrollView);

        // 设置底部弹窗高度
        int heightInDp = 300;
        // 300 dp is the collapsed height of the sheet; content taller than this can still be
        // reached because it sits inside the NestedScrollView.
        int bottomSheetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
        bottomSheetDialog.getBehavior().setPeekHeight(bottomSheetHeight);
        bottomSheetDialog.show();
    }

    /**
     * 显示导入歌单的底部弹窗
     */
    private void showImportPlaylistBottomSheet() {

        // Builds the import sheet in code: a name field, a link-or-code field, a label, a radio
        // group of five sources and an import button, each separated by a spacer.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        WindowManager.LayoutParams params = bottomSheetDialog.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;     //允许窗口超出屏幕边界

        // 底部弹窗布局
        NestedScrollView scrollView = new NestedScrollView(getActivity());
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollParams);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        // 歌单名称输入框 - Material Design 3 风格
        TextInputLayout nameTextField = new TextInputLayout(getActivity(), null, com.google.android.material.R.style.Widget_Material3_TextInputLayout_OutlinedBox);
        nameTextField.setHint("歌单名称");
        LinearLayout.LayoutParams nameTextFieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameTextField.setLayoutParams(nameTextFieldParams);
        TextInputEditText nameEditText = new TextInputEditText(getActivity());
        LinearLayout.LayoutParams nameEditTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameEditText.setLayoutParams(nameEditTextParams);
        nameTextField.addView(nameEditText);
        layout.addView(nameTextField);

        // 添加间距
        View spacer1 = new View(getActivity());
        LinearLayout.LayoutParams spacer1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        spacer1.setLayoutParams(spacer1Params);
        layout.addView(spacer1);

        // 歌单链接输入框 - Material Design 3 风格
        TextInputLayout linkTextField = new TextInputLayout(getActivity(), null, com.google.android.material.R.style.Widget_Material3_TextInputLayout_OutlinedBox);
        linkTextField.setHint("歌单链接或酷狗码");
        LinearLayout.LayoutParams linkTextFieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkTextField.setLayoutParams(linkTextFieldParams);
        TextInputEditText linkEditText = new TextInputEditText(getActivity());
        LinearLayout.LayoutParams linkEditTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkEditText.setLayoutParams(linkEditTextParams);
        linkTextField.addView(linkEditText);
        layout.addView(linkTextField);

        // 添加间距
        View spacer2 = new View(getActivity());
        LinearLayout.LayoutParams spacer2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        spacer2.setLayoutParams(spacer2Params);
        layout.addView(spacer2);

        // 音乐平台标签
        TextView platformLabel = new TextView(getActivity());
        platformLabel.setText("选择平台");
        platformLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        platformLabel.setTextColor(0xFF666666);
        layout.addView(platformLabel);

        // 添加间距
        View spacerLabel = new View(getActivity());
        LinearLayout.LayoutParams spacerLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        spacerLabel.setLayoutParams(spacerLabelParams);
        layout.addView(spacerLabel);

        // 音乐平台单选按钮组 - Material Design 3 风格
        RadioGroup radioGroup = new RadioGroup(getActivity());
        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(radioGroupParams);
        // The order of this array is the contract with the radio buttons below: button i gets id
        // i, so a checked id is used directly as an index into this array.
        final String[] categories = {"酷我音乐", "网易云音乐", "QQ音乐","酷狗音乐","MeloYou"};
        // 创建单选按钮
        for (int i = 0; i < categories.length; i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(categories[i]);
            // Setting the id to the loop index is what lets the click handler read
            // categories[selectedId] without a lookup table.
            radioButton.setId(i);
            // 设置文字大小和内边距
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Adds 8 dp on the left and 12 dp above and below each button, and none on the right.
            radioButton.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
            radioGroup.addView(radioButton);
        }

        // 设置默认选中第一个选项
        radioGroup.check(0);

        layout.addView(radioGroup);

        // 添加间距
        View spacer3 = new View(getActivity());
        LinearLayout.LayoutParams spacer3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        spacer3.setLayoutParams(spacer3Params);
        layout.addView(spacer3);

        // 添加导入按钮 - Material Design 3 风格的大按钮
        MaterialButton importButton = new MaterialButton(getActivity());
        importButton.setText("导入");
        LinearLayout.LayoutParams importButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()));
        importButton.setLayoutParams(importButtonParams);

        // 按钮点击事件
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is only trimmed here; the character replacement and reserved-name check
                // done in the create sheet are not applied on this path.
                String name = nameEditText.getText().toString().trim();
                String link = linkEditText.getText().toString().trim();
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // The group is checked at index 0 before it is shown, so a button is selected when
                // this runs and the checked id falls inside the array.
                String selectedCategory = categories[selectedId];

                if (name.isEmpty()) {
                    Toast.makeText(getActivity(), "请输入歌单名称", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (link.isEmpty()) {
                    Toast.makeText(getActivity(), "请输入歌单链接或酷狗码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 检查歌单是否已存在（忽略大小写）
                if (isNameExists(name)) {
                    Toast.makeText(getActivity(), "歌单名称已存在，请使用其他名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Closes the form only after the name, link and duplicate checks pass; a failed
                // check leaves the form open.
                bottomSheetDialog.dismiss();

                // The loading sheet is a fresh local instance each time, so each import's
                // callbacks dismiss their own sheet.
                final LoadingBottomSheet bottomSheet = LoadingBottomSheet.newInstance("歌单内容操作中...");
                // Shown before the source is chosen; each branch below must dismiss it, whether
                // through a callback or at once when the link does not match.
                bottomSheet.show(getActivity().getSupportFragmentManager(), "loading_songlist");

                // 处理不同类别的逻辑
                if ("酷我音乐".equals(selectedCategory)) {
                    // For the first source the playlist id is the run of digits after
                    // "/playlist_detail/"; for example ".../playlist_detail/123456" gives
                    // "123456".
                    String gdkwidP = "/playlist_detail/(\\d+)";
                    Pattern p = Pattern.compile(gdkwidP);
                    Matcher m = p.matcher(link);

                    // find() looks for the pattern anywhere in the text, so extra text before or
                    // after the URL does not stop a match.
                    if (m.find()) {
                        final String gdkwid = m.group(1);
                        // The fetch runs on a new plain thread, because gedanGet's callbacks are
                        // treated as off the UI thread; each callback therefore posts its UI work
                        // with runOnUiThread.
                        new Thread(() -> gedanget.kuwo(gdkwid, name, new gedanGet.OnGetListener() {
                            @Override
                            public void onSuccess() {
                                // If the fragment has been detached by the time the fetch ends,
                                // getActivity() is null and the refresh and dismiss are skipped.
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    refreshFileList();
                                    // Dismisses with state loss allowed, because the callback can
                                    // arrive after the activity has saved its state, when a normal
                                    // dismiss would throw.
                                    bottomSheet.dismissAllowingStateLoss();
                                });
                            }

                            @Override
                            public void onError() {
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    bottomSheet.dismissAllowingStateLoss();
                                    Toast.makeText(getActivity() , "歌单导入失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        })).start();
                    } else {
                        // No id was found, so the loading sheet is closed right away and no thread
                        // is started.
                        bottomSheet.dismissAllowingStateLoss();
                        Toast.makeText(getActivity(), "链接格式错误，请检查酷我音乐歌单链接", Toast.LENGTH_SHORT).show();
                    }
                } else if ("网易云音乐".equals(selectedCategory)) {
                    // For the second source the id is the digits after the first "id=" found; for
                    // example "...playlist?id=987&x=1" gives "987".
                    String gdwyidP = "id=(\\d+)";
                    Pattern p = Pattern.compile(gdwyidP);
                    Matcher m = p.matcher(link);

                    if (m.find()) {
                        final String gdwyid = m.group(1);
                        new Thread(() -> gedanget.wy(gdwyid, name, new gedanGet.OnGetListener() {
                            @Override
                            public void onSuccess() {
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    refreshFileList();
                                    bottomSheet.dismissAllowingStateLoss();
                                });
                            }

                            @Override
                            public void onError() {
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    bottomSheet.dismissAllowingStateLoss();
                                    Toast.makeText(getActivity(), "歌单导入失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        })).start();
                    } else {
                        bottomSheet.dismissAllowingStateLoss();
                        Toast.makeText(getActivity(), "链接格式错误，请检查网易云音乐歌单链接", Toast.LENGTH_SHORT).show();
                    }
                } else if ("QQ音乐".equals(selectedCategory)) {
                    // The third source gets the raw trimmed link, with no parsing here;
                    // gedanGet.tx works out what it needs from it.
                    new Thread(() -> gedanget.tx(link, name, new gedanGet.OnGetListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                refreshFileList();
                                bottomSheet.dismissAllowingStateLoss();
                            });
                        }

                        @Override
                        public void onError() {
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                bottomSheet.dismissAllowingStateLoss();
                                Toast.makeText(getActivity(), "歌单导入失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    })).start();
                } else if ("酷狗音乐".equals(selectedCategory)) {
                    // The fourth source also passes the text as it was typed, since this field
                    // accepts either a link or a code.
                    new Thread(() -> gedanget.kg(link, name, new gedanGet.OnGetListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                refreshFileList();
                                bottomSheet.dismissAllowingStateLoss();
                            });
                        }

                        @Override
                        public void onError() {
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                bottomSheet.dismissAllowingStateLoss();
                                Toast.makeText(getActivity(), "歌单导入失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    })).start();
                } else if ("MeloYou".equals(selectedCategory)) {
                    // The fifth source passes the raw text to gedanGet.my; its success and failure
                    // handling is the same as in the other branches.
                    new Thread(() -> gedanget.my(link, name, new gedanGet.OnGetListener() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                refreshFileList();
                                bottomSheet.dismissAllowingStateLoss();
                            });
                        }

                        @Override
                        public void onError() {
                            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                bottomSheet.dismissAllowingStateLoss();
                                Toast.makeText(getActivity(), "歌单导入失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    })).start();
                }
            }
        });

        layout.addView(importButton);

        //添加完成
        scrollView.addView(layout);
        bottomSheetDialog.setContentView(scrollView);

        // 设置底部弹窗高度
        int heightInDp = 600;
        // 600 dp, twice the create sheet's peek height, because this form has more fields to show
        // without dragging.
        int bottomSheetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
        bottomSheetDialog.getBehavior().setPeekHeight(bottomSheetHeight);
        bottomSheetDialog.show();
    }



    /**
     * Gives a 15 ms tap of feedback; it does nothing if the device reports no vibrator, and it
     * throws through requireActivity if the fragment is detached.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15;
            int amplitude = 100;
            // VibrationEffect exists only from API 26; 100 is its amplitude on the 1 to 255 scale.
            // Older devices use the plain duration call, which has no amplitude control.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }

    /**
     * 刷新文件列表
     */
    private void refreshFileList() {
        // Scans the fixed playlist directory and rebuilds the displayed names. A missing
        // directory, or a listing that fails and returns null, leaves the list empty.
        File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
        // Clears the list in place rather than replacing it, because the adapter holds this same
        // list object.
        fileNames.clear();
        
        // 创建一个临时列表用于存放除了系统预设歌单外的歌单
        List<String> normalLists = new ArrayList<>();
        
        if (songListDir.exists() && songListDir.isDirectory()) {
            // 获取目录中的所有文件
            File[] files = songListDir.listFiles((dir, name) -> name.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    // 移除.json后缀
                    if (fileName.endsWith(".json")) {
                        // ".json" is five characters, so "Road Trip.json" becomes "Road Trip".
                        fileName = fileName.substring(0, fileName.length() - 5);
                    }
                    // 排除系统预设歌单
                    if (!fileName.equals("我的收藏") && !fileName.equals("下载管理")) {
                        // The two reserved names are left out, so built-in lists never appear as
                        // cards here.
                        normalLists.add(fileName);
                    }
                }
            }
        }
        
        // 将普通歌单添加到列表中
        fileNames.addAll(normalLists);
        
        // 通知适配器数据发生变化
        if (adapter != null) {
            // A full data-set refresh, since the list may have gained, lost or reordered entries
            // at any position.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 检查歌单名称是否已存在（忽略大小写）
     * @param name 要检查的歌单名称
     * @return true表示已存在，false表示不存在
     */
    private boolean isNameExists(String name) {
        // Scans the same directory as refreshFileList, but unlike it this scan includes the
        // reserved names. A name typed as "ROCK" counts as taken when "rock.json" exists.
        File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
        if (songListDir.exists() && songListDir.isDirectory()) {
            File[] files = songListDir.listFiles((dir, entry) -> entry.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    // 移除.json后缀
                    if (fileName.endsWith(".json")) {
                        fileName = fileName.substring(0, fileName.length() - 5);
                    }
                    // 忽略大小写比较
                    if (fileName.equalsIgnoreCase(name)) {
                        // Returns at the first match; the scan does not go on to look for more
                        // than one match.
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 显示更多选项对话框（长按歌单条目时）
     */
    private void showMoreOptionsDialog(String fileName, int position) {
        // 检查是否为系统预设歌单
        boolean isSpecialList = fileName.equals("我的收藏") || fileName.equals("下载管理");
        
        // Reserved names get one info-only item, while other playlists get rename at index 0 and
        // delete at index 1.
        String[] options;
        if (isSpecialList) {
            // 系统预设歌单仅显示提示信息
            options = new String[]{"系统默认歌单不可操作"};
        } else {
            // 普通歌单显示重命名和删除选项
            options = new String[]{"重命名", "删除"};
        }
        
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(fileName)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a reserved list, tapping the single item only shows a message, and
                        // nothing is changed.
                        if (isSpecialList) {
                            // 系统默认歌单仅提示，不做修改
                            Toast.makeText(getActivity(), "系统默认歌单不允许修改或删除", Toast.LENGTH_SHORT).show();
                        } else {
                            // 普通歌单正常操作
                            switch (which) {
                                case 0:
                                    // 重命名
                                    showRenameDialog(fileName, position);
                                    break;
                                case 1:
                                    // 删除
                                    showDeleteDialog(fileName, position);
                                    break;
                            }
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 显示重命名对话框
     */
    private void showRenameDialog(String oldName, int position) {
        // 系统预设歌单不可重命名
        if (oldName.equals("我的收藏") || oldName.equals("下载管理")) {
            Toast.makeText(getActivity(), "系统默认歌单不允许重命名", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The field starts out filled with the current name, so the user edits that name rather
        // than typing it again.
        final EditText input = new EditText(getActivity());
        input.setHint("请输入新名称");
        input.setText(oldName);
        input.setSingleLine(true);
        
        // 创建布局并添加输入框
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 20 dp at the sides and half of that above and below; at a density of 3.0 this
        // gives 60 px and 30 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        layout.addView(input);
        
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle("重命名歌单")
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new name is only trimmed, with no character replacement, so it goes
                        // into the file path as typed.
                        String newName = input.getText().toString().trim();
                        if (newName.isEmpty()) {
                            Toast.makeText(getActivity(), "歌单名称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // This is an exact comparison, so a change of letter case alone, such as
                        // "rock" to "Rock", passes here and is treated as a real rename.
                        if (newName.equals(oldName)) {
                            Toast.makeText(getActivity(), "名称未改变", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 检查是否为系统保留名称
                        if (newName.equals("我的收藏") || newName.equals("下载管理")) {
                            Toast.makeText(getActivity(), "不能使用系统保留名称", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 检查新名称是否已存在
                        // A change of letter case only matches the playlist's own file.
                        if (!newName.equalsIgnoreCase(oldName) && isNameExists(newName)) {
                            Toast.makeText(getActivity(), "歌单名称已存在，请使用其他名称", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 执行重命名
                        File oldFile = new File("/storage/emulated/0/MeloYou/SongList/" + oldName + ".json");
                        // Both paths are built from the same fixed directory used by
                        // refreshFileList.
                        File newFile = new File("/storage/emulated/0/MeloYou/SongList/" + newName + ".json");
                        // renameTo reports failure by returning false instead of throwing. A
                        // missing source file or a refused rename both end in the failure message
                        // and leave the list unchanged.
                        if (oldFile.exists() && oldFile.renameTo(newFile)) {
                            Toast.makeText(getActivity(), "重命名成功", Toast.LENGTH_SHORT).show();
                            refreshFileList();
                        } else {
                            Toast.makeText(getActivity(), "重命名失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 显示删除确认对话框
     */
    private void showDeleteDialog(String fileName, int position) {
        // 系统预设歌单不可删除
        if (fileName.equals("我的收藏") || fileName.equals("下载管理")) {
            Toast.makeText(getActivity(), "系统默认歌单不允许删除", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The file is removed only after the user confirms in this dialog; cancelling leaves it
        // untouched.
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle("删除歌单")
                .setMessage("确定要删除歌单 \"" + fileName + "\" 吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File("/storage/emulated/0/MeloYou/SongList/" + fileName + ".json");
                        // delete() returns false when it fails; the list is rescanned only on
                        // success, so a failed delete leaves the card in place.
                        if (file.exists() && file.delete()) {
                            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                            refreshFileList();
                        } else {
                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the binding is dropped here to release the old
        // views; the binding field is null from here until the next onCreateView.
        binding = null;
    }

    /**
     * RecyclerView的Adapter
     */
    class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> {
        /**
         * The same list object the fragment fills, not a copy, so the item count always follows
         * the fragment's latest scan.
         */
        private List<String> fileNames;

        /**
         * Caches the views of one card, which are its name, the more-options button and the cover,
         * so binding avoids repeated findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView listName;
            MaterialButton itemMore;
            ShapeableImageView itemCover;

            ViewHolder(View view) {
                super(view);
                rootView = view;
                listName = view.findViewById(R.id.list_name);
                itemMore = view.findViewById(R.id.item_more);
                itemCover = view.findViewById(R.id.item_cover);
            }
        }

        /**
         * Keeps the list that is passed in, and does not copy it.
         */
        SongListAdapter(List<String> fileNames) {
            this.fileNames = fileNames;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The name is captured here, so this card's click handlers keep using this name even
            // after the holder is bound to another row.
            final String fileName = fileNames.get(position);
            holder.listName.setText(fileName);

            // 加载歌单的第一首歌的封面
            try {
                // Reads the playlist file from disk during binding, which happens on the UI thread
                // for each card as it scrolls into view.
                String jsonData = storageData.load("SongList", fileName + ".json");
                if (jsonData != null && !jsonData.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(jsonData);
                    if (jsonArray.length() > 0) {
                        // Only the first track's "pic" is used as the cover. optString gives ""
                        // when the key is missing, and the text "null" when the JSON value is
                        // null, which is why both are checked below.
                        String picUrl = jsonArray.getJSONObject(0).optString("pic");
                        // A usable URL is loaded with the logo as placeholder and error image.
                        // Every other case sets the logo directly, so a reused holder never keeps
                        // the previous playlist's cover.
                        if (picUrl != null && !picUrl.isEmpty() && !picUrl.equals("null")) {
                            Glide.with(holder.itemView.getContext())
                                    .load(picUrl)
                                    .placeholder(R.drawable.logo)
                                    .error(R.drawable.logo)
                                    .into(holder.itemCover);
                        } else {
                            holder.itemCover.setImageResource(R.drawable.logo);
                        }
                    } else {
                        holder.itemCover.setImageResource(R.drawable.logo);
                    }
                } else {
                    holder.itemCover.setImageResource(R.drawable.logo);
                }
            } catch (Exception e) {
                // Any failure, such as content that is not a JSON array, is logged, and the card
                // falls back to the logo instead of breaking the list.
                e.printStackTrace();
                holder.itemCover.setImageResource(R.drawable.logo);
            }

            // Item点击事件
            holder.rootView.setOnClickListener(v -> {
                vibrate();
                // Opens the details screen and passes the playlist's name without ".json" under
                // the "name" key.
                Intent intent = new Intent(getActivity(), SongList_Details.class);
                intent.putExtra("name", fileName);
                startActivity(intent);
                // Sets the enter and exit animations of this transition; it must come right after
                // startActivity to take effect.
                getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
            });

            // Item长按事件
            holder.rootView.setOnLongClickListener(v -> {
                vibrate();
                showMoreOptionsDialog(fileName, position);
                // Returning true consumes the long press, so the normal click does not also fire
                // and open the details screen.
                return true;
            });

            // 三个点按钮点击事件
            holder.itemMore.setOnClickListener(v -> {
                vibrate();
                showMoreOptionsDialog(fileName, position);
            });
        }

        @Override
        public int getItemCount() {
            // Reads the size of the shared list each time it is called, so a call to
            // notifyDataSetChanged after a rescan is enough to update the count.
            return fileNames.size();
        }
    }
}
