/*
 * Shows the posts of one channel in an expandable list with a single group, topped by a header
 * that holds favorite and push toggles and the editor's banner, with previous and next buttons
 * between pages. onCreate looks up the channel and its editor through the model, using saved state
 * or else the arguments, and registers the reward launcher; onCreateView then builds the list,
 * header, banner and swipe-to-refresh. onStart fetches posts when the cached list is empty or the
 * model marks it stale, and swipe refresh fetches them again. The inner adapter appends a trailing
 * "more" row that loads further pages, possibly after a reward screen. The fragment and adapter
 * share the posts, noMorePosts and isLoadingMorePosts fields.
 */
package com.torlano.library.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChannelFragment extends ParentFragment implements FragmentVisibilityInterface {

	/**
	 * Keys for saved instance state: the channel identity, the page position and the list's scroll
	 * index and pixel offset, so a recreated fragment can find the same channel and scroll back.
	 */
	private static final String STATE_INDEX = "listview_index";
	private static final String STATE_TOP = "listview_top";
	private static final String STATE_COUNTRY = "country";
	private static final String STATE_EDITOR = "editor";
	private static final String STATE_CHANNEL = "channel";
	private static final String STATE_POS = "pos";
	private static final String STATE_NB = "nb";

	private static final String TAG = "Presse.ChannelFragment";

	/**
	 * These hold the same data as the STATE_ keys, so onCreate fills the same fields from either
	 * source.
	 */
	private static final String ARGUMENT_COUNTRY = "country";
	private static final String ARGUMENT_EDITOR = "editor";
	private static final String ARGUMENT_CHANNEL = "channel";
	private static final String ARGUMENT_POS = "pos";
	private static final String ARGUMENT_NB = "nb";

	/**
	 * Replaced as a whole on refresh; the adapter keeps its own reference, updated through
	 * swapPosts.
	 */
	private ArrayList<PressPost> posts;
	private PressChannel channel;
	private PressEditor editor;
	/**
	 * pageNum is this fragment's index among nbPages pages and decides whether the left and right
	 * buttons are shown.
	 */
	private int pageNum;
	private int nbPages;
	private ExpandableListView listView;
	private ImageLoader imageLoader;
	private TextView emptyText;
	private SwipeRefreshLayout swipe_refresh;

	private ActivityResultLauncher<Intent> rewardActivityResultLauncher;

	/**
	 * isLoadingMorePosts stops overlapping "load more" requests, and noMorePosts removes the
	 * trailing "more" row from the adapter's child count.
	 */
	private boolean isLoadingMorePosts = false;
	private boolean noMorePosts = false;
	private boolean haveLoadedMorePostsOnce = false;

	/**
	 * The country key is left out when null, so onCreate reads its null default and uses the
	 * two-argument channel lookup.
	 */
	public static ChannelFragment newInstance(String country, String editor, String channel, int pos, int nb) {
		ChannelFragment fragment = new ChannelFragment();
		Bundle args = new Bundle();
		if (country != null) {
			args.putString(ARGUMENT_COUNTRY, country);
		}
		args.putString(ARGUMENT_EDITOR, editor);
		args.putString(ARGUMENT_CHANNEL, channel);
		args.putInt(ARGUMENT_POS, pos);
		args.putInt(ARGUMENT_NB, nb);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The config lookups below run only after waitUntilLoaded when the model reports that it
		// is not loaded yet.
		if(!model.isLoaded()) {
			model.waitUntilLoaded();
		}

		String country = null;
		String editor = null;
		String channel = null;

		// Saved state wins over the arguments, so a recreated fragment keeps the page values it
		// saved rather than the ones it was created with.
		if (savedInstanceState != null) {
			country = savedInstanceState.getString(STATE_COUNTRY, null);
			editor = savedInstanceState.getString(STATE_EDITOR);
			channel = savedInstanceState.getString(STATE_CHANNEL);
			pageNum = savedInstanceState.getInt(STATE_POS);
			nbPages = savedInstanceState.getInt(STATE_NB);
		} else {
			country = getArguments().getString(ARGUMENT_COUNTRY, null);
			editor = getArguments().getString(ARGUMENT_EDITOR);
			channel = getArguments().getString(ARGUMENT_CHANNEL);
			pageNum = getArguments().getInt(ARGUMENT_POS);
			nbPages = getArguments().getInt(ARGUMENT_NB);
		}

		// A country picks the three-key lookup; otherwise only editor and channel identify the
		// channel.
		if (country != null) {
			this.channel = model.getConfig().getChannelWithCode(country, editor, channel);
		} else {
			this.channel = model.getConfig().getChannelWithCode(editor, channel);
		}

		// If either lookup gives null, onCreateView returns no view and listView stays null, which
		// the other methods check for.
		this.editor = model.getEditorOfChannel(this.channel);

		// The launcher exists only when the app manages rewards, which is also the only case in
		// which the "more" row that launches it is counted. On RESULT_OK with the fragment still
		// attached, a toast confirms a valid reward, and the next page is loaded whether or not
		// the reward is valid.
		if(model.app.isManagingReward()) {
			rewardActivityResultLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if (result.getResultCode() == Activity.RESULT_OK) {
								if(isAdded()) {
									if(model.haveValidReward()) {
										Toast.makeText(getActivity(), R.string.reward_toast, Toast.LENGTH_SHORT).show();
									}
									ChannelPostAdapter _adapter = (ChannelPostAdapter) listView.getExpandableListAdapter();
									_adapter.loadMorePosts();
								}
							}
						}
					});
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no channel or editor there is nothing to show, so no view is created.
		if (channel == null || editor == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_channel, container, false);

		// The model's cached list may be null or empty; onStart then requests it from the network.
		posts = model.getPostsOfChannel(channel);

		listView = (ExpandableListView)rootView.findViewById(R.id.list_view);
		listView.setGroupIndicator(null);
		listView.setDividerHeight(0);

		View headerView = inflater.inflate(R.layout.header_channel, null);

		final ImageView favorite_button = (ImageView) headerView.findViewById(R.id.favorite_button);
		final TextView favoriteText = (TextView)headerView.findViewById(R.id.favorite_text);
		final ImageView push_button = (ImageView) headerView.findViewById(R.id.push_button);
		final TextView push_text = (TextView)headerView.findViewById(R.id.push_text);

		// The header mirrors the channel state: circle_yes marks a favorite and circle_no marks
		// push turned off. The push controls are dimmed to half alpha while the channel is not a
		// favorite.
		favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);

		push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
		push_button.setAlpha(channel.getIsFavori() ? 1.0f : 0.5f);
		push_text.setAlpha(channel.getIsFavori() ? 1.0f : 0.5f);


		View.OnClickListener favoriteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Favorite state and push registration change together. The icons are redrawn from
				// the channel after the model has changed it, and the activity is told that the
				// selection changed.
				if (channel.getIsFavori()) {
					model.remove_channel_push_api(channel);
					model.removeChannelAsFavorite(channel);
				} else {
					model.add_channel_push_api(channel);
					model.addChannelAsFavorite(channel);
				}

				((ChannelActivity)getActivity()).didChangeSelection();

				favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
				push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
				push_button.setAlpha(channel.getIsFavori() ? 1.0f : 0.5f);
				push_text.setAlpha(channel.getIsFavori() ? 1.0f : 0.5f);


			}
		};
		favorite_button.setOnClickListener(favoriteClickListener);
		favoriteText.setOnClickListener(favoriteClickListener);

		View.OnClickListener pushClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Push can only be toggled for a favorite channel; for any other channel a click
				// just redraws the icon.
				if(channel.getIsFavori()) {
					if(channel.getNoPush()) {
						model.add_channel_push_api(channel);
						model.setNoPushForChannel(channel, false);
					} else {
						model.remove_channel_push_api(channel);
						model.setNoPushForChannel(channel, true);
					}
				}
				push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
			}
		};
		push_button.setOnClickListener(pushClickListener);
		push_text.setOnClickListener(pushClickListener);

		// The header is passed as not selectable and is added before setAdapter, as ListView
		// requires on older platform versions.
		listView.addHeaderView(headerView, null, false);

		final ChannelPostAdapter adapter = new ChannelPostAdapter(getContext(), posts);

		listView.setAdapter(adapter);
		// The adapter has one group whose row has zero height. Expanding it now, and again
		// whenever it collapses, keeps every post visible.
		listView.expandGroup(0);

		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				listView.expandGroup(groupPosition);
			}
		});

		emptyText = (TextView)rootView.findViewById(R.id.empty_text);

		emptyText.setText(channel.isVideo() ? R.string.aucune_video : R.string.aucun_article);

		// Shown when posts is null or empty; requestPosts updates it after each fetch.
		emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);

		final TextView bannerText = (TextView)headerView.findViewById(R.id.appName);
		final ImageView bannerView = (ImageView)headerView.findViewById(R.id.banner);
		final View bannerParrent = headerView.findViewById(R.id.bannerParrent);

		Bitmap bitmap = null;
		String bannerName = editor.getBanner();
		// A banner bundled under assets/banners is tried first, using the 2x file when density is
		// at least 2. If it is missing or cannot be decoded, the editor's name and colour are
		// shown and the banner is downloaded instead.
		if (bannerName != null && bannerName.length() > 0) {
			InputStream istr = null;
			try {
				istr = getContext().getAssets().open("banners/" + (getScreenDensity() >= 2 ? editor.getBanner2x() : editor.getBanner()));
				bitmap = BitmapFactory.decodeStream(istr);

				try {
					istr.close();
				} catch (IOException e) {}
				istr = null;
			} catch (IOException e) {

			} catch (Throwable e) {
				// e.g. out of memory while decoding
				System.gc();
			} finally {
				// After a normal close istr is set to null, so this closes the stream only when an
				// exception left it open.
				if (istr != null) try { istr.close(); } catch (IOException ignored) {}
			}
		}

		if (bitmap != null) {
			bannerView.setImageBitmap(bitmap);
			bannerText.setText("");
			// The pixel at (1,1) colours the strip around the banner so it matches the image's
			// edge.
			bannerParrent.setBackgroundColor(bitmap.getPixel(1, 1));
		} else {
			bannerView.setImageBitmap(null);
			bannerText.setText(editor.getLocalName());
			bannerParrent.setBackgroundColor(editor.getParseColor());
			if (bannerName != null && bannerName.length() > 0) {
				// The threshold here is density > 1, unlike the >= 2 used for assets: at density
				// 1.5 the bundled banner is the 1x file but the downloaded one is 2x.
				getImageLoader(getContext()).DisplayImage(model.getBannerFolderURL(editor).concat(getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), bannerView, false, new ImageLoader.Completion() {

					@Override
					public void onComplete(Bitmap result) {
						// The download can finish after the fragment is detached, so the views are
						// touched only while it is added.
						if (result != null) {
							if(isAdded()) {
								bannerText.setText("");
								int pixel = result.getPixel(1, 1);
								bannerParrent.setBackgroundColor(pixel);
							}
						}
					}
				});
			}
		}
		bannerView.setContentDescription(editor.getLocalName());

		String catName = channel.getPrintableName();

		TextView catNameView = (TextView)rootView.findViewById(R.id.catName);
		catNameView.setText(catName);


		TextView left = (TextView)rootView.findViewById(R.id.leftButton);
		// The left button is hidden on the first page and the right one on the last: with nbPages
		// 5 and pageNum 4, 4 < 4 fails and the right button is hidden.
		if (pageNum > 0) {
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ChannelActivity)getActivity()).onClickLeftButton(v);
				}
			});
		} else {
			left.setVisibility(View.GONE);
		}

		TextView right = (TextView)rootView.findViewById(R.id.rightButton);
		if (pageNum < nbPages - 1) {
			right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ChannelActivity)getActivity()).onClickRightButton(v);
				}
			});
		} else {
			right.setVisibility(View.GONE);
		}

		// The values come from onSaveInstanceState; the index counts the header row, like
		// getFirstVisiblePosition does.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt(STATE_INDEX, 0);
			int top = savedInstanceState.getInt(STATE_TOP, 0);

			listView.setSelectionFromTop(index, top);
		}

		this.swipe_refresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);
		this.swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestPosts();
			}
		});

		// Measuring first makes the progress circle's diameter available before layout. The
		// spinner then starts one diameter above the top and ends centred in a 50dp band: at
		// density 2 with a diameter of 80, (100 - 80) / 2 = 10 px. If the diameter is still 0,
		// fixed dp offsets are used.
		this.swipe_refresh.measure(0, 0);

		if(this.swipe_refresh.getProgressCircleDiameter() > 0) {
			this.swipe_refresh.setProgressViewOffset(false, -this.swipe_refresh.getProgressCircleDiameter(), (int)((50.0 * getScreenDensity() - this.swipe_refresh.getProgressCircleDiameter()) / 2.0));
		} else {
			this.swipe_refresh.setProgressViewOffset(false, (int) -(40 * getScreenDensity()), (int) (5 * getScreenDensity()));
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Nettoyage total
		if (listView != null) {
			// Dropping the adapter releases its row views, and the null listView makes callbacks
			// that arrive later skip the list.
			listView.setAdapter((ExpandableListAdapter) null);
			listView = null;
		}

		super.onDestroyView();
	}

	/**
	 * On success the fetched list replaces posts, and noMorePosts is set from the reply. On
	 * failure the old list stays. In both cases the empty text is updated and the refresh spinner
	 * is stopped. The callback may arrive after the view is destroyed, hence the isAdded and null
	 * checks.
	 */
	private void requestPosts() {
		model.get_channel_posts_api(channel, new Model.ListPosts_Callback() {

			@Override
			public void onCompleted(boolean success, ArrayList<PressPost> result, boolean noMore) {
				if(isAdded()) {
					if (listView != null && emptyText != null) {
						if (success && result != null) {
							posts = result;
							noMorePosts = noMore;
							((ChannelPostAdapter) listView.getExpandableListAdapter()).swapPosts(posts);
						}

						emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
					}

					if (swipe_refresh != null) {
						swipe_refresh.setRefreshing(false);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// This runs on every start, so a channel that the model marks for reload is fetched again
		// when the user returns to it.
		if ((posts == null || posts.size() == 0) || (model.shouldReloadPostsOfChannel(channel))) {
			requestPosts();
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
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * setSelection alone can leave the first row partly scrolled; setSelectionFromTop(0, 0) puts
	 * it flush at the top.
	 */
	public void scrollTop() {
		if (listView != null) {
			listView.setSelection(0);
			listView.setSelectionFromTop(0, 0);
		}
	}

	@Override
	public void fragmentBecomeHidden() {
		// A page that goes out of view is reset to the top, so it starts there when it is shown
		// again.
		scrollTop();
	}

	@Override
	public void fragmentBecomeVisible() {

	}

	/**
	 * One loader is created lazily and shared by the banner and all post rows.
	 */
	private ImageLoader getImageLoader(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(context);
		}
		return imageLoader;
	}

	/**
	 * The country, editor and ident are enough for onCreate to look the channel up again. The
	 * scroll offset is the first child's top minus the list's top padding, so a partly scrolled
	 * row is restored exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (channel != null) {
			if (channel.getCountry() != null) {
				outState.putString(STATE_COUNTRY, channel.getCountry());
			}
			outState.putString(STATE_EDITOR, channel.getEditor());
			outState.putString(STATE_CHANNEL, channel.getIdent());
		}
		outState.putInt(STATE_POS, pageNum);
		outState.putInt(STATE_NB, nbPages);

		if (listView != null) {
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

			outState.putInt(STATE_INDEX, index);
			outState.putInt(STATE_TOP, top);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * One group with a zero-height placeholder row; its children are the posts, plus one trailing
	 * "more" row when more pages can be loaded.
	 */
	private class ChannelPostAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;
		private Context ctx;

		ArrayList<PressPost> listPosts;

		ProgressBar loading_progress;
		TextView more_button;

		public ChannelPostAdapter(Context pContext, ArrayList<PressPost> pListPosts) {
			ctx = pContext;
			listPosts = pListPosts;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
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
			View v = new FrameLayout(ctx);
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));

			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (listPosts != null) {
				count = listPosts.size();
			}
			// With 20 posts, rewards managed and noMorePosts false, there are 21 children and
			// child 20 is the "more" row. An empty list never gets that row.
			if(model.app.isManagingReward() && count > 0 && !noMorePosts) {
				count += 1;
			}
			return count;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			if (listPosts != null && childPosition < listPosts.size()) {
				return listPosts.get(childPosition);
			}

			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			// The "more" row has no post and reports id 0.
			if (listPosts != null && childPosition < listPosts.size()) {
				return listPosts.get(childPosition).getId();
			}

			return 0l;

		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getChildTypeCount() {
			// This must match the five values of getChildType, so that recycled convertViews are
			// only offered to rows of the same kind.
			return 5;
		}


		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// 0 means text only, 1 a large image (width of at least 240), 2 an image on the right
			// for Arabic channels, 3 an image on the left, and 4 the "more" row. This must match
			// the layout choice in getChildView.
			if (listPosts != null && childPosition < listPosts.size()) {
				PressPost post =  listPosts.get(childPosition);

				if (post.getImg() == null || post.getImg().length() == 0) {
					return 0;
				} else {
					if (post.getWidth() >= 240) {
						return 1;
					} else if ("ar".equals(channel.getLang())){
						return 2;
					} else {
						return 3;
					}
				}
			}

			return 4;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;

			// The "more" row is inflated fresh each time, and its button and spinner are kept in
			// adapter fields so loadMorePosts can switch between them. The row returns early and
			// so skips the padding step below.
			if(childPosition >= listPosts.size()) {
				view = inflater.inflate(R.layout.item_post_more, null);

				loading_progress = (ProgressBar) view.findViewById(R.id.loading_progress);
				loading_progress.setVisibility(View.GONE);

				more_button = (TextView) view.findViewById(R.id.more_button);
				more_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With a valid or disabled reward the page loads at once; otherwise the
						// reward screen opens and its result callback in onCreate loads the page.
						if(model.haveValidReward() || model.isRewardDisabled()) {
							loadMorePosts();
						} else {
							Intent intent = new Intent(getActivity(), RewardActivity.class);
							rewardActivityResultLauncher.launch(intent);
							getActivity().overridePendingTransition(R.anim.activity_fade_in, 0);
						}
					}
				});

				return view;
			} else {
				final PressPost post = (PressPost)getChild(groupPosition, childPosition);

				int layout = R.layout.item_post_text_only;
				if (post.getImg() == null || post.getImg().length() == 0) {

				} else {
					if (post.getWidth() >= 240) {
						layout = R.layout.item_post_image_large;
					} else if ("ar".equals(channel.getLang())){
						layout = R.layout.item_post_image_right;
					} else {
						layout = R.layout.item_post_image_left;
					}
				}


				// A recycled view is reused only when its holder was built for the same layout;
				// otherwise a new one is inflated.
				if (view != null) {
					ChildViewHolder holder = (ChildViewHolder)view.getTag();
					if (holder == null || holder.layoutId != layout) {
						view = null;
					}
				}

				ChildViewHolder holder;
				if (view == null) {
					view = inflater.inflate(layout, null);
					holder = new ChildViewHolder();
					holder.layoutId = layout;
					holder.postImage = (ImageView)view.findViewById(R.id.item_news_img);
					holder.postDate = (TextView)view.findViewById(R.id.item_news_date);
					holder.postTitle = (TextView)view.findViewById(R.id.item_news_title);
					holder.postPlay = (ImageView)view.findViewById(R.id.item_news_play);
					holder.postId = post.getId();
					view.setTag(holder);
				} else {
					holder = (ChildViewHolder)view.getTag();
				}

				// Rows are recycled across channels' views, so the gravity is set on every bind
				// rather than only at inflate time.
				if ("ar".equals(channel.getLang())) {
					holder.postDate.setGravity(Gravity.RIGHT);
					holder.postTitle.setGravity(Gravity.RIGHT);

				} else {
					holder.postDate.setGravity(Gravity.LEFT);
					holder.postTitle.setGravity(Gravity.LEFT);
				}

				holder.postDate.setText(model.getFormattedDate(post));
				holder.postTitle.setText(post.getTitle());



				if (holder.postImage != null) {
					// When the holder last showed another post, its bitmap is cleared so the old
					// image does not appear while the new one loads.
					if (post.getId() != holder.postId) {
						holder.postImage.setImageBitmap(null);
					}

					if (post.getImg() != null && post.getImg().length() > 0) {
						getImageLoader(ctx).DisplayImage(post.getImg(), holder.postImage, true, null);
					}
				}

				holder.postId = post.getId();

				if (holder.postPlay != null) {
					if (channel != null && channel.isVideo()) {
						holder.postPlay.setVisibility(View.VISIBLE);
						holder.postPlay.setImageResource(R.drawable.play);
						holder.postPlay.setAlpha(0.5f);
					} else {
						holder.postPlay.setVisibility(View.GONE);
						holder.postPlay.setImageBitmap(null);
					}
				}

				View clickableView = view.findViewById(R.id.item_news);

				clickableView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isAdded())
							return;

						Intent intent = new Intent(getActivity(), PostActivity.class);
						// The whole list goes through a file instead of the intent; PostActivity
						// gets the file name and the tapped position.
						model.saveSerializableToFile(listPosts, "listPostsChannelFragment");
						intent.putExtra("file", "listPostsChannelFragment");

						if (channel.getCountry() != null) {
							intent.putExtra("country", channel.getCountry());
						}
						intent.putExtra("editor", channel.getEditor());
						intent.putExtra("channel", channel.getIdent());
						intent.putExtra("pos", childPosition);
						intent.putExtra("more", false);

						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
					}
				});

				clickableView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The share chooser is started inside try, and a failure reports the long
						// click as not handled.
						if (!isAdded())
							return false;

						try {
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, post.getTitle());
							intent.putExtra(android.content.Intent.EXTRA_TEXT, post.getLink());
							getActivity().startActivity(Intent.createChooser(intent, getString(R.string.msg_partage)));
						} catch (Exception e) {
							return false;
						}
						return true;
					}
				});
			}

			// Only the last post gets 10dp of bottom padding; every other row has its padding
			// reset to 0 because rows are recycled.
			if (childPosition == listPosts.size() - 1) {
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int)(10 * getScreenDensity()));
			} else {
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Switches the adapter to a new list and redraws; the fragment's posts field is not
		 * changed here.
		 */
		public void swapPosts(ArrayList<PressPost> pListPosts) {
			listPosts = pListPosts;
			notifyDataSetChanged();
		}

		private class ChildViewHolder {
			int layoutId;
			ImageView postImage;
			TextView postDate;
			TextView postTitle;
			ImageView postPlay;
			int postId;
		}

		/**
		 * Loads a page of 20 posts after the id of the last one shown. A non-empty result is
		 * appended to a copy of the list, and noMorePosts is set from the reply. An empty result
		 * sets noMorePosts, which removes the "more" row. On failure the button comes back and an
		 * alert is shown.
		 */
		private void loadMorePosts() {
			if(isLoadingMorePosts) {
				return;
			}

			if(!isAdded()) {
				return;
			}

			// get last post id
			int post_id = 0;
			if(listPosts != null && listPosts.size() > 0) {
				post_id = listPosts.get(listPosts.size() - 1).getId();
			}

			if(more_button != null) more_button.setVisibility(View.INVISIBLE);
			if(loading_progress != null) loading_progress.setVisibility(View.VISIBLE);

			isLoadingMorePosts = true;
			model.get_more_channel_posts_api(channel, post_id, 20, new Model.ListPosts_Callback() {

				@Override
				public void onCompleted(boolean success, ArrayList<PressPost> result, boolean noMore) {
					// The flag is cleared before the isAdded check so that a reply arriving after
					// detach cannot block later loads.
					isLoadingMorePosts = false;
					if(isAdded()) {
						if(success) {
							if(result != null && result.size() > 0) {
								noMorePosts = noMore;

								ArrayList<PressPost> morePostsList = null;

								if(listPosts != null) {
									morePostsList = new ArrayList<PressPost>(listPosts);
								} else {
									morePostsList = new ArrayList<PressPost>();
								}

								morePostsList.addAll(result);

								swapPosts(morePostsList);
							} else {
								noMorePosts = true;

								notifyDataSetChanged();
							}
						} else {
							if(more_button != null) more_button.setVisibility(View.VISIBLE);
							if(loading_progress != null) loading_progress.setVisibility(View.GONE);

							dialogAlert(R.string.search_error_title, R.string.search_error_text);
						}
					}
				}
			});
		}
	}
}
