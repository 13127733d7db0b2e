/*
 * Shows one news category on tablets as a multi-column grid of blocs. The favorites category shows
 * pushed posts and the saved category shows saved posts; any other category shows editors,
 * channels or posts, picked with a three-way segment control. Every redraw goes through
 * addPostBlocsAsync or addChannelBlocsAsync. Each builds a fresh RelativeLayout in an AsyncTask,
 * places every bloc in the column with the least estimated height, and swaps the result in for
 * content only if no newer request has bumped requestedUpdateCycle. Data comes from the shared
 * model, from API callbacks, and from not-exported broadcast receivers that onCreateView registers
 * and onDestroyView unregisters. Images load lazily for views inside the scroll viewport, and on
 * wide screens an AdMob medium rectangle fills a reserved bloc.
 */
package com.torlano.library.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressEditorWithChannels;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads model, isRTL and isStarted, which are not declared here and so come from ParentFragment or
 * its ancestors. The page visibility callbacks of FragmentVisibilityInterface and
 * setMenuVisibility decide when images are fetched or released and when deferred refreshes run.
 */
public final class MainFragmentTablet extends ParentFragment implements FragmentVisibilityInterface {
    /**
     * Post and channel blocs get the id BASE_ID plus their index, so RelativeLayout BELOW and
     * RIGHT_OF rules can point at earlier blocs by id; for example the fourth bloc gets 1003. The
     * ad bloc and the load-more bloc use the fixed ids below, which getAdBloc and updateBlocs
     * search for.
     */
    private static final int BASE_ID = 1000;
    private static final int PUB_ID = 2001;
    private static final int MORE_ID = 2002;

    private static final String STATE_POS_MENU = "pos_menu";
    private static final String STATE_LAST_SCROLL_Y = "lastScrollY";

    /**
     * Index into model.categories. Computed once in onCreate after RTL mirroring and clamping, and
     * saved as is in onSaveInstanceState, so a restore does not mirror it again.
     */
    private int posMenu;
    private PressCategory category;
    /**
     * Set once in onCreate from the category code. Together with segmentValue, these flags choose
     * which data, listeners, receivers and empty texts every later step uses.
     */
    private boolean isCategoryFavoris;
    private boolean isCategoryLocation;
    private boolean isCategorySaved;
    private boolean isCategoryVideo;
    /**
     * Read from preferences only for ordinary categories; in favorites and saved it keeps its
     * initial 0, which is never consulted there because the category flags are checked first.
     */
    private int segmentValue = 0; // 0: editors, 1: channels, 2: posts
    /**
     * Column count of the last layout built or reflowed; 0 means none. updateBlocs compares
     * against it to skip reflows, and onConfigurationChanged uses it to rescale the scroll
     * position.
     */
    private int lastNbCol = 0;
    /**
     * Scroll offset at which images were last checked (updated only after a move of more than 20
     * density-scaled points). It is saved in the instance state and restored in onCreateView.
     */
    private int lastScrollY = 0;

    private ScrollView scroll;
    private RelativeLayout content;
    /**
     * The blocs and image views of the layout currently shown in content. Both lists are replaced
     * together when an async build is swapped in, and both are null before the first swap.
     */
    private ArrayList<RelativeLayout> blocs;
    private ArrayList<ImageView> images;
    private TextView emptyText;
    private TextView segment_editor;
    private TextView segment_channel;
    private TextView segment_post;
    private TextView more_button;
    private SwipeRefreshLayout swipe_refresh;
    private AdView adViewBloc;
    private ProgressBar loading_progress;

    /**
     * Data behind the current grid: posts for favorites, saved and the posts segment, and groups
     * for the editors and channels segments. Both are replaced wholesale rather than edited in
     * place.
     */
    private ArrayList<PressPost> posts;
    private ArrayList<PressEditorWithChannels> groups;
    private BroadcastReceiver modelLoadedReceiver = null;
    private BroadcastReceiver listChannelsUpdatedReceiver = null;
    private BroadcastReceiver favoritesUpdatedReceiver = null;
    private BroadcastReceiver pushReceiver = null;
    private BroadcastReceiver savedPostsUpdatedReceiver = null;
    /**
     * Set when a favorites or push broadcast arrives while the page is hidden or stopped. onStart
     * and setMenuVisibility consume it by calling updatePushedPosts, and it is cleared only after
     * a successful fetch.
     */
    private boolean shouldUpdatePushedPosts = false;
    /**
     * Time in milliseconds of the last refresh triggered by a push, used to allow at most one such
     * refresh per minute.
     */
    private long lastPushTime = 0;
    /**
     * True between the end of onCreateView and onDestroyView; the model_loaded receiver checks it
     * so that it never draws into a view that is gone.
     */
    private boolean viewCreated = false;
    /**
     * Every async build request increments requestedUpdateCycle, and a build whose captured value
     * no longer matches is abandoned. activeUpdateCycle holds the value of the build that was last
     * swapped in, so the two differ when the newest request never reached the screen.
     */
    private int requestedUpdateCycle = 0;
    private int activeUpdateCycle = 0;
    private OnClickListener blocOnClickListenener;
    private OnClickListener postOnClickListenener;
    private OnClickListener editorOnClickListenener;
    private OnClickListener channelOnClickListenener;
    private OnLongClickListener blocOnLongClickListenener;
    private OnLongClickListener postOnLongClickListenener;
    /**
     * Created lazily on first use by either the banner loading or the post-image loading path,
     * then shared by both.
     */
    private ImageLoader imageLoader;
    /**
     * Registered in onCreate only when the app manages rewards; the load-more bloc that launches
     * it is also built only in that case.
     */
    private ActivityResultLauncher<Intent> rewardActivityResultLauncher;
    /**
     * Prevents overlapping load-more requests. noMorePosts is set from the API's no_more_articles
     * flag, or when a page comes back empty, and it hides the load-more bloc on the next build.
     */
    private boolean isLoadingMorePosts = false;
    private boolean noMorePosts = false;
    private boolean haveLoadedMorePostsOnce = false;
    /**
     * Mirrors the last value given to setMenuVisibility; it gates image loading after a build and
     * immediate refreshes from broadcasts.
     */
    private boolean fragmentVisible = false;

    /**
     * The position passed here is the unmirrored menu index; onCreate mirrors it for right-to-left
     * layouts.
     */
    public static MainFragmentTablet newInstance(int pos) {
        MainFragmentTablet f = new MainFragmentTablet();

        Bundle args = new Bundle();
        args.putInt("pos", pos);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // posMenu comes from the saved state when the fragment is being restored, and otherwise
        // from the arguments. The category and its flags are then fixed for the fragment's
        // lifetime.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            posMenu = savedInstanceState.getInt(STATE_POS_MENU, 0);
        } else {
            posMenu = getArguments().getInt("pos");
            // With right-to-left layouts the menu order is reversed; for example, with 5
            // categories, position 1 becomes 5 - 1 - 1 = 3.
            if (isRTL && model.categories.size() > 0) {
                posMenu = model.categories.size() - 1 - posMenu;
            }
        }
        // Clamps the index into 0 to size - 1, so a category list that shrank since the fragment
        // was created still gives a valid position.
        if (posMenu >= model.categories.size() && model.categories.size() > 0) {
            posMenu = model.categories.size() - 1;
        }

        if (posMenu < 0) {
            posMenu = 0;
        }

        category = model.categories.get(posMenu);
        isCategoryFavoris = "favoris".equals(category.getCode());
        isCategoryLocation = "gps".equals(category.getCode());
        isCategorySaved = "saved".equals(category.getCode());
        isCategoryVideo = "video".equals(category.getCode());

        // registerForActivityResult has to be called while the fragment is being created, before
        // it is started, so the launcher is set up here rather than when the load-more button is
        // pressed.
        if (model.app.isManagingReward()) {
            rewardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Loads the next page only when the reward activity reports RESULT_OK
                            // and the fragment is still attached. The toast appears only if the
                            // model now reports a valid reward, but the load is attempted either
                            // way.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                if (isAdded()) {
                                    if (model.haveValidReward()) {
                                        Toast.makeText(getActivity(), R.string.reward_toast, Toast.LENGTH_SHORT).show();
                                    }
                                    loadMorePosts();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_tablet, container, false);

        scroll = (ScrollView) view.findViewById(R.id.main_scroll);
        content = (RelativeLayout) view.findViewById(R.id.news_content);
        // Leaves room at the bottom for the banner height reported by MainActivity plus 10, scaled
        // by density, so the last blocs are not hidden under it. onConfigurationChanged recomputes
        // the same value.
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int) ((((MainActivity) getActivity()).getAbdmobHeight() + 10) * getScreenDensity()));

        // Long-pressing a post bloc shares its post. Returning true consumes the press so the
        // click does not also fire; ad and load-more blocs carry no post and fall through to
        // false.
        blocOnLongClickListenener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    BlocInfo info = (BlocInfo) view.getTag();
                    if (info != null && info.post != null) {
                        sharePost(info.post);
                        return true;
                    }
                } catch (Exception e) {
                }
                // A tag of another type throws ClassCastException, which is swallowed, so the long
                // press is simply not handled.
                return false;
            }
        };

        // Used on the last-post rows inside channel blocs, whose tag is a PostTag; a row with no
        // last post is not shared.
        postOnLongClickListenener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    PostTag postTag = (PostTag) view.getTag();
                    if (postTag != null && postTag.post != null) {
                        sharePost(postTag.post);
                        return true;
                    }
                } catch (Exception e) {
                }
                return false;
            }
        };

        // Favorites has no segment bar; its grid always shows pushed posts, opening any bloc shows
        // the whole list in the post pager at that bloc's index.
        if (isCategoryFavoris) {
            view.findViewById(R.id.segment_layout).setVisibility(View.GONE);

            blocOnClickListenener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BlocInfo info = (BlocInfo) view.getTag();
                        if (info != null && info.post != null && isAdded()) {
                            ((MainActivity) getActivity()).presentPostPager(posts, null, info.pos, !isCategorySaved, isCategorySaved);
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // If the model is not loaded yet, the model_loaded receiver registered below does the
            // same work once loading finishes.
            if (model.isLoaded()) {
                model.getPushedPosts(new Model.PostArrayCompletion() {
                    @Override
                    public void onComplete(ArrayList<PressPost> list) {
                        posts = list;
                        updateEmptyText();
                        addPostBlocsAsync(posts);
                        // Shows the cached list first, then fetches from the API when there was no
                        // cached list or the model says the pushed posts are stale.
                        if (posts == null || model.shouldReloadPushedPosts()) {
                            updatePushedPosts();
                        }
                    }
                });
            }

        } else if (isCategorySaved) {
            // Saved posts come only from the model and are never fetched from the API here;
            // saved_posts_updated broadcasts redraw them.
            view.findViewById(R.id.segment_layout).setVisibility(View.GONE);

            blocOnClickListenener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BlocInfo info = (BlocInfo) view.getTag();
                        if (info != null && info.post != null && isAdded()) {
                            ((MainActivity) getActivity()).presentPostPager(posts, null, info.pos, !isCategorySaved, isCategorySaved);
                        }
                    } catch (Exception e) {
                    }
                }
            };

            if (model.isLoaded()) {
                posts = model.getSavedPosts();
                addPostBlocsAsync(posts);
            }

        } else {
            // The segment last chosen for this category is restored from preferences before any
            // data is drawn, so the initial build below picks the matching data.
            segmentValue = getSavedSegmentValue();
            segment_editor = (TextView) view.findViewById(R.id.segment_editor);
            segment_editor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segmentValue != 0) {
                        segmentValue = 0;
                        updateSegment();
                        saveSegmentValue();
                        emptyText.setText(R.string.aucune_source);

                        // Pull-to-refresh is off in the editors segment and on in the channels and
                        // posts segments, the same rule applied at setup further down.
                        swipe_refresh.setEnabled(false);

                        // The editors and channels segments share one groups list and differ only
                        // in how it is drawn, so it is fetched once (again after a channel list
                        // update dropped it).
                        if (groups == null) {
                            groups = model.getEditorsAndChannelsOfCategory(category);
                        }
                        updateEmptyText();
                        addChannelBlocsAsync(groups);
                    }
                }
            });

            segment_channel = (TextView) view.findViewById(R.id.segment_channel);
            segment_channel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segmentValue != 1) {
                        segmentValue = 1;
                        updateSegment();
                        saveSegmentValue();
                        emptyText.setText(R.string.aucune_source);

                        // Each handler switches only when the tapped segment differs from the
                        // current one, so tapping the active segment does nothing.
                        swipe_refresh.setEnabled(true);

                        if (groups == null) {
                            groups = model.getEditorsAndChannelsOfCategory(category);
                        }
                        updateEmptyText();
                        addChannelBlocsAsync(groups);
                    }
                }
            });

            segment_post = (TextView) view.findViewById(R.id.segment_post);
            segment_post.setText(isCategoryVideo ? R.string.segment_videos : R.string.segment_posts);
            segment_post.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (segmentValue != 2) {
                        segmentValue = 2;
                        updateSegment();
                        saveSegmentValue();
                        // The posts segment shows the cached category posts at once, then
                        // refreshes them from the API if the model marks them as stale.
                        emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);

                        swipe_refresh.setEnabled(true);

                        posts = model.getPostsOfCategory(category);
                        updateEmptyText();
                        addPostBlocsAsync(posts);
                        if (model.shouldReloadPostsOfCategory(category)) {
                            updateCategoryPosts();
                        }
                    }
                }
            });
            // Paints the segment control for the value read from preferences before the user taps
            // anything.
            updateSegment();

            // Tapping an editor banner opens ChannelActivity on that editor. The country is added
            // only when present, and the channel only when the editor has at least one, in which
            // case its first channel is used.
            editorOnClickListenener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PressEditorWithChannels editorWithChannels = ((PressEditorWithChannels) view.getTag());
                        if (editorWithChannels != null) {
                            PressEditor pressEditor = editorWithChannels.getEditor();
                            if (pressEditor != null && isAdded()) {
                                Intent intent = new Intent(getActivity(), ChannelActivity.class);
                                if (pressEditor.getCountry() != null) {
                                    intent.putExtra("country", pressEditor.getCountry());
                                }
                                intent.putExtra("editor", pressEditor.getIdent());
                                if (editorWithChannels.getListChannel() != null && editorWithChannels.getListChannel().size() > 0) {
                                    intent.putExtra("channel", editorWithChannels.getListChannel().get(0).getIdent());
                                }
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // Opens ChannelActivity on the channel stored as the tag of a channel name strip
            // inside a channel bloc.
            channelOnClickListenener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PressChannel pressChannel = ((PressChannel) view.getTag());
                        if (pressChannel != null && isAdded()) {
                            Intent intent = new Intent(getActivity(), ChannelActivity.class);
                            if (pressChannel.getCountry() != null) {
                                intent.putExtra("country", pressChannel.getCountry());
                            }
                            intent.putExtra("editor", pressChannel.getEditor());
                            intent.putExtra("channel", pressChannel.getIdent());
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // The first branch presents a one-post pager for the row's last post. The second
            // branch handles a row whose channel has no post yet, opening that channel instead.
            postOnClickListenener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PostTag postTag = ((PostTag) view.getTag());
                        if (postTag != null && postTag.post != null) {
                            if (isAdded()) {
                                ArrayList<PressPost> array = new ArrayList<PressPost>();
                                array.add(postTag.post);
                                ((MainActivity) getActivity()).presentPostPager(array, postTag.channel, 0, !isCategorySaved, isCategorySaved);
                            }
                        } else if (postTag != null && postTag.channel != null) {
                            if (isAdded()) {
                                Intent intent = new Intent(getActivity(), ChannelActivity.class);
                                if (postTag.channel.getCountry() != null) {
                                    intent.putExtra("country", postTag.channel.getCountry());
                                }
                                intent.putExtra("editor", postTag.channel.getEditor());
                                intent.putExtra("channel", postTag.channel.getIdent());
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // Used on post blocs in the posts segment; info.pos is the bloc's index in the list
            // the grid was built from and is passed as the pager's start position.
            blocOnClickListenener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BlocInfo info = (BlocInfo) view.getTag();
                        if (info != null && info.post != null && isAdded()) {
                            ((MainActivity) getActivity()).presentPostPager(posts, null, info.pos, !isCategorySaved, isCategorySaved);
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // The initial build follows the restored segment: the posts segment draws category
            // posts and may refresh them, and both channel segments draw the same groups list.
            if (model.isLoaded()) {
                if (segmentValue == 2) {
                    posts = model.getPostsOfCategory(category);
                    addPostBlocsAsync(posts);
                    if (model.shouldReloadPostsOfCategory(category)) {
                        updateCategoryPosts();
                    }
                } else {
                    groups = model.getEditorsAndChannelsOfCategory(category);
                    addChannelBlocsAsync(groups);
                }
            }
        }

        // The offset from the saved state takes precedence over the value kept in the field from
        // an earlier view of the same fragment instance.
        if (savedInstanceState != null) {
            lastScrollY = savedInstanceState.getInt(STATE_LAST_SCROLL_Y, 0);
        }
        if (lastScrollY > 0) {
            scroll.scrollTo(0, lastScrollY);
        }

        final float density = getScreenDensity();

        // Images are checked again only after the scroll moves by more than 20 points; with
        // density 2 that is 40 pixels. lastScrollY then records where the check happened.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int newY = scroll.getScrollY();
                if (Math.abs(newY - lastScrollY) > (int) (20 * density)) {
                    updateBlocImages();
                    lastScrollY = newY;
                }
            }
        });

        TextView appName = ((TextView) view.findViewById(R.id.appName));
        appName.setText(model.getAppName().toUpperCase());

        TextView catName = ((TextView) view.findViewById(R.id.catName));
        catName.setText(category.getTitle());

        TextView leftArrow = ((TextView) view.findViewById(R.id.leftArrow));
        TextView leftTitle = ((TextView) view.findViewById(R.id.leftTitle));
        // The first category has no previous category, so the left control becomes a text action
        // that opens channel selection, with no arrow and no right padding. Every other position
        // shows the previous category's short title.
        if (posMenu == 0) {
            leftArrow.setText("");
            leftArrow.setPadding(leftArrow.getPaddingLeft(), leftArrow.getPaddingTop(), 0, leftArrow.getPaddingBottom());
            leftTitle.setText(R.string.modify);
            leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            leftTitle.setText(model.categories.get(posMenu - 1).getShortTitle());
        }
        View.OnClickListener listenerLeft = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads posMenu at click time; the field is set in onCreate and not changed
                // afterwards.
                if (posMenu == 0) {
                    ((MainActivity) getActivity()).openSelectChannel(true);
                } else {
                    ((MainActivity) getActivity()).onClickLeftButton(view);
                }
            }
        };
        leftArrow.setOnClickListener(listenerLeft);
        leftTitle.setOnClickListener(listenerLeft);

        TextView rightArrow = ((TextView) view.findViewById(R.id.rightArrow));
        TextView rightTitle = ((TextView) view.findViewById(R.id.rightTitle));
        // The right control leads to the next category and is hidden on the last one.
        if (posMenu < model.categories.size() - 1) {
            rightTitle.setText(model.categories.get(posMenu + 1).getShortTitle());
            View.OnClickListener listenerRight = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).onClickRightButton(view);
                }
            };
            rightArrow.setOnClickListener(listenerRight);
            rightTitle.setOnClickListener(listenerRight);
        } else {
            rightArrow.setVisibility(View.GONE);
            rightTitle.setVisibility(View.GONE);
        }

        emptyText = (TextView) view.findViewById(R.id.empty_text);
        updateEmptyText();

        swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // Favorites and the posts segment refetch their own lists. The channel segments call
        // get_last_posts_api, whose callback only stops the spinner, and the channel blocs are
        // redrawn by the receiver below when last_posts_updated arrives.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isCategoryFavoris) {
                    updatePushedPosts();
                } else if (segmentValue == 2) {
                    updateCategoryPosts();
                } else {
                    model.get_last_posts_api(new Model.Generic_Callback() {
                        @Override
                        public void onCompleted(boolean success) {
                            if (isAdded()) {
                                if (swipe_refresh != null) {
                                    swipe_refresh.setRefreshing(false);
                                }
                            }
                        }
                    });
                }
            }
        });
        // Measuring first lets getProgressCircleDiameter return a size.
        swipe_refresh.measure(0, 0);
        if (swipe_refresh.getProgressCircleDiameter() > 0) {
            // The spinner starts one diameter above the top and comes to rest centered in a
            // 50-point band; for example, density 2 and diameter 80 give an end offset of (100 -
            // 80) / 2 = 10 pixels. The other branch falls back to fixed -40 and 5 point offsets.
            swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int) ((50 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2));
        } else {
            swipe_refresh.setProgressViewOffset(false, (int) (-40 * getScreenDensity()), (int) (5 * getScreenDensity()));
        }

        // Refresh is disabled for the editors segment of ordinary categories and always for saved
        // posts; favorites and the other segments keep it enabled.
        if ((!isCategoryFavoris && !isCategorySaved && segmentValue == 0) || isCategorySaved) {
            swipe_refresh.setEnabled(false);
        }

        viewCreated = true;

        // Needed only when the model is still loading. The guard on the field prevents registering
        // a second receiver if it is already set.
        if (!model.isLoaded() && modelLoadedReceiver == null) {
            modelLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checks viewCreated and isAdded because the broadcast can arrive after the
                    // view was torn down but before the receiver was unregistered.
                    if (intent.getAction().equals("model_loaded") && isAdded() && viewCreated) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isCategoryFavoris) {
                                    model.getPushedPosts(new Model.PostArrayCompletion() {
                                        @Override
                                        public void onComplete(ArrayList<PressPost> list) {
                                            posts = list;
                                            updateEmptyText();
                                            addPostBlocsAsync(posts);
                                            if (posts == null || model.shouldReloadPushedPosts()) {
                                                updatePushedPosts();
                                            }
                                        }
                                    });
                                } else if (isCategorySaved) {
                                    posts = model.getSavedPosts();
                                    updateEmptyText();
                                    addPostBlocsAsync(posts);
                                } else if (segmentValue == 2) {
                                    posts = model.getPostsOfCategory(category);
                                    addPostBlocsAsync(posts);
                                    updateEmptyText();
                                    // Unlike the segment handlers, this path also fetches when
                                    // there is no cached list at all.
                                    if (posts == null || model.shouldReloadPostsOfCategory(category)) {
                                        updateCategoryPosts();
                                    }
                                } else {
                                    groups = model.getEditorsAndChannelsOfCategory(category);
                                    addChannelBlocsAsync(groups);
                                }
                                updateEmptyText();
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("model_loaded");
            ContextCompat.registerReceiver(getActivity(), modelLoadedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Ordinary categories only. Channel lists, last posts and language changes can all change
        // what the blocs show; user_location_updated is added only for the gps category.
        if (!isCategoryFavoris && !isCategorySaved && listChannelsUpdatedReceiver == null) {
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ((intent.getAction().equals("list_channels_updated") || intent.getAction().equals("last_posts_updated") || intent.getAction().equals("languages_updated") || intent.getAction().equals("user_location_updated")) && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // In the posts segment only a language change refreshes the posts.
                                // The groups of the channel segments are dropped, so switching to
                                // them fetches the new ones.
                                if (segmentValue == 2) {
                                    if (!intent.getAction().equals("last_posts_updated")) {
                                        groups = null;
                                    }
                                    if (intent.getAction().equals("languages_updated")) {
                                        posts = model.getPostsOfCategory(category);
                                        addPostBlocsAsync(posts);
                                        updateEmptyText();
                                        if (model.shouldReloadPostsOfCategory(category)) {
                                            updateCategoryPosts();
                                        }
                                    }
                                } else {
                                    // last_posts_updated keeps the groups and only redraws them,
                                    // because each channel row reads its last post from the model
                                    // at build time. The other actions fetch a new groups list
                                    // first.
                                    if (!intent.getAction().equals("last_posts_updated")) {
                                        groups = model.getEditorsAndChannelsOfCategory(category);
                                        updateEmptyText();
                                    }
                                    addChannelBlocsAsync(groups);
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("list_channels_updated");
            intentFilter.addAction("last_posts_updated");
            intentFilter.addAction("languages_updated");
            // Only the location-based category depends on the user's position.
            if (isCategoryLocation) {
                intentFilter.addAction("user_location_updated");
            }
            ContextCompat.registerReceiver(getActivity(), listChannelsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (isCategoryFavoris && favoritesUpdatedReceiver == null) {
            favoritesUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("favorites_updated") && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refreshes at once when the page is showing; otherwise it sets
                                // the flag, and the refresh is deferred until the page becomes
                                // visible or restarts.
                                if (fragmentVisible) {
                                    updatePushedPosts();
                                } else {
                                    shouldUpdatePushedPosts = true;
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("favorites_updated");
            ContextCompat.registerReceiver(getActivity(), favoritesUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (isCategorySaved && savedPostsUpdatedReceiver == null) {
            savedPostsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("saved_posts_updated") && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                posts = model.getSavedPosts();
                                updateEmptyText();
                                addPostBlocsAsync(posts);
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("saved_posts_updated");
            ContextCompat.registerReceiver(getActivity(), savedPostsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Only favorites shows pushed posts, so only it listens for incoming pushes.
        if (isCategoryFavoris && pushReceiver == null) {
            pushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("push_received") && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle data = intent.getExtras();
                                if (data != null) {
                                    String channelName = data.getString("channel");
                                    String editorName = data.getString("editor");
                                    String postName = data.getString("post");
                                    // A push counts only when it names both a channel and an
                                    // editor; other extras are ignored.
                                    if (channelName != null && channelName.length() > 0 && editorName != null && editorName.length() > 0) {
                                        if (fragmentVisible && isStarted) {
                                            long now = new Date().getTime();
                                            // Refreshes at most once per 60000 milliseconds; for
                                            // example, a push 30 seconds after the last refresh is
                                            // dropped, and the deferred flag is not set for it.
                                            // Pushes while hidden or stopped only set the flag.
                                            if (now > lastPushTime + 60000) {
                                                lastPushTime = now;
                                                updatePushedPosts();
                                            }
                                        } else {
                                            shouldUpdatePushedPosts = true;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("push_received");
            ContextCompat.registerReceiver(getActivity(), pushReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The AdView is detached from its bloc and destroyed before the view goes away; its
        // listener is cleared first so a late load cannot try to place it.
        if (adViewBloc != null) {
            adViewBloc.setAdListener(null);
            if (adViewBloc.getParent() != null) {
                ((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
            }
            try {
                adViewBloc.destroy();
            } catch (Exception e) {
            }
            adViewBloc = null;
        }
        // Resetting lastNbCol makes the next updateBlocs treat the column count as new.
        lastNbCol = 0;
        viewCreated = false;

        // Receivers were registered on the activity in onCreateView, so they are unregistered from
        // it here, and their fields are nulled so the next onCreateView registers fresh ones.
        if (modelLoadedReceiver != null) {
            getActivity().unregisterReceiver(modelLoadedReceiver);
            modelLoadedReceiver = null;
        }
        if (listChannelsUpdatedReceiver != null) {
            getActivity().unregisterReceiver(listChannelsUpdatedReceiver);
            listChannelsUpdatedReceiver = null;
        }
        if (favoritesUpdatedReceiver != null) {
            getActivity().unregisterReceiver(favoritesUpdatedReceiver);
            favoritesUpdatedReceiver = null;
        }
        if (pushReceiver != null) {
            getActivity().unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        if (savedPostsUpdatedReceiver != null) {
            getActivity().unregisterReceiver(savedPostsUpdatedReceiver);
            savedPostsUpdatedReceiver = null;
        }

        super.onDestroyView();
    }

    /**
     * Does nothing before onCreateView has found the view. Once the model is loaded, the text
     * matches the mode and is shown only when that mode's list is null or empty; before loading,
     * the loading text is always shown.
     */
    private void updateEmptyText() {
        if (emptyText == null) {
            return;
        }

        if (model.isLoaded()) {
            if (isCategoryFavoris || isCategorySaved) {
                emptyText.setText(R.string.aucun_article);
                emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
            } else if (segmentValue == 2) {
                emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);
                emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                emptyText.setText(R.string.aucune_source);
                emptyText.setVisibility(groups != null && groups.size() > 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            emptyText.setText(R.string.loading_in_progress);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces posts only on a successful, non-null result, and clears the deferred flag only
     * then. The spinner is stopped in every case while the fragment is attached.
     */
    private void updatePushedPosts() {
        model.get_pushed_posts_api(new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean no_more_articles) {
                if (isAdded()) {
                    if (success && newPosts != null) {
                        posts = newPosts;
                        noMorePosts = no_more_articles;
                        updateEmptyText();
                        addPostBlocsAsync(posts);
                        shouldUpdatePushedPosts = false;
                    }
                    if (swipe_refresh != null) {
                        swipe_refresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * The result is applied only while the posts segment is still selected, so a response that
     * arrives after switching to a channel segment does not draw posts there.
     */
    private void updateCategoryPosts() {
        model.get_category_posts_api(category, new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean no_more_articles) {
                if (isAdded()) {
                    if (success && newPosts != null && segmentValue == 2) {
                        posts = newPosts;
                        noMorePosts = no_more_articles;
                        updateEmptyText();
                        addPostBlocsAsync(posts);
                    }
                    if (swipe_refresh != null) {
                        swipe_refresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Appends the next page of 20 posts after the last post shown, for favorites or the posts
     * segment; in other modes nothing is requested. It also returns early while a request is in
     * flight or the fragment is detached.
     */
    private void loadMorePosts() {
        if (isLoadingMorePosts) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        // The API pages by the id of the last post held; with no posts, 0 is sent.
        int last_id = 0;
        if (posts != null && posts.size() > 0) {
            last_id = posts.get(posts.size() - 1).getId();
        }

        if (isCategoryFavoris) {
            if (more_button != null) {
                more_button.setVisibility(View.INVISIBLE);
            }
            if (loading_progress != null) {
                loading_progress.setVisibility(View.VISIBLE);
            }
            // The button is hidden and the spinner shown until the callback. On success, the
            // rebuild creates a new load-more bloc and points more_button and loading_progress at
            // it, so only the failure path has to restore them.
            isLoadingMorePosts = true;
            model.get_more_pushed_posts_api(last_id, 20, new Model.ListPosts_Callback() {
                @Override
                public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean no_more_articles) {
                    isLoadingMorePosts = false;
                    if (isAdded()) {
                        if (success) {
                            if (newPosts != null && newPosts.size() > 0) {
                                // Builds a new list instead of appending to posts, so posts is
                                // replaced in one assignment and never changed in place. For
                                // example, 20 held plus 20 new gives a 40-post list that is then
                                // redrawn.
                                ArrayList<PressPost> morePosts = posts != null ? new ArrayList<PressPost>(posts) : new ArrayList<PressPost>();
                                morePosts.addAll(newPosts);
                                posts = morePosts;
                                noMorePosts = no_more_articles;
                                updateEmptyText();
                                addPostBlocsAsync(posts);
                            } else {
                                // An empty page means the end was reached; the rebuild then leaves
                                // out the load-more bloc.
                                noMorePosts = true;
                                addPostBlocsAsync(posts);
                            }
                        } else {
                            // On failure the same button is shown again so the user can retry, and
                            // an error dialog explains the failure.
                            if (more_button != null) {
                                more_button.setVisibility(View.VISIBLE);
                            }
                            if (loading_progress != null) {
                                loading_progress.setVisibility(View.GONE);
                            }
                            dialogAlert(R.string.search_error_title, R.string.search_error_text);
                        }
                    }
                }
            });
        } else if (!isCategorySaved && segmentValue == 2) {
            // Same flow as the favorites branch, but it pages through the category's posts.
            if (more_button != null) {
                more_button.setVisibility(View.INVISIBLE);
            }
            if (loading_progress != null) {
                loading_progress.setVisibility(View.VISIBLE);
            }
            isLoadingMorePosts = true;
            model.get_more_category_posts_api(category, last_id, 20, new Model.ListPosts_Callback() {
                @Override
                public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean no_more_articles) {
                    isLoadingMorePosts = false;
                    if (isAdded()) {
                        if (success) {
                            if (newPosts != null && newPosts.size() > 0) {
                                ArrayList<PressPost> morePosts = posts != null ? new ArrayList<PressPost>(posts) : new ArrayList<PressPost>();
                                morePosts.addAll(newPosts);
                                posts = morePosts;
                                noMorePosts = no_more_articles;
                                updateEmptyText();
                                addPostBlocsAsync(posts);
                            } else {
                                noMorePosts = true;
                                addPostBlocsAsync(posts);
                            }
                        } else {
                            if (more_button != null) {
                                more_button.setVisibility(View.VISIBLE);
                            }
                            if (loading_progress != null) {
                                loading_progress.setVisibility(View.GONE);
                            }
                            dialogAlert(R.string.search_error_title, R.string.search_error_text);
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the selected segment with the active drawable and text color and the other two as
     * inactive. Callers call it only in ordinary categories, where all three segment views exist.
     */
    private void updateSegment() {
        if (isAdded()) {
            int left = segment_channel.getPaddingLeft();
            int top = segment_channel.getPaddingTop();
            int right = segment_channel.getPaddingRight();
            int bottom = segment_channel.getPaddingBottom();

            if (segmentValue == 0) // editors
            {
                segment_editor.setBackgroundResource(R.drawable.segment_left_active);
                segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
                segment_channel.setBackgroundResource(R.drawable.segment_center);
                segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
                segment_post.setBackgroundResource(R.drawable.segment_right);
                segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
            } else if (segmentValue == 1) // channels
            {
                segment_editor.setBackgroundResource(R.drawable.segment_left);
                segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
                segment_channel.setBackgroundResource(R.drawable.segment_center_active);
                segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
                segment_post.setBackgroundResource(R.drawable.segment_right);
                segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
            } else // posts
            {
                segment_editor.setBackgroundResource(R.drawable.segment_left);
                segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
                segment_channel.setBackgroundResource(R.drawable.segment_center);
                segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
                segment_post.setBackgroundResource(R.drawable.segment_right_active);
                segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
            }

            // On older platform versions setting a background resource can replace a view's
            // padding with the drawable's own, so the center segment's padding is captured first
            // and put back.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                segment_channel.setPadding(left, top, right, bottom);
            }
        }
    }

    /**
     * One key per category code, prefixed with the category's country in multi-country apps, so
     * the same code in two countries keeps separate choices.
     */
    private String getSegmentKey() {
        if (model.app.isMultiCountry()) {
            return "segment-" + category.getCountry() + "-" + category.getCode();
        } else {
            return "segment-" + category.getCode();
        }
    }

    private int getSavedSegmentValue() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to 1, the channels segment, and clamps stored values into 0 to 2; for example,
        // a stored 5 reads as 2.
        int value = settings.getInt(getSegmentKey(), 1);
        if (value < 0) {
            value = 0;
        } else if (value > 2) {
            value = 2;
        }
        return value;
    }

    /**
     * apply writes asynchronously, so a tap never blocks on storage.
     */
    private void saveSegmentValue() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(getSegmentKey(), segmentValue);
        editor.apply();
    }

    /**
     * Rebuilds the post grid from the given list. The counter is bumped before the isAdded check,
     * so a call made while detached still marks the shown grid as out of date for
     * onConfigurationChanged.
     */
    private void addPostBlocsAsync(ArrayList<PressPost> newPostsArray) {
        requestedUpdateCycle++;
        if (!isAdded())
            return;
        ((MainActivity) getActivity()).startLoading();
        new AsyncTask<Void, Void, String>() {
            private int localUpdateCycle;
            private ArrayList<RelativeLayout> blocsArray;
            private ArrayList<ImageView> imagesArray;
            private ArrayList<PressPost> postsArray;
            private RelativeLayout relative;
            private Activity activity;

            @Override
            protected void onPreExecute() {
                // Captures the cycle on the UI thread. The background loop stops early and
                // onPostExecute drops the result when a newer request has bumped
                // requestedUpdateCycle in the meantime.
                localUpdateCycle = requestedUpdateCycle;
                blocsArray = new ArrayList<RelativeLayout>();
                imagesArray = new ArrayList<ImageView>();
                if (newPostsArray != null) {
                    // Works on a copy, so a later replacement of the caller's list does not change
                    // what this build draws; a null list draws an empty grid.
                    postsArray = new ArrayList<PressPost>(newPostsArray);
                } else {
                    postsArray = new ArrayList<PressPost>();
                }
                relative = new RelativeLayout(getActivity());
                activity = getActivity();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Builds the views into the detached RelativeLayout created in onPreExecute, not
                // into content, so the screen keeps showing the old grid until the swap.
                addPostBlocs(localUpdateCycle, postsArray, relative, blocsArray, imagesArray);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // stopLoading runs whether or not the result is used, so it pairs with the
                // startLoading call made before this task was created.
                if (isAdded() && localUpdateCycle == requestedUpdateCycle) {
                    relative.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
                    LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
                    ViewGroup contentParent = (ViewGroup) content.getParent();
                    // Swaps the new layout into the old one's parent with the same LinearLayout
                    // params and padding. The blocs, images and activeUpdateCycle fields are
                    // updated in the same step, so they always describe what is on screen.
                    contentParent.removeView(content);
                    content = null;
                    contentParent.addView(relative, contentLayoutParams);
                    content = relative;
                    blocs = blocsArray;
                    images = imagesArray;
                    activeUpdateCycle = localUpdateCycle;
                    if (fragmentVisible) {
                        updateBlocImagesAsync();
                    }
                    // An ad that already sits in an old ad bloc is moved into the ad bloc of the
                    // new layout. getAdBloc searches blocs, which already hold the new list. If
                    // the new layout has no ad bloc, the ad is only detached. An ad that is still
                    // loading has no parent, and onAdLoaded places it when it arrives.
                    if (adViewBloc != null) {
                        if (adViewBloc.getParent() != null) {
                            ((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
                            RelativeLayout layoutBloc = getAdBloc();
                            if (layoutBloc != null) {
                                layoutBloc.removeAllViews();
                                layoutBloc.addView(adViewBloc);
                                ViewGroup.LayoutParams lparamms = adViewBloc.getLayoutParams();
                                lparamms.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                lparamms.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutBloc.requestLayout();
                            }
                        }
                    } else if (getSmallestWidthInPoints() > 600) {
                        // Bloc publicitaire
                        requestAdMobBloc();
                    }
                }
                ((MainActivity) activity).stopLoading();
            }
        }.execute(null, null, null);
    }

    /**
     * Builds a masonry layout: each post goes into the column with the least estimated height,
     * ties going to the lowest index because the comparison is strict. It is placed at the top of
     * that column or BELOW the column's last bloc, and RIGHT_OF (LEFT_OF in RTL) the newest bloc
     * of the previous column.
     */
    private void addPostBlocs(final int localUpdateCycle, ArrayList<PressPost> postsArray, RelativeLayout relative, ArrayList<RelativeLayout> blocsArray, ArrayList<ImageView> imagesArray) {
        final ParentActivity pActivity = (ParentActivity) getActivity();
        if (pActivity == null) {
            return;
        }

        final LayoutInflater mInflater = pActivity.getLayoutInflater();
        final int screenWidth = pActivity.getScreenWidthInPoints();
        final int smallestWidth = pActivity.getSmallestWidthInPoints();
        float density = pActivity.getScreenDensity();

        // Widths are in points. A screen exactly 600 wide uses 280-point blocs, which gives 2
        // columns, 40 spare points and a margin of 40 / 3 = 13. A 960-wide screen uses 300-point
        // blocs, which gives 3 columns, 60 spare points and a margin of 15. Margins and widths are
        // scaled by density when applied.
        final int blocWidth = screenWidth != 600 ? 300 : 280;
        final int nbCol = screenWidth / blocWidth;
        final int surplusLargeur = screenWidth - nbCol * blocWidth;
        final int margin = surplusLargeur / (nbCol + 1);

        // Mémoriser les id de chaque colonnes
        int[] lastColId = new int[nbCol];
        for (int i = 0; i < nbCol; i++) {
            lastColId[i] = 0;
        }

        // Mémoriser la hauteur accumulée de chaque colonnes
        int[] colHeight = new int[nbCol];
        for (int i = 0; i < nbCol; i++) {
            colHeight[i] = 0;
        }

        for (int i = 0; i < postsArray.size(); i++) {
            // Stops building as soon as a newer request has been made; the partly built layout is
            // then dropped by onPostExecute.
            if (localUpdateCycle != requestedUpdateCycle) {
                return;
            }
            // Recupérer l'index de la colonne avec la hauteur accumulée minimale
            int currentCol = 0;
            int currentHeightMin = 9999;
            for (int j = 0; j < nbCol; j++) {
                int localHeight = colHeight[j];
                if (localHeight < currentHeightMin) {
                    currentHeightMin = localHeight;
                    currentCol = j;
                }
            }

            PressPost post = postsArray.get(i);

            PressChannel channel = model.getChannelFromPost(post);
            PressEditor editor = model.getEditorOfChannel(channel);
            // A post whose channel the model does not know gets an empty channel and editor, so
            // the code below can still call their getters.
            if (channel == null) {
                channel = new PressChannel();
                editor = new PressEditor();
            }
            boolean channelInArabic = channel != null && "ar".equals(channel.getLang());
            int estimatedHeight;

            RelativeLayout layout;
            // The estimated heights only steer column choice. Actual vertical stacking comes from
            // the BELOW rules, so a bloc taller than its estimate still pushes the blocs under it
            // down.
            if (post.getImg().length() == 0) {
                layout = (RelativeLayout) mInflater.inflate(R.layout.item_post_editor_text_only_tablet, null);
                estimatedHeight = 50;
            } else if (post.getWidth() >= 240) {
                layout = (RelativeLayout) mInflater.inflate(R.layout.item_post_editor_image_large_tablet, null);
                estimatedHeight = 180;
            } else {
                if (channelInArabic) {
                    layout = (RelativeLayout) mInflater.inflate(R.layout.item_post_editor_image_right_tablet, null);
                } else {
                    layout = (RelativeLayout) mInflater.inflate(R.layout.item_post_editor_image_left_tablet, null);
                }
                estimatedHeight = 100;
            }

            RelativeLayout bloc = (RelativeLayout) layout.findViewById(R.id.item_news);
            // Ids run from BASE_ID by position, so later blocs can reference this one in their
            // rules.
            bloc.setId(BASE_ID + i);
            bloc.setOnClickListener(blocOnClickListenener);
            bloc.setOnLongClickListener(blocOnLongClickListenener);

            BlocInfo info = new BlocInfo();
            info.post = post;
            // pos is this post's index in the list copy; the bloc click listener opens posts at
            // this index.
            info.pos = i;
            if (post.getImg().length() > 0) {
                ImageView uiImageView = (ImageView) bloc.findViewById(R.id.item_news_img);

                // The URL is only recorded here; updateBlocImages loads it once the view scrolls
                // into the viewport.
                ImageViewInfo imageInfo = new ImageViewInfo();
                imageInfo.url = post.getImg();
                uiImageView.setTag(imageInfo);

                imagesArray.add(uiImageView);
            }

            TextView uiTextViewDate = ((TextView) bloc.findViewById(R.id.item_news_date));
            uiTextViewDate.setText(model.getFormattedDate(post));

            TextView uiTextViewTitle = ((TextView) bloc.findViewById(R.id.item_news_title));
            uiTextViewTitle.setText(post.getTitle());

            TextView uiTextViewEditor = ((TextView) bloc.findViewById(R.id.item_news_editor));
            uiTextViewEditor.setText(editor != null ? editor.getLocalName() : "");

            if (channelInArabic) {
                uiTextViewDate.setGravity(Gravity.RIGHT);
                uiTextViewTitle.setGravity(Gravity.RIGHT);
                uiTextViewEditor.setGravity(Gravity.LEFT);
            } else {
                uiTextViewEditor.setGravity(Gravity.RIGHT);
            }

            ImageView uiImageViewPlay = (ImageView) bloc.findViewById(R.id.item_news_play);
            if (uiImageViewPlay != null) {
                if (channel != null && channel.isVideo()) {
                    uiImageViewPlay.setVisibility(View.VISIBLE);
                    uiImageViewPlay.setImageResource(R.drawable.play);
                    uiImageViewPlay.setAlpha(0.5f);
                } else {
                    uiImageViewPlay.setVisibility(View.GONE);
                    uiImageViewPlay.setImageBitmap(null);
                }
            }

            // Positionner dans son parent
            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
            // The horizontal gap sits on the left in left-to-right layouts and on the right in
            // RTL, matching the RIGHT_OF or LEFT_OF rule below.
            if (isRTL) {
                lparams.setMargins(0, (int) (10 * density), (int) (margin * density), 0);
            } else {
                lparams.setMargins((int) (margin * density), (int) (10 * density), 0, 0);
            }
            lparams.width = (int) (blocWidth * density);
            // A value of 0 means the column has no bloc yet; 0 is never a bloc id here because ids
            // start at BASE_ID.
            if (lastColId[currentCol] == 0) {
                lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lparams.addRule(RelativeLayout.BELOW, lastColId[currentCol]);
            }
            if (currentCol > 0) {
                lparams.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastColId[currentCol - 1]);
            }

            // The bloc is detached from the inflated wrapper because a view can have only one
            // parent; it keeps the RelativeLayout params it was inflated with.
            layout.removeView(bloc);

            relative.addView(bloc, lparams);
            info.estimatedHeight = estimatedHeight;
            bloc.setTag(info);

            blocsArray.add(bloc);

            // Emplacement bloc publicitaire
            boolean addPub = false;
            // True exactly once, when the column second from the right receives its first bloc.
            // For 3 columns: post 0 opens column 0, then post 1 opens column 1 and triggers the ad
            // bloc at the top of column 2. For 2 columns the very first post triggers it.
            if (lastColId[currentCol] == 0 && nbCol > 1 && (currentCol == nbCol - 2)) {
                addPub = true;
            }

            // Metter à jours la colonne
            lastColId[currentCol] = bloc.getId();
            // Updates the column after the ad check above, so the check saw the column as empty;
            // the ad bloc below is placed to the side of this bloc.
            colHeight[currentCol] += estimatedHeight;

            // Ajout du bloc publicitaire
            if (addPub && smallestWidth > 600) {
                // The ad bloc takes the top of the rightmost column and counts as 250 high,
                // matching the height of a medium rectangle ad. Later posts then go to the other
                // columns until they reach that height. It is built only when the smallest screen
                // width is over 600 points.
                int pubIndex = nbCol - 1;
                RelativeLayout pubLayout = (RelativeLayout) mInflater.inflate(R.layout.item_post_pub_tablet, null);

                RelativeLayout pubItem = ((RelativeLayout) pubLayout.findViewById(R.id.item_news));
                pubItem.setId(PUB_ID);

                RelativeLayout.LayoutParams lparams2 = (RelativeLayout.LayoutParams) pubItem.getLayoutParams();
                if (isRTL) {
                    lparams2.setMargins(0, (int) (10 * density), (int) (margin * density), 0);
                } else {
                    lparams2.setMargins((int) (margin * density), (int) (10 * density), 0, 0);
                }
                lparams2.width = (int) (blocWidth * density);
                if (lastColId[pubIndex] == 0) {
                    lparams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    lparams2.addRule(RelativeLayout.BELOW, lastColId[pubIndex]);
                }
                if (pubIndex > 0) {
                    // Placed beside the bloc just added to the column second from the right, which
                    // is now that column's last id.
                    lparams2.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastColId[nbCol - 2]);
                }

                pubLayout.removeView(pubItem);

                relative.addView(pubItem, lparams2);
                BlocInfo infoPub = new BlocInfo();
                infoPub.estimatedHeight = 250;
                pubItem.setTag(infoPub);

                blocsArray.add(pubItem);

                lastColId[pubIndex] = pubItem.getId();
                colHeight[pubIndex] += 250;
            }
        }

        // Afficher bloc plus si reward
        if (postsArray.size() > 0 && model.app.isManagingReward() && (isCategoryFavoris || (!isCategorySaved && segmentValue == 2)) && !noMorePosts) {
            // The load-more bloc is added only when rewards are managed, the mode pages through
            // posts (favorites, or the posts segment outside saved), there is at least one post,
            // and the end has not been reached. Like a post, it goes into the shortest column.
            int currentCol = 0;
            int currentHeightMin = 9999;
            for (int j = 0; j < nbCol; j++) {
                int localHeight = colHeight[j];
                if (localHeight < currentHeightMin) {
                    currentHeightMin = localHeight;
                    currentCol = j;
                }
            }

            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.item_post_more_tablet, null);
            RelativeLayout bloc = (RelativeLayout) layout.findViewById(R.id.item_more);
            bloc.setId(MORE_ID);

            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
            if (isRTL) {
                lparams.setMargins(0, (int) (10 * density), (int) (margin * density), 0);
            } else {
                lparams.setMargins((int) (margin * density), (int) (10 * density), 0, 0);
            }
            lparams.width = (int) (blocWidth * density);
            if (lastColId[currentCol] == 0) {
                lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lparams.addRule(RelativeLayout.BELOW, lastColId[currentCol]);
            }
            if (currentCol > 0) {
                lparams.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastColId[currentCol - 1]);
            }

            int estimatedHeight = 50;
            // These fields always point at the views of the newest load-more bloc; loadMorePosts
            // toggles them while a page is loading.
            loading_progress = (ProgressBar) layout.findViewById(R.id.loading_progress);
            loading_progress.setVisibility(View.GONE);

            more_button = (TextView) layout.findViewById(R.id.more_button);
            more_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a valid reward, and unless rewards are disabled, the button first
                    // opens RewardActivity, and the launcher callback in onCreate loads the page
                    // on RESULT_OK. Otherwise the page is loaded right away.
                    if (!model.haveValidReward() && !model.isRewardDisabled()) {
                        Intent intent = new Intent(getActivity(), RewardActivity.class);
                        rewardActivityResultLauncher.launch(intent);
                        getActivity().overridePendingTransition(R.anim.activity_fade_in, 0);
                    } else {
                        loadMorePosts();
                    }
                }

            });

            layout.removeView(bloc);

            relative.addView(bloc, lparams);
            BlocInfo infoMore = new BlocInfo();
            infoMore.estimatedHeight = estimatedHeight;
            bloc.setTag(infoMore);

            blocsArray.add(bloc);

            lastColId[currentCol] = bloc.getId();
            colHeight[currentCol] += estimatedHeight;
        }
        // Written from the background build; onConfigurationChanged and updateBlocs read it to
        // detect a column count change.
        lastNbCol = nbCol;
    }

    /**
     * Reflows the existing blocs into a new column count after a width change without rebuilding
     * them. It uses the same width, margin and shortest-column rules as the builders, with the
     * heights stored in each bloc's BlocInfo.
     */
    private void updateBlocs() {
        if (blocs == null) {
            return;
        }

        int screenWidth = getScreenWidthInPoints();
        int blocWidth = screenWidth != 600 ? 300 : 280;
        float density = getScreenDensity();
        int nbCol = screenWidth / blocWidth;

        // Nothing moves when the count is unchanged; for example, two widths that both give 3
        // columns keep the current layout. lastNbCol is 0 after onDestroyView, so the first call
        // after that always reflows.
        if (nbCol == lastNbCol) {
            return;
        }

        int surplusLargeur = screenWidth - nbCol * blocWidth;
        int margin = surplusLargeur / (nbCol + 1);

        // Mémoriser les id de chaque colonnes
        int[] lastColId = new int[nbCol];
        for (int i = 0; i < nbCol; i++) {
            lastColId[i] = 0;
        }

        // Mémoriser la hauteur accumulée de chaque colonnes
        int[] colHeight = new int[nbCol];
        for (int i = 0; i < nbCol; i++) {
            colHeight[i] = 0;
        }

        // Finds the ad bloc, if any. It is skipped during the main pass and placed only when the
        // same trigger as in addPostBlocs fires.
        int pubOldIndex = -1;
        for (int i = 0; i < blocs.size(); i++) {
            if (blocs.get(i).getId() == PUB_ID) {
                pubOldIndex = i;
            }
        }

        // Bloc de l'article
        for (int i = 0; i < blocs.size(); i++) {
            // Recupérer l'index de la colonne avec la hauteur accumulée minimale
            int currentCol = 0;
            int currentHeightMin = 9999;
            for (int j = 0; j < nbCol; j++) {
                int localHeight = colHeight[j];
                if (localHeight < currentHeightMin) {
                    currentHeightMin = localHeight;
                    currentCol = j;
                }
            }

            // Bloc de l'article
            if (blocs.get(i).getId() != PUB_ID) {
                // The load-more bloc is handled here as an ordinary bloc with its stored height of
                // 50.
                RelativeLayout bloc = blocs.get(i);
                BlocInfo info = (BlocInfo) bloc.getTag();
                // Channel blocs carry heights updated by their expand buttons, so a reflow
                // accounts for groups expanded at the time; 50 is used only when a bloc has no
                // BlocInfo.
                int estimatedHeight = info != null ? info.estimatedHeight : 50;

                RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
                if (isRTL) {
                    lparams.setMargins(0, (int) (10 * density), (int) (margin * density), 0);
                } else {
                    lparams.setMargins((int) (margin * density), (int) (10 * density), 0, 0);
                }
                lparams.width = (int) (blocWidth * density);

                // Old rules are removed before new ones are added, since a bloc may change column
                // or neighbor. The side rule removed is the same one, LEFT_OF or RIGHT_OF, that
                // isRTL picks when adding.
                lparams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                lparams.removeRule(RelativeLayout.BELOW);
                lparams.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);

                if (lastColId[currentCol] == 0) {
                    lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    lparams.addRule(RelativeLayout.BELOW, lastColId[currentCol]);
                }
                if (currentCol > 0) {
                    lparams.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastColId[currentCol - 1]);
                }

                bloc.setLayoutParams(lparams);

                // Emplacement bloc publicitaire
                boolean addPub = false;
                if (lastColId[currentCol] == 0 && nbCol > 1 && (currentCol == nbCol - 2)) {
                    addPub = true;
                }

                lastColId[currentCol] = bloc.getId();
                colHeight[currentCol] += estimatedHeight;

                // Ajout du bloc publicitaire
                if (addPub && pubOldIndex != -1) {
                    // The ad bloc is moved to the top or bottom of the rightmost column, beside
                    // the bloc that just opened the column second from the right, and counted as
                    // 250 high.
                    int pubIndex = nbCol - 1;

                    RelativeLayout pubItem = blocs.get(pubOldIndex);

                    RelativeLayout.LayoutParams lparams2 = (RelativeLayout.LayoutParams) pubItem.getLayoutParams();
                    if (isRTL) {
                        lparams2.setMargins(0, (int) (10 * density), (int) (margin * density), 0);
                    } else {
                        lparams2.setMargins((int) (margin * density), (int) (10 * density), 0, 0);
                    }
                    lparams2.width = (int) (blocWidth * density);

                    lparams2.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lparams2.removeRule(RelativeLayout.BELOW);
                    lparams2.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);

                    if (lastColId[pubIndex] == 0) {
                        lparams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    } else {
                        lparams2.addRule(RelativeLayout.BELOW, lastColId[pubIndex]);
                    }
                    if (pubIndex > 0) {
                        lparams2.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastColId[nbCol - 2]);
                    }

                    pubItem.setLayoutParams(lparams2);

                    lastColId[pubIndex] = pubItem.getId();
                    colHeight[pubIndex] += 250;
                }
            }
        }

        // Recorded so a later call with the same count returns early.
        lastNbCol = nbCol;
    }

    /**
     * Destroys the ad, the same way onDestroyView does, then empties content and forgets the block
     * and image lists so the next build starts from nothing.
     */
    private void removeBlocs() {
        if (adViewBloc != null) {
            adViewBloc.setAdListener(null);
            if (adViewBloc.getParent() != null) {
                ((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
            }
            try {
                adViewBloc.destroy();
            } catch (Exception e) {
            }
            adViewBloc = null;
        }

        // Removes the child views without requesting a new layout pass.
        content.removeAllViewsInLayout();
        blocs = null;
        images = null;
        lastNbCol = 0;
    }

    /**
     * Same build-and-swap protocol as addPostBlocsAsync, using the same requestedUpdateCycle
     * counter, so a post build and a channel build also supersede each other.
     */
    private void addChannelBlocsAsync(ArrayList<PressEditorWithChannels> newGroupsArray) {
        requestedUpdateCycle++;
        if (!isAdded())
            return;
        ((MainActivity) getActivity()).startLoading();
        new AsyncTask<Void, Void, String>() {
            private int localUpdateCycle;
            private ArrayList<RelativeLayout> blocsArray;
            private ArrayList<ImageView> imagesArray;
            private ArrayList<PressEditorWithChannels> groupsArray;
            private RelativeLayout relative;
            private Activity activity;

            @Override
            protected void onPreExecute() {
                localUpdateCycle = requestedUpdateCycle;
                blocsArray = new ArrayList<RelativeLayout>();
                imagesArray = new ArrayList<ImageView>();
                if (newGroupsArray != null) {
                    groupsArray = new ArrayList<PressEditorWithChannels>(newGroupsArray);
                } else {
                    groupsArray = new ArrayList<PressEditorWithChannels>();
                }
                relative = new RelativeLayout(getActivity());
                activity = getActivity();
            }

            @Override
            protected String doInBackground(Void... params) {
                addChannelBlocs(localUpdateCycle, groupsArray, relative, blocsArray, imagesArray);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Once the new layout is swapped in, image views that expand buttons add later are
                // appended to the same list, since images now refers to imagesArray.
                if (isAdded() && localUpdateCycle == requestedUpdateCycle) {
                    relative.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
                    final LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
                    ViewGroup contentParent = (ViewGroup) content.getParent();
                    contentParent.removeView(content);
                    content = null;
                    contentParent.addView(relative, contentLayoutParams);
                    content = relative;
                    blocs = blocsArray;
                    images = imagesArray;
                    activeUpdateCycle = localUpdateCycle;

                    if (fragmentVisible) {
                        updateBlocImagesAsync();
                    }

                    if (adViewBloc != null) {
                        if (adViewBloc.getParent() != null) {
                            ((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
                            RelativeLayout layoutBloc = getAdBloc();
                            if (layoutBloc != null) {
                                layoutBloc.removeAllViews();
                                layoutBloc.addView(adViewBloc);
                                ViewGroup.LayoutParams lparamms = adViewBloc.getLayoutParams();
                                lparamms.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                lparamms.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                layoutBloc.requestLayout();
                            }
                        }
                    } else if (getSmallestWidthInPoints() > 600) {
                        // Bloc publicitaire
                        requestAdMobBloc();
                    }
                }
                ((MainActivity) activity).stopLoading();
            }
        }.execute(null, null, null);
    }

    /**
     * Lays out one bloc per editor group with the same masonry rules as the post grid. Each bloc
     * holds a banner and, in the channels segment, rows for the group's channels; no ad bloc or
     * load-more bloc is reserved here.
     */
    private void addChannelBlocs(final int localUpdateCycle, ArrayList<PressEditorWithChannels> groupsArray, RelativeLayout relative, ArrayList<RelativeLayout> blocsArray, ArrayList<ImageView> imagesArray) {
        final ParentActivity pActivity = (ParentActivity) getActivity();
        if (pActivity == null) {
            return;
        }

        LayoutInflater mInflater = pActivity.getLayoutInflater();
        int screenWidth = pActivity.getScreenWidthInPoints();
        float density = pActivity.getScreenDensity();

        int blocWidth = screenWidth != 600 ? 300 : 280;
        int nbCol = screenWidth / blocWidth;
        int surplusLargeur = screenWidth - nbCol * blocWidth;
        int margin = surplusLargeur / (nbCol + 1);

        // Mémoriser les id de chaque colonnes
        int[] lastColId = new int[nbCol];
        for (int i = 0; i < nbCol; i++) {
            lastColId[i] = 0;
        }

        // Mémoriser la hauteur accumulée de chaque colonnes
        int[] colHeight = new int[nbCol];
        for (int i = 0; i < nbCol; i++) {
            colHeight[i] = 0;
        }

        for (int i = 0; i < groupsArray.size(); i++) {
            if (localUpdateCycle != requestedUpdateCycle) {
                return;
            }
            // Recupérer l'index de la colonne avec la hauteur accumulée minimale
            int currentCol = 0;
            int currentHeightMin = 9999;
            for (int j = 0; j < nbCol; j++) {
                int localHeight = colHeight[j];
                if (localHeight < currentHeightMin) {
                    currentHeightMin = localHeight;
                    currentCol = j;
                }
            }

            PressEditorWithChannels group = groupsArray.get(i);
            PressEditor editor = group.getEditor();

            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.item_category_tablet, null);

            RelativeLayout bloc = (RelativeLayout) layout.findViewById(R.id.editor_relative);
            bloc.setId(BASE_ID + i);

            BlocInfo info = new BlocInfo();

            RelativeLayout uiEditorRelative = (RelativeLayout) bloc.findViewById(R.id.bannerParrent);

            ImageView uiImageView = (ImageView) bloc.findViewById(R.id.banner);
            TextView uiTextView = ((TextView) bloc.findViewById(R.id.editor_name));
            ImageView uiImageViewNouv = (ImageView) bloc.findViewById(R.id.nouv_img);

            // Banner bundled in the assets, if any
            String banner = editor.getBanner();
            Bitmap bmp = null;
            if (banner != null && banner.length() > 0) {
                try {
                    AssetManager assets_manager = relative.getContext().getAssets();
                    // Looks for a bundled banner first, taking the 2x file when density is 2 or
                    // more. A missing asset throws IOException, which is ignored, and bmp stays
                    // null.
                    InputStream inputStream = assets_manager.open("banners/" + (density >= 2 ? editor.getBanner2x() : editor.getBanner()));
                    bmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                } catch (Throwable e) {
                    // Any other failure while decoding, such as running out of memory, triggers a
                    // garbage collection hint and leaves bmp null, so the editor name is shown
                    // instead.
                    System.gc();
                }
            }

            // A bundled banner replaces the editor name. Without one, the name is shown on the
            // editor's color, and if a banner file is named it is fetched from the editor's banner
            // folder.
            if (bmp != null) {
                uiImageView.setImageBitmap(bmp);
                uiTextView.setText("");
            } else {
                uiImageView.setImageBitmap(null);
                uiTextView.setText(editor.getLocalName());
                uiEditorRelative.setBackgroundColor(editor.getParseColor());

                if (banner != null && banner.length() > 0) {
                    // On n'a pas de bitmap correspondant au banner de l'editeur mais il y a une URL de banner
                    if (imageLoader == null) {
                        imageLoader = new ImageLoader(relative.getContext());
                    }
                    imageLoader.DisplayImage(model.getBannerFolderURL(editor).concat(density >= 2 ? editor.getBanner2x() : editor.getBanner()), uiImageView, false, new ImageLoader.Completion() {
                        @Override
                        public void onComplete(Bitmap loadedBmp) {
                            if (loadedBmp != null && isAdded()) {
                                uiTextView.setText("");
                                // When the remote banner arrives, the name is hidden and the
                                // background takes the color of the pixel at (1, 1) of the loaded
                                // bitmap, so the area around the banner matches it.
                                int colorLoaded = loadedBmp.getPixel(1, 1);
                                uiEditorRelative.setBackgroundColor(colorLoaded);
                            }
                        }
                    });
                }
            }

            uiImageView.setContentDescription(editor.getLocalName());
            if (group.isNouveau()) {
                uiImageViewNouv.setVisibility(View.VISIBLE);
                uiImageViewNouv.setImageResource(R.drawable.nouveau);
            } else {
                uiImageViewNouv.setVisibility(View.GONE);
                uiImageViewNouv.setImageBitmap(null);
            }

            // The group is tagged on the banner area, where editorOnClickListenener reads it.
            uiEditorRelative.setTag(group);
            uiEditorRelative.setOnClickListener(editorOnClickListenener);

            final LinearLayout linarChannel = (LinearLayout) bloc.findViewById(R.id.list_channel);
            int estimatedHeight = 50;
            // In the editors segment a bloc is only the banner, counted as 50. In the channels
            // segment the estimated heights of its rows are added.
            if (segmentValue == 1) {
                // Ajout des items
                estimatedHeight += updateChannelBloc(pActivity, group, linarChannel, mInflater, density, imagesArray);
            }

            final ImageView plus_button = (ImageView) bloc.findViewById(R.id.plus_button);
            final BlocInfo info2 = info;
            // The expand button appears only in the channels segment and only when the group has
            // more than one channel, because a collapsed group already shows its single row.
            if (segmentValue == 1 && group.getListChannel().size() > 1) {
                plus_button.setImageResource(group.isExpended() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);

                // Listener
                final PressEditorWithChannels group2 = group;
                final LayoutInflater mInflater2 = mInflater;
                plus_button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the height before toggling; when the group collapses, that height
                        // is used to scroll back up.
                        int estimatedHeight = info2.estimatedHeight;

                        // Inverser le status
                        group2.setExpended(!group2.isExpended());

                        // Mettre à jour le bloc
                        int estimatedHeight2 = updateChannelBloc(plus_button.getContext(), group2, linarChannel, mInflater2, density, imagesArray);
                        // Writes to the BlocInfo that tags this bloc, so a later updateBlocs
                        // reflow uses the new height. The vertical layout itself follows the BELOW
                        // rules and needs no rebuild.
                        info2.estimatedHeight = 50 + estimatedHeight2;

                        // Mettre à jours le bouton
                        plus_button.setImageResource(group2.isExpended() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);

                        // The rows just created add their image views to the shared list; this
                        // schedules the check that loads those now on screen.
                        updateBlocImagesAsync();

                        if (!group2.isExpended()) {
                            // Collapsing can leave the viewport below the shortened bloc, so the
                            // view scrolls up by the old height plus 100 points; for example, 330
                            // with density 2 scrolls 860 pixels.
                            scroll.smoothScrollBy(0, -(int) ((estimatedHeight + 100) * density));
                        }
                    }
                });
            } else {
                plus_button.setVisibility(View.GONE);
            }

            // Positionner dans son parent
            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) bloc.getLayoutParams();
            if (isRTL) {
                lparams.setMargins(0, (int) (10 * density), (int) (margin * density), 0);
            } else {
                lparams.setMargins((int) (margin * density), (int) (10 * density), 0, 0);
            }
            lparams.width = (int) (blocWidth * density);
            if (lastColId[currentCol] == 0) {
                lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lparams.addRule(RelativeLayout.BELOW, lastColId[currentCol]);
            }
            if (currentCol > 0) {
                lparams.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastColId[currentCol - 1]);
            }

            layout.removeView(bloc);

            relative.addView(bloc, lparams);

            // Stored for the reflow in updateBlocs. The group reference lets the bloc's tag also
            // identify its editor group.
            info.estimatedHeight = estimatedHeight;
            info.group = group;

            bloc.setTag(info);

            blocsArray.add(bloc);

            // Metter à jours la colonne
            lastColId[currentCol] = bloc.getId();
            colHeight[currentCol] += estimatedHeight;
        }

        lastNbCol = nbCol;
    }

    /**
     * Rebuilds the channel rows of one group and returns the sum of their estimated heights. Both
     * addChannelBlocs and the expand button call it. New image views are appended to imagesArray
     * so the lazy loader can find them.
     */
    private int updateChannelBloc(Context context, PressEditorWithChannels group, LinearLayout linarChannel, LayoutInflater mInflater, float density, ArrayList<ImageView> imagesArray) {
        linarChannel.removeAllViewsInLayout();
        int totalHeight = 0;
        // A collapsed group shows only its first channel and an expanded group shows all of them;
        // for example, 4 channels give 1 row or 4 rows.
        for (int j = 0; j < (group.isExpended() ? group.getListChannel().size() : 1); j++) {
            PressChannel channel = group.getListChannel().get(j);

            PressPost channelLastPost = model.getLastPostOfChannel(channel);
            boolean channelInArabic = channel != null && "ar".equals(channel.getLang());
            RelativeLayout layout;
            int estimatedHeight;
            // The row layout follows the channel's last post, using the same thresholds and
            // heights as the post grid: text only (50), large image from width 240 (180), or a
            // side image on the right for Arabic channels and on the left otherwise (100).
            if (channelLastPost == null || channelLastPost.getImg().length() == 0) {
                layout = (RelativeLayout) mInflater.inflate(R.layout.item_category_text_only_tablet, null);
                estimatedHeight = 50;
            } else if (channelLastPost.getWidth() >= 240) {
                layout = (RelativeLayout) mInflater.inflate(R.layout.item_category_image_large_tablet, null);
                estimatedHeight = 180;
            } else {
                if (channelInArabic) {
                    layout = (RelativeLayout) mInflater.inflate(R.layout.item_category_image_right_tablet, null);
                } else {
                    layout = (RelativeLayout) mInflater.inflate(R.layout.item_category_image_left_tablet, null);
                }
                estimatedHeight = 100;
            }

            RelativeLayout bloc = (RelativeLayout) layout.findViewById(R.id.item_news);
            // The whole row opens the last post, or the channel when there is no post; the name
            // strip below always opens the channel.
            bloc.setTag(new PostTag(channelLastPost, channel, 0));
            bloc.setOnClickListener(postOnClickListenener);
            bloc.setOnLongClickListener(postOnLongClickListenener);

            TextView uiTextViewCat = ((TextView) layout.findViewById(R.id.catego_text));
            uiTextViewCat.setText(channel.getPrintableName());

            RelativeLayout blocCat = (RelativeLayout) layout.findViewById(R.id.catego_layout);
            blocCat.setTag(channel);
            blocCat.setOnClickListener(channelOnClickListenener);

            ImageView uiImageViewNouv = (ImageView) layout.findViewById(R.id.nouv_img);
            if (channel.isNouveau()) {
                uiImageViewNouv.setVisibility(View.VISIBLE);
                uiImageViewNouv.setImageResource(R.drawable.nouveau_top_right);
            } else {
                uiImageViewNouv.setVisibility(View.GONE);
                uiImageViewNouv.setImageBitmap(null);
            }

            ImageView uiImageView = (ImageView) layout.findViewById(R.id.item_news_img);
            TextView uiTextViewDate = ((TextView) layout.findViewById(R.id.item_news_date));
            TextView uiTextViewTitle = ((TextView) layout.findViewById(R.id.item_news_title));
            ImageView uiImageViewPlay = (ImageView) layout.findViewById(R.id.item_news_play);
            // With a last post the row shows its image, date and title. The play overlay appears
            // only for video channels.
            if (channelLastPost != null) {
                if (channelLastPost.getImg().length() > 0) {
                    ImageViewInfo imageInfo = new ImageViewInfo();
                    imageInfo.url = channelLastPost.getImg();
                    uiImageView.setTag(imageInfo);

                    imagesArray.add(uiImageView);
                }

                uiTextViewDate.setText(model.getFormattedDate(channelLastPost));

                uiTextViewTitle.setText(channelLastPost.getTitle());

                if (uiImageViewPlay != null) {
                    if (channel != null && channel.isVideo()) {
                        uiImageViewPlay.setVisibility(View.VISIBLE);
                        uiImageViewPlay.setImageResource(R.drawable.play);
                        uiImageViewPlay.setAlpha(0.5f);
                    } else {
                        uiImageViewPlay.setVisibility(View.GONE);
                        uiImageViewPlay.setImageBitmap(null);
                    }
                }
            } else {
                // Without a last post, the date is hidden and the title becomes a prompt to watch
                // videos or read articles in the channel's language: Arabic, French, or English
                // for any other code.
                uiTextViewDate.setText("");
                uiTextViewDate.setVisibility(View.GONE);

                String lang = channel.getLang();
                if ("ar".equals(lang)) {
                    if (channel.isVideo()) {
                        uiTextViewTitle.setText(R.string.watch_videos_ar);
                    } else {
                        uiTextViewTitle.setText(R.string.read_articles_ar);
                    }
                } else if ("fr".equals(lang)) {
                    if (channel.isVideo()) {
                        uiTextViewTitle.setText(R.string.watch_videos_fr);
                    } else {
                        uiTextViewTitle.setText(R.string.read_articles_fr);
                    }
                } else {
                    if (channel.isVideo()) {
                        uiTextViewTitle.setText(R.string.watch_videos_en);
                    } else {
                        uiTextViewTitle.setText(R.string.read_articles_en);
                    }
                }

                RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) uiTextViewTitle.getLayoutParams();
                // Adds a top margin so the prompt does not sit against the top edge while the date
                // above it is hidden.
                lParam.topMargin = (int) (10 * density);
            }

            if (channelInArabic) {
                uiTextViewDate.setGravity(Gravity.RIGHT);
                uiTextViewTitle.setGravity(Gravity.RIGHT);
            }

            // Positionner les bordures
            int nb_items = (group.isExpended() ? group.getListChannel().size() : 1);
            // Only the last visible row gets bottom padding: 20 points when the group has several
            // channels, 0 when it has one.
            if (j == nb_items - 1) {
                if (group.getListChannel().size() > 1) {
                    layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), (int) (20 * density));
                } else {
                    layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), 0);
                }
            }

            linarChannel.addView(layout);
            totalHeight += estimatedHeight;
        }

        // Ajout d'un séparateur pour avoir un bon padding
        if (group.getListChannel().size() > 1) {
            // Groups with several channels get a 20-point spacer below their rows. The params are
            // those LinearLayout created on addView and are changed afterwards.
            FrameLayout separateurView = new FrameLayout(context);
            linarChannel.addView(separateurView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) separateurView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = (int) (20 * density);
        }

        // The spacer and the padding are not counted in the returned height.
        return totalHeight;
    }

    /**
     * Sums getLeft up the parent chain until the parent is the root view, which gives the view's
     * left offset relative to its root.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

    /**
     * Same walk as getRelativeLeft, for the top offset.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    /**
     * Sums getTop from the child up to topView, whose own offset counts as 0. Since a ScrollView's
     * scroll offset is not part of getTop, the result is in content coordinates and can be
     * compared with getScrollY.
     */
    private int getTopInView(View child, View topView) {
        int ret = 0;
        if (child == topView) {
            ret = 0;
        } else if (child.getParent() == child.getRootView()) {
            ret = child.getTop();
        } else {
            ret = child.getTop() + getTopInView((View) child.getParent(), topView);
        }
        return ret;
    }

    /**
     * The 100-millisecond delay lets a layout that was just swapped in or changed get measured, so
     * image positions are real when they are checked.
     */
    private void updateBlocImagesAsync() {
        if (scroll != null) {
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        updateBlocImages();
                    }
                }
            }, 100);
        }
    }

    /**
     * Requests each image whose top or bottom lies strictly inside the viewport and that has not
     * been requested yet. For example, with scrollY 1000 and height 800, an image with its top at
     * 1700 loads. The imageRequested flag stops repeat requests.
     */
    private void updateBlocImages() {
        if (images == null) {
            return;
        }

        int scrollY = scroll.getScrollY();
        int scrollHeight = scroll.getHeight();

        for (int j = 0; j < images.size(); j++) {
            ImageView localImg = images.get(j);
            ImageViewInfo info = (ImageViewInfo) localImg.getTag();
            if (info != null && info.url != null && info.url.length() > 0) {

                int imgTop = getTopInView(localImg, scroll);
                int imgBottom = imgTop + localImg.getHeight();
                // Tests both edges, so an image only partly scrolled in from either side is loaded
                // too.
                if (((imgBottom > scrollY && imgBottom < scrollY + scrollHeight) || (imgTop > scrollY && imgTop < scrollY + scrollHeight)) && !info.imageRequested) {
                    if (imageLoader == null) {
                        imageLoader = new ImageLoader(getActivity());
                    }
                    imageLoader.DisplayImage(info.url, localImg, true, null);
                    info.imageRequested = true;
                }
            }
        }
    }

    /**
     * Frees the bitmaps of every image and resets the flags, so images are requested again once
     * the page is shown and they are in view.
     */
    private void removeBlocImages() {
        if (images == null) {
            return;
        }

        for (int j = 0; j < images.size(); j++) {
            ImageView localImg = images.get(j);
            if (localImg != null) {
                localImg.setImageBitmap(null);
                ImageViewInfo info = (ImageViewInfo) localImg.getTag();
                if (info != null) {
                    info.imageRequested = false;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs a pushed-posts refresh that was deferred while the fragment was stopped.
        if (shouldUpdatePushedPosts) {
            updatePushedPosts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // AdView has to be told about resume and pause to start and stop its own work; these calls
        // forward the fragment lifecycle to it.
        if (adViewBloc != null) {
            adViewBloc.resume();
        }
    }

    @Override
    public void onPause() {
        if (adViewBloc != null) {
            adViewBloc.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saves the old count before updateBlocs overwrites lastNbCol, to rescale the
                // scroll position below.
                int oldNbCol = lastNbCol;
                updateBlocs();

                if (lastScrollY > 0 && lastNbCol > 0) {
                    // Scales the offset by the column ratio, since the same blocs stack deeper
                    // with fewer columns; going from 2 to 3 columns at 1200 gives 1200 * 2 / 3 =
                    // 800.
                    lastScrollY = lastScrollY * oldNbCol / lastNbCol;
                    scroll.scrollTo(0, lastScrollY);
                }

                // A requested build that never reached the screen, because it was superseded or
                // requested while detached, is redone with the current data.
                if (activeUpdateCycle != requestedUpdateCycle) {
                    if (isCategoryFavoris || isCategorySaved) {
                        addPostBlocsAsync(posts);
                    } else if (segmentValue == 2) {
                        addPostBlocsAsync(posts);
                    } else {
                        addChannelBlocsAsync(groups);
                    }
                }

                // The banner height can change with the configuration, so the bottom padding is
                // recomputed the same way as in onCreateView.
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int) ((((MainActivity) getActivity()).getAbdmobHeight() + 10) * getScreenDensity()));

                if (fragmentVisible) {
                    updateBlocImagesAsync();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void scrollTop() {
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
    }

    public void smoothScrollTop() {
        if (scroll != null) {
            scroll.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void fragmentBecomeVisible() {
        // Loads the images now in view; they were released when the page was last hidden.
        updateBlocImagesAsync();
        if (isCategoryLocation) {
            final FragmentActivity activity = getActivity();
            // Requests location only for the location-based category, and only when the host is
            // exactly MainActivity, not a subclass.
            if (activity != null && activity.getClass() == MainActivity.class) {
                ((MainActivity) activity).requestLocationIfNotGranted();
            }
        }
    }

    @Override
    public void fragmentBecomeHidden() {
        // A hidden page returns to the top and drops its bitmaps. Expanded channel groups are
        // collapsed, and the grid is rebuilt once if any group was expanded, so the page shows
        // collapsed blocs when it comes back.
        if (isAdded()) {
            scrollTop();
            removeBlocImages();

            // Applies only to ordinary categories outside the posts segment, where groups are what
            // the grid shows.
            if (!isCategoryFavoris && !isCategorySaved && segmentValue != 2 && groups != null) {
                boolean needRefresh = false;
                for (int i = 0; i < groups.size(); i++) {
                    PressEditorWithChannels group = groups.get(i);
                    if (group.isExpended()) {
                        needRefresh = true;
                        group.setExpended(false);
                    }
                }
                if (needRefresh) {
                    this.addChannelBlocsAsync(groups);
                }
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        // Used as the page-visibility signal. Only real changes are handled, and becoming visible
        // runs any deferred pushed-posts refresh.
        if (isVisible != fragmentVisible) {
            fragmentVisible = isVisible;
            if (fragmentVisible && shouldUpdatePushedPosts) {
                updatePushedPosts();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // posMenu is stored after mirroring, which is why onCreate skips the RTL step when
        // restoring.
        outState.putInt(STATE_POS_MENU, posMenu);
        outState.putInt(STATE_LAST_SCROLL_Y, lastScrollY);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shares the post's link as plain text with its title as the subject through the system
     * chooser; a failure to start the chooser is ignored.
     */
    private void sharePost(PressPost post) {
        if (isAdded() && post != null) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());
                getActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.msg_partage)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a medium-rectangle AdView only when the model supplies a non-empty banner unit id.
     * The view is placed into the grid only once the ad loads.
     */
    private void requestAdMobBloc() {
        String admobBannerID = model.getAdmobBannerID();
        if (admobBannerID != null && admobBannerID.length() > 0) {
            adViewBloc = new AdView(getActivity());
            adViewBloc.setAdUnitId(admobBannerID);
            // A medium rectangle is 300 by 250 density-independent pixels, the size behind the 250
            // height the builders reserve for the ad bloc.
            adViewBloc.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adViewBloc.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Looks up the ad bloc of the layout shown when loading finishes, not when it
                    // started. If that layout has none, the loaded ad stays detached until a later
                    // build moves it.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                RelativeLayout localLayoutBloc = getAdBloc();
                                if (localLayoutBloc != null) {
                                    localLayoutBloc.removeAllViews();
                                    // Scaled to 0.92 and stretched to the bloc, so the ad sits
                                    // inside the bloc.
                                    adViewBloc.setScaleX(0.92f);
                                    adViewBloc.setScaleY(0.92f);
                                    localLayoutBloc.addView(adViewBloc);
                                    ViewGroup.LayoutParams layoutParams = adViewBloc.getLayoutParams();
                                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    localLayoutBloc.invalidate();
                                    localLayoutBloc.requestLayout();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdOpened() {
                    if (model.isFlurryAvailable) {
                    }
                }
            });
            // Passes the background color from resources as a network extra for the AdMob adapter.
            Bundle bundle = new Bundle();
            bundle.putString("color_bg", getString(R.string.admob_background_color));
            AdRequest.Builder builderAdRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            // Any failure while building or loading the request is swallowed, leaving the ad bloc
            // empty.
            try {
                AdRequest request = builderAdRequest.build();
                adViewBloc.loadAd(request);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the first bloc with PUB_ID in the current list, or null when there are no blocs or
     * no ad bloc.
     */
    private RelativeLayout getAdBloc() {
        RelativeLayout adBloc = null;
        if (blocs != null) {
            for (int i = 0; i < blocs.size(); i++) {
                RelativeLayout localBloc = blocs.get(i);
                if (localBloc.getId() == PUB_ID) {
                    adBloc = localBloc;
                    break;
                }
            }
        }
        return adBloc;
    }

    /**
     * Tag of a lazily loaded image view: the URL to fetch, and whether a request has been made
     * since the last release.
     */
    private static class ImageViewInfo {
        public String url;
        public boolean imageRequested;
    }

    /**
     * Tag of every grid bloc. Post blocs set post and pos, channel blocs set group, and all set
     * estimatedHeight, which drives column choice on reflow.
     */
    private static class BlocInfo {
        public PressPost post;
        public int layoutId;
        public PressEditorWithChannels group;
        public int estimatedHeight;
        public int pos;
    }

    /**
     * Tag of a channel row. The post is null when the channel has none, and the rows are built
     * with pos 0.
     */
    private static class PostTag {
        public PressPost post;
        public PressChannel channel;
        public int pos;

        public PostTag(PressPost post, PressChannel channel, int pos) {
            this.post = post;
            this.channel = channel;
            this.pos = pos;
        }
    }
}
