/*
 * Runs a two-mode search screen on one ExpandableListView: first it lists recent searches and
 * trending keywords, then, after a search, the matching posts. A typed query of at least three
 * characters, or a tapped history or keyword row, calls model.search_posts_api. On success the
 * keyword adapter is swapped for a PostListAdapter and postsVisible becomes true. When rewards are
 * managed, the post list ends with a "more" row that pages in further results through
 * search_more_posts_api, gated by RewardActivity. The activity saves the post list, search
 * parameters and scroll position so a recreated activity can restore the same list and keep
 * paging.
 */
package com.torlano.library.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.util.ArrayList;

public final class SearchActivity extends ActivityWithPostPager {
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; STATE_FILE holds the
	 * name of the file the post list was serialised to, not the posts themselves.
	 */
	private final static String STATE_POSTS_VISIBLE = "listview_posts_visible";
	private final static String STATE_FILE = "file";
	private final static String STATE_INDEX = "listview_index";
	private final static String STATE_TOP = "listview_top";
	private final static String STATE_TITLE = "listview_title";
	private final static String STATE_SEARCH = "last_search";
	private final static String STATE_KEYWORD = "last_search_keyword";
	private final static String STATE_NO_MORE = "no_more_posts";

	/**
	 * Stays null unless model.app.isManagingReward() was true in onCreate; the "more" row that
	 * launches it only exists under that same condition.
	 */
	private ActivityResultLauncher<Intent> rewardActivityResultLauncher;

	private ExpandableListView listView;
	private TextView emptyText;
	/**
	 * False while the history and keyword lists are shown, true once a search has filled the list
	 * with posts; the keyword broadcast receiver checks it so it never replaces a post list.
	 */
	private boolean postsVisible;
	private ArrayList<PressPost> posts;
	private TextView catName;
	private EditText searchText;
	/**
	 * Set while a search_more_posts_api call is in flight so repeated taps on the "more" row start
	 * only one request.
	 */
	private boolean isLoadingMorePosts = false;
	/**
	 * True once the server reports the end of the results; PostListAdapter.getChildrenCount then
	 * drops the extra "more" row.
	 */
	private boolean noMorePosts = false;
	private boolean haveLoadedMorePostsOnce = false;
	/**
	 * Query of the search on screen, kept so loadMorePosts can ask for the next page with the same
	 * text and keyword flag.
	 */
	private String lastSearchString;
	private boolean lastSearchIsKeyword;
	/**
	 * Lists given to KeywordListAdapter; set to null once posts replace them.
	 */
	private ArrayList<String> lastSearches;
	private ArrayList<String> lastKeywords;
	private BroadcastReceiver keywordsUpdatedReceiver;
	
	/****************************************************************************************
	 * 								INITIALISATIIONS
	 ****************************************************************************************/
	
	// crée l'activité. On propose dans cette fonction d'initialiser les éléments de
	// l'interface ainsi que toutes les variables membres de la classe dont on aura besoin
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Chooses the mode from the saved state, builds the shared header, wires the listeners,
		// installs the matching adapter and, for a fresh keyword view, focuses the search field.
		// Listeners are registered before any search can finish, because the search callbacks
		// change the adapter and these handlers.
		super.onCreate(savedInstanceState);
		// important si l'activité est réappelée alors que le programme a été tué
		if (!model.isLoaded()) {
			// A recreated activity may start before the model has reloaded its data; the model
			// getters below need loaded data.
			model.waitUntilLoaded();
		}
		// construit la vue depuis le fichier .xml
		setContentView(R.layout.activity_search);
		
		listView = (ExpandableListView)findViewById(R.id.list_view);
		emptyText = (TextView)findViewById(R.id.empty_text);

		postsVisible = false;
		if (savedInstanceState != null) {
			// The assignment inside the test restores postsVisible and checks it in one step.
			if ((postsVisible = savedInstanceState.getBoolean(STATE_POSTS_VISIBLE, false))) {
				// If the saved file can't be read, the screen falls back to the keyword lists
				// rather than showing a list with no posts.
				if ((posts = model.readPostListFromFile(savedInstanceState.getString(STATE_FILE))) == null) {
					postsVisible = false;
				}
				// Restored together with the posts so that paging after a rotation continues the
				// same query from the last shown post.
				lastSearchString = savedInstanceState.getString(STATE_SEARCH);
				lastSearchIsKeyword = savedInstanceState.getBoolean(STATE_KEYWORD);
				noMorePosts = savedInstanceState.getBoolean(STATE_NO_MORE);
			}
		}

		// The header holds the search field and the title text; passing false to addHeaderView
		// makes it non-selectable, so it is never reported as a list click.
		View header = getLayoutInflater().inflate(R.layout.header_search, null);
		searchText = header.findViewById(R.id.search_text);
		catName = header.findViewById(R.id.catName);
		listView.addHeaderView(header,null,false);
		if (!postsVisible) {
			// Only installed in keyword mode, where the adapter is a KeywordListAdapter, which the
			// cast below needs.
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {
					// getChild returns null for an out-of-range child, so such a tap is not
					// consumed.
					final String selected = (String) ((KeywordListAdapter) parent.getExpandableListAdapter()).getChild(groupPosition, childPosition);
					if (selected != null) {
						hideKeyboard();

						final ProgressDialog dialog = ProgressDialog.show(SearchActivity.this, "", getResources().getString(R.string.search_title), true);
						dialog.setCancelable(false);
						// Group 1 is the trending keywords and group 0 the search history, so only
						// keyword taps search by keyword.
						final boolean isKeyword = (groupPosition == 1);
						lastSearchString = selected;
						lastSearchIsKeyword = isKeyword;
						model.search_posts_api(selected, isKeyword, new Model.ListPosts_Callback() {
							@Override
							public void onCompleted(boolean success, ArrayList<PressPost> listPosts, boolean noMorePosts) {
								// The search is asynchronous; if the user has left the screen by
								// the time it answers, touching the views or dialog would act on a
								// dead activity.
								if (isFinishing() || isDestroyedCompat()) {
									return;
								}
								dismissDialogSafely(dialog);
								if (success && listPosts != null) {
									posts = listPosts;
									// The callback parameter has the same name as the field, so
									// the qualified form is needed to update the activity's flag.
									SearchActivity.this.noMorePosts = noMorePosts;
									listView.setAdapter(new PostListAdapter(SearchActivity.this, posts));
									listView.expandGroup(0);
									postsVisible = true;
									// Dropping the keyword lists marks the switch to post mode;
									// the receiver also checks postsVisible and stops rebuilding
									// the keyword adapter.
									lastSearches = null;
									lastKeywords = null;
									listView.setDividerHeight(0);
									// The empty-results text is shown only when the search
									// succeeded with zero posts.
									emptyText.setVisibility((listPosts != null && listPosts.size() > 0)?View.GONE:View.VISIBLE);
									catName.setText(getString(R.string.search_title) + " : \"" + selected + "\"");
									listView.setOnItemClickListener(null);
									searchText.setText("");
								} else {
									dialogAlert(getString(R.string.search_error_title), getString(R.string.search_error_text));
								}
							}
						});
						return true;
					}
					return false;
				}
			});
		}
		// Any drag on the list dismisses the soft keyboard so it doesn't cover the results.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					hideKeyboard();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Groups carry no expand arrow and re-expand as soon as they collapse, so a tap on a group
		// header can never hide its rows.
		listView.setGroupIndicator(null); 
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				listView.expandGroup(groupPosition);
			}
		});
		// Restored posts are shown directly; the title is set further down from the saved bundle.
		if (postsVisible) {
			listView.setAdapter(new PostListAdapter(this, posts));
			listView.expandGroup(0);
			listView.setDividerHeight(0);
			emptyText.setVisibility((posts != null && posts.size() > 0)?View.GONE:View.VISIBLE);
		} else {
			lastSearches = model.getLastSearches();
			lastKeywords = model.getLastKeywords();
			listView.setAdapter(new KeywordListAdapter(this, lastSearches, lastKeywords));
			// Both fixed groups are expanded; an empty group still gets a zero-height header from
			// the adapter.
			for(int group=0;group<listView.getExpandableListAdapter().getGroupCount();group++)
				listView.expandGroup(group);

			emptyText.setVisibility(View.GONE);
		}
		
		// The editor action listener returns true for every action, so the IME never falls back to
		// its default handling.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					final String searchString = searchText.getText().toString().trim();

					// The query is trimmed first: "  ab " counts as 2 characters and shows the
					// length error, while an empty field does nothing at all.
					if (searchString.length() >= 3) {
						hideKeyboard();

						final ProgressDialog dialog = ProgressDialog.show(SearchActivity.this, "", getResources().getString(R.string.search_title), true);
						dialog.setCancelable(false);
						lastSearchString = searchString;
						// Typed text always searches as free text, never as a keyword.
						lastSearchIsKeyword = false;
						model.search_posts_api(searchString, false, new Model.ListPosts_Callback() {
							@Override
							public void onCompleted(boolean success, ArrayList<PressPost> listPosts, boolean noMorePosts) {
								if (isFinishing() || isDestroyedCompat()) {
									return;
								}
								dismissDialogSafely(dialog);
								if (success && listPosts != null) {
									posts = listPosts;
									SearchActivity.this.noMorePosts = noMorePosts;
									listView.setAdapter(new PostListAdapter(SearchActivity.this, posts));
									listView.expandGroup(0);
									postsVisible = true;
									lastSearches = null;
									lastKeywords = null;
									listView.setDividerHeight(0);
									emptyText.setVisibility((listPosts != null && listPosts.size() > 0) ? View.GONE : View.VISIBLE);
									catName.setText(getString(R.string.search_title) + " : \"" + searchString + "\"");
									searchText.setText("");
									listView.setOnItemClickListener(null);
								} else {
									dialogAlert(getString(R.string.search_error_title), getString(R.string.search_error_text));
								}
							}
						});
					} else if (searchString.length() > 0) {
						dialogAlert(R.string.search_error_title, R.string.search_text_length_error_text);
					}
				}
				return true;
			}
		});

		// The keyboard is shown after a 500 ms delay, once the window can take input, and not at
		// all if the activity is already finishing.
		if (!postsVisible) {
			searchText.requestFocus();
			searchText.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!(isFinishing())) {
						showKeyboard();
					}
				}
			}, 500);
		}
		// Only a fresh keyword view listens for keyword updates; a restored post view never
		// registers and onDestroy's null check then skips unregistering.
		if (!postsVisible && keywordsUpdatedReceiver == null) {
			keywordsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, final Intent intent) {
					// onReceive may run off the list's thread, so the adapter is rebuilt inside
					// runOnUiThread and only while the keyword lists are still on screen.
					if ((intent.getAction().equals("keywords_updated")) && !(isFinishing() || isDestroyedCompat()) && !postsVisible) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lastSearches = model.getLastSearches();
								lastKeywords = model.getLastKeywords();
								listView.setAdapter(new KeywordListAdapter(SearchActivity.this, lastSearches, lastKeywords));
								for (int group = 0; group < listView.getExpandableListAdapter().getGroupCount(); group++)
									listView.expandGroup(group);
							}
						});
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("keywords_updated");
			// RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
			ContextCompat.registerReceiver(this, keywordsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// restore position
		if (savedInstanceState != null) {
			// After recreation the search field is made unfocusable so restoring the screen
			// doesn't pop the keyboard back up.
			clearFocus();
			// Index and top offset come from onSaveInstanceState; e.g. index 5 and top -43 scroll
			// row 5 up by 43 pixels, as before.
			listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX, 0), savedInstanceState.getInt(STATE_TOP, 0));
			catName.setText(savedInstanceState.getString(STATE_TITLE, getText(R.string.search_title).toString()));
		}

		// registerForActivityResult has to be called during creation, before the activity is
		// started, so the launcher is registered here rather than when the "more" row is tapped.
		if (model.app.isManagingReward()) {
			rewardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// Only RESULT_OK from RewardActivity loads the next page; any other result
					// leaves the "more" row as it was.
					if (result.getResultCode() == RESULT_OK) {
						Toast.makeText(SearchActivity.this, R.string.reward_toast, Toast.LENGTH_SHORT).show();
						Object adapter = listView.getExpandableListAdapter();
						if (adapter instanceof HeaderViewListAdapter) {
							adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
						}
						((PostListAdapter) adapter).loadMorePosts();
					}
				}
			});
		}
	}

	/**
	 * Makes the search field refuse focus until the user taps it; the click listener then restores
	 * focus and opens the keyboard.
	 */
	private void clearFocus() {
		searchText.clearFocus();
		searchText.setFocusableInTouchMode(false);
		searchText.setFocusable(false);
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setFocusableInTouchMode(true);
				searchText.setFocusable(true);
				searchText.requestFocus();
				showKeyboard(searchText);
			}
		});
	}

	// Si on utilise la classe Activity, il faut spécifier les méthodes a déclarer
	// onStart, onStop, onPause, onResume... normalement pas besoin d'y faire quoi que ce soit au début
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/****************************************************************************************
	 * 							GESTION DES EVENEMENTS DE L'UTILISATEUR
	 ****************************************************************************************/

	public void onClickClose(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Alternative : ne rien faire si l'on veut interdire le retour en arrière
		super.onBackPressed();
	}
	
	/**
	 * Besides closing, sets the exit animation, hides the keyboard and broadcasts
	 * "present_interstitial" to this app's own package only, through setPackage.
	 */
	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition takes effect when called right after finish().
		overridePendingTransition(0, R.anim.activity_top_right_close);
		hideKeyboard();
		Intent i = new Intent();
		i.setAction("present_interstitial");
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}

	
	/****************************************************************************************
	 * 									DESTRUCTION DE L'ACTIVITE
	 ****************************************************************************************/
	
	@Override
	protected void onDestroy() {
		// The adapter is detached before the reference is dropped so the list view no longer holds
		// the adapters and their image loader.
		if (listView != null) {
			listView.setAdapter((ExpandableListAdapter)null);
			listView = null;
		}
		// The field is non-null only when onCreate registered the receiver, which prevents
		// unregistering a receiver that was never registered.
		if (keywordsUpdatedReceiver != null) {
			unregisterReceiver(keywordsUpdatedReceiver);
			keywordsUpdatedReceiver = null;
		}
		super.onDestroy();
	}
	
	/****************************************************************************************
	 * 								AUTRES
	 ****************************************************************************************/
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// In post mode the posts go to a file and only the file name goes into the bundle; in
		// keyword mode STATE_FILE is null and onCreate reloads the lists from the model.
		savedInstanceState.putBoolean(STATE_POSTS_VISIBLE, postsVisible);
		// Sauvegarde dans un fichier les posts récupérées dans cette activité.
		// L'activité PostActivity va servir d'autres posts, mais de la même manière en passant
		// par un fichier
		if (postsVisible) {
			// The list is saved under a fixed name, so each save replaces the previous one.
			model.saveSerializableToFile(posts, "listPosts.SearchActivity");
			savedInstanceState.putString(STATE_FILE, "listPosts.SearchActivity");
			savedInstanceState.putString(STATE_SEARCH, lastSearchString);
			savedInstanceState.putBoolean(STATE_KEYWORD, lastSearchIsKeyword);
			savedInstanceState.putBoolean(STATE_NO_MORE, noMorePosts);
		} else {
			savedInstanceState.putString(STATE_FILE, null);
		}
		// Sauvegarde la position actuelle du listview
		if (listView != null) {
			// The first visible row and its offset from the top padding are kept; e.g. a child top
			// of -35 with padding 8 saves top = -43.
			int index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
			savedInstanceState.putInt(STATE_INDEX, index);
			savedInstanceState.putInt(STATE_TOP, top);
		}
		if (catName != null) {
			savedInstanceState.putString(STATE_TITLE, catName.getText().toString());
		}
		// The title is saved as displayed text, which holds the query, e.g. the search title
		// followed by : "climate".
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows exactly two groups, 0 the search history and 1 the trending keywords, over the lists
	 * passed in; either list may be null and is then treated as empty.
	 */
	private class KeywordListAdapter extends BaseExpandableListAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<String> searches;
		private ArrayList<String> keywords;

		public KeywordListAdapter(Context context, ArrayList<String> searches, ArrayList<String> keywords) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.searches = searches;
			this.keywords = keywords;
		}

		class ViewHolder {
			TextView textView;
		}

		@Override
		public Object getGroup(final int groupPosition) {
			// Positions other than 0 and 1 return null; getGroupCount keeps them from being asked
			// for.
			if (groupPosition == 0)
				return searches;
			if (groupPosition == 1)
				return keywords;

			return null;
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			// A null list counts as zero children, so a model that has no history yet still gives
			// a valid, empty group.
			if (groupPosition == 0)
				return (searches != null ? searches.size() : 0);
			else if (groupPosition == 1)
				return (keywords != null ? keywords.size() : 0);
			else
				return 0;
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			// Bounds are checked so a stale position after a clear returns null instead of
			// throwing; the click handler and getChildView both cope with null.
			if ((groupPosition == 0) && (searches != null) && (childPosition < searches.size())) {
				return searches.get(childPosition);
			}
			if ((groupPosition == 1) && (keywords != null) && (childPosition < keywords.size())) {
				return keywords.get(childPosition);
			}

			return null;
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
			// A group header with a title is inflated only when its list has entries; history gets
			// a clear button, while trends hide it.
			if ((groupPosition == 0) && (searches != null) && (searches.size() > 0)) {
				final View view = inflater.inflate(R.layout.item_keyword_group, parent, false);
				final TextView groupTitle = (TextView) view.findViewById(R.id.keyword_text);
				groupTitle.setText(R.string.search_history);
				final ImageView clearButton = (ImageView) view.findViewById(R.id.clear_button);
				// Clearing empties the model's history and puts a fresh empty list in place of the
				// adapter's own, then redraws; the history header turns into the zero-height view.
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						model.clearLastSearches();
						searches = new ArrayList<String>();
						notifyDataSetChanged();
					}
				});
				return view;
			} else if ((groupPosition == 1) && (keywords != null) && (keywords.size() > 0)) {
				final View view = inflater.inflate(R.layout.item_keyword_group, parent, false);
				final TextView groupTitle = (TextView) view.findViewById(R.id.keyword_text);
				groupTitle.setText(R.string.search_trends);
				final ImageView clearButton = (ImageView) view.findViewById(R.id.clear_button);
				clearButton.setVisibility(View.GONE);
				return view;
			} else if ((groupPosition == 0) || (groupPosition == 1)) {
				// groupe vide : vue de hauteur nulle
				final FrameLayout view = new FrameLayout(context);
				final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						0);
				view.setLayoutParams(params);
				return view;
			}
			// Unreachable while getGroupCount returns 2.
			return null;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
			final ViewHolder holder;
			// Standard holder recycling: the text view is looked up once per inflated row and
			// reused through the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_keyword, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.keyword_text);
				// For right-to-left layouts the gravity from the layout file is left unchanged.
				if (!isRTL) {
					holder.textView.setGravity(Gravity.LEFT);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null child, e.g. after the history was cleared under a visible row, is drawn as
			// "???".
			final String keyword = (String) getChild(groupPosition, childPosition);
			if (keyword != null) {
				holder.textView.setText(keyword);
			} else {
				holder.textView.setText("???");
			}
			return convertView;
		}

	}

	/**
	 * Shows search results as a single always-expanded group whose header is zero-height, so the
	 * posts look like a plain list. Each post row picks one of four layouts from its image, width
	 * and channel language; an extra trailing row loads more results.
	 */
	private class PostListAdapter extends BaseExpandableListAdapter {
		
		// contexte courant (c'est une activité ici)
		private Context context;
		// Outil permettant de convertir un layout .xml en vue
		private LayoutInflater inflater;
		// Outil qui va permettre de gérer les images venant du web
		private final ImageLoader imageLoader;
		/**
		 * These hold the views of the most recently inflated "more" row so loadMorePosts can swap
		 * the button for the spinner.
		 */
		ProgressBar loading_progress;
		TextView more_button;
	
		/**
		 * Replaced wholesale by swapPosts when a page is appended; it is never mutated in place.
		 */
		private ArrayList<PressPost> listPosts;
		
		/****************************************************************************************
		 * 								INITIALISATIIONS
		 ****************************************************************************************/
		
		// crée l'adaptateur pour les posts
		public PostListAdapter(Context context, ArrayList<PressPost> posts) {
			super();
			// Stocke le contexte dans une variable membre de cette classe
			this.context = context;
			// obtient le layoutInflater depuis le contexte
			this.inflater = LayoutInflater.from(context);
			// crée l'objet qui gère les images
			this.imageLoader = new ImageLoader(context);
			

			this.listPosts = posts;
		}
		
		
		/**
		 * layoutId lets getChildView reject a recycled view inflated for another layout; postId
		 * tells whether the recycled image view still shows this post's picture.
		 */
		class ViewHolder {
			int layoutId;
			TextView postDate;
			TextView postTitle;
			ImageView postImage;
			TextView postEditor;
			ImageView postPlay;
			int postId;
		}

		public Object getGroup(int groupPosition) {
			// retourne la liste complète des posts (groupe unique)
			return listPosts;
		}

		public int getGroupCount() {
			return 1;
		}

		public long getGroupId(int groupPosition) {
			return 1;
		}

		public boolean hasStableIds() {
			return true;
		}


		/**
		 * The single group header is an empty view of zero height, so nothing shows above the
		 * posts.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final FrameLayout view = new FrameLayout(context);
			final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0);
			view.setLayoutParams(params);
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// With rewards managed, posts present and more available, one row is added: 20 posts
			// give 21 children, and child 20 is the "more" row.
			int count = listPosts!=null?listPosts.size():0;
			if (model.app.isManagingReward() && count > 0 && !noMorePosts) {
				count +=1;
			}
			return count;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Type 4 is the "more" row. Otherwise: 0 for no image, 1 for an image at least 240
			// wide, 2 for a narrower image in an "ar" channel, 3 for any other narrow image,
			// matching the layout choice in getChildView so recycled views match their type.
			int type = 4;
			if ((listPosts!=null) && (childPosition < listPosts.size()) ) {
				PressPost post = listPosts.get(childPosition);
				PressChannel channel = model.getChannelFromPost(post);

				if ((post.getImg() == null) || (post.getImg().length() == 0)) type = 0;
				else {
					if (post.getWidth()>=240) type = 1;
					else if (channel != null && "ar".equals(channel.getLang())) type = 2;
					else type = 3;
				}
			}
			return type;
		}

		@Override
		public int getChildTypeCount() {
			// Five types: the four post layouts plus the "more" row.
			return 5;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The "more" row has no backing post and returns null here.
			if ((listPosts!=null) && (childPosition < listPosts.size()) ) return listPosts.get(childPosition);
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Post ids serve as row ids; the "more" row gets 0.
			if ((listPosts!=null) && (childPosition < listPosts.size()) ) return listPosts.get(childPosition).getId();
			return 0;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows handle their own taps through listeners on the item view, so the list itself
			// never selects a child.
			return false;
		}
		
		
		/****************************************************************************************
		 * 								EVENEMENTS UTILISATEUR
		 ****************************************************************************************/
		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {

			// A position past the last post can only be the extra row counted by getChildrenCount;
			// it is inflated fresh every time and its views replace the fields read by
			// loadMorePosts.
			if (childPosition >= listPosts.size()) {
				convertView = inflater.inflate(R.layout.item_post_more, null);
				loading_progress = convertView.findViewById(R.id.loading_progress);
				loading_progress.setVisibility(View.GONE);
				more_button = convertView.findViewById(R.id.more_button);
				more_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Paging goes ahead at once with a valid reward or when rewards are
						// disabled; otherwise RewardActivity opens and the launcher's callback in
						// onCreate loads the page on success.
						if (model.haveValidReward() || model.isRewardDisabled()) {
							loadMorePosts();
						} else {
							Intent intent = new Intent(context, RewardActivity.class);
							rewardActivityResultLauncher.launch(intent);
							overridePendingTransition(R.anim.activity_fade_in, 0);
						}
					}
				});
				return convertView;
			}

			final PressPost currentPost = listPosts.get(childPosition);
			final PressChannel channel = model.getConfig().getChannelWithNum(currentPost.getChannelId());
			final PressEditor channelEditor = model.getEditorOfChannel(channel);
			// Channel lookup may fail; a null channel counts as non-Arabic, no editor name and no
			// play icon.
			final boolean isArabic = channel != null && "ar".equals(channel.getLang());

			final ViewHolder holder;
			// si convertView est nul, alors il s'agit de la première fois qu'on affiche
			// ce channel. On utilise donc le layout de l'item
			int layout = R.layout.item_post_editor_text_only;
			// Text-only by default; with an image, a width of 240 or more takes the large layout,
			// otherwise the image sits on the right for Arabic channels and on the left for the
			// rest.
			if ((currentPost.getImg() != null) && (currentPost.getImg().length() > 0)) {
				if (currentPost.getWidth()>=240) {
					layout = R.layout.item_post_editor_image_large;
				} else if (isArabic) {
					layout = R.layout.item_post_editor_image_right;
				} else {
					layout = R.layout.item_post_editor_image_left;
				}
			}
			// A recycled view built for a different layout is discarded and a new one inflated,
			// since its holder's views wouldn't match.
			if (convertView != null) {
				final ViewHolder tag = (ViewHolder) convertView.getTag();
				if ((tag == null) || (tag.layoutId != layout)) convertView = null;
			}
			if (convertView == null) {
				convertView = inflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.layoutId = layout;
				holder.postImage = (ImageView) convertView.findViewById(R.id.item_news_img);
				holder.postDate = (TextView) convertView.findViewById(R.id.item_news_date);
				holder.postTitle = (TextView) convertView.findViewById(R.id.item_news_title);
				holder.postEditor = (TextView) convertView.findViewById(R.id.item_news_editor);
				holder.postPlay = (ImageView) convertView.findViewById(R.id.item_news_play);
				holder.postId = currentPost.getId();
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Arabic posts align date and title to the right and the editor to the left; gravity
			// is always set both ways because views are recycled across languages.
			if (isArabic) {
				holder.postDate.setGravity(Gravity.RIGHT);
				holder.postTitle.setGravity(Gravity.RIGHT);
				holder.postEditor.setGravity(Gravity.LEFT);
			} else {
				holder.postDate.setGravity(Gravity.LEFT);
				holder.postTitle.setGravity(Gravity.LEFT);
				holder.postEditor.setGravity(Gravity.RIGHT);
			}

			// On indique à cette textView la date de publication de la posts avec la fonction
			// getFormattedDate
			holder.postDate.setText(model.getFormattedDate(currentPost));

			// On indique à la textView le nom de l'item
			holder.postTitle.setText(currentPost.getTitle());

			// Pour les mêmes raisons exactement (recyclage de view dans la liste) nous allons indiquer
			// l'image de l'item.
			if (holder.postImage != null) {
				// Tout d'abord nous vérifions en premier lieu si l'image correspond a celle actuellement chargée.
				// Si ce n'est pas le cas, on met immédiatement un bitmap à null.
				if (currentPost.getId() != holder.postId) holder.postImage.setImageBitmap(null);
				if ((currentPost.getImg() != null) && (currentPost.getImg().length() > 0)) {
					// On indique a imageLoader de charger l'image depuis son url vers l'imageView.
					imageLoader.DisplayImage(currentPost.getImg(), holder.postImage, true, null);
				}
			}
			// Recorded after the image check so the next reuse of this view can tell whether the
			// post changed.
			holder.postId = currentPost.getId();

			holder.postEditor.setText(channelEditor != null ? channelEditor.getLocalName() : "");

			// Only the layouts with a play icon have one; for non-video channels it is hidden and
			// its image cleared.
			if (holder.postPlay != null) {
				if ((channel != null) && channel.isVideo()) {
					holder.postPlay.setVisibility(View.VISIBLE);
					holder.postPlay.setImageResource(R.drawable.play);
					holder.postPlay.setAlpha(0.5f);
				} else {
					holder.postPlay.setVisibility(View.GONE);
					holder.postPlay.setImageBitmap(null);
				}
			}

			// On veut ajouter un action listener sur les différents éléments du layout.
			// Par simplicité et puisque cela en vaut la peine dans ce cas, je vais en fait
			// ajouter le listener sur toute la vue via le bloc. Cela m'évitera d'avoir à
			// ajouter un listener à chaque bouton.
			final View itemView = convertView.findViewById(R.id.item_news);
			// Tapping a post opens PostActivity at this position; the whole list is passed through
			// a file rather than in the intent.
			itemView.setOnClickListener(new View.OnClickListener() {
				// la fonction appelée quand l'utilisateur clique sur l'élément.
				// la View v contient l'élément pointé par l'utilisateur.
				public void onClick(View v) {

					// On démarre l'activité de cette postes. On crée un intent
					final Intent intent = new Intent(context, PostActivity.class);


					// This file name differs from the one onSaveInstanceState uses, so opening a
					// post and saving state don't overwrite each other.
					model.saveSerializableToFile(listPosts, "listPostsSearchActivity");
					intent.putExtra("file", "listPostsSearchActivity");
					intent.putExtra("pos", childPosition);
					// The "more" flag tells PostActivity that further posts can be fetched.
					intent.putExtra("more", true);

					// Démarre l'activité PostActivity
					startActivity(intent);
					overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
				}
			});
			// A long press shares the post's title as subject and its link as text through the
			// system chooser; if that fails, the long press is not consumed.
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					try {
						final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentPost.getTitle());
						intent.putExtra(android.content.Intent.EXTRA_TEXT, currentPost.getLink());
						startActivity(Intent.createChooser(intent, getString(R.string.msg_partage)));
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});

			// Only the last post gets extra bottom padding: at a density of 2.0 that is 20 pixels.
			// Other rows are reset to 0 because recycled views keep padding from their last use.
			if (childPosition == (listPosts.size()-1)) {
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), (int)(10 * getScreenDensity()));
			} else {
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
			}

			return convertView;
		}
		
		/**
		 * Replaces the list instead of editing it, so the list already saved for PostActivity or
		 * state is not changed.
		 */
		public void swapPosts(ArrayList<PressPost> newPosts) {
			this.listPosts = newPosts;
			notifyDataSetChanged();
		}

		private void loadMorePosts() {

			// Returns at once while a request is running, so only one page is fetched at a time.
			if (isLoadingMorePosts) return;

			// The next page starts after the id of the last post shown; e.g. a last post with id
			// 4521 sends 4521 with a page size of 20. An empty list sends 0.
			int lastId = 0;
			if ((listPosts != null) && (listPosts.size()>0)) {
				lastId = listPosts.get(listPosts.size() - 1).getId();
			}

			// The "more" button is made invisible rather than gone, which keeps the row's height
			// while the spinner shows.
			if (more_button != null) more_button.setVisibility(View.INVISIBLE);
			if (loading_progress != null) loading_progress.setVisibility(View.VISIBLE);
			isLoadingMorePosts = true;
			model.search_more_posts_api(lastSearchString, lastSearchIsKeyword, lastId, 20, new Model.ListPosts_Callback() {
				@Override
				public void onCompleted(boolean success, ArrayList<PressPost> listPosts, boolean noMorePosts) {
					// Cleared before the finishing check so the guard never stays stuck on.
					isLoadingMorePosts = false;
					if (isFinishing() || isDestroyedCompat()) {
						return;
					}
					if (success) {
						if ((listPosts != null) && (listPosts.size()>0)) {
							// A non-empty page is appended to a copy of the current list; the new
							// list also becomes the activity's posts, so a later save keeps the
							// appended results.
							SearchActivity.this.noMorePosts = noMorePosts;
							ArrayList<PressPost> list;
							if (PostListAdapter.this.listPosts != null) {
								list = new ArrayList<>(PostListAdapter.this.listPosts);
							} else {
								list = new ArrayList<>();
							}
							list.addAll(listPosts);
							// The activity's list is what onSaveInstanceState writes.
							posts = list;
							swapPosts(list);
						} else {
							// An empty successful page ends paging: the redraw drops the "more"
							// row through getChildrenCount.
							SearchActivity.this.noMorePosts = true;
							notifyDataSetChanged();
						}
					} else {
						// On failure the button comes back and the spinner hides, so the user can
						// try again after the alert.
						if (more_button != null) more_button.setVisibility(View.VISIBLE);
						if (loading_progress != null) loading_progress.setVisibility(View.GONE);
						dialogAlert(R.string.search_error_title, R.string.search_error_text);
					}
				}
			});
		}
	}

}
