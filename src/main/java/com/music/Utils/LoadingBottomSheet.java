/*
 * The hint travels through the fragment arguments from newInstance to onCreateView. onCreateView
 * sets it on the text view and loops one of four Lottie animations, picked at random.
 */
package com.music.Utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.music.R;
import com.music.databinding.BottomSheetLoadingBinding;

import java.util.Random;

/** Bottom sheet shown while something loads: one of the raw Lottie animations and a hint. */
public class LoadingBottomSheet extends BottomSheetDialogFragment {
    /**
     * Raw Lottie resources; the random index range comes from the array's length, so an entry
     * added here can be picked.
     */
    private static final int[] ANIMATIONS = {R.raw.astronaut1, R.raw.astronaut2, R.raw.science_lover, R.raw.space_man};

    /**
     * The hint is kept in arguments rather than in a field, so it is restored when the fragment is
     * recreated; requireArguments throws when the sheet is built without this factory.
     */
    public static LoadingBottomSheet newInstance(String hint) {
        LoadingBottomSheet sheet = new LoadingBottomSheet();
        Bundle args = new Bundle();
        args.putString("hint", hint);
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
        BottomSheetLoadingBinding binding = BottomSheetLoadingBinding.inflate(inflater, container, false);
        binding.tvLoadingHint.setText(requireArguments().getString("hint"));
        // nextInt(4) gives 0 to 3, one index for each animation.
        binding.lottieView.setAnimation(ANIMATIONS[new Random().nextInt(ANIMATIONS.length)]);
        binding.lottieView.setRepeatCount(LottieDrawable.INFINITE);
        binding.lottieView.playAnimation();
        return binding.getRoot();
    }
}
