/*
 * Tablet search screen that shows the search history and trending keywords as tappable chips, then
 * replaces them with the results laid out as a masonry grid of fixed-width columns inside a scroll
 * view. A search starts from the keyboard's search action or from a tapped chip; both call the
 * model's search API and, on success, swap the chip views for post blocs and switch `postsVisible`
 * to true. Each bloc is placed with RelativeLayout rules under the last view of the shortest
 * column and beside the neighbouring column. An ad slot and a reward-gated "load more" bloc are
 * inserted into the grid, and images load lazily as they scroll into view. On recreation the post
 * list comes back from a file, and the query, paging flag, scroll offset and title come back from
 * the bundle.
 */
package com.torlano.library.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.util.ArrayList;

/**
 * Relies on inherited members used here without declaration, such as `model`, `isRTL`,
 * `presentPostPager`, `dialogAlert`, `hideKeyboard`, `showKeyboard` and the screen-metric helpers.
 * It keeps its own grid state in the fields below.
 */
public final class SearchActivityTablet extends ActivityWithPostPager {

    /**
     * Bundle keys for recreation. STATE_FILE holds only the name of the file the post list was
     * serialized to, not the posts themselves.
     */
    private final static String STATE_LAST_SCROLL_Y = "SearchActivityTablet.lastScrollY";
    private final static String STATE_TITLE = "SearchActivityTablet.title";
    private final static String STATE_POSTS_VISIBLE = "SearchActivityTablet.posts_visible";
    private final static String STATE_FILE = "SearchActivityTablet.file";
    private final static String STATE_SEARCH = "SearchActivityTablet.lastSearch";
    private final static String STATE_KEYWORD = "SearchActivityTablet.lastSearchIsKeyword";
    private final static String STATE_NO_MORE = "SearchActivityTablet.noMorePosts";

    /**
     * Ids handed to dynamic views. Post blocs get BASE_ID + index and keyword chips get BASE_ID +
     * a running counter, so both series start at 1000. They never share a parent at the same time,
     * because the chips are cleared before posts are added. PUB_ID is 2001 and MORE_ID is 2002, so
     * post ids stay apart from them only while there are at most 1001 posts.
     */
    private final static int BASE_ID = 1000;
    private final static int PUB_ID = BASE_ID + 1001;
    private final static int MORE_ID = BASE_ID + 1002;

	/**
	 * `blocs` holds every view this screen added to `content` in post mode, in insertion order,
	 * including the ad and "load more" blocs. `images` holds the image views waiting for lazy
	 * loading. Both are null whenever no post grid is built.
	 */
	private ArrayList<RelativeLayout> blocs;
	private ArrayList<ImageView> images;
    /**
     * Column count of the grid currently on screen, reset to 0 by removeBlocs. updateBlocs
     * compares against it to skip an unchanged layout, and onConfigurationChanged uses it to
     * rescale the scroll offset.
     */
    private int lastNbCol = 0;
	private ImageLoader imageLoader;
	/**
	 * The single ad view shown in the PUB_ID bloc. It is created lazily when the first ad slot is
	 * placed and destroyed by removeBlocs and onDestroy.
	 */
	private AdView adViewBloc=null;

    private TextView catName;
	private ScrollView scroll;
	/**
	 * Scroll offset at the last image refresh. It is also what gets saved and restored across
	 * recreation.
	 */
	private int lastScrollY;
    private RelativeLayout content;
    private EditText searchText;

    /**
     * Texts for the two chip sections: user search history and trending keywords from the model.
     */
    private ArrayList<String> lastSearches;
    private ArrayList<String> lastKeywords;

	/**
	 * One listener pair shared by all post blocs. They find the post through the BlocInfo tag of
	 * the clicked view.
	 */
	private OnClickListener blocOnClickListenener;
    private OnLongClickListener blocOnLongClickListenener;

    /**
     * True when `content` holds post blocs, false when it holds keyword chips. It decides which
     * layout is rebuilt on rotation and whether the keyword receiver reacts.
     */
    private boolean postsVisible = false;

	private ArrayList<PressPost> posts;

	/**
	 * Point into the most recently built "load more" bloc. They are reassigned each time
	 * addPostBlocs adds one, and stay null if none was ever built.
	 */
	private ProgressBar loading_progress;
	private TextView more_button;
	private TextView emptyText;
	/**
	 * Registered only when the app manages rewards. The "load more" click handler launches it only
	 * in that mode, because the bloc is only built then.
	 */
	private ActivityResultLauncher<Intent> rewardActivityResultLauncher;

	/**
	 * `isLoadingMorePosts` blocks a second paging request while one is pending. `noMorePosts`
	 * suppresses the "load more" bloc once the server reports the end or returns an empty page.
	 */
	private boolean isLoadingMorePosts = false;
	private boolean noMorePosts = false;
	private boolean haveLoadedMorePostsOnce = false;

    /**
     * The query reused by loadMorePosts for paging. The flag is true for trending keyword chips
     * and false for typed text and history chips.
     */
    private String lastSearchString;
    private boolean lastSearchIsKeyword;

    /**
     * Created and registered only if the screen opened in keyword mode, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver keywordsUpdatedReceiver;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Everything below reads from the model (history, keywords, channel config), so the load
    	// wait comes first, before the layout is inflated.
    	super.onCreate(savedInstanceState);

		// Wait Until the Model is loaded
		if (model.isLoaded() == false) {
			model.waitUntilLoaded();
		}

        setContentView(R.layout.activity_search_tablet);

        // views
        scroll = findViewById(R.id.main_scroll);
        content = findViewById(R.id.news_content);
        searchText = findViewById(R.id.search_text);
        catName = findViewById(R.id.catName);
		emptyText = findViewById(R.id.empty_text);

		// restore saved posts state
		if (savedInstanceState != null) {
			// Posts come back from the file named in the bundle. If that read yields null the
			// screen falls back to keyword mode, and the query and paging state are left unset.
			postsVisible = savedInstanceState.getBoolean(STATE_POSTS_VISIBLE, false);
			if (postsVisible) {
				// reload saved posts
				posts = model.readPostListFromFile(savedInstanceState.getString(STATE_FILE));
				if (posts == null) {
					postsVisible = false;
				}
				lastSearchString = savedInstanceState.getString(STATE_SEARCH);
				lastSearchIsKeyword = savedInstanceState.getBoolean(STATE_KEYWORD);
				noMorePosts = savedInstanceState.getBoolean(STATE_NO_MORE);
			}
			if (postsVisible == true) {
				// Keeps the restored search field from taking focus and raising the keyboard over
				// restored results. A tap on the field re-enables it.
				clearFocus();
			}
		}

        // From here on `posts` is non-null, so addPostBlocs and the click listener can index into
        // it without checks.
        if (posts ==null){
            posts=new ArrayList<PressPost>();
        }

        //Get Search Data
        lastSearches = model.getLastSearches();
        lastKeywords = model.getLastKeywords();

        // on prepare le code de réception des actions sur les blocs d'articles
        blocOnClickListenener = new OnClickListener() {

            public void onClick(View view) {
			    // Only post blocs carry this listener, and only their BlocInfo has a post. The
			    // null checks also cover a view without a tag. The pager receives the whole
			    // current list and starts at the tapped index.
			    BlocInfo info = (BlocInfo)view.getTag();
			    if (info != null && info.post != null) {
                    hideKeyboard();
                    presentPostPager(posts, null, info.position, true, false);
                }
            }
        };

        blocOnLongClickListenener = new OnLongClickListener() {

            public boolean onLongClick(View view) {
                // A long press shares the post and consumes the event. If there is no post, or
                // sharing throws, it returns false so the press is not consumed.
                try {
                    BlocInfo info = (BlocInfo) view.getTag();
                    if (info != null && info.post != null) {
                        //On Long Click : Share the Post
                        sharePost(info.post);

                        return true;
                    }
                } catch (Exception e) {}

                return false;
            }
        };


        // on ajoute les blocs
        if (postsVisible) {
			// posts blocs
			addPostBlocs();
			// The empty-result text appears only when a restored search had zero posts. It stays
			// hidden in keyword mode.
			emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
        } else {
			// Keyword Blocs
			addKeywordBlocs();
			emptyText.setVisibility(View.GONE);
		}

        // ajout des listeners
	    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action starts a query, but every editor action returns true, so
                // no other action is passed on to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString=searchText.getText().toString();
                    // Queries need at least three characters. For example, "ab" shows the length
                    // error, while an empty field does nothing at all.
                    if (searchString.length() >= 3) {
                        //ENTER was pressed Call the Search API
                        hideKeyboard();

                        //Display progress Dialog
                        final ProgressDialog dialog = ProgressDialog.show(SearchActivityTablet.this, "", getResources().getString(R.string.search_title), true);
                        dialog.setCancelable(false);

                        // Stored before the request so that a later loadMorePosts pages the same
                        // query. Typed text is never treated as a keyword.
                        lastSearchString=searchString;
                        lastSearchIsKeyword=false;

                        model.search_posts_api(searchString, false, new Model.ListPosts_Callback() {
                            @Override
                            public void onCompleted(boolean success, ArrayList<PressPost> posts_, boolean noMorePosts_) {
                                // The callback can arrive after the activity is finishing. It then
                                // returns before touching any view, including the progress dialog.
                                if (isFinishing() || isDestroyedCompat()) return;

                                dismissDialogSafely(dialog);
                                if (success == true && posts_ != null){
				                    //success
				                    //get result posts
                                    posts = posts_;
				                    noMorePosts = noMorePosts_;

                                    //remove Keyword bloc, add post blocs
                                    if (!postsVisible) removeKeywordBlocs();
                                    removeBlocs();
				                    addPostBlocs();
                                    postsVisible=true;

                                    emptyText.setVisibility(posts_ != null && posts_.size() > 0 ? View.GONE : View.VISIBLE);

                                    // The title shows the query in quotes, and the field is
                                    // emptied for the next search.
                                    catName.setText(getString(R.string.search_title) + " : \""+searchString+"\"");
                                    searchText.setText("");

                                    // Images are requested after a 100 ms delay so the freshly
                                    // added blocs have been laid out and have real positions.
                                    updateBlocImagesAsync();
                                }
                                else {
                                    dialogAlert(getString(R.string.search_error_title),getString(R.string.search_error_text));
                                }
                            }
                        });
                    }
                    else if (searchString.length() > 0) {
                        dialogAlert(R.string.search_error_title, R.string.search_text_length_error_text);
                    }
                }
                return true;
            }
        });


        //on recupere les donnees sauvegardees
 		if (savedInstanceState != null) {
 			// Restores the scroll offset and title. The title falls back to the plain search title
 			// when none was saved.
 			lastScrollY = savedInstanceState.getInt(STATE_LAST_SCROLL_Y, 0);
            catName.setText(savedInstanceState.getString(STATE_TITLE, getText(R.string.search_title).toString()));
            //add images
            updateBlocImagesAsync();
		}


        // garder les images à jour lorsque l'on scroll
		if (lastScrollY > 0) {
			// Only a restored non-zero offset triggers this. The keyboard is kept down so that it
			// does not cover the restored position.
			clearFocus();
			scroll.scrollTo(0, lastScrollY);
		}
		// Images refresh, and the keyboard closes, only after the scroll moves more than 20 dp
		// from the last refresh point. At density 2.0 that means more than 40 px, and
		// `lastScrollY` is updated only when the threshold is crossed.
		final float density = getScreenDensity();
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
	        public void onScrollChanged() {
	        	int scrollY = scroll.getScrollY();
	            if (Math.abs(scrollY - lastScrollY) > (int)(20 * density)) {
	        		// on met à jour les images
	        		updateBlocImages();
	        		// on ferme le clavier
	        		hideKeyboard();
	        		// on note la dernière position
	        		lastScrollY = scrollY;
	            }
	        }
	    });

        // listen de mis à jour de la liste des keywords
		if (!postsVisible && keywordsUpdatedReceiver == null) {
			// Rebuilds the chips when the app broadcasts "keywords_updated", but only while chips
			// are still shown. Once results are visible the broadcast is ignored.
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
			keywordsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("keywords_updated".equals(intent.getAction())) {
						if (isFinishing() || isDestroyedCompat()) return;
						if (postsVisible) return;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reloads both lists from the model before redrawing, because the
								// chips are built entirely from these fields.
								lastSearches = model.getLastSearches();
								lastKeywords = model.getLastKeywords();
								removeKeywordBlocs();
								addKeywordBlocs();
							}
						});
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("keywords_updated");
			ContextCompat.registerReceiver(this, keywordsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// gestion des récompenses "Voir une pub pour charger plus d'articles"
        if (model.app.isManagingReward()) {
            // Launcher pour l'écran de récompenses
            rewardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Toast.makeText(SearchActivityTablet.this, R.string.reward_toast, Toast.LENGTH_SHORT).show();
                        loadMorePosts();
                    }
                }
            });
        }

    }

	/**
	 * Makes the field unfocusable so it cannot grab focus on its own. The click listener then
	 * restores focusability, takes focus and opens the keyboard. The listener stays attached after
	 * use.
	 */
	private void clearFocus() {
		searchText.clearFocus();
		searchText.setFocusableInTouchMode(false);
		searchText.setFocusable(false);
		searchText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setFocusableInTouchMode(true);
		        searchText.setFocusable(true);
		        searchText.requestFocus();
		        showKeyboard(searchText);
			}
		});
	}


    @Override
    protected void onStart()
    {
    	super.onStart();
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    }

    @Override
    protected void onPause()
    {
 		// The ad view follows the activity lifecycle, pausing before the superclass call and
 		// resuming after it.
 		if (adViewBloc != null) {
			adViewBloc.pause();
		}
   	    super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();

 		if (adViewBloc != null) {
  			adViewBloc.resume();
  		}
   }

    /**
     * Closes the screen through finish(), which also plays the close animation and sends the
     * interstitial broadcast.
     */
    public void onClickClose(View v) {
    	finish();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    @Override
    protected void onDestroy()
    {
		// on degage AdViewMob
 		if (adViewBloc != null) {
 			// The listener is cleared first so that a late onAdLoaded cannot reattach the view
 			// while it is being torn down. Errors from destroy are ignored.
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

       	// Unregistered only if it was registered, which happens only when the screen opened in
       	// keyword mode.
       	if (keywordsUpdatedReceiver != null) {
            unregisterReceiver(keywordsUpdatedReceiver);
            keywordsUpdatedReceiver = null;
        }

   		super.onDestroy();
    }
    
    @Override
    public void finish() {
    	super.finish();
    	// The close animation and keyboard hiding run after super.finish(). The broadcast is
    	// limited to this app's package, asking it to show an interstitial.
    	overridePendingTransition(0, R.anim.activity_top_right_close);
		hideKeyboard();

        //Broadcast a request to present an interstitial Ad
        Intent intent = new Intent();
        intent.setAction("present_interstitial");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
	}

    /**
     * In post mode the list is written to a fixed file name and only that name goes into the
     * bundle. In keyword mode the file name is stored as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// save data
    	savedInstanceState.putBoolean(STATE_POSTS_VISIBLE, postsVisible);
    	if (postsVisible) {
    		model.saveSerializableToFile(posts, "listPosts.SearchActivityTablet");
        	savedInstanceState.putString(STATE_FILE, "listPosts.SearchActivityTablet");
        	savedInstanceState.putString(STATE_SEARCH, lastSearchString);
        	savedInstanceState.putBoolean(STATE_KEYWORD, lastSearchIsKeyword);
        	savedInstanceState.putBoolean(STATE_NO_MORE, noMorePosts);
    	}
    	else {
 			savedInstanceState.putString(STATE_FILE, null);
    	}
    	savedInstanceState.putInt(STATE_LAST_SCROLL_Y, lastScrollY);
        if (catName != null) {
            savedInstanceState.putString(STATE_TITLE, catName.getText().toString());
        }

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only the layout is rebuilt here, on the UI thread. The activity itself is not recreated by
     * this path.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);

		//relayout posts
		runOnUiThread(new Runnable() {
			public void run() {
                if (postsVisible) {
                    // updateBlocs returns early if the column count is unchanged, in which case
                    // the ratio below is 1. Otherwise the offset scales inversely with the
                    // columns. For example, 1200 px with 2 columns becomes 1200 × 2 / 3 = 800 px
                    // with 3 columns.
                    int oldNbCol = lastNbCol;
                    updateBlocs();
                    // on scroll pour emettre un evenement scroll
                    if (lastScrollY > 0 && lastNbCol > 0) {
                        clearFocus();
                        lastScrollY = lastScrollY * oldNbCol / lastNbCol;
                        scroll.scrollTo(0, lastScrollY);
                    }
                    updateBlocImagesAsync();
                }
                else {
                    //update keyword blocs
                    removeKeywordBlocs();
                    // In keyword mode the chips are rebuilt from scratch so their line wrapping
                    // matches the new screen width.
                    addKeywordBlocs();
                }
			}
		});

    }

	/**
	 * Fetches the next page for the stored query. The request asks for 20 posts after the id of
	 * the last post held, or after 0 when the list is empty.
	 */
	private void loadMorePosts() {
		if (isLoadingMorePosts) return;
		
		// le dernier post
		int last_id = 0; 
		if (posts != null && posts.size() > 0) {
			last_id = posts.get(posts.size() - 1).getId();
		}
		
		// on passe dans le mode charge plus
		if (more_button != null) {
			// Swaps the "load more" button for its spinner while the request is pending. Both
			// views live in the current more bloc.
			more_button.setVisibility(View.INVISIBLE);
		}
		if (loading_progress != null) {
			loading_progress.setVisibility(View.VISIBLE);
		}
		isLoadingMorePosts = true;

		// on appelle une API de l'instance pour charger les posts suivants
		model.search_more_posts_api(lastSearchString, lastSearchIsKeyword, last_id, 20, new Model.ListPosts_Callback() {
			@Override
			public void onCompleted(boolean success, ArrayList<PressPost> posts_, boolean noMorePosts_) {
				// The guard flag is cleared before the finishing check so it cannot stay set if
				// the result arrives late.
				isLoadingMorePosts = false;
				if (isFinishing() || isDestroyedCompat()) return;
				if (success) {
					// success
					if (posts_ != null && posts_.size() > 0) {
						// on combine avec les posts existants
                        ArrayList<PressPost> list = (posts != null ? new ArrayList<PressPost>(posts) : new ArrayList<PressPost>());
						list.addAll(posts_);
						posts = list;
						// on met à jour noMorePosts
						noMorePosts = noMorePosts_;

						// on supprime les blocs d'anciens posts
						removeBlocs();
						// on ajoute les blocs de posts combinés
						addPostBlocs();

                        emptyText.setVisibility(posts_ != null && posts_.size() > 0 ? View.GONE : View.VISIBLE);

                        updateBlocImagesAsync();
					}
					else {
						// aucun article récupéré => plus d'articles à récupérer
						noMorePosts = true;

						// on supprime les blocs d'anciens posts
						removeBlocs();
						// on ajoute les blocs de posts combinés
						addPostBlocs();
					}
				}
				else {
					// failed restore UI
					if (more_button != null) {
						// On failure the button comes back so the user can retry, then an error
						// dialog is shown.
						more_button.setVisibility(View.VISIBLE);
					}
					if (loading_progress != null) {
						loading_progress.setVisibility(View.GONE);
					}

					// report error
 					dialogAlert(R.string.search_error_title, R.string.search_error_text);
				}
			}

		});
	}
	
	
    /**
     * Lays the chips out as a wrapping flow. Each chip sits RIGHT_OF the previous one (LEFT_OF in
     * RTL) and BELOW the anchor of its line. The width budget is (screen points − 20) × density,
     * for example (800 − 20) × 2 = 1560 px.
     */
    private void addKeywordBlocs() {

        float screenDensity=getScreenDensity();
        int screenWidth = (int) ((getScreenWidthInPoints() - 20) * screenDensity);

        //Title Last Searches
        int lastBloc = 0;//id of the view above the current line
        // `lastBloc` anchors the current line vertically, and `previousId` is the chip to its left
        // (0 at line start). `lineCount` of 0 means the first line has no title above it.
        // `lastElemId` numbers the ids.
        int lineCount = 0;
        int lastElemId = 0;
        int previousId = 0;//id of the previous view on the current line
        int currentLineWidth=0;
        if (lastSearches.size()>0) {
            RelativeLayout keywordGroup = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_keyword_group_tablet, null);
            RelativeLayout titleBloc = keywordGroup.findViewById(R.id.title_bloc);
            // The history title takes BASE_ID, so history chips start at BASE_ID + 1.
            titleBloc.setId(BASE_ID);

            //Button Clear
            ImageView clearButton = keywordGroup.findViewById(R.id.clear_button);
            // Clears history in the model and locally, then rebuilds so only the trends section
            // remains.
            clearButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    model.clearLastSearches();
                    lastSearches = new ArrayList<String>();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //remove and re-add Keywords
                            removeKeywordBlocs();
                            addKeywordBlocs();
                        }
                    });
                }
            });


            //Text title
            TextView titleTextView = keywordGroup.findViewById(R.id.text_view);
            titleTextView.setText(R.string.search_history);

            //add new title bloc
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBloc.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            //Remove bloc from previous init first
            keywordGroup.removeView(titleBloc);
            //Add bloc new Parent
            content.addView(titleBloc, params);

            lastBloc = titleBloc.getId();
            lineCount = 1;
            // The first history chip now starts a line directly under the title, with ids counting
            // from 1.
            lastElemId = 1;
        }

        //Last searches
        for (int i = 0; i < lastSearches.size(); i++) {
            final String keyword = lastSearches.get(i);

            RelativeLayout keywordView = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_keyword_tablet, null);
            TextView textView = keywordView.findViewById(R.id.text_view);
            textView.setText(keyword);
            textView.setId(BASE_ID+lastElemId);
            lastElemId++;

            //Launch search
            textView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onClickKeyword(keyword, false);
                }
            });


            //add new textView
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            if (isRTL) {
                params.setMargins(0, (int) (10 * screenDensity), (int) (10 * screenDensity), 0);
            }
            else {
                params.setMargins((int) (10 * screenDensity), (int) (10 * screenDensity), 0, 0);
            }

            //measure width textView
            textView.measure(0,0);
            int width = textView.getMeasuredWidth()+(int)(10 * screenDensity);

            // Wraps when the chip would overflow the line. For example, 1400 + 200 = 1600 > 1560
            // starts a new line BELOW the last chip placed, and the chip goes at the line start.
            if (currentLineWidth+width > screenWidth){
                //Next Line
                lineCount++;
                lastBloc = previousId;
                previousId = 0;
                currentLineWidth=0;
            }

            // With no history title above, the first line is pinned to the top of `content`.
            if (lineCount == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.BELOW, lastBloc);
            }
            if (previousId != 0) {
                params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, previousId);
            }

            //Remove bloc from previous init first
            keywordView.removeView(textView);
            //Add bloc new Parent
            content.addView(textView, params);

            previousId = textView.getId();
            currentLineWidth+=width;
        }

        //Second Title
        if (lastSearches.size()>0) {
            //Next line
            lineCount++;
            lastBloc = previousId;
            previousId = 0;
            currentLineWidth=0;
        }
        // Only the title TextView is moved out of the group, unlike the history title bloc, and
        // the clear button is hidden. Trends cannot be cleared.
        if (lastKeywords.size()>0) {
            RelativeLayout keywordGroup = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_keyword_group_tablet, null);
            RelativeLayout titleBloc = keywordGroup.findViewById(R.id.title_bloc);

            //Button Clear
            ImageView clearButton = keywordGroup.findViewById(R.id.clear_button);
            clearButton.setVisibility(View.GONE);

            //Text title
            TextView titleTextView = keywordGroup.findViewById(R.id.text_view);
            titleTextView.setText(R.string.search_trends);
            titleTextView.setId(BASE_ID+lastElemId);
            lastElemId++;

            //add new textView
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
            if (lineCount == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.BELOW, lastBloc);
            }
            //Remove bloc from previous init first
            titleBloc.removeView(titleTextView);
            //Add bloc new Parent
            content.addView(titleTextView, params);

            // The title becomes the anchor and `lineCount` rises, so the first trend chip starts a
            // new line below it.
            lastBloc = titleTextView.getId();
            lineCount++;
        }

        //Keywords
        for (int i = 0; i < lastKeywords.size(); i++) {
            final String keyword = lastKeywords.get(i);

            RelativeLayout keywordView = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_keyword_tablet, null);
            TextView textView = keywordView.findViewById(R.id.text_view);
            // Same flow logic as history chips, but clicks search with the keyword flag set to
            // true.
            textView.setText(keyword);
            textView.setId(BASE_ID+lastElemId);
            lastElemId++;

            //Launch search
            textView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onClickKeyword(keyword, true);
                }
            });

            //add new textView
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            if (isRTL) {
                params.setMargins(0, (int) (10 * screenDensity), (int) (10 * screenDensity), 0);
            }
            else {
                params.setMargins((int) (10 * screenDensity), (int) (10 * screenDensity), 0, 0);
            }

            //measure width textView
            textView.measure(0,0);
            int width = textView.getMeasuredWidth()+(int)(10 * screenDensity);

            if (currentLineWidth+width > screenWidth){
                //Next Line
                lineCount++;
                lastBloc = previousId;
                previousId = 0;
                currentLineWidth=0;
            }

            if (lineCount == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.BELOW, lastBloc);
            }
            if (previousId != 0) {
                params.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, previousId);
            }

            //Remove bloc from previous init first
            keywordView.removeView(textView);
            //Add bloc new Parent
            content.addView(textView, params);

            previousId = textView.getId();
            currentLineWidth+=width;
        }
    }

	/**
	 * Removes every child of `content`, so in post mode it would also remove post blocs, without
	 * destroying the ad view.
	 */
	private void removeKeywordBlocs() {
		content.removeAllViews();
	}

    /**
     * Same success path as the typed search, but with no length check. The keyword flag goes to
     * the API and is kept for paging.
     */
    private void onClickKeyword(String keyword, boolean isKeyword) {
        hideKeyboard();

        //Display progress Dialog
        final ProgressDialog dialog = ProgressDialog.show(SearchActivityTablet.this, "", getResources().getString(R.string.search_title), true);
        dialog.setCancelable(false);

        lastSearchString=keyword;
        lastSearchIsKeyword=isKeyword;

        model.search_posts_api(keyword, isKeyword, new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean success, ArrayList<PressPost> posts_, boolean noMorePosts_) {
                if (isFinishing() || isDestroyedCompat()) return;

                dismissDialogSafely(dialog);

                if (success == true && posts_ != null){
                    //success
                    //get result posts
                    posts = posts_;
                    noMorePosts = noMorePosts_;

                    //remove Keyword bloc, add post blocs
                    if (!postsVisible) removeKeywordBlocs();
                    removeBlocs();
                    addPostBlocs();
                    postsVisible=true;

                    emptyText.setVisibility(posts_ != null && posts_.size() > 0 ? View.GONE : View.VISIBLE);

                    catName.setText(getString(R.string.search_title) + " : \""+keyword+"\"");
                    searchText.setText("");


                    updateBlocImagesAsync();
                }
                else {
                    dialogAlert(getString(R.string.search_error_title),getString(R.string.search_error_text));
                }
            }
        });
    }

	/**
	 * Inflates one bloc per post and packs them greedily into columns. Each post goes under the
	 * column with the smallest estimated height, with ties going to the leftmost column because
	 * the comparison is strict.
	 */
	private void addPostBlocs() {
		blocs = new ArrayList<RelativeLayout>();
		images = new ArrayList<ImageView>();

		//etape 1 : calcul du nb de colonnes, une marge et la size d'un artble
		int screenWidth = getScreenWidthInPoints();
		// Column math in points: the bloc is 300 wide, or 280 when the width is exactly 600. For
		// 1280 pts: 4 columns, 80 left over, margin 80 / 5 = 16. For 600: 2 columns, margin 40 / 3
		// = 13.
		int articleSize=300;
		if (screenWidth==600){
			articleSize=280;
		}
		float screenDensity=getScreenDensity();
		int mini = articleSize;
		int nbcol = screenWidth / mini;
		int margin=(screenWidth-(nbcol*mini)) / (nbcol+1);

		//etape 2: ajouter les articles en prenant les colonnes les plus courtes
		int ids[] = new int[nbcol];//contient l'id du dernier element au sein de chaque colonne
		// Per column, `ids` holds the id of the lowest view (0 while empty) and `heights` holds
		// the summed estimates used to pick the shortest column.
		int heights[] = new int[nbcol];//contient la tailleesimee de chaque colonne

		//init
		for (int i = 0; i < nbcol; i++) {
			ids[i] = 0;
			heights[i] = 0;
		}

		//on parcours pour trouver la colonne la plus basse et ajouter l'article
		for (int i = 0; i < posts.size(); i++) {
			int smallestCol=0;
			int smallestHeight=9999;
			for (int j = 0; j < nbcol; j++){
				if (heights[j] < smallestHeight){
					smallestHeight=heights[j];
					smallestCol = j;
				}
			}

			// Estimated heights are 50 for text only, 180 for an image at least 240 wide, and 100
			// for a thumbnail. They only steer packing; real sizes come from the layouts.
			int estimatedHeight = 50;

			PressPost post = posts.get(i);

			PressChannel channel = model.getConfig().getChannelWithNum(post.getChannelId());
			PressEditor editor = model.getEditorOfChannel(channel);
			// Channels whose language is "ar" get the thumbnail on the right and right-aligned
			// date and title.
			boolean rightToLeft = (channel != null && "ar".equals(channel.getLang()));

			RelativeLayout newsLayout = null;
			if (post.getImg().length() == 0) {
				// un article texte uniquement
				newsLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_editor_text_only_tablet, null);
				estimatedHeight = 50;
			}
			else if (post.getWidth() >= 240) {
				// une grande image
				newsLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_editor_image_large_tablet, null);
				estimatedHeight = 180;
			}
			else {
				// une petite vignette
				if (rightToLeft) {
					newsLayout=(RelativeLayout) getLayoutInflater().inflate(R.layout.item_post_editor_image_right_tablet, null); 
				}
				else {
					newsLayout=(RelativeLayout) getLayoutInflater().inflate(R.layout.item_post_editor_image_left_tablet, null); 
				}
				estimatedHeight = 100;
			}

			// create the item news bloc
			RelativeLayout blocLayout = newsLayout.findViewById(R.id.item_news);
			// This id is what the next bloc in the column anchors BELOW, and what the column to
			// the right anchors beside.
			int newid = BASE_ID + i;
			blocLayout.setId(newid);
			blocLayout.setOnClickListener(blocOnClickListenener);
            blocLayout.setOnLongClickListener(blocOnLongClickListenener);
			BlocInfo blocInfo =  new BlocInfo();
			blocInfo.post = post;
			blocInfo.position = i;
			// whose image is set lately
			if (post.getImg().length() > 0) {
				ImageView imgView = blocLayout.findViewById(R.id.item_news_img);
				ImageViewInfo imageInfo =  new ImageViewInfo();
				imageInfo.url = post.getImg();
				imgView.setTag(imageInfo);
				images.add(imgView);
			}
			// and other fields
			TextView textView = blocLayout.findViewById(R.id.item_news_date);
			textView.setText(model.getFormattedDate(post));
			textView = blocLayout.findViewById(R.id.item_news_title);
			textView.setText(post.getTitle());
			textView = blocLayout.findViewById(R.id.item_news_editor);
			textView.setText((editor != null ? editor.getLocalName() : ""));
			if (rightToLeft) {
				// arabic right to left
				((TextView)blocLayout.findViewById(R.id.item_news_date)).setGravity(android.view.Gravity.RIGHT);
				((TextView)blocLayout.findViewById(R.id.item_news_title)).setGravity(android.view.Gravity.RIGHT);
				((TextView)blocLayout.findViewById(R.id.item_news_editor)).setGravity(android.view.Gravity.LEFT);
			}
			else {
				((TextView)blocLayout.findViewById(R.id.item_news_editor)).setGravity(android.view.Gravity.RIGHT);
			}
			ImageView playImageView = blocLayout.findViewById(R.id.item_news_play);
			if (playImageView != null) {
				// Video channels show a half-transparent play icon. Other channels clear it, since
				// a layout may include the view either way.
				if (channel != null && channel.isVideo()) {
					playImageView.setVisibility(View.VISIBLE);
					playImageView.setImageResource(R.drawable.play);
					playImageView.setAlpha(0.5f);
				}
				else {
					playImageView.setVisibility(View.GONE);
					playImageView.setImageBitmap(null);
				}
			}

			//set Margin and position
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blocLayout.getLayoutParams();
            if (isRTL) {
                params.setMargins(0, (int)( 10*screenDensity), (int)(margin*screenDensity), 0);
            }
            else {
                params.setMargins((int)(margin*screenDensity), (int)(10*screenDensity), 0, 0);
            }
			params.width=(int)(articleSize*screenDensity);
			// The first bloc in a column is pinned to the top. Later ones go BELOW the column's
			// lowest view. Columns after the first sit beside whatever bloc is currently lowest in
			// the column to their left.
			if (ids[smallestCol] == 0){
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else {
				params.addRule(RelativeLayout.BELOW, ids[smallestCol]);
			}
			if (smallestCol>0){
        		params.addRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ids[smallestCol-1]);
        	}
			
			//Remove bloc from previous init first
			newsLayout.removeView(blocLayout);
			//Add bloc new Parent
			content.addView(blocLayout, params);
			// The estimate is kept in the tag so updateBlocs can re-pack after rotation without
			// the post data.
			blocInfo.estimatedHeight = estimatedHeight;
			blocLayout.setTag(blocInfo);

			blocs.add(blocLayout);
			 
			//records
			boolean emptyCol = (ids[smallestCol] == 0);
			ids[smallestCol] = newid;
			heights[smallestCol] += estimatedHeight;

			//on test si l'emplacement de pub a sellager
			if (nbcol > 1) {
				if (smallestCol==nbcol-2 && emptyCol) {
					if (getSmallestWidthInPoints() > 600){//Display Ad for large tablets only
		                newsLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_post_pub_tablet, null);
		                smallestCol = nbcol-1;
		                estimatedHeight = 250;
		                
		                // create the item news bloc
		    			blocLayout = newsLayout.findViewById(R.id.item_news);  
		    			blocLayout.setId(PUB_ID);

		    			//set Margin and position
		    			params = (RelativeLayout.LayoutParams)blocLayout.getLayoutParams();
		                if (isRTL) {params.setMargins(0, (int)( 10*screenDensity), (int)(margin*screenDensity), 0);}
		    			else {params.setMargins((int)(margin*screenDensity), (int)(10*screenDensity), 0, 0);}
		    			params.width=(int)(articleSize*screenDensity);
		    			if (ids[smallestCol] == 0){
		    				 params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    			}
		    			else {
		    				params.addRule(RelativeLayout.BELOW, ids[smallestCol]);
		    			}
		    			if (smallestCol>0){
		    				params.addRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ids[nbcol-2]);
		                }

		    			//Remove bloc from previous init first
		    			newsLayout.removeView(blocLayout);
		    			//Add bloc new Parent
		    			content.addView(blocLayout, params);
		    			BlocInfo infoPub =  new BlocInfo();
		    			infoPub.estimatedHeight = estimatedHeight;
		    			blocLayout.setTag(infoPub); 
		    			
		    			//add in blocs
		    			blocs.add(blocLayout);

		                //enregistre l'état
		    			ids[smallestCol] = blocLayout.getId();
		    			heights[smallestCol] += estimatedHeight;
		    			
		    			// create adViewBloc
						if (adViewBloc == null) {
	 						// The ad loads asynchronously. onAdLoaded later moves the AdView into
	 						// the PUB_ID bloc. `adViewBloc` is null again after each removeBlocs,
	 						// so each rebuilt grid requests one.
	 						requestAdMobBloc();
						}
		            }
				}
			}
 
		}
		
		// plus charger plus => uniquement avec recompense
		if (posts.size() > 0 && model.app.isManagingReward() && !noMorePosts) {
			// trouver la colonne la plus petite pour y ajouter le bloc "charger plus"
			int smallestCol=0;
			int smallestHeight=9999;
			for (int j = 0; j < nbcol; j++){
				if (heights[j] < smallestHeight){
					smallestHeight=heights[j];
					smallestCol = j;
				}
			}
			// showing the loading button
			RelativeLayout newsLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_post_more_tablet, null);
			
			// create the item news bloc
			RelativeLayout blocLayout = newsLayout.findViewById(R.id.item_more);   
			blocLayout.setId(MORE_ID);
			//set Margin and position
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blocLayout.getLayoutParams();
            if (isRTL) {params.setMargins(0, (int)( 10*screenDensity), (int)(margin*screenDensity), 0);}
			else {params.setMargins((int)(margin*screenDensity), (int)(10*screenDensity), 0, 0);}
			params.width=(int)(articleSize*screenDensity);
			if (ids[smallestCol] == 0){
				 params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else {
				params.addRule(RelativeLayout.BELOW, ids[smallestCol]);
			}
			if (smallestCol>0){
				params.addRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ids[smallestCol-1]);
            }
			loading_progress = newsLayout.findViewById(R.id.loading_progress);
			loading_progress.setVisibility(View.GONE);
			more_button = newsLayout.findViewById(R.id.more_button);
			more_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a valid reward, or rewards disabled, it pages directly. Otherwise the
					// reward screen opens, and its RESULT_OK callback pages.
					if (model.haveValidReward() || model.isRewardDisabled()) {
						loadMorePosts();
					}
					else {
						Intent intent = new Intent(SearchActivityTablet.this, RewardActivity.class);
						rewardActivityResultLauncher.launch(intent);
						overridePendingTransition(R.anim.activity_fade_in, 0);
					}
				}
			});
			//Remove bloc from previous init first
			newsLayout.removeView(blocLayout);
			//Add bloc new Parent
			content.addView(blocLayout, params);
			BlocInfo infoMore =  new BlocInfo();
			infoMore.estimatedHeight = 50;
			blocLayout.setTag(infoMore); 

			//add in blocs
			blocs.add(blocLayout);

			//enregistre l'état
			ids[smallestCol] = blocLayout.getId();
			heights[smallestCol] += 50;
		}

		// Recorded so that rotation can tell whether a re-pack is needed.
		lastNbCol = nbcol;
		
		//update height of scrollview
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int)((getAbdmobHeight()+10) * getScreenDensity()));
		
		//call GC
		System.gc();
	}

	/**
	 * Re-packs the existing bloc views for a new column count without reinflating. It returns
	 * early when there are no blocs or the count is unchanged, and reuses each view's tag estimate
	 * (50 if missing).
	 */
	private void updateBlocs() {
		if (blocs == null) return; 
		
		//etape 1 : calcul du nb de colonnes, une marge et la size d'un artble
		int screenWidth = getScreenWidthInPoints();
		int articleSize=300;
		if (screenWidth==600){
			articleSize=280;
		}
		float screenDensity=getScreenDensity();
		int mini = articleSize;
		int nbcol = screenWidth / mini;
		if (nbcol == lastNbCol) return;
		
		int margin=(screenWidth-(nbcol*mini)) / (nbcol+1);

		//etape 2: ajouter les articles en prenant les colonnes les plus courtes
		int ids[] = new int[nbcol];//contient l'id du dernier element au sein de chaque colonne
		int heights[] = new int[nbcol];//contient la tailleesimee de chaque colonne

		//init
		for (int i = 0; i < nbcol; i++) {
			ids[i] = 0;
			heights[i] = 0;
		}
		
		// find the ad bloc view
		int adBlocIndex = -1;
		// The ad bloc is found first because it is not placed in list order. It is skipped in the
		// main loop and placed only when its trigger column is reached.
		for (int i  = 0; i < blocs.size(); i++) {
			RelativeLayout layout = blocs.get(i);
			if (layout.getId() == PUB_ID) {
				adBlocIndex = i;
			}
		}
		
		//on parcours pour trouver la colonne la plus basse et ajouter l'article
		for (int i = 0; i < blocs.size(); i++) {
			
			int smallestCol=0;
			int smallestHeight=9999;
			for (int j = 0; j < nbcol; j++){
				if (heights[j] < smallestHeight){
					smallestHeight=heights[j];
					smallestCol = j;
				}
			}

			// The shortest column is picked before this skip, but nothing is recorded for the ad
			// bloc here.
			if (blocs.get(i).getId() == PUB_ID) continue;
			
			// simple news bloc or "load more" bloc
			RelativeLayout layout = blocs.get(i);
			BlocInfo info =  (BlocInfo)layout.getTag();
			int estimatedHeight = (info != null ? info.estimatedHeight : 50);
			
			//set Margin and position
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            if (isRTL) {params.setMargins(0, (int)( 10*screenDensity), (int)(margin*screenDensity), 0);}
			else {params.setMargins((int)(margin*screenDensity), (int)(10*screenDensity), 0, 0);}
			params.width=(int)(articleSize*screenDensity);
			// Layout params keep the rules from the previous layout, so the old vertical and
			// horizontal anchors are removed before new ones are added.
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.removeRule(RelativeLayout.BELOW);
			params.removeRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
			if (ids[smallestCol] == 0){
				 params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else {
				params.addRule(RelativeLayout.BELOW, ids[smallestCol]);
			}
			if (smallestCol>0){
				params.addRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ids[smallestCol-1]);
            }
			 
			 // set Layout params
			layout.setLayoutParams(params);

			//records			
			boolean subAdLayout = false;
			if (nbcol > 1) {
				// Mirrors addPostBlocs: the ad follows the first bloc placed in the second-to-last
				// column. It is evaluated before `ids` is updated.
				if (smallestCol==nbcol-2 && ids[smallestCol] == 0) {
					subAdLayout = true;
				}
			}
			
			ids[smallestCol] = layout.getId();
			heights[smallestCol] += estimatedHeight;
			
			//on test si l'emplacement de pub a sellager
			if (subAdLayout && adBlocIndex != -1) {
                smallestCol = nbcol-1;
                estimatedHeight = 250;
                
                // retrieve the ad bloc
                RelativeLayout blocLayout = blocs.get(adBlocIndex);  
                
                //set Margin and position
                params = (RelativeLayout.LayoutParams)blocLayout.getLayoutParams();
                if (isRTL) {params.setMargins(0, (int)( 10*screenDensity), (int)(margin*screenDensity), 0);}
                else {params.setMargins((int)(margin*screenDensity), (int)(10*screenDensity), 0, 0);}
				params.width=(int)(articleSize*screenDensity);
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.removeRule(RelativeLayout.BELOW);
				params.removeRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
				if (ids[smallestCol] == 0){
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else {
					params.addRule(RelativeLayout.BELOW, ids[smallestCol]);
				}
				if (smallestCol>0){
                    // `ids[nbcol - 2]` now holds the bloc just placed, so the ad sits beside it at
                    // the top of the last column.
                    params.addRule(isRTL  ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ids[nbcol - 2]);
                }
                 
                 // set Layout params
                 blocLayout.setLayoutParams(params);

                //enregistre l'état
    			ids[smallestCol] = blocLayout.getId();
    			heights[smallestCol] += estimatedHeight;
            }
			
		}
		
		// update in last nb col
		lastNbCol = nbcol;
		
		//update height of scrollview
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), (int)((getAbdmobHeight()+10) * getScreenDensity()));
	}

	
	/**
	 * Tears down the post grid: the ad view is detached and destroyed, each bloc is removed from
	 * its parent, and the lists and column count are reset. Keyword chips are not in `blocs`, so
	 * they are untouched.
	 */
	private void removeBlocs() {

		//clean AdView
		if (adViewBloc != null) {//remove and destroy Ad
			adViewBloc.setAdListener(null);
			if (adViewBloc.getParent() != null) {
				((RelativeLayout) adViewBloc.getParent()).removeView(adViewBloc);
			}
			try {
				adViewBloc.destroy();
			} catch (Exception e) {}
			adViewBloc = null;
		}
		
		if (blocs != null) {
			for (int i = 0; i < blocs.size(); i++) {
				RelativeLayout view = blocs.get(i);
  				ViewGroup group = (ViewGroup)view.getParent();
				group.removeView(view);
			}
		}
		blocs = null;
		images = null;
		lastNbCol = 0;
	}
	
	/**
	 * Sums getTop() up the parent chain until it reaches `view`, giving a position in the scroll
	 * content's coordinates. For example, image 12 + bloc 400 + content 0 = 412. The walk stops
	 * early at a child of the root view.
	 */
	private int getTopInView(View element, View view)
	{
		if(element == view){
			return 0;
		}
		else if(element.getParent() == element.getRootView()){
			return element.getTop();
		}
		else {
			return element.getTop()+getTopInView((View)element.getParent(), view);
		}
	}
	
	private void updateBlocImagesAsync() {
		if (scroll != null) {
			// The 100 ms delay on the scroll view lets pending layout finish, so image positions
			// are valid when they are measured.
			scroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateBlocImages();
				}
			}, 100);
		}
	}

	/**
	 * Requests an image when its top or bottom lies strictly inside the visible window. For
	 * example, with scrollY 1000 and height 800 the window is 1000–1800, so an image at 1700–1900
	 * loads. The `imageRequested` flag limits each view to one request.
	 */
	private void updateBlocImages() {
		if (images == null) return;
		
		//position actuelle de crop
		int cropTop = scroll.getScrollY();
		int cropBottom = cropTop + scroll.getHeight(); 

		//on parcours les images pour déterminer si elles doivent être chargées
		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = images.get(i);
			int top = getTopInView(imageView, scroll);
			int bottom = top + imageView.getHeight();
 			ImageViewInfo info =  (ImageViewInfo)imageView.getTag();

			if (info != null && info.url != null && info.url.length() > 0) {
				// load when the top or the bottom of the image is inside the visible area
				boolean mustLoadImage = false;
				if (bottom > cropTop && bottom < cropBottom) {
					mustLoadImage = true;
				} 
				else if (top > cropTop && top < cropBottom) {
					mustLoadImage = true;
				}
				
				if (mustLoadImage && info.imageRequested == false) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader(this);
					}
					imageLoader.DisplayImage(info.url, imageView, true, null);
					info.imageRequested = true;
				} 
			}
		}
	}
	
	/**
	 * Clears each loaded bitmap and resets its flag, so a later updateBlocImages would request
	 * those images again.
	 */
	private void removeBlocImages() {
		if(images == null) return;
		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = images.get(i);
			if (imageView != null) {
				imageView.setImageBitmap(null);
	 			ImageViewInfo info =  (ImageViewInfo)imageView.getTag();
	 			if (info != null) {
					info.imageRequested = false;
				}
			}
		}
	}

    /**
     * Shares the title as subject and the link as body through a chooser. Any failure to start it
     * is ignored.
     */
    private void sharePost(PressPost p) {
        if (p != null) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, p.getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, p.getLink());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.msg_partage)));
            } catch(Exception e) {}
        }
    }

	/**
	 * Does nothing without an ad unit id. The medium-rectangle request carries a "color_bg" extra
	 * for the AdMob adapter. Build or load errors are swallowed, leaving `adViewBloc` set but
	 * without an ad.
	 */
	private void requestAdMobBloc(){
		String adUnitID = model.getAdmobBannerID();
		if (adUnitID != null && adUnitID.length() > 0) {
            adViewBloc = new AdView(this);
			adViewBloc.setAdUnitId(adUnitID);
			adViewBloc.setAdSize(AdSize.MEDIUM_RECTANGLE);
			
			// Listner pour ce chargement de sous-pub
			adViewBloc.setAdListener(new AdListener() {

				  @Override
				  public void onAdLoaded() {
					  // replace the ad bloc view
					  runOnUiThread(new Runnable() {
						  public void run() {
							  
								// retrieve the ad layout
								RelativeLayout adLayout = getAdBloc();
								
								//Remove bloc from previous init first								
								if (adLayout != null) {
									// add ad to ad layout
									adLayout.removeAllViews();
									
						            // reduce size of view
									adViewBloc.setScaleX(0.92f);
									// Shrunk to 92% and made to fill the bloc. The layout params
									// exist only after addView, which is why they are set
									// afterwards.
									adViewBloc.setScaleY(0.92f);
									
									adLayout.addView(adViewBloc);
		
									ViewGroup.LayoutParams layoutParams = adViewBloc.getLayoutParams();
									layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
									layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
									adLayout.invalidate();

									adLayout.requestLayout();
								}
						  }
					  });
				  }

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
				}

				@Override
				  public void onAdOpened() {
				  }
			});


			AdRequest adRequest=null;

			// Extras
			Bundle extras = new Bundle();
			extras.putString("color_bg", getString(R.string.admob_background_color));


			AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras);

			try {
				adRequest = adRequestBuilder.build();
				adViewBloc.loadAd(adRequest);
			} catch (Throwable exception) {
			}
		}
	}

	/**
	 * Returns the first bloc with PUB_ID, or null when there is no grid or no ad slot.
	 */
	private RelativeLayout getAdBloc()    {
		if (blocs != null) {
			for (int i  = 0; i < blocs.size(); i++) {
				RelativeLayout layout = blocs.get(i);
				if (layout.getId() == PUB_ID) {
					return layout;
				}
			}
		}
		return null;
	}

	/**
	 * Tag on every grid bloc. `post` and `position` are set only for post blocs; `estimatedHeight`
	 * is set for all, including the ad and more blocs.
	 */
	private static class BlocInfo {
		public int estimatedHeight;
		public PressPost post;
		public int position;
	}
	
	/**
	 * Tag on each lazily loaded image view: its URL and whether a load was already requested.
	 */
	private static class ImageViewInfo {
		public String url;
		public boolean imageRequested;
	}

}
