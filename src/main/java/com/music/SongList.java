/*
 * Lists the playlist files kept as JSON in a fixed folder on external storage and lets the user
 * open, create, import, rename and delete them. The two reserved lists "我的收藏" and "下载管理" are
 * always shown first and cannot be renamed or deleted. refreshFileList rebuilds the shared
 * fileNames list in place from the folder, and the adapter holds that same list, so every change
 * on disk is followed by a refresh and a notify. Imports run gedanget on a worker thread and
 * return to the UI thread through runOnUiThread before they touch views. Rename and delete work on
 * the files directly, after the same name checks that creation uses.
 */
package com.music;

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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.gedanGet;
import com.music.Utils.LoadingBottomSheet;
import com.music.databinding.LayoutSongListBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongList extends AppCompatActivity {

    private LayoutSongListBinding binding;
    /**
     * The one list the adapter also holds; refreshFileList clears and refills it rather than
     * replacing it, so the adapter's reference stays valid.
     */
    private List<String> fileNames;
    private SongListAdapter adapter;
    /**
     * Created once in the constructor and reused for every import started from the dialog.
     */
    gedanGet gedanget;
    ExternalCacheData storageData;
    AlertDialog loadingDialog;

    public SongList() {
        this.gedanget = new gedanGet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutSongListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        storageData = new ExternalCacheData();

        // The list must exist before the first refresh, which runs while adapter is still null;
        // the adapter is built later in onCreate around this same list.
        fileNames = new ArrayList<>();
        refreshFileList();

        // 导入歌单：名称、链接和平台选择
        binding.fabAddPlaylist.setOnLongClickListener(v -> {
            vibrate();
            // The form is built in code: a name field, a link field, spacer views 20 px high, and
            // a platform spinner.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(50, 20, 50, 20);

            TextView nameText = new TextView(this);
            nameText.setText("歌单名称:");
            layout.addView(nameText);
            EditText nameInput = new EditText(this);
            nameInput.setHint("请输入歌单名称");
            layout.addView(nameInput);

            TextView spaceView = new TextView(this);
            spaceView.setHeight(20);
            layout.addView(spaceView);

            TextView urlText = new TextView(this);
            urlText.setText("歌单链接:");
            layout.addView(urlText);
            EditText urlInput = new EditText(this);
            urlInput.setHint("请输入歌单链接");
            layout.addView(urlInput);

            TextView spaceView2 = new TextView(this);
            spaceView2.setHeight(20);
            layout.addView(spaceView2);

            TextView platformText = new TextView(this);
            platformText.setText("请选择歌曲平台:");
            layout.addView(platformText);
            Spinner platformSpinner = new Spinner(this);
            // The onClick handler below compares the selected item against these exact strings, so
            // any change here must be made there too.
            String[] platforms = {"酷我音乐", "网易云音乐[测试]", "QQ音乐"};
            ArrayAdapter<String> platformAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, platforms);
            platformAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            platformSpinner.setAdapter(platformAdapter);
            layout.addView(platformSpinner);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("导入歌单")
                    .setView(layout)
                    .setPositiveButton("导入", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String songListName = nameInput.getText().toString().trim();
                            String url = urlInput.getText().toString().trim();
                            // The spinner starts on its first entry, so a platform is always
                            // selected even if the user never touches it.
                            String platform = platformSpinner.getSelectedItem().toString();
                            // Each failed check only shows a toast and returns; the dialog still
                            // closes, so the user must reopen it and type again.
                            if (songListName.isEmpty()) {
                                Toast.makeText(SongList.this, "请输入歌单名称", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (url.isEmpty()) {
                                Toast.makeText(SongList.this, "请输入歌单链接", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The match ignores case, so "rock" is rejected when "Rock.json"
                            // already exists.
                            if (isNameExists(songListName)) {
                                Toast.makeText(SongList.this, "歌单名称已存在，请使用其他名称", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if ("酷我音乐".equals(platform)) {
                                // The digits after "/playlist_detail/", or a bare id:
                                // "/playlist_detail/3567?from=1" yields "3567", and a digit
                                // earlier in the host or path (as in "newh5app") is not taken.
                                Pattern pattern = Pattern.compile("(?:/playlist_detail/|^)(\\d+)");
                                Matcher matcher = pattern.matcher(url);
                                // When the link has no usable id, nothing is fetched and no
                                // loading sheet is shown.
                                if (matcher.find()) {
                                    String Gd_ID = matcher.group(1);
                                    // The sheet is shown before the worker starts and is dismissed
                                    // in both callbacks, so it stays up until gedanget reports
                                    // back.
                                    LoadingBottomSheet loadingBottomSheet = LoadingBottomSheet.newInstance("孩子们，黑暗森林打击终于来了...");
                                    loadingBottomSheet.show(getSupportFragmentManager(), loadingBottomSheet.getTag());
                                    // The fetch runs off the main thread. The callbacks may arrive
                                    // on this worker thread, which is why each one posts its view
                                    // and list work through runOnUiThread.
                                    new Thread(() -> {
                                        gedanget.kuwo(Gd_ID, songListName, new gedanGet.OnGetListener() {
                                            @Override
                                            public void onSuccess() {
                                                runOnUiThread(() -> {
                                                    // The refresh runs before the dismiss, so the
                                                    // imported list is already in the adapter when the
                                                    // sheet goes away.
                                                    refreshFileList();
                                                    loadingBottomSheet.dismiss();
                                                });
                                            }

                                            @Override
                                            public void onError() {
                                                runOnUiThread(() -> {
                                                    loadingBottomSheet.dismiss();
                                                    Toast.makeText(SongList.this, "歌单导入失败", Toast.LENGTH_SHORT).show();
                                                });
                                            }
                                        });
                                    }).start();
                                } else {
                                    runOnUiThread(() -> {
                                        Toast.makeText(SongList.this, "链接格式错误，请检查酷我音乐歌单链接", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            } else if ("网易云音乐[测试]".equals(platform)) {
                                // The digits after "id=", or a bare id: "?id=42&uid=7" yields "42".
                                Pattern pattern = Pattern.compile("(?:id=|^)(\\d+)");
                                Matcher matcher = pattern.matcher(url);
                                // Same flow as the branch above, with the extracted id passed to
                                // gedanget.wy instead.
                                if (matcher.find()) {
                                    String Gd_ID = matcher.group(1);
                                    LoadingBottomSheet loadingBottomSheet = LoadingBottomSheet.newInstance("孩子们，黑暗森林打击终于来了...");
                                    loadingBottomSheet.show(getSupportFragmentManager(), loadingBottomSheet.getTag());
                                    new Thread(() -> {
                                        gedanget.wy(Gd_ID, songListName, new gedanGet.OnGetListener() {
                                            @Override
                                            public void onSuccess() {
                                                runOnUiThread(() -> {
                                                    refreshFileList();
                                                    loadingBottomSheet.dismiss();
                                                });
                                            }

                                            @Override
                                            public void onError() {
                                                runOnUiThread(() -> {
                                                    loadingBottomSheet.dismiss();
                                                    Toast.makeText(SongList.this, "歌单导入失败", Toast.LENGTH_SHORT).show();
                                                });
                                            }
                                        });
                                    }).start();
                                } else {
                                    runOnUiThread(() -> {
                                        Toast.makeText(SongList.this, "链接格式错误，请检查网易云音乐歌单链接", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            } else if ("QQ音乐".equals(platform)) {
                                // This branch extracts no id and checks no format; the whole
                                // trimmed link is passed to gedanget.tx, so the loading sheet
                                // always appears.
                                LoadingBottomSheet loadingBottomSheet = LoadingBottomSheet.newInstance("孩子们，黑暗森林打击终于来了...");
                                loadingBottomSheet.show(getSupportFragmentManager(), loadingBottomSheet.getTag());
                                new Thread(() -> {
                                    gedanget.tx(url, songListName, new gedanGet.OnGetListener() {
                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(() -> {
                                                refreshFileList();
                                                loadingBottomSheet.dismiss();
                                            });
                                        }

                                        @Override
                                        public void onError() {
                                            runOnUiThread(() -> {
                                                loadingBottomSheet.dismiss();
                                                Toast.makeText(SongList.this, "歌单导入失败", Toast.LENGTH_SHORT).show();
                                            });
                                        }
                                    });
                                }).start();
                            }
                            // Runs as soon as the worker has been started, so it shows the folder
                            // as it is at that moment; the newly imported list appears through the
                            // refresh in onSuccess.
                            refreshFileList();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Returning true consumes the long press, so the short-click listener below does not
            // also fire.
            return true;
        });

        // 新建空歌单
        binding.fabAddPlaylist.setOnClickListener(v -> {
            vibrate();
            EditText editText = new EditText(this);
            editText.setHint("请输入歌单名称");
            editText.setSingleLine(true);

            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            // 20 dp converted to pixels and truncated, for example 55 px at a density of 2.75,
            // used for the left and right padding only.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            container.setPadding(padding, 0, padding, 0);
            container.addView(editText);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("创建歌单")
                    .setMessage("请输入歌单名称")
                    .setView(container)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString().trim();
                            if (name.isEmpty()) {
                                Toast.makeText(SongList.this, "歌单名称不能为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Reserved names are matched exactly, while isNameExists below catches
                            // clashes with existing files that differ only in case.
                            if (name.equals("我的收藏") || name.equals("下载管理")) {
                                Toast.makeText(SongList.this, "不能使用系统保留名称", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (isNameExists(name)) {
                                Toast.makeText(SongList.this, "歌单名称已存在，请使用其他名称", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // An empty string is saved under SongList with the name plus ".json";
                            // the refresh that follows rereads the folder to show it.
                            storageData.save("", "SongList", name + ".json");
                            Toast.makeText(SongList.this, "歌单创建成功", Toast.LENGTH_SHORT).show();
                            refreshFileList();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        RecyclerView recyclerView = binding.gedanList;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SongListAdapter(fileNames);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds fileNames from the .json files in the folder, with the extension removed. Reserved
     * names go first and all other names follow, each group in the order listFiles returns them. A
     * missing folder or a null listing leaves the list empty.
     */
    private void refreshFileList() {
        File dir = new File("/storage/emulated/0/MeloYou/SongList/");
        // Cleared before the scan so that renamed or deleted files drop out of the list.
        fileNames.clear();
        List<String> normalLists = new ArrayList<>();
        List<String> systemLists = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.endsWith(".json")) {
                        // Removes the five characters of ".json", so "Rock.json" becomes "Rock".
                        name = name.substring(0, name.length() - 5);
                    }
                    if (name.equals("我的收藏") || name.equals("下载管理")) {
                        systemLists.add(name);
                    } else {
                        normalLists.add(name);
                    }
                }
            }
        }
        fileNames.addAll(systemLists);
        fileNames.addAll(normalLists);
        // Null only during the first call from onCreate, before the adapter is built; later calls
        // notify it to redraw every row.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rereads the folder on every call and returns true if any .json file, with its extension
     * removed, equals the name ignoring case. Callers use it as the last check before creating,
     * importing or renaming.
     */
    private boolean isNameExists(String name) {
        File dir = new File("/storage/emulated/0/MeloYou/SongList/");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles((d, fileName) -> fileName.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".json")) {
                        fileName = fileName.substring(0, fileName.length() - 5);
                    }
                    if (fileName.equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the item menu for one list. Reserved lists get a single entry that only shows a toast
     * when tapped. Other lists get two entries whose indexes, 0 and 1, are the ones the switch
     * below dispatches on.
     */
    private void showMoreOptionsDialog(String fileName, int position) {
        boolean isSystemList = fileName.equals("我的收藏") || fileName.equals("下载管理");
        String[] options;
        if (isSystemList) {
            options = new String[]{"系统默认歌单不可操作"};
        } else {
            options = new String[]{"重命名", "删除"};
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(fileName)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Covers the single entry shown for reserved lists, which would otherwise
                        // fall into case 0 and open the rename dialog.
                        if (isSystemList) {
                            Toast.makeText(SongList.this, "系统默认歌单不允许修改或删除", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        switch (which) {
                            case 0:
                                showRenameDialog(fileName, position);
                                break;
                            case 1:
                                showDeleteDialog(fileName, position);
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Renames a list file after checking the new name. The reserved-name guard at the top repeats
     * the one in the menu, so a direct call is also refused.
     */
    private void showRenameDialog(String oldName, int position) {
        if (oldName.equals("我的收藏") || oldName.equals("下载管理")) {
            Toast.makeText(this, "系统默认歌单不允许重命名", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText input = new EditText(this);
        input.setHint("请输入新名称");
        // The field starts out holding the current name, so an unedited confirm hits the
        // "unchanged" check below.
        input.setText(oldName);
        input.setSingleLine(true);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        container.setPadding(padding, padding / 2, padding, padding / 2);
        container.addView(input);

        new MaterialAlertDialogBuilder(this)
                .setTitle("重命名歌单")
                .setView(container)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = input.getText().toString().trim();
                        if (newName.isEmpty()) {
                            Toast.makeText(SongList.this, "歌单名称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // This comparison is exact. A change of case alone, such as "Rock" to
                        // "rock", passes here but is then rejected by isNameExists, which finds
                        // the old file itself when case is ignored.
                        if (newName.equals(oldName)) {
                            Toast.makeText(SongList.this, "名称未改变", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (newName.equals("我的收藏") || newName.equals("下载管理")) {
                            Toast.makeText(SongList.this, "不能使用系统保留名称", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (isNameExists(newName)) {
                            Toast.makeText(SongList.this, "歌单名称已存在，请使用其他名称", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File oldFile = new File("/storage/emulated/0/MeloYou/SongList/" + oldName + ".json");
                        File newFile = new File("/storage/emulated/0/MeloYou/SongList/" + newName + ".json");
                        // The check order means renameTo is only tried on a file that exists. Its
                        // false result covers any failure on disk, and the list is refreshed only
                        // after a rename that succeeded.
                        if (oldFile.exists() && oldFile.renameTo(newFile)) {
                            Toast.makeText(SongList.this, "重命名成功", Toast.LENGTH_SHORT).show();
                            refreshFileList();
                        } else {
                            Toast.makeText(SongList.this, "重命名失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Deletes a list file after the user confirms. Reserved names are refused before the dialog is
     * built.
     */
    private void showDeleteDialog(String fileName, int position) {
        if (fileName.equals("我的收藏") || fileName.equals("下载管理")) {
            Toast.makeText(this, "系统默认歌单不允许删除", Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("删除歌单")
                .setMessage("确定要删除歌单 \"" + fileName + "\" 吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File("/storage/emulated/0/MeloYou/SongList/" + fileName + ".json");
                        // exists() comes first so a file already gone reports a failure instead of
                        // calling delete; the list is refreshed only on success.
                        if (file.exists() && file.delete()) {
                            Toast.makeText(SongList.this, "删除成功", Toast.LENGTH_SHORT).show();
                            refreshFileList();
                        } else {
                            Toast.makeText(SongList.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view binding once the activity is destroyed, so the destroyed views are no
        // longer referenced.
        binding = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the same animation pair used when a detail screen is opened from a row.
        overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
    }

    /**
     * Gives a 15 ms tap on every button and row press. From API 26 it uses a one-shot effect at
     * amplitude 100, within the platform's range of 1 to 255; older releases only take a duration.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15;
            int amplitude = 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }

    /**
     * Shows one row per name and sends taps either to a detail screen or to the options menu. It
     * reads the activity's fileNames by reference, so it always shows whatever refreshFileList
     * last wrote.
     */
    class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> {
        private List<String> fileNames;

        SongListAdapter(List<String> fileNames) {
            this.fileNames = fileNames;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The name is captured for this bind, so both listeners act on the row's current name
            // even after the view is recycled.
            String fileName = fileNames.get(position);
            holder.listName.setText(fileName);
            holder.rootView.setOnClickListener(v -> {
                vibrate();
                Intent intent;
                // Only "下载管理" opens Download_Details; every other list, "我的收藏" included, opens
                // SongList_Details. Both receive the list name under the "name" extra.
                if (fileName.equals("下载管理")) {
                    intent = new Intent(SongList.this, Download_Details.class);
                } else {
                    intent = new Intent(SongList.this, SongList_Details.class);
                }
                intent.putExtra("name", fileName);
                startActivity(intent);
                overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
            });

            holder.itemMore.setOnClickListener(v -> {
                vibrate();
                // The position is the one seen at bind time and is passed on to the menu along
                // with the name.
                showMoreOptionsDialog(fileName, position);
            });
        }

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        /**
         * Looks up the row's title and its more button once, when the row view is created, so
         * binding does not repeat findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView listName;
            View itemMore;

            ViewHolder(View view) {
                super(view);
                rootView = view;
                listName = view.findViewById(R.id.list_name);
                itemMore = view.findViewById(R.id.item_more);
            }
        }
    }
}
