/*
 * newInstance passes the notice text through the fragment arguments to onCreateView, which shows
 * it. When the user cancels the dialog, onCancel writes "true" to title.json through CacheData.
 */
package com.music.Utils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.music.R;
import com.music.Tool.CacheData;
import com.music.databinding.BottomSheetTitleBinding;

/** The server's notice; once the user closes it, title.json says "true" and Home stops showing it. */
public class TitleBottomSheet extends BottomSheetDialogFragment {
    public static TitleBottomSheet newInstance(String content) {
        TitleBottomSheet sheet = new TitleBottomSheet();
        Bundle args = new Bundle();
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
        BottomSheetTitleBinding binding = BottomSheetTitleBinding.inflate(inflater, container, false);
        binding.updateContent.setText(requireArguments().getString("content"));
        return binding.getRoot();
    }

    /**
     * onCancel runs when the user closes the sheet with back, an outside tap or a swipe. It does
     * not run when the sheet is dismissed in code or torn down with its screen. So only a close by
     * the user stops the notice.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // getContext is null once the fragment is detached; the check then skips the save instead
        // of failing.
        if (getContext() != null) {
            new CacheData().save("true", getContext(), "title.json");
        }
    }
}
