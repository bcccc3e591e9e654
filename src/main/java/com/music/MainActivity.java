/*
 * Hosts the app's five bottom-navigation tabs in one container and switches between them with
 * fragment transactions. Tab fragments are created in onCreate, or taken back from the fragment
 * manager after recreation, and switchFragment hides the shown tab and shows or adds the chosen
 * one. The isSwitching flag, set by the navigation listener and cleared after each commit, blocks
 * a second selection until the switch settles. The last selected tab id survives recreation
 * through the saved-state bundle.
 */
package com.music;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.music.Tool.CacheData;
import com.music.UI.Download_Details;
import com.music.UI.Home;
import com.music.UI.LoveList;
import com.music.UI.Set;
import com.music.UI.SongList;
import com.music.databinding.ActivityMainBinding;

public class MainActivity extends AppCompatActivity {
    private ActivityMainBinding binding;
    CacheData cachedata = new CacheData();

    private Home homeFragment;
    private Set setFragment;
    private LoveList lovelistFragment;
    private SongList songlistFragment;
    private Download_Details downloadFragment;

    /**
     * The tab now visible in R.id.content; switchFragment hides it when another tab is chosen.
     */
    private Fragment currentFragment;
    private int lastSelectedItemId = R.id.home;

    /**
     * True from a selection until 200 ms after its transaction commits, or until switchFragment
     * returns without a transaction.
     */
    private boolean isSwitching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
   
        // Forces light mode for the app whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        // Lets the window's layout extend past the screen bounds.
        winParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        BottomNavigationView bv = findViewById(R.id.main_bottom_nv);

        // Fresh instances are made on every create; after recreation the loop below swaps in the
        // restored ones.
        homeFragment = new Home();
        setFragment = new Set();
        songlistFragment = new SongList();
        lovelistFragment = new LoveList();
        downloadFragment = new Download_Details();

        // Only a fresh start adds Home; after recreation the fragment manager brings back the
        // added fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, homeFragment)
                    .commit();
            currentFragment = homeFragment;
        } else {
            // Take back the restored tabs and the one shown, so a switch hides it and shows the
            // restored copy instead of adding a new one over it.
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof Home) homeFragment = (Home) f;
                else if (f instanceof Set) setFragment = (Set) f;
                else if (f instanceof LoveList) lovelistFragment = (LoveList) f;
                else if (f instanceof SongList) songlistFragment = (SongList) f;
                else if (f instanceof Download_Details) downloadFragment = (Download_Details) f;
                else continue;
                if (!f.isHidden()) currentFragment = f;
            }
            lastSelectedItemId = savedInstanceState.getInt("lastSelectedItemId", R.id.home);
        }

        bv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                // Returning false refuses the selection, so the bar keeps its previous item
                // highlighted.
                if (isSwitching) return false;
                // Reselecting the current tab is accepted without any transaction.
                if (itemId == lastSelectedItemId) return true;
                
                lastSelectedItemId = itemId;
                isSwitching = true;

                if (itemId == R.id.home) {
                    if (homeFragment == null) {
                        homeFragment = new Home();
                    }
                    switchFragment(homeFragment, true);
                } else if (itemId == R.id.set) {
                    if (setFragment == null) {
                        setFragment = new Set();
                    }
                    switchFragment(setFragment, true);
                } else if (itemId == R.id.lovelist) {
                    if (lovelistFragment == null) {
                        lovelistFragment = new LoveList();
                    }
                    switchFragment(lovelistFragment, true);
                } else if (itemId == R.id.songlist) {  // 歌单切换逻辑
                    if (songlistFragment == null) {
                        songlistFragment = new SongList();
                    }
                    switchFragment(songlistFragment, true);
                } else if (itemId == R.id.download) {
                    // A new Download_Details is made on every selection, so switchFragment always
                    // sees a target that is not the current fragment.
                    downloadFragment = new Download_Details();
                    switchFragment(downloadFragment, true);
                }
                
                return true;
            }    
        });
    }

    /**
     * Download_Details goes in with replace, which removes every fragment in R.id.content. Other
     * tabs then find isAdded false and are added again instead of shown. For other tabs, hide and
     * show keep the hidden tabs and their views alive.
     */
    private void switchFragment(Fragment targetFragment, boolean hasAnimation) {
        // No transaction will commit here, so the lock is released at once or every later
        // selection would be refused.
        if (targetFragment == null || currentFragment == targetFragment) {
            isSwitching = false;
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        if (hasAnimation) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        if (targetFragment instanceof Download_Details) {
            transaction.replace(R.id.content, targetFragment);
        } else {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            
            if (!targetFragment.isAdded()) {
                transaction.add(R.id.content, targetFragment);
            } else {
                transaction.show(targetFragment);
            }
        }
        
        // Set before the commit runs, because commit only schedules the transaction.
        currentFragment = targetFragment;

        // The lock stays on for a further 200 ms after the transaction has run, so taps during the
        // fade are refused.
        transaction.runOnCommit(() -> {
            binding.getRoot().postDelayed(() -> isSwitching = false, 200);
        });

        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the reselect check in the listener matches the restored tab.
        outState.putInt("lastSelectedItemId", lastSelectedItemId);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view binding so the destroyed view tree is not held.
        binding = null;
    }
    
    @Override
    public void onBackPressed(){
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }
}
