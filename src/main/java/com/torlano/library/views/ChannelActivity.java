/*
 * Pages horizontally through the channels of one editor, one fragment per channel, using a tablet
 * or a phone fragment. onCreate takes the editor from saved state or intent extras, where the
 * country is optional and the editor is required. It finishes at once if the editor or its
 * channels cannot be found. In right-to-left layouts pager positions are mirrored, so the adapter
 * shows channel channels.size()-1-position. lastPosition tracks the shown page. After each settled
 * move, by swipe or button, the new page's fragment is told it became visible and the previous one
 * that it was hidden, both after 100 ms. finish broadcasts "favorites_updated" when a selection
 * changed, and always "present_interstitial".
 */
package com.torlano.library.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

public final class ChannelActivity extends ActivityWithPostPager implements PostPagerInterface {
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_EDITOR = "editor";
    public static final String EXTRA_CHANNEL = "channel";
    private static final String STATE_LAST_POSITION = "channel_last_position";
    private static final String STATE_COUNTRY = "country";
    private static final String STATE_EDITOR = "editor";
    private ViewPager mPager;
    private int lastPosition = 0;
    private ArrayList<PressChannel> channels;
    private PressEditor editor;
    private boolean didChangeSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!model.isLoaded())
            model.waitUntilLoaded();

        String selCountry = null;
        String selEditor = null;
        String selChannel = null;

        if (savedInstanceState != null) {
            // Saved state restores only country and editor; the page comes from
            // STATE_LAST_POSITION instead of a channel ident.
            selCountry = savedInstanceState.getString(STATE_COUNTRY, null);
            selEditor = savedInstanceState.getString(STATE_EDITOR);
        } else {
            selCountry = getIntent().getStringExtra(EXTRA_COUNTRY);
            selEditor = getIntent().getStringExtra(EXTRA_EDITOR);
            selChannel = getIntent().getStringExtra(EXTRA_CHANNEL);
        }

        // Without an editor code nothing can be shown, so the activity closes immediately.
        if (selEditor == null) {
            finish();
            return;
        }

        // With a country the editor is looked up by both codes, otherwise by its code alone.
        if (selCountry != null)
            editor = model.getConfig().getEditorWithCode(selCountry, selEditor);
        else
            editor = model.getConfig().getEditorWithCode(selEditor);

        if (editor == null) {
            finish();
            return;
        }

        channels = model.getConfig().getChannelsOfEditor(editor);

        // An editor with no channels also closes the screen before any layout is set.
        if (channels == null || channels.size() == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_channel);

        mPager = (ViewPager) findViewById(R.id.viewPager);
        mPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager()));
        mPager.setPageMargin((int) (10 * getScreenDensity()));
        mPager.setPageMarginDrawable(R.color.page_margin_color);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only acts when scrolling settles, so pages passed during a fling get no
                // visibility calls.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int newPos = mPager.getCurrentItem();
                    selectPage(newPos);
                    // Must follow selectPage, which reads lastPosition as the previous page before
                    // it is overwritten.
                    lastPosition = newPos;
                }
            }
        });

        if (savedInstanceState != null) {
            // When the key is missing, the default is the last pager position in right-to-left
            // layouts, which shows the first channel, and the first position otherwise.
            lastPosition = savedInstanceState.getInt(STATE_LAST_POSITION, isRTL ? (channels.size() - 1) : 0);
        } else {
            lastPosition = 0;

            // Finds the index of the requested channel ident; an unknown ident keeps position 0.
            if (selChannel != null) {
                for (int i = 0; i < channels.size(); i++) {
                    if (selChannel.equals(channels.get(i).getIdent())) {
                        lastPosition = i;
                        break;
                    }
                }
            }

            // Mirrors the channel index into a pager position. With 5 channels and the ident at
            // index 1, lastPosition becomes 5 - 1 - 1 = 3, and no requested channel gives 4.
            if (isRTL)
                lastPosition = channels.size() - lastPosition - 1;
        }

        // Clamps into range, so a saved position 7 with 5 channels becomes 4, and an empty result
        // becomes 0.
        if (lastPosition >= channels.size())
            lastPosition = channels.size() - 1;

        if (lastPosition < 0)
            lastPosition = 0;

        // Position 0 is where the pager already starts, so only other positions are set.
        if (lastPosition > 0)
            mPager.setCurrentItem(lastPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After 100 ms, the fragment at lastPosition is told it is visible if the adapter has
        // registered it by then; otherwise nothing is notified.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPager != null && mPager.getAdapter() != null) {
                    Fragment fragment = ((ChannelPagerAdapter)mPager.getAdapter()).getRegisteredFragment(lastPosition);

                    if (fragment != null) {
                        ((FragmentVisibilityInterface)fragment).fragmentBecomeVisible();
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickClose(View view) {
        finish();
    }

    private void selectPage(int position) {
        // Same-position calls do nothing. A button calls this and updates lastPosition first, so
        // the later settle of the scroll does not notify twice.
        if (mPager != null && position != lastPosition) {
            // Positions are copied because lastPosition changes before the delayed runnable runs.
            final int newPosition = position;
            final int previousPos = lastPosition;

            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null && mPager.getAdapter() != null) {
                        Fragment fragment = ((ChannelPagerAdapter)mPager.getAdapter()).getRegisteredFragment(newPosition);

                        if (fragment != null) {
                            ((FragmentVisibilityInterface)fragment).fragmentBecomeVisible();
                        }

                        fragment = ((ChannelPagerAdapter)mPager.getAdapter()).getRegisteredFragment(previousPos);

                        // The previous page is notified only while its fragment is still attached.
                        if (fragment != null && fragment.isAdded()) {
                            ((FragmentVisibilityInterface)fragment).fragmentBecomeHidden();
                        }
                    }
                }
            }, 100);
        }
    }

    public void onClickLeftButton(View view) {
        int currPosition = mPager.getCurrentItem();

        // In right-to-left layouts pages are mirrored, so the left button moves to the higher
        // position. At either end the button does nothing.
        if (isRTL) {
            if (currPosition < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(currPosition + 1, true);
                selectPage(currPosition + 1);
                lastPosition = currPosition + 1;
            }
        } else {
            if (currPosition > 0) {
                mPager.setCurrentItem(currPosition - 1, true);
                selectPage(currPosition - 1);
                lastPosition = currPosition - 1;
            }
        }
    }

    /**
     * Mirror of the left button: in left-to-right layouts it moves to the higher position.
     */
    public void onClickRightButton(View view) {
        int currPosition = mPager.getCurrentItem();

        if (isRTL) {
            if (currPosition > 0) {
                mPager.setCurrentItem(currPosition - 1, true);
                selectPage(currPosition - 1);
                lastPosition = currPosition - 1;
            }
        } else {
            if (currPosition < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(currPosition + 1, true);
                selectPage(currPosition + 1);
                lastPosition = currPosition + 1;
            }
        }
    }

    private class ChannelPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps pager position to live fragment, filled in instantiateItem and emptied in
         * destroyItem, so lookups find only pages the pager currently holds.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        private ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Converts a mirrored pager position back to a channel index, so pager position 0 of 5
            // shows channel 4.
            if (isRTL)
                position = channels.size() - 1 - position;

            PressChannel channel = channels.get(position);

            if (onTablet) {
                // The fragment receives the channel index after mirroring, together with the
                // channel count.
                return ChannelFragmentTablet.newInstance(channel.getCountry(), channel.getEditor(), channel.getIdent(), position, channels.size());
            } else {
                return ChannelFragment.newInstance(channel.getCountry(), channel.getEditor(), channel.getIdent(), position, channels.size());
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment already held by the FragmentManager, as after
            // recreation, so registering here covers both new and restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mPager != null) {
            // After a configuration change, the page at lastPosition is set again without
            // animation 100 ms later, and computeScroll is called to update the scroll position.
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPager != null) {
                        mPager.setCurrentItem(lastPosition, false);
                        mPager.computeScroll();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (editor != null) {
            // The country is stored only when known; onCreate then falls back to the lookup by
            // editor code alone.
            if (editor.getCountry() != null)
                outState.putString(STATE_COUNTRY, editor.getCountry());
            outState.putString(STATE_EDITOR, editor.getIdent());
        }

        outState.putInt(STATE_LAST_POSITION, lastPosition);

        super.onSaveInstanceState(outState);
    }

    public void didChangeSelection() {
        // Records that a selection changed, so finish sends "favorites_updated".
        didChangeSelection = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        if (didChangeSelection) {
            // setPackage limits the broadcast to this app's own receivers.
            Intent intent = new Intent();
            intent.setAction("favorites_updated");
            intent.setPackage(model.getAppContext().getPackageName());
            model.getAppContext().sendBroadcast(intent);
        }

        super.finish();
        overridePendingTransition(R.anim.activity_scale_back_in, R.anim.activity_scale_back_out);

        // This broadcast is sent on every finish, including the early finishes in onCreate.
        Intent intent = new Intent();
        intent.setAction("present_interstitial");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        if (mPager != null) {
            mPager.setAdapter(null);
            mPager = null;
        }

        super.onDestroy();
    }
}
