/*
 * Shows past search queries as chips in a RecyclerView and passes a chip's query text to the click
 * and long-click listeners. updateData copies the given strings into the adapter's own list, so
 * later changes to the caller's list are not seen until the next call.
 */
package com.music.Adadpter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.music.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    /**
     * Never replaced; updateData refills it in place.
     */
    private List<String> historyList = new ArrayList<>();

    public interface OnItemClickListener {
        void onItemClick(String query);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(String query);
    }

    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * A null newList throws at addAll after the old items have already been cleared.
     */
    public void updateData(List<String> newList) {
        historyList.clear();
        historyList.addAll(newList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String query = historyList.get(position);
        holder.chip.setText(query);
        // The listener field is read when the chip is tapped, so a listener set after binding
        // still works; the query is fixed at bind time.
        holder.chip.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(query);
        });
        holder.chip.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                return longClickListener.onItemLongClick(query);
            }
            // With no long-click listener the press is not consumed, so the chip's normal handling
            // goes on.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        Chip chip;

        public ViewHolder(View itemView) {
            super(itemView);
            chip = itemView.findViewById(R.id.ls_name);
        }
    }
}
