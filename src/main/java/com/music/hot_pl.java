/*
 * Shows the hot comments stored in the cached file hotpl.json, each with avatar, nickname and
 * text. onCreate sets up the list with an empty adapter, attaches a listener whose row tap only
 * vibrates and whose more button opens a copy or share dialog, then passes the cached text to
 * LoadingData, which parses it and swaps the result into the adapter. PLAdapter is an inner class
 * that reports both kinds of click to one listener.
 */
package com.music;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Tool.CacheData;
import com.music.Tool.PL;
import com.music.databinding.LayoutHotPlBinding;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class hot_pl extends AppCompatActivity {
    private LayoutHotPlBinding binding;
    List<PL> commentList = new ArrayList<>();
    CacheData cachedata = new CacheData();
    RecyclerView recyclerView;
    PLAdapter plAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutHotPlBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Lets the window's layout extend past the screen edges.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // The result goes straight to LoadingData, which swallows parse errors and leaves the
        // adapter's empty list in place.
        String data = cachedata.load(this,"hotpl.json");

        recyclerView = findViewById(R.id.pl_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds commentList itself, not a copy, until updateData swaps in another list.
        plAdapter = new PLAdapter(commentList);
        recyclerView.setAdapter(plAdapter);
        // 设置列表项点击事件监听器
        plAdapter.setOnItemClickListener(new PLAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PL item, int position) {
                // 振动
                vibrate();
            }
            @Override
            public void onMoreClick(PL item, int position){
                // 振动
                vibrate();
                // which in the dialog callback is the index into this array: 0 copies the comment,
                // 1 shows a notice.
                String[] items = {"复制评论","分享评论"};
                new MaterialAlertDialogBuilder(hot_pl.this)
                        .setTitle("请选择操作")
                        .setItems(items,(dialog, which) -> {
                            switch (which){
                                // Only the comment content is copied, as plain text labelled 评论.
                                case 0:
                                    // 获取剪贴板管理器实例
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    // 创建一个剪贴板数据对象
                                    ClipData clip = ClipData.newPlainText("评论", item.getContent());
                                    // 将数据设置到剪贴板中
                                    clipboard.setPrimaryClip(clip);
                                    // 提示
                                    Toast.makeText(hot_pl.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                                    break;

                                case 1:
                                    Toast.makeText(hot_pl.this, "还在开发", Toast.LENGTH_SHORT).show();
                                    break;

                                default:
                                    break;
                            }
                        })
                .setNegativeButton("取消",null)
                .show();
            }
        });
        // Runs on the main thread within onCreate, so the runOnUiThread block inside LoadingData
        // runs at once.
        LoadingData(data);

        // 设置后退键
        binding.toolbar.setNavigationOnClickListener(view -> {
            finish();
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Also runs for the toolbar back button, since that path calls finish too.
        overridePendingTransition(R.drawable.slide_in_top, R.drawable.slide_out_bottom);
    }
    /**
     * Each element needs avatarUrl, nickname and content keys; getString throws if one is missing,
     * and the catch then drops the whole batch, so one bad entry leaves nothing shown.
     */
    public void LoadingData(String json) {
        try {
            JSONArray jsonarray = new JSONArray(json);
            List<PL> comments = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                PL comment = new PL(
                        jsonobject.getString("avatarUrl"),
                        jsonobject.getString("nickname"),
                        jsonobject.getString("content")
                );
                comments.add(comment);
            }
            // runOnUiThread lets this be called from any thread; on the main thread the block runs
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter now holds comments, and the commentList field is not updated.
                    plAdapter.updateData(comments);
                    // The list is shown and the empty view hidden even when the array held no
                    // comments.
                    recyclerView.setVisibility(View.VISIBLE);
                    binding.listNull.setVisibility(View.GONE);
                }
            });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // 定义 PLAdapter 类，继承自 RecyclerView.Adapter
    public class PLAdapter extends RecyclerView.Adapter<PLAdapter.ViewHolder> {
        // 数据集合
        private List<PL> plList;

        // 构造函数
        public PLAdapter(List<PL> plList) {
            this.plList = plList;
        }

        // 定义 ViewHolder 类，用于缓存视图
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconImageView;
            public TextView nameTextView, contentTextView;
            public ImageView moreImageView;

            // 构造函数
            public ViewHolder(View itemView) {
                super(itemView);
                // 初始化子视图
                iconImageView = itemView.findViewById(R.id.icon);
                nameTextView = itemView.findViewById(R.id.name);
                contentTextView = itemView.findViewById(R.id.content);
                moreImageView = itemView.findViewById(R.id.item_more);
            }
        }

        // 创建 ViewHolder 实例
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 加载列表项布局
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plitem, parent, false);
            return new ViewHolder(view);
        }

        // 绑定 ViewHolder 数据
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // 获取当前评论对象
            PL pl = plList.get(position);
            // 绑定数据到视图
            holder.nameTextView.setText(pl.getNickname());
            holder.contentTextView.setText(pl.getContent());
            // 加载评论者头像
            Glide.with(holder.itemView.getContext())
                    .load(pl.getAvatarUrl())
                    .placeholder(R.drawable.err2) // 占位图
                    .error(R.drawable.err2) // 错误图
                    .into(holder.iconImageView);
            // The lambdas capture pl and position from this bind, so the listener gets the values
            // as of the row's last bind.
            holder.itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(pl, position);
                }
            });
            holder.moreImageView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onMoreClick(pl, position);
                }
            });
        }

        // 返回数据集合的大小
        @Override
        public int getItemCount() {
            // A null list shows as empty; addData creates a list in that case.
            return plList == null ? 0 : plList.size();
        }

        // 更新数据集合并刷新适配器
        public void updateData(List<PL> newList) {
            // The list is kept by reference, so later changes to newList appear only after a
            // notify.
            plList = newList;
            notifyDataSetChanged();
        }

        // 添加数据到数据集合并刷新适配器
        public void addData(List<PL> newList) {
            if (plList == null) {
                plList = new ArrayList<>();
            }
            int startPosition = plList.size();
            plList.addAll(newList);
            // Notifies just the new range: with 5 rows and 3 added it reports an insert of 3 at
            // position 5.
            notifyItemRangeInserted(startPosition, newList.size());
        }

        // 定义列表项点击事件监听器接口
        public interface OnItemClickListener {
            // 点击事件方法，传递评论对象和位置
            void onItemClick(PL pl, int position);
            /**
             * Both callbacks go to the one listener, so a caller implements both.
             */
            void onMoreClick(PL pl, int position);
        }

        // 声明列表项点击事件监听器
        private OnItemClickListener onItemClickListener;

        // 设置列表项点击事件监听器的方法
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.onItemClickListener = listener;
        }
    }

    /**
     * Gives a short tick on taps and does nothing on a device without a vibrator.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            int duration = 15; // 设置振动时长
            int amplitude = 100; // 设置振动强度
            // From Android O the one-shot effect also uses the amplitude, on a scale of 1 to 255;
            // older versions take only the duration in milliseconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                vibrator.vibrate(duration);
            }
        }
    }

}
