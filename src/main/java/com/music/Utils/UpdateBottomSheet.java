/*
 * The title and update log go through the fragment arguments to onCreateView, which shows them.
 * "Update now" starts an ACTION_VIEW intent for the group link and then dismisses the sheet; the
 * other button only dismisses.
 */
package com.music.Utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.music.R;
import com.music.databinding.BottomSheetUpdateBinding;

/** A new version is out: its title and update log; "update now" opens the group where it is shared, the other button closes. */
public class UpdateBottomSheet extends BottomSheetDialogFragment {
    /**
     * Both strings are kept in arguments so they are restored with the fragment; onCreateView
     * reads them back with requireArguments.
     */
    public static UpdateBottomSheet newInstance(String title, String content) {
        UpdateBottomSheet sheet = new UpdateBottomSheet();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BottomSheetUpdateBinding binding = BottomSheetUpdateBinding.inflate(inflater, container, false);
        binding.updateTitle.setText(requireArguments().getString("title"));
        binding.updateContent.setText(requireArguments().getString("content"));
        binding.btnUpdateNow.setOnClickListener(v -> {
            // ACTION_VIEW lets the system choose which app opens the link; if no app can handle
            // it, startActivity throws ActivityNotFoundException before dismiss runs.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://qm.qq.com/q/PLACEHOLDER")));
            dismiss();
        });
        binding.btnUpdate123.setOnClickListener(v -> dismiss());
        return binding.getRoot();
    }
}
