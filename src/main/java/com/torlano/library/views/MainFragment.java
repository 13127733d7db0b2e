/*
 * Shows one category page as an expandable list whose content depends on the category code and on
 * a three-way segment choice. onCreate turns the menu position into a category: it mirrors the
 * position in right-to-left layouts and clamps it to the category list. onCreateView then picks
 * MainPostAdapter for favourites, saved posts or the posts segment, and MainChannelAdapter for the
 * editors or channels segments. It also registers broadcast receivers that rebuild or refresh the
 * adapter when the model reports changes. The update methods call model API methods and swap the
 * returned posts into the current adapter, and onDestroyView unregisters every receiver so the
 * next view can register them again.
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
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.torlano.library.R;
import com.torlano.library.model.G;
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

@SuppressWarnings({"WeakerAccess", "deprecation"})
public final class MainFragment extends ParentFragment implements FragmentVisibilityInterface {

	// Chosen once in onCreate and never reassigned; every model query, preference key and refresh
	// call of this fragment is scoped to it.
	private PressCategory category;
	private ExpandableListView listView;
	private TextView emptyText;
	private TextView segment_editor, segment_channel, segment_post;
	private SwipeRefreshLayout swipe_refresh;
	// Shared by both adapters: MainChannelAdapter shows no channel rows while it is 0, and
	// MainPostAdapter only appends the load-more row when it is 2 or the category is favourites.
	private int segmentValue = 0; //0 = auteurs, 1 = canaux, 2 = articles

	// Index into model.categories after mirroring and clamping; 0 turns the left button into the
	// selection star, and the last index hides the right button.
	private int posMenu;
	// These four flags come from the category code in onCreate and decide which list, header,
	// receivers and pull-to-refresh behaviour the view gets.
	private boolean isCategoryFavoris;
	private boolean isCategoryLocation;
	private boolean isCategorySaved;
	private boolean isCategoryVideo;

	// Bundle key under which onSaveInstanceState stores the already mirrored position, so a
	// restored fragment reopens the same category.
	private static final String STATE_POS_MENU = "pos_menu";
	// The position is stored raw under "pos"; onCreate applies the right-to-left mirroring and the
	// clamping, so callers pass the left-to-right index.
	public static MainFragment newInstance(int pos){
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//position du menu
		if (savedInstanceState != null) { //l'activité a plus de default state donc l'app a ressuscitee
			// A restored value was saved after mirroring, so it is used as is and not mirrored a
			// second time.
			posMenu = savedInstanceState.getInt(STATE_POS_MENU, 0);
		} else {
			posMenu = getArguments().getInt("pos");
			if (isRTL && model.categories.size()>0) {
				// Mirrors the index for right-to-left layouts: with 5 categories, position 0
				// becomes 4 and position 4 becomes 0.
				posMenu = model.categories.size() - 1 - posMenu;
			}
		}
		// Clamps a position that no longer fits, for example a saved 7 with 5 categories becomes
		// 4; the size check keeps an empty list from producing -1 here.
		if (posMenu >= model.categories.size() && model.categories.size()>0) {
			posMenu = model.categories.size()-1;
		}
		// Catches negative values, including one that mirroring produces when the argument exceeds
		// the last index.
		if (posMenu < 0) {
			posMenu = 0;
		}

		//categorie
		if (model.categories.size()>0) {
			category = model.categories.get(posMenu);
		} else {
			// With no categories loaded, the page falls back to the favourites category at
			// position 0.
			category = PressCategory.favoriteCategory();
			posMenu = 0;
		}

		isCategoryFavoris = "favoris".equals(category.getCode());
		isCategoryLocation = "gps".equals(category.getCode());
		isCategorySaved = "saved".equals(category.getCode());
		isCategoryVideo = "video".equals(category.getCode());

		// The launcher is only needed by the load-more row, which MainPostAdapter only adds when
		// the app manages rewards. Registration has to happen during creation, before the fragment
		// is started.
		if (model.app.isManagingReward()) {
			rewardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// The result can arrive after the fragment was detached, so the adapter is
					// only touched while it is still added.
					if (result.getResultCode() == Activity.RESULT_OK && isAdded()) {
						//notify the user when the reward is valid
						if (model.haveValidReward()) {
							Toast.makeText(getActivity(), R.string.reward_toast, Toast.LENGTH_SHORT).show();
						}

						//reload
						MainPostAdapter mainPostAdapter = (MainPostAdapter)listView.getExpandableListAdapter();
						mainPostAdapter.loadMorePosts();
					}
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		emptyText = (TextView) rootView.findViewById(R.id.empty_text);

		// Favourites show pushed posts in a MainPostAdapter, with the segment bar hidden and no
		// segment value read.
		if (isCategoryFavoris) {
			listView = (ExpandableListView) rootView.findViewById(R.id.list_view);

			// Removing the group indicator and re-expanding any collapsed group keeps the groups
			// permanently open, so the children always show.
			listView.setGroupIndicator(null);
			listView.setDividerHeight(0);
			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
					listView.expandGroup(groupPosition);
				}
			});

			// The header keeps the same spacing as other categories even without the segment bar;
			// passing false makes it not selectable.
			View header = inflater.inflate(R.layout.header_main, null);
			header.findViewById(R.id.segment_layout).setVisibility(View.GONE);
			listView.addHeaderView(header, null, false);

			// Before the model has loaded, an empty adapter and the loading text are shown;
			// modelLoadedReceiver fills the list when "model_loaded" arrives.
			if (model.isLoaded()) {
				ArrayList<PressPost> listPosts = model.getPushedPosts();
				listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
				listView.expandGroup(0);

				emptyText.setText(R.string.aucun_article);
				emptyText.setVisibility(listPosts!=null && listPosts.size()>0 ? View.GONE : View.VISIBLE);

				// Fetches from the API when there is no cached list or the model reports the
				// cached pushed posts as stale; the cached list is shown in the meantime.
				if (listPosts== null || model.shouldReloadPushedPosts()) {
					updatePushedPosts();
				}
			} else {
				listView.setAdapter(new MainPostAdapter(getContext(), new ArrayList<>()));
				emptyText.setText(R.string.loading_in_progress);
				emptyText.setVisibility(View.VISIBLE);
			}
		} else if (isCategorySaved) {
			// Saved posts come only from the model, so this branch shows them without any API
			// fetch and later disables pull-to-refresh.
			listView = (ExpandableListView) rootView.findViewById(R.id.list_view);

			listView.setGroupIndicator(null);
			listView.setDividerHeight(0);
			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
					listView.expandGroup(groupPosition);
				}
			});

			View header = inflater.inflate(R.layout.header_main, null);
			header.findViewById(R.id.segment_layout).setVisibility(View.GONE);
			listView.addHeaderView(header, null, false);

			if (model.isLoaded()) {
				ArrayList<PressPost> listPosts = model.getSavedPosts();
				listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
				listView.expandGroup(0);

				emptyText.setText(R.string.aucun_article);
				emptyText.setVisibility(listPosts!=null && listPosts.size()>0 ? View.GONE : View.VISIBLE);
			} else {
				listView.setAdapter(new MainPostAdapter(getContext(), new ArrayList<>()));
				emptyText.setText(R.string.loading_in_progress);
				emptyText.setVisibility(View.VISIBLE);
			}
		} else {
			//valeur segment
			segmentValue = getSavedSegmentValue();

			//list
			listView = (ExpandableListView) rootView.findViewById(R.id.list_view);

			listView.setGroupIndicator(null);
			listView.setDividerHeight(0);
			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
					listView.expandGroup(groupPosition);
				}
			});

			//header
			View header = inflater.inflate(R.layout.header_main, null);

			segment_editor = (TextView)header.findViewById(R.id.segment_editor);
			segment_editor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Switching to editors keeps the current adapter when it is already a
					// MainChannelAdapter. That adapter's getChildrenCount reads segmentValue, so a
					// redraw is enough to hide the channel rows.
					if (segmentValue != 0) {
						int oldSegmentValue = segmentValue;
						segmentValue = 0;

						updateSegment();
						saveSegmentValue();

						emptyText.setText(R.string.aucune_source);

						// Pull-to-refresh stays off in the editors segment, matching the rule
						// applied after the view is built.
						swipe_refresh.setEnabled(false);

						// Coming from the posts tab, the adapter is a MainPostAdapter, so a
						// channel adapter is built and every group is expanded.
						if (oldSegmentValue == 2) {
							listView.setAdapter(new MainChannelAdapter(getContext(), model.getEditorsAndChannelsOfCategory(category)));
							for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
								listView.expandGroup(i);
							}
							emptyText.setVisibility(listView.getExpandableListAdapter().getGroupCount()>0 ? View.GONE : View.VISIBLE);
						} else {
							BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)listView.getExpandableListAdapter();
							adapter.notifyDataSetChanged();
						}
					}
				}
			});

			segment_channel = (TextView)header.findViewById(R.id.segment_channel);
			segment_channel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Switching to channels mirrors the editors handler, except that
					// pull-to-refresh is enabled and the redraw makes channel rows appear again.
					if (segmentValue != 1) {
						int oldSegmentValue = segmentValue;
						segmentValue = 1;

						updateSegment();
						saveSegmentValue();

						emptyText.setText(R.string.aucune_source);

						swipe_refresh.setEnabled(true);

						if (oldSegmentValue == 2) {
							listView.setAdapter(new MainChannelAdapter(getContext(), model.getEditorsAndChannelsOfCategory(category)));
							for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
								listView.expandGroup(i);
							}
							emptyText.setVisibility(listView.getExpandableListAdapter().getGroupCount()>0 ? View.GONE : View.VISIBLE);
						} else {
							BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)listView.getExpandableListAdapter();
							adapter.notifyDataSetChanged();
						}
					}
				}
			});

			segment_post = (TextView)header.findViewById(R.id.segment_post);
			// Video categories label the third tab as videos; the tab behaves the same either way.
			segment_post.setText(isCategoryVideo ? R.string.segment_videos : R.string.segment_posts);
			segment_post.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (segmentValue != 2) {
						segmentValue = 2;

						updateSegment();
						saveSegmentValue();

						emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);

						swipe_refresh.setEnabled(true);

						// The posts tab always gets a new MainPostAdapter built from the cached
						// posts, followed by an API fetch when the model says the cache is stale.
						ArrayList<PressPost> listPosts = model.getPostsOfCategory(category);
						listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
						listView.expandGroup(0);
						emptyText.setVisibility(listPosts!=null && listPosts.size()>0 ? View.GONE : View.VISIBLE);

						if (model.shouldReloadPostsOfCategory(category)) {
							updateCategoryPosts();
						}
					}
				}
			});

			// Styles the tabs for the stored value before the header is attached; isAdded already
			// holds during onCreateView.
			updateSegment();


			// Added before any setAdapter call below, because older platform versions reject
			// headers added after an adapter is set.
			listView.addHeaderView(header, null, false);

			//content
			if (model.isLoaded()) {
				// Same choice as the tab handlers: stored value 2 shows posts, and 0 or 1 show
				// editor groups with their channels.
				if (segmentValue == 2) { //posts
					ArrayList<PressPost> listPosts = model.getPostsOfCategory(category);
					listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
					listView.expandGroup(0);

					emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);
					emptyText.setVisibility(listPosts!=null && listPosts.size()>0 ? View.GONE : View.VISIBLE);

					if (model.shouldReloadPostsOfCategory(category)) {
						updateCategoryPosts();
					}
				} else { //editors/channels
					listView.setAdapter(new MainChannelAdapter(getContext(), model.getEditorsAndChannelsOfCategory(category)));
					// Expands every editor group so channel rows are visible without tapping; the
					// collapse listener keeps them open.
					for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
						listView.expandGroup(i);
					}

					emptyText.setText(R.string.aucune_source);
					emptyText.setVisibility(listView.getExpandableListAdapter().getGroupCount()>0 ? View.GONE : View.VISIBLE);
				}
			} else {
				// A MainChannelAdapter with no groups stands in until modelLoadedReceiver sets the
				// real adapter.
				listView.setAdapter(new MainChannelAdapter(getContext(), new ArrayList<>()));
				emptyText.setText(R.string.loading_in_progress);
				emptyText.setVisibility(View.VISIBLE);
			}
		}

		((TextView)rootView.findViewById(R.id.appName)).setText(model.getAppName().toUpperCase());
		((TextView)rootView.findViewById(R.id.catName)).setText(category.getTitle());

		TextView leftButton = (TextView)rootView.findViewById(R.id.leftButton);
		// On the first page the left button becomes a star that opens channel selection instead of
		// moving to a previous page.
		if (posMenu == 0) {
			leftButton.setText(R.string.white_star);
			leftButton.setContentDescription(getString(R.string.modify_selection));
		}
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (posMenu == 0) {
					((MainActivity)getActivity()).openSelectChannel(true);
				} else {
					((MainActivity)getActivity()).onClickLeftButton(v);
				}
			}
		});

		TextView rightButton = (TextView)rootView.findViewById(R.id.rightButton);
		// The right button is hidden on the last category; with no categories this holds at
		// position 0 too, since 0 < -1 is false.
		if (posMenu < model.categories.size()-1) {
			rightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).onClickRightButton(v);
				}
			});
		} else {
			rightButton.setVisibility(View.GONE);
		}

		if (savedInstanceState != null) {
			// Restores the scroll position and pixel offset saved in onSaveInstanceState after the
			// adapter and header are in place.
			listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX, 0), savedInstanceState.getInt(STATE_TOP, 0));
		}

		//swipeRefresh
		swipe_refresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);
		swipe_refresh.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads pushed posts for favourites and category posts in the
				// posts tab. Both update methods stop the spinner in their callbacks.
				if (isCategoryFavoris) {
					updatePushedPosts();
				} else if (segmentValue == 2) { //posts
					updateCategoryPosts();
				} else { //editors/channels
					// In the channels tab the refresh asks the model for the latest posts; this
					// callback only stops the spinner and leaves the list unchanged.
					model.get_last_posts_api(new Model.Generic_Callback() {
						@Override
						public void onCompleted(boolean success) {
							if (isAdded() && swipe_refresh != null) {
								swipe_refresh.setRefreshing(false);
							}
						}
					});
				}
			}
		});
		// Measuring first makes the progress circle diameter available before offsets are computed
		// from it.
		swipe_refresh.measure(0, 0);
		if (swipe_refresh.getProgressCircleDiameter() > 0) {
			// Starts the circle just above the top and centres it in a 50dp band: with density 2
			// and diameter 80px the end offset is (100 - 80) / 2 = 10px.
			swipe_refresh.setProgressViewOffset(false, -swipe_refresh.getProgressCircleDiameter(), (int)((50.0 * getScreenDensity() - swipe_refresh.getProgressCircleDiameter()) / 2.0));
		} else {
			// Fallback when no diameter is known: start 40dp above the top and stop 5dp below it.
			swipe_refresh.setProgressViewOffset(false, (int)(-40.0 * getScreenDensity()), (int)(5.0 * getScreenDensity()));
		}
		// Refresh is disabled for the editors tab of ordinary categories and always for saved
		// posts; the tab handlers toggle it later.
		if ((!isCategoryFavoris && segmentValue == 0) || isCategorySaved) {
			swipe_refresh.setEnabled(false);
		}

		//observers
		viewCreated = true;

		// Each receiver is registered at most once per view. The null check skips an existing one,
		// and onDestroyView nulls the field after unregistering. RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app.
		if (!model.isLoaded() && modelLoadedReceiver == null) {
			modelLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// viewCreated turns false in onDestroyView, where listView is nulled, so late
					// broadcasts do not touch a destroyed view.
					if (intent.getAction().equals("model_loaded") && isAdded() && viewCreated) {
						final FragmentActivity activity = getActivity();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// Repeats the content choice of onCreateView now that the model is
								// loaded, including the staleness fetch for pushed and category
								// posts.
								if (isCategoryFavoris) {
									ArrayList<PressPost> listPosts = model.getPushedPosts();
									listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
									listView.expandGroup(0);

									emptyText.setText(R.string.aucun_article);
									emptyText.setVisibility(listPosts != null && listPosts.size() > 0 ? View.GONE : View.VISIBLE);

									if (listPosts== null || model.shouldReloadPushedPosts()) {
										updatePushedPosts();
									}
								} else if (isCategorySaved) {
									ArrayList<PressPost> listPosts = model.getSavedPosts();
									listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
									listView.expandGroup(0);

									emptyText.setText(R.string.aucun_article);
									emptyText.setVisibility(listPosts.size() <= 0 ? View.VISIBLE : View.GONE);
								} else if (segmentValue == 2) { //posts
									ArrayList<PressPost> listPosts = model.getPostsOfCategory(category);
									listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
									listView.expandGroup(0);

									emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);
									emptyText.setVisibility(listPosts!=null && listPosts.size()>0 ? View.GONE : View.VISIBLE);

									if (model.shouldReloadPostsOfCategory(category)) {
										updateCategoryPosts();
									}
								} else { //editors/channels
									listView.setAdapter(new MainChannelAdapter(getContext(), model.getEditorsAndChannelsOfCategory(category)));
									for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
										listView.expandGroup(i);
									}

									emptyText.setText(R.string.aucune_source);
									emptyText.setVisibility(listView.getExpandableListAdapter().getGroupCount() > 0 ? View.GONE : View.VISIBLE);
								}
							}
						});
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("model_loaded");
			ContextCompat.registerReceiver(getActivity(), modelLoadedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// Only ordinary categories track channel lists, latest posts and languages; favourites and
		// saved posts have their own receivers.
		if (!isCategoryFavoris && !isCategorySaved && listChannelsUpdatedReceiver == null) {
			listChannelsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("list_channels_updated") || intent.getAction().equals("last_posts_updated") || intent.getAction().equals("languages_updated") || intent.getAction().equals("user_location_updated")) {
						if (isAdded()) {
							final FragmentActivity activity = getActivity();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// In the posts tab only a language change rebuilds the list;
									// channel-list, latest-post and location broadcasts are
									// ignored there.
									if (segmentValue == 2) { //posts
										if (intent.getAction().equals("languages_updated")) {
											ArrayList<PressPost> listPosts = model.getPostsOfCategory(category);
											listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
											listView.expandGroup(0);

											emptyText.setText(isCategoryVideo ? R.string.aucune_video : R.string.aucun_article);
											emptyText.setVisibility(listPosts!=null && listPosts.size()>0 ? View.GONE : View.VISIBLE);

											if (model.shouldReloadPostsOfCategory(category)) {
												updateCategoryPosts();
											}
										}
									} else if (intent.getAction().equals("last_posts_updated")) { //editors/channels
										// New latest posts only change the preview rows, so the
										// existing channel adapter is redrawn without rebuilding
										// its groups.
										BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)listView.getExpandableListAdapter();
										adapter.notifyDataSetChanged();
									} else {
										// Channel-list, language and location changes re-query the
										// editor groups and swap them into the existing
										// MainChannelAdapter, then expand all groups again.
										ArrayList<PressEditorWithChannels> groupes = model.getEditorsAndChannelsOfCategory(category);

										emptyText.setText(R.string.aucune_source);
										emptyText.setVisibility(groupes!=null && groupes.size()>0 ? View.GONE : View.VISIBLE);

										MainChannelAdapter adapter = (MainChannelAdapter)listView.getExpandableListAdapter();
										adapter.swapChannels(groupes);
										for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
											listView.expandGroup(i);
										}
									}
								}
							});
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("list_channels_updated");
			intentFilter.addAction("last_posts_updated");
			intentFilter.addAction("languages_updated");
			// Location broadcasts matter only for the location category, whose channel list
			// depends on the user's position.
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
						final FragmentActivity activity = getActivity();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// When hidden, the reload is deferred through
								// shouldUpdatePushedPosts, which setMenuVisibility or onStart act
								// on later.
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
			IntentFilter intentFilter = new IntentFilter("favorites_updated");
			ContextCompat.registerReceiver(getActivity(), favoritesUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (isCategorySaved && savedPostsUpdatedReceiver == null) {
			savedPostsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("saved_posts_updated") && isAdded()) {
						final FragmentActivity activity = getActivity();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								ArrayList<PressPost> listPosts = model.getSavedPosts();
								listView.setAdapter(new MainPostAdapter(getContext(), listPosts));
								listView.expandGroup(0);

								emptyText.setText(R.string.aucun_article);
								emptyText.setVisibility(listPosts.size() <= 0 ? View.VISIBLE : View.GONE);
							}
						});
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("saved_posts_updated");
			ContextCompat.registerReceiver(getActivity(), savedPostsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (isCategoryFavoris && pushReceiver == null) {
			pushReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("push_received") && isAdded()) {
						final FragmentActivity activity = getActivity();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								//get extra
								Bundle extras = intent.getExtras();
								// Pushes without both a channel and an editor extra are ignored
								// entirely and do not set the deferred-reload flag.
								if (extras != null) { //should not happen
									String channel = extras.getString("channel");
									String editor = extras.getString("editor");
									if (channel != null && channel.length() > 0 && editor != null && editor.length() > 0) { //should be always the case
										// Immediate reloads happen only while the page is both
										// visible and started; otherwise the reload waits for the
										// next visibility change or onStart.
										if (fragmentVisible && isStarted) {
											long now = new Date().getTime();
											// Throttles reloads to one per minute: a push at 0s
											// reloads, one at 30s is dropped without setting the
											// flag, and one at 61s reloads again.
											if (now > lastPushTime + 60000) { //ne pas charger plus. qu'une fois par minute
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
			IntentFilter intentFilter = new IntentFilter("push_received");
			ContextCompat.registerReceiver(getActivity(), pushReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		//rootView done
		return rootView;
	}



	//OBSERVERS
	private BroadcastReceiver modelLoadedReceiver = null;
	// Each receiver field doubles as a registration marker: non-null means registered on the
	// activity and due for unregistering in onDestroyView.
	private BroadcastReceiver listChannelsUpdatedReceiver = null;
	private BroadcastReceiver favoritesUpdatedReceiver = null;
	private BroadcastReceiver pushReceiver = null;
	// Set when a favourites or push event arrives while the page cannot show it; only a successful
	// updatePushedPosts clears it.
	private boolean shouldUpdatePushedPosts = false;
	// Time of the last push-triggered reload in milliseconds, compared against the one-minute
	// throttle.
	private long lastPushTime = 0;
	private BroadcastReceiver savedPostsUpdatedReceiver = null;

	// True between the end of onCreateView and onDestroyView; the model-loaded receiver checks it
	// before touching listView.
	private boolean viewCreated = false;

	// Drops the adapter and the list reference, then unregisters every receiver from the activity
	// it was registered on. Nulling the fields lets the next onCreateView register fresh receivers
	// instead of skipping them.
	@Override
	public void onDestroyView() {
		if (listView != null) {
			listView.setAdapter((ExpandableListAdapter)null);
			listView = null;
		}

		viewCreated = false;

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



	//DATA - VIEW BRIDGE
	private ActivityResultLauncher<Intent> rewardActivityResultLauncher;
	// Guards loadMorePosts against overlapping requests; it is set just before an API call and
	// cleared first thing in its callback.
	private boolean isLoadingMorePosts = false;
	// When true, MainPostAdapter omits the load-more row; set from the server's noMore flag or
	// when a page comes back empty.
	private boolean noMorePosts = false;
	private boolean haveLoadedMorePostsOnce = false;

	// Groups are editors and children are their channels plus one synthetic row, either a closing
	// row for a single channel or a plus/minus toggle for several.
	private class MainChannelAdapter extends BaseExpandableListAdapter {

		private Context ctx;
		private LayoutInflater inflater;
		private ArrayList<PressEditorWithChannels> groupes;
		private ImageLoader imageLoader;

		private MainChannelAdapter(Context ctx, ArrayList<PressEditorWithChannels> groupes) {
			this.ctx = ctx;
			this.groupes = groupes;
			inflater = LayoutInflater.from(ctx);
			imageLoader = new ImageLoader(ctx);
		}

		@Override
		public int getGroupCount() {
			return groupes.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null for positions past the end instead of throwing.
			if (groupPosition<groupes.size()) {
				return groupes.get(groupPosition);
			} else {
				return null;
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final PressEditorWithChannels group = (PressEditorWithChannels)getGroup(groupPosition);
			final PressEditor editor = group.getEditor();

			GroupViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_editor, null);

				holder = new GroupViewHolder();
				holder.bannerImageView = (ImageView)convertView.findViewById(R.id.banner);
				holder.bannerText = (TextView)convertView.findViewById(R.id.editor_name);
				holder.bannerParrent = (RelativeLayout)convertView.findViewById(R.id.bannerParrent);
				holder.nouvImg = (ImageView)convertView.findViewById(R.id.nouv_img);

				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			String banner = editor.getBanner();
			Bitmap bitmap = null;
			if (banner != null && banner.length() > 0) {
				try {
					InputStream istr = null;
					try {
						AssetManager assetManager = ctx.getAssets();
						// Screens denser than 1 use the 2x banner file from the "banners/" asset
						// folder.
						String pathBanner = "banners/" + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner());
						istr = assetManager.open(pathBanner);
						bitmap = BitmapFactory.decodeStream(istr);
					} catch (IOException ignored) {
					} finally {
						if (istr != null) {
							try {
								istr.close();
							} catch (IOException ignored) {
							}
						}
					}
				} catch (Throwable t) {
					System.gc();
				}
			}

			if (bitmap != null) {
				holder.bannerImageView.setImageBitmap(bitmap);
				holder.bannerText.setText("");

				// The pixel at (1,1) sets the row background so it blends with the banner's edge
				// colour.
				int colorBanner = bitmap.getPixel(1, 1);
				holder.bannerParrent.setBackgroundColor(colorBanner);
			} else {
				holder.bannerImageView.setImageBitmap(null);
				holder.bannerText.setText(editor.getLocalName());

				holder.bannerParrent.setBackgroundColor(editor.getParseColor());

				// Without a bundled banner, the image is fetched from the editor's banner folder;
				// once it arrives, the text is cleared and the background recoloured like a
				// bundled one.
				if (banner != null && banner.length() > 0) {
					final GroupViewHolder c_holder = holder;
					imageLoader.DisplayImage(model.getBannerFolderURL(editor) + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), holder.bannerImageView, false, new ImageLoader.Completion() {
						@Override
						public void onComplete(Bitmap fetched) {
							if (fetched != null && isAdded()) {
								c_holder.bannerText.setText("");

								int colorBanner = fetched.getPixel(1, 1);
								c_holder.bannerParrent.setBackgroundColor(colorBanner);
							}
						}
					});
				}
			}

			holder.bannerImageView.setContentDescription(editor.getLocalName());

			if (group.isNouveau()) {
				holder.nouvImg.setImageResource(R.drawable.nouveau);
			} else {
				holder.nouvImg.setImageBitmap(null);
			}

			// Tapping the banner opens the editor in ChannelActivity, preselecting its first
			// channel when it has one.
			holder.bannerParrent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAdded()) {
						Intent intent = new Intent(getActivity(), ChannelActivity.class);
						if (editor.getCountry() != null) {
							intent.putExtra("country", editor.getCountry());
						}
						intent.putExtra("editor", editor.getIdent());
						if (group.getListChannel() != null && group.getListChannel().size()>0) {
							intent.putExtra("channel", group.getListChannel().get(0).getIdent());
						}
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
					}
				}
			});

			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Examples: 1 channel gives 2 rows (channel and closing row), 5 collapsed channels
			// give 2 (first channel and plus row), and 5 expanded channels give 6 (all channels
			// and minus row at index 5).
			int count = groupes.get(groupPosition).getListChannel().size();
			if (segmentValue == 0) { //no channels to show if filtering by editors
				count=0;
			} else if (count <= 0) {
				count = 0;
			} else if (count == 1) {
				//special display case
				count=2;
			} else if (groupes.get(groupPosition).isExpended()) {
				//special display case
				count+=1;
			} else {
				//special display case
				count=2;
			}
			return count;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Synthetic rows sit past the channel list, so they return null here.
			if (childPosition<groupes.get(groupPosition).getListChannel().size()) {
				return groupes.get(groupPosition).getListChannel().get(childPosition);
			} else {
				return null;
			}
		}

		/**
		 * Must pick the same layout as getChildView for each row, or the list would recycle views
		 * of the wrong type. Closing row 0, toggle row 1, otherwise a type from the channel's
		 * latest post.
		 */
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			PressEditorWithChannels group = (PressEditorWithChannels)getGroup(groupPosition);
			int childrenCount = group.getListChannel().size();

			if (childrenCount == 1 && childPosition == 1) {
				return 0;
			} else if (childrenCount>=2 && ((childPosition == 1 && !group.isExpended()) || childPosition==childrenCount)) {
				return 1;
			} else {
				//check last article
				PressChannel channel = group.getListChannel().get(childPosition);
				PressPost post = model.getLastPostOfChannel(channel);

				if (post != null && post.getImg() != null && post.getImg().length() != 0) {
					// Images at least 240 wide use the large layout; narrower ones go right for
					// channels whose language is "ar" and left for others.
					if (post.getWidth()>= 240) {
						return 3;
					} else if ("ar".equals(channel.getLang())) {
						return 4;
					} else {
						return 5;
					}
				}
			}

			return 2;
		}

		@Override
		public int getChildTypeCount() {
			//text-only-left and text-only-right are the same layout
			//last  -> 0
			//plus  -> 1
			//text only  -> 2
			//image large  -> 3
			//image right  -> 4
			//image left  -> 5
			return 6;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final PressEditorWithChannels group = (PressEditorWithChannels)getGroup(groupPosition);
			int childrenCount = group.getListChannel().size();

			if (childrenCount == 1 && childPosition == 1) {
				return inflater.inflate(R.layout.item_category_last, null);
			} else if (childrenCount>=2 && ((childPosition == 1 && !group.isExpended()) || childPosition==childrenCount)) {
				// Toggling the flag and redrawing makes getChildrenCount and getChildType
				// recompute, which moves the toggle row between index 1 and the end.
				convertView = inflater.inflate(R.layout.item_category_plus, null);

				final ImageView plus_button = (ImageView)convertView.findViewById(R.id.plus_button);
				plus_button.setImageResource(group.isExpended() ? R.drawable.circle_button_minus : R.drawable.circle_button_plus);
				plus_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (group.isExpended()) {
							group.setExpended(false);
							plus_button.setImageResource(R.drawable.circle_button_plus);
							notifyDataSetChanged();
						} else {
							group.setExpended(true);
							plus_button.setImageResource(R.drawable.circle_button_minus);
							notifyDataSetChanged();
						}
					}
				});

				return convertView;
			} else {
				final PressChannel channel = group.getListChannel().get(childPosition);
				final PressPost post = model.getLastPostOfChannel(channel);

				//Check the layout to use
				int layoutId;
				// Same layout rules as getChildType, so the layout id chosen here matches the view
				// type the list recycles by.
				if (post == null || post.getImg() == null || post.getImg().length() == 0) {
					layoutId = R.layout.item_category_text_only; //same for LTR and RTL
				} else {
					if (post.getWidth() >= 240) {
						layoutId = R.layout.item_category_image_large;
					} else if ("ar".equals(channel.getLang())) {
						layoutId = R.layout.item_category_image_right;
					} else {
						layoutId = R.layout.item_category_image_left;
					}
				}

				//Check if we have to reuse the view for these layouts
				if (convertView != null) {
					ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
					if (holder == null || holder.layoutId != layoutId) {
						convertView = null;
					}
				}

				//Get a view or inflate one
				ChildViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(layoutId, null);
					holder = new ChildViewHolder();
					holder.layoutId = layoutId;
					holder.categoryTitle = (TextView) convertView.findViewById(R.id.catego_text);
					holder.nouvImg = (ImageView) convertView.findViewById(R.id.nouv_img);
					holder.postImage = (ImageView)convertView.findViewById(R.id.item_news_img);
					holder.postDate = (TextView)convertView.findViewById(R.id.item_news_date);
					holder.postTitle = (TextView) convertView.findViewById(R.id.item_news_title);
					holder.postPlay = (ImageView) convertView.findViewById(R.id.item_news_play);
					// The post id shown by this view is recorded so a later reuse can tell whether
					// the old image must be cleared.
					holder.postId = post!=null ? post.getId() : 0;
					convertView.setTag(holder);
				} else {
					holder = (ChildViewHolder) convertView.getTag();
				}

				//Update the view with the channel and the post (can be null)
				holder.categoryTitle.setText(channel.getPrintableName());

				final String lang = channel.getLang();

				//text position
				if ("ar".equals(lang)) {
					holder.postDate.setGravity(Gravity.RIGHT);
					holder.postTitle.setGravity(Gravity.RIGHT);
				} else {
					holder.postDate.setGravity(Gravity.LEFT);
					holder.postTitle.setGravity(Gravity.LEFT);
				}

				if (channel.isNouveau()) {
					holder.nouvImg.setVisibility(View.VISIBLE);
					holder.nouvImg.setImageResource(R.drawable.nouveau_top_right);
				} else {
					holder.nouvImg.setVisibility(View.GONE);
					holder.nouvImg.setImageBitmap(null);
				}

				if (post!=null) {
					holder.postDate.setVisibility(View.VISIBLE);
					holder.postDate.setText(model.getFormattedDate(post));
					holder.postTitle.setText(post.getTitle());

					if (holder.postImage != null) {
						// Clearing the previous bitmap when the row now shows a different post
						// keeps the old image from showing while the new one loads.
						if (post.getId() != holder.postId) {
							holder.postImage.setImageBitmap(null);
						}
						if (post.getImg() != null && post.getImg().length() > 0) {
							imageLoader.DisplayImage(post.getImg(), holder.postImage, true, null);
						}
					}

					holder.postId = post.getId();

					//main text position
					RelativeLayout.LayoutParams marginTitle = (RelativeLayout.LayoutParams)holder.postTitle.getLayoutParams();
					// With a post the title sits at the top; without one it is pushed down 10dp
					// because the date line is hidden.
					marginTitle.topMargin = 0;
				} else {
					holder.postDate.setText("");
					holder.postDate.setVisibility(View.GONE);

					holder.postId = 0;

					// Without a post, the title becomes a read or watch prompt, chosen by the
					// channel language ("ar", "fr") and falling back to the English strings.
					if ("ar".equals(lang)) {
						if (channel.isVideo()) {
							holder.postTitle.setText(R.string.watch_videos_ar);
						} else {
							holder.postTitle.setText(R.string.read_articles_ar);
						}
					} else if ("fr".equals(lang)) {
						if (channel.isVideo()) {
							holder.postTitle.setText(R.string.watch_videos_fr);
						} else {
							holder.postTitle.setText(R.string.read_articles_fr);
						}
					} else {
						if (channel.isVideo()) {
							holder.postTitle.setText(R.string.watch_videos_en);
						} else {
							holder.postTitle.setText(R.string.read_articles_en);
						}
					}

					//main text position
					RelativeLayout.LayoutParams marginTitle = (RelativeLayout.LayoutParams)holder.postTitle.getLayoutParams();
					marginTitle.topMargin = (int)(getScreenDensity() * 10.0f);
				}

				// Only some layouts contain a play icon, hence the null check; video channels show
				// it at half opacity.
				if (holder.postPlay != null) {
					if (channel != null && channel.isVideo()) {
						holder.postPlay.setVisibility(View.VISIBLE);
						holder.postPlay.setImageResource(R.drawable.play);
						holder.postPlay.setAlpha((float).5);
					} else {
						holder.postPlay.setVisibility(View.GONE);
						holder.postPlay.setImageBitmap(null);
					}
				}

				//Listeners
				convertView.findViewById(R.id.catego_layout).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAdded()) {
							Intent intent = new Intent(getActivity(), ChannelActivity.class);
							if (channel.getCountry() != null) {
								intent.putExtra("country", channel.getCountry());
							}
							intent.putExtra("editor", channel.getEditor());
							intent.putExtra("channel", channel.getIdent());
							getActivity().startActivity(intent);
							getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
						}
					}
				});

				View newsView = convertView.findViewById(R.id.item_news);
				// With a post, the tap opens PostActivity on a one-post list at position 0;
				// without one it opens the channel instead.
				newsView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAdded()) {
							if (post!=null) {
								Intent intent = new Intent(getActivity(), PostActivity.class);

								ArrayList<PressPost> listPosts = new ArrayList<>();
								listPosts.add(post);

								intent.putExtra("listPosts", listPosts);
								if (channel.getCountry() != null) {
									intent.putExtra("country", channel.getCountry());
								}
								intent.putExtra("editor", channel.getEditor());
								intent.putExtra("channel", channel.getIdent());
								intent.putExtra("pos", 0);
								intent.putExtra("more", !isCategorySaved);
								intent.putExtra("saved", isCategorySaved);
								getActivity().startActivity(intent);
								getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
							} else {
								Intent intent = new Intent(getActivity(), ChannelActivity.class);
								if (channel.getCountry() != null) {
									intent.putExtra("country", channel.getCountry());
								}
								intent.putExtra("editor", channel.getEditor());
								intent.putExtra("channel", channel.getIdent());
								getActivity().startActivity(intent);
								getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
							}
						}
					}
				});

				// Long-pressing a row with a post shares its title and link through the system
				// chooser; failures return false so the press is not consumed.
				newsView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (isAdded() && post != null) {
							try {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
								sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());
								getActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.msg_partage)));
								return true;
							} catch (Exception e) {
								return false;
							}
						} else {
							return false;
						}
					}
				});

				return convertView;
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable as list items; taps are handled by the listeners set on
			// views inside each row.
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Replaces the editor groups and redraws, keeping the adapter and its ImageLoader.
		 */
		private void swapChannels(ArrayList<PressEditorWithChannels> groupes) {
			this.groupes = groupes;
			notifyDataSetChanged();
		}

		/**
		 * Holder for channel rows; layoutId decides reuse and postId detects when the displayed
		 * post changed.
		 */
		class ChildViewHolder {
			int layoutId;
			TextView postDate, postTitle;
			TextView categoryTitle;
			ImageView postImage, nouvImg, postPlay;
			int postId;
		}

		class GroupViewHolder {
			RelativeLayout bannerParrent;
			TextView bannerText;
			ImageView bannerImageView, nouvImg;
		}

	}

	// Holds a single zero-height group whose children are the posts, followed by a load-more row
	// when more pages can be fetched.
	private class MainPostAdapter extends BaseExpandableListAdapter {

		private Context ctx;
		private LayoutInflater inflater;
		ArrayList<PressPost> listPosts;
		private ImageLoader imageLoader;

		public MainPostAdapter(Context ctx, ArrayList<PressPost> listPosts) {
			this.ctx = ctx;
			this.listPosts = listPosts;
			inflater = LayoutInflater.from(ctx);
			imageLoader = new ImageLoader(ctx);
		}

		@Override
		public int getGroupCount() {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return listPosts;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 1;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A zero-height frame makes the single group row invisible, so only the posts show.
			FrameLayout v = new FrameLayout(ctx);
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			return v;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			if (listPosts != null && childPosition < listPosts.size()) {
				// Rows use post ids so the list keeps stable ids across swaps; the load-more row
				// gets 0.
				return listPosts.get(childPosition).getId();
			} else {
				return 0;
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = listPosts != null ? listPosts.size() : 0;
			// Adds the load-more row only for reward-managing apps, non-empty lists, favourites or
			// the posts tab, and while more pages exist: 20 posts give 21 rows.
			if (model.app.isManagingReward() && count>0 && (isCategoryFavoris || (!isCategorySaved && segmentValue==2)) && !noMorePosts) {
				count+=1;
			}

			return count;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (listPosts!=null && childPosition<listPosts.size()) {
				return listPosts.get(childPosition);
			} else {
				return null;
			}
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Types 0 to 3 follow the image rules used in getChildView; the load-more row beyond
			// the posts is type 4.
			if (listPosts!=null && childPosition<listPosts.size()) {
				final PressPost post = listPosts.get(childPosition);
				PressChannel channel = model.getChannelFromPost(post);

				if (post.getImg() == null || post.getImg().length() == 0) {
					return 0;
				} else if (post.getWidth()>= 240) {
					return 1;
				} else if (channel != null && "ar".equals(channel.getLang())) {
					return 2;
				} else {
					return 3;
				}
			} else {
				return 4;
			}
		}

		@Override
		public int getChildTypeCount() {
			//text-only-left and text-only-right are the same layout
			//text only  -> 0
			//image large  -> 1
			//image right  -> 2
			//image left  -> 3
			//load more -> 4
			return 5;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// The button and spinner of this row are kept in adapter fields so loadMorePosts and
			// its callbacks can toggle them.
			if (childPosition >= listPosts.size()) { //load more view
				convertView = inflater.inflate(R.layout.item_post_more, null);

				loading_progress = convertView.findViewById(R.id.loading_progress);
				loading_progress.setVisibility(View.GONE);

				more_button = convertView.findViewById(R.id.more_button);
				more_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Loads directly when a reward is valid or rewards are disabled; otherwise
						// it opens RewardActivity, whose result callback in onCreate triggers the
						// load.
						if (model.haveValidReward() || model.isRewardDisabled()) {
							loadMorePosts();
						} else {
							final Intent rewardIntent = new Intent(getActivity(), RewardActivity.class);
							rewardActivityResultLauncher.launch(rewardIntent);
							getActivity().overridePendingTransition(R.anim.activity_fade_in, 0);
						}
					}
				});

				return convertView;
			} else {
				final PressPost post = listPosts.get(childPosition);
				PressChannel channel = model.getChannelFromPost(post);
				PressEditor editor = model.getEditorOfChannel(channel);

				// A post whose channel is unknown is still drawn, with empty channel and editor
				// objects standing in.
				if (channel == null) { //should not happen but just to not crash
					channel = new PressChannel();
					editor = new PressEditor();
				}

				//Check the layout to use
				int layoutId;
				if (post.getImg() == null || post.getImg().length() == 0) {
					layoutId = R.layout.item_post_editor_text_only; //same for LTR and RTL
				} else {
					if (post.getWidth() >= 240) {
						layoutId = R.layout.item_post_editor_image_large;
					} else if ("ar".equals(channel.getLang())) {
						layoutId = R.layout.item_post_editor_image_right;
					} else {
						layoutId = R.layout.item_post_editor_image_left;
					}
				}

				//Check if we have to reuse the view for these layouts
				if (convertView != null) {
					ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
					if (holder == null || holder.layoutId != layoutId) {
						convertView = null;
					}
				}

				//Get a view or inflate one
				ChildViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(layoutId, null);
					holder = new ChildViewHolder();
					holder.layoutId = layoutId;
					holder.postImage = (ImageView)convertView.findViewById(R.id.item_news_img);
					holder.postDate = (TextView)convertView.findViewById(R.id.item_news_date);
					holder.postTitle = (TextView) convertView.findViewById(R.id.item_news_title);
					holder.postEditor = (TextView) convertView.findViewById(R.id.item_news_editor);
					holder.postPlay = (ImageView) convertView.findViewById(R.id.item_news_play);
					holder.postId = post.getId();
					convertView.setTag(holder);
				} else {
					holder = (ChildViewHolder) convertView.getTag();
				}

				//Update the view with the channel and the post
				String lang = channel.getLang();

				//text position
				if ("ar".equals(lang)) {
					// For "ar" channels the date and title align right and the editor name left;
					// other languages use the mirrored alignment.
					holder.postDate.setGravity(Gravity.RIGHT);
					holder.postTitle.setGravity(Gravity.RIGHT);
					holder.postEditor.setGravity(Gravity.LEFT);
				} else {
					holder.postDate.setGravity(Gravity.LEFT);
					holder.postTitle.setGravity(Gravity.LEFT);
					holder.postEditor.setGravity(Gravity.RIGHT);
				}

				holder.postDate.setText(model.getFormattedDate(post));
				holder.postTitle.setText(post.getTitle());

				// Only image layouts have postImage; the stale bitmap is cleared only when the
				// recycled view showed another post.
				if (holder.postImage != null) {
					if (post.getId() != holder.postId) {
						holder.postImage.setImageBitmap(null);
					}
					if (post.getImg() != null && post.getImg().length() > 0) {
						imageLoader.DisplayImage(post.getImg(), holder.postImage, true, null);
					}
				}
				holder.postId = post.getId();

				holder.postEditor.setText(editor.getLocalName());

				if (holder.postPlay != null) {
					if (channel != null && channel.isVideo()) {
						holder.postPlay.setVisibility(View.VISIBLE);
						holder.postPlay.setImageResource(R.drawable.play);
						holder.postPlay.setAlpha((float).5);
					} else {
						holder.postPlay.setVisibility(View.GONE);
						holder.postPlay.setImageBitmap(null);
					}
				}

				//Listeners
				View newsView = convertView.findViewById(R.id.item_news);
				newsView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAdded()) {
							Intent intent = new Intent(getActivity(), PostActivity.class);
							//the list is passed through a file
							model.saveSerializableToFile(listPosts, "listPostsMainFragment");
							intent.putExtra("file", "listPostsMainFragment");
							intent.putExtra("pos", childPosition);
							intent.putExtra("more", !isCategorySaved);
							intent.putExtra("saved", isCategorySaved);
							getActivity().startActivity(intent);
							getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
						}
					}
				});

				newsView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (isAdded()) {
							try {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
								sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());
								startActivity(Intent.createChooser(sendIntent, getString(R.string.msg_partage)));
								return true;
							} catch (Exception e) {
								return false;
							}
						} else {
							return false;
						}
					}
				});

				//padding in last element
				if (childPosition == listPosts.size()-1) {
					convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), (int)(getScreenDensity() * 10.0f));
				} else {
					convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
				}

				return convertView;
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Replaces the posts and redraws; getChildrenCount re-reads noMorePosts at the same time.
		 */
		private void swapPosts(ArrayList<PressPost> listPosts) {
			this.listPosts = listPosts;
			notifyDataSetChanged();
		}

		class ChildViewHolder {
			int layoutId;
			TextView postDate, postEditor, postTitle;
			ImageView postImage, postPlay;
			int postId;
		}

		/**
		 * Point at the most recently built load-more row; they are null until that row has been
		 * drawn, hence the checks in loadMorePosts.
		 */
		TextView more_button;
		ProgressBar loading_progress;

		/**
		 * Fetches the next page of 20 for favourites or the posts tab, and does nothing for saved
		 * posts or the channel tabs. Calls are ignored while a request is running or the fragment
		 * is detached.
		 */
		private void loadMorePosts() {
			if (isLoadingMorePosts) { //prevent multiple call
				return;
			}

			if (!isAdded()) {
				return;
			}

			// The last post's id is the paging cursor: a list ending with post 812 asks for posts
			// after 812, while an empty or null list sends 0.
			int last_id = listPosts != null && listPosts.size() > 0 ? listPosts.get(listPosts.size() - 1).getId() : 0;
			if (isCategoryFavoris) {
				if (more_button != null) {
					more_button.setVisibility(View.INVISIBLE);
				}
				if (loading_progress != null) {
					loading_progress.setVisibility(View.VISIBLE);
				}

				// Set before the request so a second tap during loading returns early.
				isLoadingMorePosts = true;
				model.get_more_pushed_posts_api(last_id, 20, new Model.ListPosts_Callback() {
					@Override
					public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean noMore) {
						// Cleared before the isAdded check so a detached fragment does not leave
						// loading blocked.
						isLoadingMorePosts = false;

						if (!isAdded()) {
							return;
						}

						if (success) {
							if (newPosts != null && newPosts.size() > 0) {
								//update list
								noMorePosts = noMore;
								ArrayList<PressPost> listPosts;
								if (MainPostAdapter.this.listPosts != null) {
									listPosts = new ArrayList<>(MainPostAdapter.this.listPosts);
								} else {
									listPosts = new ArrayList<>();
								}

								listPosts.addAll(newPosts);
								swapPosts(listPosts);
							} else {
								//set no more posts available
								noMorePosts = true;
								notifyDataSetChanged();
							}
						} else {
							// On failure the button comes back and the spinner hides so the user
							// can retry; an alert reports the error.
							if (more_button != null) {
								more_button.setVisibility(View.VISIBLE);
							}
							if (loading_progress != null) {
								loading_progress.setVisibility(View.GONE);
							}

							dialogAlert(R.string.search_error_title, R.string.search_error_text);
						}
					}
				});
			} else if (!isCategorySaved && segmentValue==2) {
				if (more_button != null) {
					more_button.setVisibility(View.INVISIBLE);
				}
				if (loading_progress != null) {
					loading_progress.setVisibility(View.VISIBLE);
				}

				isLoadingMorePosts = true;
				// Same flow as the favourites branch, paging through the current category instead
				// of pushed posts.
				model.get_more_category_posts_api(category, last_id, 20, new Model.ListPosts_Callback() {
					@Override
					public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean noMore) {
						isLoadingMorePosts = false;

						if (!isAdded()) {
							return;
						}

						if (success) {
							if (newPosts != null && newPosts.size() > 0) {
								//update list
								noMorePosts = noMore;
								ArrayList<PressPost> listPosts;
								if (MainPostAdapter.this.listPosts != null) {
									listPosts = new ArrayList<>(MainPostAdapter.this.listPosts);
								} else {
									listPosts = new ArrayList<>();
								}

								listPosts.addAll(newPosts);
								swapPosts(listPosts);
							} else {
								//set no more posts available
								noMorePosts = true;
								notifyDataSetChanged();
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
				});
			}
		}
	}



	//REFRESHING UI
	private void updatePushedPosts() {
		// Replaces the whole pushed-post list with the first page and resets noMorePosts from the
		// response. The deferred-reload flag is cleared only on success, while the refresh spinner
		// stops in every case.
		model.get_pushed_posts_api(new Model.ListPosts_Callback() {
			@Override
			public void onCompleted(boolean success, ArrayList<PressPost> newListPushedPosts, boolean noMore) {
				if (isAdded()) {
					if (success && newListPushedPosts!=null) {
						noMorePosts = noMore;
						// Only favourites call this method, and their adapter is always a
						// MainPostAdapter.
						MainPostAdapter mainPostAdapter = (MainPostAdapter) listView.getExpandableListAdapter();
						mainPostAdapter.swapPosts(newListPushedPosts);

						emptyText.setVisibility(newListPushedPosts != null && newListPushedPosts.size() > 0 ? View.GONE : View.VISIBLE);

						shouldUpdatePushedPosts = false;
					}

					if (swipe_refresh != null) {
						swipe_refresh.setRefreshing(false);
					}
				}
			}
		});
	}

	// Replaces the category's posts with the first page; the spinner stops whatever the outcome.
	private void updateCategoryPosts() {
		model.get_category_posts_api(category, new Model.ListPosts_Callback() {
			@Override
			public void onCompleted(boolean success, ArrayList<PressPost> newPosts, boolean noMore) {
				if (isAdded()) {
					// Results are dropped if the user left the posts tab meanwhile, since the
					// adapter would then be a MainChannelAdapter.
					if (success && newPosts!=null && segmentValue==2) { //posts
						MainPostAdapter mainPostAdapter = (MainPostAdapter) listView.getExpandableListAdapter();
						mainPostAdapter.swapPosts(newPosts);

						emptyText.setVisibility(newPosts != null && newPosts.size() > 0 ? View.GONE : View.VISIBLE);

						noMorePosts = noMore;
					}

					if (swipe_refresh != null) {
						swipe_refresh.setRefreshing(false);
					}
				}
			}
		});
	}

	private void updateSegment() {
		if (isAdded()) {
			// The padding is read before any background change, because setting a background
			// resource can replace a view's padding with the drawable's.
			int pl = segment_channel.getPaddingLeft();
			int pt = segment_channel.getPaddingTop();
			int pr = segment_channel.getPaddingRight();
			int pb = segment_channel.getPaddingBottom();

			if (segmentValue == 0) { //authors
				segment_editor.setBackgroundResource(R.drawable.segment_left_active);
				segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));

				segment_channel.setBackgroundResource(R.drawable.segment_center);
				segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));

				segment_post.setBackgroundResource(R.drawable.segment_right);
				segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
			} else if (segmentValue == 1) { //channels
				segment_editor.setBackgroundResource(R.drawable.segment_left);
				segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));

				segment_channel.setBackgroundResource(R.drawable.segment_center_active);
				segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));

				segment_post.setBackgroundResource(R.drawable.segment_right);
				segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));
			} else { //posts
				segment_editor.setBackgroundResource(R.drawable.segment_left);
				segment_editor.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));

				segment_channel.setBackgroundResource(R.drawable.segment_center);
				segment_channel.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_inactive_text_color));

				segment_post.setBackgroundResource(R.drawable.segment_right_active);
				segment_post.setTextColor(ContextCompat.getColor(getActivity(), R.color.segment_active_text_color));
			}

			// restore the padding of the center segment below API 21
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				segment_channel.setPadding(pl, pt, pr, pb);
			}
		}
	}

	// Preference key for the tab choice, one per category; in multi-country apps, country "be" and
	// code "video" give "segment-be-video".
	private String getSegmentKey() {
		if (model.app.isMultiCountry()) {
			return "segment-" + category.getCountry() + "-" + category.getCode();
		} else {
			return "segment-" + category.getCode();
		}
	}

	// Default tab when nothing is stored: with app id G.MY_PRESS only the video category starts on
	// channels. Multi-country apps use channels for any non-empty code. Other apps use channels
	// for non-empty codes when the config has an all-category, otherwise only for video.
	private int getSavedSegmentValue() {
		int segmentDefaultValue = 0; //authors
		if (model.app.getAppId() == G.MY_PRESS) {
			segmentDefaultValue = "video".equals(category.getCode()) ? 1 : 0;
		} else if (model.app.isMultiCountry()) {
			segmentDefaultValue = !"".equals(category.getCode()) ? 1 : 0; //channels
		} else {
			if (model.getConfig().haveCategoryAll() && !"".equals(category.getCode())) {
				segmentDefaultValue = 1; //channels
			} else if (!model.getConfig().haveCategoryAll() && "video".equals(category.getCode())) {
				segmentDefaultValue = 1; //channels
			}
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		int savedVal = preferences.getInt(getSegmentKey(), segmentDefaultValue);
		// Stored values are clamped into 0..2: -1 reads as 0 and 5 reads as 2.
		if (savedVal < 0) {
			return 0;
		} else if (savedVal<=2) {
			return savedVal;
		} else {
			return 2;
		}
	}

	// Stores the current tab under the category's key; apply writes asynchronously, so the call
	// does not block the click handler.
	private void saveSegmentValue() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(getSegmentKey(), segmentValue);
		editor.apply();
	}



	//LISTENERS
	@Override
	public void onStart() {
		super.onStart();

		// Runs a reload that was deferred while the fragment was stopped or hidden.
		if (shouldUpdatePushedPosts) {
			updatePushedPosts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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

	// Jumps to the first row with no animation, resetting both the selection and the pixel offset.
	public void scrollTop() {
		if (listView != null) {
			listView.setSelection(0);
			listView.setSelectionFromTop(0, 0);
		}
	}

	// Animated scroll to the first row, only while a view exists.
	public void smoothScrollTop() {
		if (listView != null) {
			listView.smoothScrollToPosition(0);
		}
	}

	// On the location category, asks the host for location permission; only an exact MainActivity
	// host is asked, since the class is compared with ==.
	@Override
	public void fragmentBecomeVisible() {
		if (isCategoryLocation) {
			FragmentActivity activity = getActivity();
			if (activity != null && activity.getClass() == MainActivity.class) {
				((MainActivity) activity).requestLocationIfNotGranted();
			}
		}
	}

	@Override
	public void fragmentBecomeHidden() {
		if (isAdded()) {
			// In the channel tabs the adapter is a MainChannelAdapter, so every editor group is
			// collapsed back to its first channel before the page scrolls to the top.
			if (!isCategoryFavoris && !isCategorySaved && segmentValue != 2) {
				//close all groups
				for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
					((PressEditorWithChannels)listView.getExpandableListAdapter().getGroup(i)).setExpended(false);
				}
				((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
			}

			scrollTop();
		}
	}

	// Visibility as reported through setMenuVisibility; the favourites and push receivers use it
	// to choose between reloading now and deferring.
	private boolean fragmentVisible = false;
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// Only a real change acts, and becoming visible runs any deferred pushed-post reload.
		if (menuVisible != fragmentVisible) {
			fragmentVisible = menuVisible;
			if (fragmentVisible && shouldUpdatePushedPosts) {
				updatePushedPosts();
			}
		}
	}



	//SAVE INSTANCE STATE
	private static final String STATE_INDEX = "listview_index";
	// Pixel offset of the first visible row, restored together with its index by
	// setSelectionFromTop in onCreateView.
	private static final String STATE_TOP = "listview_top";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POS_MENU, posMenu);

		if (listView != null) {
			// Saves the first visible row and its offset from the list's top padding: a row
			// scrolled 30px above the padding gives -30, and restoring puts it back at that
			// offset.
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

			outState.putInt(STATE_INDEX, index);
			outState.putInt(STATE_TOP, top);
		}

		super.onSaveInstanceState(outState);
	}
}
