/*
 * Shows the saved favourites playlist as a reorderable, multi-select list, and lets the user play
 * it, delete songs from it, or copy songs into other playlist files. The songs live in playList,
 * which the adapter renders; every change (drag, delete, batch delete) reserialises the whole list
 * into the SongList file named by name, so memory and storage stay in step. Playing writes the
 * stored playlist and the chosen song into the cache, starts a background lyric/comment fetch,
 * sends three package-scoped broadcasts and opens SongPlay. Copying into other playlists reads the
 * target file, skips songs whose rid is already there, and writes it back. onCreateView must run
 * before onResume, since onResume uses listAdapter and storageData, which it creates.
 */
package com.music.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.music.Adadpter.BatchOperationAdapter;
import com.music.R;
import com.music.SongPlay;
import com.music.Tool.CacheData;
import com.music.Tool.ExternalCacheData;
import com.music.Tool.LrcGet;
import com.music.Tool.PLGet;
import com.music.Tool.Song;
import com.music.databinding.LayoutLoveListBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoveList extends Fragment {
    /**
     * Playlist file stem; set in onCreateView and used to build every SongList file name this
     * fragment reads or writes.
     */
    String name;
    private LayoutLoveListBinding binding;
    CacheData cachedata = new CacheData();
    /**
     * Backing list shared with the adapter; it is mutated in place and never replaced, so the
     * adapter keeps seeing the same instance.
     */
    List<Song> playList = new ArrayList<>();
    BatchOperationAdapter listAdapter;
    RecyclerView recyclerView;
    /**
     * Reads and writes named files under a folder key such as "SongList" or "Config"; save returns
     * a boolean that the add paths use to pick the toast.
     */
    ExternalCacheData storageData;
    PLGet plGet = new PLGet();
    /**
     * Kept as a field so the adapter's start-drag callback can call startDrag on the same helper
     * that is attached to the RecyclerView.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    public View onCreateView (LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
      binding = LayoutLoveListBinding.inflate(inflate, container, false);
      // Matches the literal file name loaded below and in onResume, so loads and saves hit the
      // same file.
      name = "我的收藏";
      storageData = new ExternalCacheData();
      recyclerView = binding.detailsList;
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      listAdapter = new BatchOperationAdapter(playList);
      
      // 设置批量操作监听器
      listAdapter.setOnSelectionChangeListener(selectedCount -> {
          getActivity().runOnUiThread(() -> {
              // Any selection turns the song-count header into a selection count and reveals the
              // batch buttons.
              if (selectedCount > 0) {
                  binding.detailsNull.setText("已选择" + selectedCount + "首歌");
                  binding.psc.setVisibility(View.VISIBLE);
                  binding.delete.setVisibility(View.VISIBLE);
                  binding.quanxuan.setVisibility(View.VISIBLE);
              } else {
                  // When the count drops to zero the header goes back to the song count, the
                  // buttons hide, and batch mode is switched off so normal taps resume.
                  binding.detailsNull.setText(playList.size() + " 首歌曲");
                  binding.psc.setVisibility(View.GONE);
                  binding.delete.setVisibility(View.GONE);
                  binding.quanxuan.setVisibility(View.GONE);
                  listAdapter.setBatchMode(false);
              }
          });
      });
      
      // 设置全选按钮
      binding.quanxuan.setOnClickListener(v -> {
          vibrate();
          listAdapter.selectAll();
      });
      
      // 设置收藏按钮
      binding.psc.setOnClickListener(v -> {
          vibrate();
          // The delete button below has the same guard, so an empty selection only shows a toast.
          if (listAdapter.getSelectedItems().isEmpty()) {
              Toast.makeText(getActivity(), "请先选择歌曲", Toast.LENGTH_SHORT).show();
              return;
          }
          showBatchCollectionOptions();
      });
      
      // 设置删除按钮
      binding.delete.setOnClickListener(v -> {
          vibrate();
          if (listAdapter.getSelectedItems().isEmpty()) {
              Toast.makeText(getActivity(), "请先选择歌曲", Toast.LENGTH_SHORT).show();
              return;
          }
          batchDelete();
      });
      
      // 设置拖拽排序功能
      ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
          ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
          @Override
          public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

              // Both positions come from the live adapter, so they reflect earlier moves in the
              // same drag gesture.
              int fromPosition = viewHolder.getAdapterPosition();
              int toPosition = target.getAdapterPosition();
              // Returning true tells the helper the move was applied; the OnItemMoveListener
              // registered below is where the new order is written to storage.
              listAdapter.onItemMove(fromPosition, toPosition);
              return true;
          }

          @Override
          public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
              int position = viewHolder.getAdapterPosition();
              // Routed through the adapter, whose dismiss listener below removes the song and
              // rewrites the file.
              listAdapter.onItemDismiss(position);
          }

          @Override
          public boolean isLongPressDragEnabled() {

              // Dragging starts only when the adapter calls the start-drag listener set just after
              // the helper is attached.
              return false; // 禁用长按拖拽，拖拽由适配器通过监听器启动
          }


      };
      
      itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
      itemTouchHelper.attachToRecyclerView(recyclerView);
      
      // 设置开始拖拽监听器
      listAdapter.setOnStartDragListener(viewHolder -> {
          // Lets a view inside an item (whatever the adapter wires it to) start a drag
          // immediately, without a long press.
          itemTouchHelper.startDrag(viewHolder);
      });

      // 设置排序变化监听器
      listAdapter.setOnItemMoveListener(new BatchOperationAdapter.OnItemMoveListener() {
          @Override
          public void onItemMove(int fromPosition, int toPosition) {
            // 保存新的播放列表顺序到文件
            savePlaylistOrder();
          }
          @Override
          public void onItemDismiss(int position) {
              // 获取被删除的歌曲信息
              Song removedSong = playList.get(position);
              
              // 从列表中移除歌曲
              playList.remove(position);
              listAdapter.notifyItemRemoved(position);
              
              // 更新歌曲计数
              binding.detailsNull.setText(playList.size() + " 首歌曲");
              
              // 保存更新后的列表到文件
              JSONArray jsonArray = new JSONArray();
              for (Song song : playList) {
                  JSONObject songJson = new JSONObject();
                  try {
                      songJson.put("rid", song.getRid());
                      songJson.put("name", song.getName());
                      songJson.put("artist", song.getArtist());
                      songJson.put("pic", song.getPic());
                      songJson.put("lrc", song.getLrc());
                      songJson.put("url", song.getUrl());
                      songJson.put("from", song.getFrom());
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  jsonArray.put(songJson);
              }
              // Overwrites the favourites file with the shortened list.
              storageData.save(jsonArray.toString(), "SongList", name + ".json");
              
              // 显示删除成功的提示
              Toast.makeText(getActivity(), "已删除：" + removedSong.getName(), Toast.LENGTH_SHORT).show();
          }
      });
      
      
      
      
      
      listAdapter.setOnItemClickListener(new BatchOperationAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(Song s, int ps) {
              getActivity().runOnUiThread(() -> {
                  try {
                      // The "Mistouch" config value chooses between asking first and playing
                      // straight away; it defaults to "on", so a config without that key still
                      // shows the confirmation dialog. If the config text cannot be parsed, the
                      // outer catch prints it and nothing plays.
                      String configText = storageData.load("Config", "Config.json");
                      JSONObject config = new JSONObject(configText);
                      String mistouch = config.optString("Mistouch", "on");
                      if (mistouch.equals("on")) {
                          new MaterialAlertDialogBuilder(getActivity())
                      .setTitle("播放歌单")
                                  .setMessage("确定要将播放列表替换为" + name + "吗？")
                                  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                          // Copies the stored favourites file, not the in-memory
                                          // list, into the cache as the current queue.
                                          String playlist = storageData.load("SongList", name + ".json");
                                  cachedata.save(playlist, getActivity(), "Collection.json");
                  
                                  try {
                                      JSONObject songJson = new JSONObject();
                                              songJson.put("rid", s.getRid());
                                              songJson.put("name", s.getName());
                                              songJson.put("artist", s.getArtist());
                                              songJson.put("pic", s.getPic());
                                              songJson.put("lrc", s.getLrc());
                                              songJson.put("url", s.getUrl());
                                              songJson.put("from", s.getFrom());
                                              
                                              // The tapped song becomes the now-playing entry in
                                              // the same seven-field shape as playlist entries.
                                              cachedata.save(songJson.toString(), getActivity(), "nowPlaying.json");
                                              // 重置进度为0
                                              cachedata.save("0", getActivity(), "playbackProgress.json");
                                              
                                              // 下载歌词和评论
                                              new Thread(() -> {
                                                  try {
                                                      LrcGet lrcGet = new LrcGet();
                                                      String from = s.getFrom();
                                                      
                                                      if ("wy".equals(from)) {
                                                          lrcGet.wy(getActivity());
                                                          plGet.wy(getActivity());
                                                      } else if ("kg".equals(from)) {
                                                          lrcGet.kg(getActivity());
                                                      } else if ("tx".equals(from)) {
                                                          lrcGet.tx(getActivity());
                                                      } else {
                                                          lrcGet.kuwo(getActivity());
                                                          plGet.kw(getActivity());
                                                      }
                                                  } catch (Exception e1) {
                                                      e1.printStackTrace();
                                                  }
                                              }).start();
                                              
                                              // 发送广播
                                              Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                                              reloadIntent.setPackage(getActivity().getPackageName());
                                              getActivity().sendBroadcast(reloadIntent);
                                              
                                              Intent playIntent = new Intent("PLAY_NEW_SONG");
                                              playIntent.setPackage(getActivity().getPackageName());
                                              getActivity().sendBroadcast(playIntent);
                                              
                                              // 发送歌曲信息更新广播
                                              Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                              updateIntent.setPackage(getActivity().getPackageName());
                                              getActivity().sendBroadcast(updateIntent);
                                              
                                              Intent intent = new Intent(getActivity(), SongPlay.class);
                                              startActivity(intent);
                                              // Drawable resources are passed as the enter and
                                              // exit animations for the player screen.
                                              getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
                                          } catch (Exception e) {
                                              e.printStackTrace();
                                              // Any JSON or broadcast failure after the cache
                                              // writes lands here; the queue file has already been
                                              // replaced by then.
                                              Toast.makeText(getActivity(), "播放失败", Toast.LENGTH_SHORT).show();
                                          }
                                      }
                                  })
                                  .setNegativeButton("取消", null)
                                  .show();
                          } else {
                              // Same steps as the confirmed path above, taken without a dialog
                              // when the config value is anything other than "on".
                              String playlist = storageData.load("SongList", name + ".json");
                              cachedata.save(playlist, getActivity(), "Collection.json");
                              
                              try {
                                  JSONObject songJson = new JSONObject();
                                  songJson.put("rid", s.getRid());
                                  songJson.put("name", s.getName());
                                  songJson.put("artist", s.getArtist());
                                  songJson.put("pic", s.getPic());
                                  songJson.put("lrc", s.getLrc());
                                  songJson.put("url", s.getUrl());
                                  songJson.put("from", s.getFrom());
                                  
                                  cachedata.save(songJson.toString(), getActivity(), "nowPlaying.json");
                                  // 重置进度为0
                                  cachedata.save("0", getActivity(), "playbackProgress.json");
                                  
                                  // 下载歌词和评论
                                  new Thread(() -> {
                                      try {
                                          LrcGet lrcGet = new LrcGet();
                                          String from = s.getFrom();
                                          
                                          if ("wy".equals(from)) {
                                              lrcGet.wy(getActivity());
                                              plGet.wy(getActivity());
                                          } else if ("kg".equals(from)) {
                                              lrcGet.kg(getActivity());
                                          } else if ("tx".equals(from)) {
                                              lrcGet.tx(getActivity());
                                          } else {
                                              lrcGet.kuwo(getActivity());
                                              plGet.kw(getActivity());
                                          }
                                      } catch (Exception e1) {
                                          e1.printStackTrace();
                                      }
                                  }).start();
                                  
                                  // 发送广播
                                  Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                                  reloadIntent.setPackage(getActivity().getPackageName());
                                  getActivity().sendBroadcast(reloadIntent);
                                  
                                  Intent playIntent = new Intent("PLAY_NEW_SONG");
                                  playIntent.setPackage(getActivity().getPackageName());
                                  getActivity().sendBroadcast(playIntent);
                                  
                                  // 发送歌曲信息更新广播
                                  Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                                  updateIntent.setPackage(getActivity().getPackageName());
                                  getActivity().sendBroadcast(updateIntent);
                                  
                                  Intent intent2 = new Intent(getActivity(), SongPlay.class);
                                  startActivity(intent2);
                                  getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);

                              } catch (Exception e) {
                                  e.printStackTrace();
                                  Toast.makeText(getActivity(), "播放失败", Toast.LENGTH_SHORT).show();
                              }
                          }
                      } catch (Exception err) {
                          err.printStackTrace();
                      }
                  });
                  // Runs once the tap handling has been posted, whichever branch it takes.
                  vibrate();
              }
          });
      
      // 设置长按监听器
      listAdapter.setOnItemLongClickListener(new BatchOperationAdapter.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(Song s, int ps) {
              // Returning true consumes the long press so no tap follows it; the only visible
              // effect is the haptic tick.
              vibrate();
              return true;
          }
      });
      
      // 设置更多按钮监听器
      listAdapter.setOnMoreClickListener(new BatchOperationAdapter.OnMoreClickListener() {
          @Override
          public void onMoreClick(Song s, int ps, View v) {
              vibrate();
              getActivity().runOnUiThread(() -> {
                  // Dialog index 0 copies the song into another playlist, index 1 asks to delete
                  // it.
                  String[] items = {"添加到歌单", "删除此音乐"};
                  new MaterialAlertDialogBuilder(getActivity())
                      .setTitle("请选择操作")
                      .setItems(items, (dialog, which) -> {
                          switch (which) {
                              case 0: // 添加到歌单
                                  addToPlaylist(s);
                                  break;
                              case 1: // 删除此音乐
                                  getActivity().runOnUiThread(() -> {
                                      new MaterialAlertDialogBuilder(getActivity())
                                          .setIcon(R.drawable.logo)
                                          .setTitle("MeloYou")
                                          .setMessage("确定删除" + s.getName() + "吗？")
                                          .setPositiveButton("删除", (dialogInterface, i) -> {
                                              // Removes by the position captured when the menu
                                              // opened, then rewrites the whole favourites file in
                                              // the same format as the other delete paths.
                                              playList.remove(ps);
                                              listAdapter.notifyItemRemoved(ps);
                                              binding.detailsNull.setText(playList.size() + " 首歌曲");
                                              
                                              JSONArray jsonArray = new JSONArray();
                                              for (Song song : playList) {
                                                  JSONObject songJson = new JSONObject();
                                                  try {
                                                      songJson.put("rid", song.getRid());
                                                      songJson.put("name", song.getName());
                                                      songJson.put("artist", song.getArtist());
                                                      songJson.put("pic", song.getPic());
                                                      songJson.put("lrc", song.getLrc());
                                                      songJson.put("url", song.getUrl());
                                                      songJson.put("from", song.getFrom());
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }
                                                  jsonArray.put(songJson);
                                              }
                                              storageData.save(jsonArray.toString(), "SongList", name + ".json");
                                              Toast.makeText(getActivity(), "已删除：" + s.getName(), Toast.LENGTH_SHORT).show();
                                          })
                                          .setNegativeButton("取消", (dialogInterface, i) -> dialogInterface.dismiss())
                                          .show();
                                  });
                                  break;
                          }
                      })
                      .setNegativeButton("取消", null)
                      .show();
              });
          }
      });
      
      // The adapter is attached before loading, so the notify call in LoadingData reaches it.
      recyclerView.setAdapter(listAdapter);
      String playlist = storageData.load("SongList", "我的收藏.json");
      LoadingData(playlist);
      // Sets the count immediately; LoadingData posts its own update, which overwrites this once
      // it runs.
      binding.detailsNull.setText(playList.size() + " 首歌曲");
  // Play-all button: after confirmation, the queue becomes the stored favourites and the first
  // song starts.
  binding.bfCard.setOnClickListener(v -> {
    vibrate();
        
        getActivity().runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(getActivity())
            .setTitle("播放歌单")
            .setMessage("确定要将播放列表替换为" + name + "吗？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
            String list = storageData.load("SongList", name + ".json");
            
            // An empty in-memory list aborts before anything is written to the cache, so the
            // current queue is left untouched.
            if (playList.isEmpty()) {
                Toast.makeText(getActivity(), "歌单为空", Toast.LENGTH_SHORT).show();
                return;
            }
            cachedata.save(list, getActivity(), "Collection.json");
            
            // 播放列表中的第一首歌
            Song firstSong = playList.get(0);
            try {
                JSONObject songJson = new JSONObject();
                songJson.put("rid", firstSong.getRid());
                songJson.put("name", firstSong.getName());
                songJson.put("artist", firstSong.getArtist());
                songJson.put("pic", firstSong.getPic());
                songJson.put("lrc", firstSong.getLrc());
                songJson.put("url", firstSong.getUrl());
                songJson.put("from", firstSong.getFrom());
                        
                        cachedata.save(songJson.toString(), getActivity(), "nowPlaying.json");
                // 重置进度为0
                        cachedata.save("0", getActivity(), "playbackProgress.json");
                
                // 下载歌词和评论
                new Thread(() -> {
                    try {
                        LrcGet lrcGet = new LrcGet();
                        String from = firstSong.getFrom();
                        
                        if ("wy".equals(from)) {
                            lrcGet.wy(getActivity());
                            plGet.wy(getActivity());
                        } else if ("kg".equals(from)) {
                            lrcGet.kg(getActivity());
                        } else if ("tx".equals(from)) {
                            lrcGet.tx(getActivity());
                        } else {
                            lrcGet.kuwo(getActivity());
                            plGet.kw(getActivity());
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }).start();
                
                // 发送广播
                Intent reloadIntent = new Intent("RELOAD_PLAYLIST");
                reloadIntent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(reloadIntent);
                        
                        Intent playIntent = new Intent("PLAY_NEW_SONG");
                playIntent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(playIntent);
                        
                        // 发送歌曲信息更新广播
                        Intent updateIntent = new Intent("SONG_INFO_UPDATED");
                        updateIntent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(updateIntent);
                
                Intent intent3 = new Intent(getActivity(), SongPlay.class);
                startActivity(intent3);
                        getActivity().overridePendingTransition(R.drawable.slide_in_bottom, R.drawable.slide_out_top);
            } catch (Exception e) {
                e.printStackTrace();
                        Toast.makeText(getActivity(), "播放失败", Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("取消", null)
            .show();
        });
    });
      
    // The root view of the binding inflated above is what the fragment displays.
    return binding.getRoot();
  }

  @Override
  public void onDestroyView (){
    super.onDestroyView();
    // Drops the binding so the destroyed view hierarchy is not held; code that touches binding
    // after this point would fail.
    binding = null;
  }

  @Override
  public void onResume(){
    super.onResume();
    // 清空当前列表
    playList.clear();
    // The adapter is told before the reload so it never points at removed items while the file is
    // read again.
    listAdapter.notifyDataSetChanged();
    // 重新加载数据
    String playlists = storageData.load("SongList", "我的收藏.json");
    LoadingData(playlists);
  }
  // 保存播放列表顺序到存储
  private void savePlaylistOrder() {
      // Unlike the delete paths, one try wraps the whole loop, so a single failing put skips the
      // save entirely instead of writing a partial entry.
      try {
          JSONArray jsonArray = new JSONArray();
          for (Song song : playList) {
              JSONObject songJson = new JSONObject();
              songJson.put("rid", song.getRid());
              songJson.put("name", song.getName());
              songJson.put("artist", song.getArtist());
              songJson.put("pic", song.getPic());
              songJson.put("lrc", song.getLrc());
              songJson.put("url", song.getUrl());
              songJson.put("from", song.getFrom());
              jsonArray.put(songJson);
          }
          
          // 保存到我的收藏文件
          storageData.save(jsonArray.toString(), "SongList", name + ".json");

      } catch (Exception e) {
          e.printStackTrace();
      }
  }
  
  // 显示批量收藏选项
  private void showBatchCollectionOptions() {
      // A one-item menu; index 0 opens the playlist picker for the current selection.
      String[] items = {"批量添加到歌单"};
      new MaterialAlertDialogBuilder(getActivity())
          .setTitle("批量操作")
          .setItems(items, (dialog, which) -> {
              switch (which) {
                  case 0: // 添加到歌单
                      showPlaylistSelection();
                      break;
              }
          })
          .setNegativeButton("取消", null)
          .show();
  }
  
  // 批量删除歌曲
  private void batchDelete() {
      // The selection is keyed by rid, so every song in playList whose rid is in the set is
      // removed, including repeated entries with the same rid.
      java.util.Set<String> selectedRids = listAdapter.getSelectedItems();
      
      new MaterialAlertDialogBuilder(getActivity())
          .setIcon(R.drawable.logo)
          .setTitle("MeloYou")
          .setMessage("确定要删除选中的 " + selectedRids.size() + " 首歌曲吗？")
          .setPositiveButton("删除", (dialog, which) -> {
              // 从播放列表中移除选中的歌曲
              List<Song> songsToRemove = new ArrayList<>();
              // Matches are collected first and removed afterwards, because removing inside a
              // for-each over playList would break the iteration.
              for (Song song : playList) {
                  if (selectedRids.contains(song.getRid())) {
                      songsToRemove.add(song);
                  }
              }
              
              playList.removeAll(songsToRemove);
              // A full refresh is used because the removed songs may sit at scattered positions.
              listAdapter.notifyDataSetChanged();
              
              // 更新歌曲计数
              binding.detailsNull.setText(playList.size() + " 首歌曲");
              
              // 保存更新后的列表到文件
              JSONArray jsonArray = new JSONArray();
              for (Song song : playList) {
                  JSONObject songJson = new JSONObject();
                  try {
                      songJson.put("rid", song.getRid());
                      songJson.put("name", song.getName());
                      songJson.put("artist", song.getArtist());
                      songJson.put("pic", song.getPic());
                      songJson.put("lrc", song.getLrc());
                      songJson.put("url", song.getUrl());
                      songJson.put("from", song.getFrom());
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  jsonArray.put(songJson);
              }
              storageData.save(jsonArray.toString(), "SongList", name + ".json");
              
              // The count shown is the size of the selected set, taken when the dialog was built.
              Toast.makeText(getActivity(), "已删除 " + selectedRids.size() + " 首歌曲", Toast.LENGTH_SHORT).show();
              // Selection is cleared only on confirm; cancelling keeps the songs selected.
              listAdapter.clearSelection();
          })
          .setNegativeButton("取消", null)
          .show();
  }
  
  // 显示歌单选择对话框
  private void showPlaylistSelection() {
      // Lists playlist files from a fixed external-storage folder instead of going through
      // storageData.
      File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
      List<String> playlistNames = new ArrayList<>();
      
      if (songListDir.exists() && songListDir.isDirectory()) {
          // The favourites file and the download-management file are excluded, so neither can be
          // chosen as a copy target.
          File[] files = songListDir.listFiles((dir, name) -> name.endsWith(".json") &&
              !name.equals("我的收藏.json") &&
              !name.equals("下载管理.json"));
          
          if (files != null) {
              for (File file : files) {
                  String fileName = file.getName();
                  if (fileName.endsWith(".json")) {
                      // Strips the five characters of ".json", e.g. "Road.json" becomes "Road",
                      // which batchAddToPlaylist turns back into a file name.
                      fileName = fileName.substring(0, fileName.length() - 5);
              playlistNames.add(fileName);
          }
              }
        }
    }
    
    // With no other playlist files, the user gets a toast and no dialog is shown.
    if (playlistNames.isEmpty()) {
        Toast.makeText(getActivity(), "暂无可用歌单，请先创建歌单", Toast.LENGTH_SHORT).show();
        return;
    }
    
    String[] playlistArray = playlistNames.toArray(new String[0]);
    new MaterialAlertDialogBuilder(getActivity())
        .setTitle("选择歌单")
        .setItems(playlistArray, (dialog, which) -> {
            // The dialog index maps straight into the array built above, whose order is whatever
            // listFiles returned.
            String selectedPlaylist = playlistArray[which];
            batchAddToPlaylist(selectedPlaylist);
        })
        .setNegativeButton("取消", null)
        .show();
  }
  
  // 批量添加到指定歌单
  private void batchAddToPlaylist(String playlistName) {
      // Reads the selected rids; the songs themselves come from playList, in on-screen order.
      java.util.Set<String> selectedRids = listAdapter.getSelectedItems();
      try {
          int successCount = 0;
          
          // 读取目标歌单
          String existingJson = storageData.load("SongList", playlistName + ".json");
          JSONArray playlistArray;
          
          // A missing or blank file starts a new empty array, so the first add creates the
          // playlist content.
          if (existingJson != null && !existingJson.trim().isEmpty()) {
              playlistArray = new JSONArray(existingJson);
          } else {
              playlistArray = new JSONArray();
          }
          
          // 添加选中的歌曲
          for (Song song : playList) {
              if (selectedRids.contains(song.getRid())) {
                  // 检查是否已存在
                  boolean songExists = false;
                  // A linear scan of the target by rid; because new songs are appended to the same
                  // array, a rid repeated in playList is added only once. Example: target [A, B],
                  // selection {B, C} appends C only and successCount ends at 1.
                  for (int i = 0; i < playlistArray.length(); i++) {
                      JSONObject existingSong = playlistArray.getJSONObject(i);
                      // An entry without a "rid" key makes getString throw, which aborts the whole
                      // add via the outer catch without saving.
                      if (existingSong.getString("rid").equals(song.getRid())) {
                          songExists = true;
                          break;
                      }
                  }
                  
                  if (!songExists) {
                      try {
                          JSONObject songObj = new JSONObject();
                          songObj.put("rid", song.getRid());
                          songObj.put("name", song.getName());
                          songObj.put("artist", song.getArtist());
                          songObj.put("pic", song.getPic());
                          songObj.put("lrc", song.getLrc());
                          songObj.put("url", song.getUrl());
                          songObj.put("from", song.getFrom());
                          playlistArray.put(songObj);
                          successCount++;
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  }
              }
          }
          
          // 保存文件
          String updatedJson = playlistArray.toString();
    // The toast depends on the save result; successCount can be 0 when every selected song was
    // already present.
    if (storageData.save(updatedJson, "SongList", playlistName + ".json")) {
            Toast.makeText(getActivity(), "成功添加 " + successCount + " 首歌曲到歌单: " + playlistName, Toast.LENGTH_SHORT).show();
    } else {
        Toast.makeText(getActivity(), "添加失败", Toast.LENGTH_SHORT).show();
    }
      } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(getActivity(), "添加失败", Toast.LENGTH_SHORT).show();
      }
      
      // Runs after both success and failure, so the selection is always cleared once a target has
      // been picked.
      listAdapter.clearSelection();
  }

  /**
   * Parses a JSON array of song objects into Song instances; every one of the seven keys is read
   * with getString, so a single entry missing a key or a text that fails to parse aborts the whole
   * load, and the catch leaves playList as it was.
   */
  public void LoadingData (String json){
    try {
        JSONArray jsonarray = new JSONArray(json);
        List<Song> songs = new ArrayList<>();
        for (int i = 0; i < jsonarray.length(); i++){
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            Song song = new Song(
                jsonobject.getString("rid"),
                jsonobject.getString("name"),
                jsonobject.getString("artist"),
                jsonobject.getString("pic"),
                jsonobject.getString("lrc"),
                jsonobject.getString("url"),
                jsonobject.getString("from")
            );
            songs.add(song);
        }
        
              // The parsed list is swapped in on the UI thread, so the adapter is only notified
              // from that thread.
              getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear then addAll keeps the same list instance the adapter holds.
                playList.clear();
                playList.addAll(songs);
                listAdapter.notifyDataSetChanged();
                // A successful load shows the list and hides the empty-state view even when the
                // array was empty.
                recyclerView.setVisibility(View.VISIBLE);
                binding.listNull.setVisibility(View.GONE);
                binding.detailsNull.setText(playList.size() + " 首歌曲");
            }
        });
        
    } catch (Exception err){
        err.printStackTrace();
    }
}
  /**
   * Plays a short haptic tick; it returns quietly when the device has no vibrator.
   */
  private void vibrate (){
    Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    
    // A 15 ms pulse; 100 is the amplitude on the 1 to 255 scale that VibrationEffect uses.
    int duration = 15;
    int amplitude = 100;
    
    // VibrationEffect needs API 26; older devices fall back to the duration-only call, which uses
    // the default strength.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
    } else {
        vibrator.vibrate(duration);
    }
}

/**
 * Produces a bracketed wall-clock stamp with milliseconds plus a trailing space, e.g.
 * "[14:05:09.123] ".
 */
private String getCurrentTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    return "[" + sdf.format(new Date()) + "] ";
}

// 添加到歌单
private void addToPlaylist(Song song) {
    // 获取所有歌单文件
    File songListDir = new File("/storage/emulated/0/MeloYou/SongList/");
    // Builds the same list of target playlists as showPlaylistSelection, with the favourites and
    // download-management files left out.
    List<String> playlistNames = new ArrayList<>();
    
    if (songListDir.exists() && songListDir.isDirectory()) {
        File[] files = songListDir.listFiles((dir, name) -> name.endsWith(".json") &&
            !name.equals("我的收藏.json") &&
            !name.equals("下载管理.json"));
        
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".json")) {
                    // Drops the ".json" suffix for display; the selected name gets it back when
                    // the file is loaded and saved.
                    fileName = fileName.substring(0, fileName.length() - 5);
                    playlistNames.add(fileName);
                }
            }
        }
    }
    
    // Without any target playlist, the dialog is never shown.
    if (playlistNames.isEmpty()) {
        Toast.makeText(getActivity(), "暂无可用歌单，请先创建歌单", Toast.LENGTH_SHORT).show();
        return;
    }
    
    // 显示选择歌单对话框
    String[] playlistArray = playlistNames.toArray(new String[0]);
    new MaterialAlertDialogBuilder(getActivity())
        .setTitle("选择歌单")
        .setItems(playlistArray, (dialog, which) -> {
            String selectedPlaylist = playlistArray[which];
            try {
                // 读取选中的歌单
                String existingJson = storageData.load("SongList", selectedPlaylist + ".json");
                JSONArray playlistArrayJson;
                
                // A null or blank file is treated as an empty playlist, so the song becomes its
                // first entry.
                if (existingJson != null && !existingJson.trim().isEmpty()) {
                    playlistArrayJson = new JSONArray(existingJson);
                } else {
                    playlistArrayJson = new JSONArray();
                }
                
                // 检查歌曲是否已存在
                boolean songExists = false;
                for (int i = 0; i < playlistArrayJson.length(); i++) {
                    JSONObject existingSong = playlistArrayJson.getJSONObject(i);
                    // Duplicates are detected by rid alone, even if other fields differ.
                    if (existingSong.getString("rid").equals(song.getRid())) {
                        songExists = true;
                        break;
                    }
                }
                
                if (songExists) {
                    Toast.makeText(getActivity(), "歌曲已在歌单中", Toast.LENGTH_SHORT).show();
                    // Returns only from the click handler; the dialog closes and nothing is
                    // written.
                    return;
                }
                
                // 创建新歌曲对象，添加到数组开头
                JSONObject songObj = new JSONObject();
                songObj.put("rid", song.getRid());
                songObj.put("name", song.getName());
                songObj.put("artist", song.getArtist());
                songObj.put("pic", song.getPic());
                songObj.put("lrc", song.getLrc());
                songObj.put("url", song.getUrl());
                songObj.put("from", song.getFrom());
                
                // 创建新数组，将新歌曲放在开头
                JSONArray newArray = new JSONArray();
                newArray.put(songObj);
                
                // 复制原有歌曲
                for (int i = 0; i < playlistArrayJson.length(); i++) {
                    // Existing entries are copied as stored, without parsing them into Song
                    // objects.
                    newArray.put(playlistArrayJson.get(i));
                }
                
                // 保存文件
                String updatedJson = newArray.toString();
                // Overwrites the target file with the new array; the toast reflects whether the
                // save succeeded.
                if (storageData.save(updatedJson, "SongList", selectedPlaylist + ".json")) {
                    Toast.makeText(getActivity(), "已添加到歌单: " + selectedPlaylist, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "添加失败", Toast.LENGTH_SHORT).show();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "添加失败", Toast.LENGTH_SHORT).show();
            }
        })
        .setNegativeButton("取消", null)
        .show();
}


}
