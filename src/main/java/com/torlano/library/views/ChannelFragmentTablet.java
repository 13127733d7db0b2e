/*
 * Shows one press channel's posts on tablets as cards of fixed width laid out in balanced columns
 * inside a RelativeLayout within a ScrollView. onCreate resolves the channel and its editor from
 * arguments or saved state. onCreateView builds the header, the arrows to neighbouring channels
 * and pull-to-refresh, and starts from the model's cached posts. requestPosts and loadMorePosts
 * each replace the posts list, then rebuild every card through removeBlocs followed by
 * addPostBlocs. The blocs and images lists are shared by the layout code, the lazy image loader
 * (driven by scrolling and visibility) and the ad placement, and updateBlocs re-flows them when a
 * configuration change alters the column count.
 */
package com.torlano.library.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChannelFragmentTablet extends ParentFragment implements FragmentVisibilityInterface {

	/**
	 * Post cards get ids BASE_ID plus their index, so RelativeLayout rules can point at them; with
	 * fewer than 1000 posts these ids stay below SETUP_ID.
	 */
	private static final int BASE_ID = 1000;

	/**
	 * Keys written in onSaveInstanceState and read back in onCreate and onCreateView.
	 */
	private static final String STATE_COUNTRY = "country";
	private static final String STATE_EDITOR = "editor";
	private static final String STATE_CHANNEL = "channel";
	private static final String STATE_POS = "pos";
	private static final String STATE_NB = "nb";
	private static final String STATE_LAST_SCROLL_Y = "lastScrollY";

	/**
	 * Resolved in onCreate; when it or editor is null, onCreateView returns no view.
	 */
	private PressChannel channel;
	/**
	 * Replaced by a new list on every reply rather than edited in place, and read by the card
	 * listeners at click time.
	 */
	private ArrayList<PressPost> posts;
	private RelativeLayout content;
	private ScrollView scroll;
	private View.OnClickListener blocOnClickListenener;
	private View.OnLongClickListener blocOnLongClickListenener;
	private TextView emptyText;
	/**
	 * Zero-based index of this channel among its editor's channels, and the channel count;
	 * together they decide which arrows are shown.
	 */
	private int pageNum;
	private int nbPages;
	/**
	 * Column count of the last layout pass; 0 means none. updateBlocs compares against it, and
	 * onConfigurationChanged uses it to scale the scroll offset.
	 */
	private int lastNbCol = 0;
	private SwipeRefreshLayout swipe_refresh;

	/**
	 * Set while a load-more request is in flight so a second tap is ignored; noMorePosts stops
	 * addPostBlocs from adding the more card.
	 */
	private boolean isLoadingMorePosts = false;
	private boolean noMorePosts = false;
	private boolean haveLoadedMorePostsOnce = false;
	/**
	 * Both point into the current more card and are rebound each time addPostBlocs creates one.
	 */
	private TextView more_button;
	private ProgressBar loading_progress;
	/**
	 * Scroll offset at which visible images were last checked; also saved and restored with the
	 * state.
	 */
	private int lastScrollY;
	private PressEditor editor;
	/**
	 * Copy of the menu visibility; image loading after a rebuild only starts while it is true.
	 */
	private boolean fragmentVisible = false;

	/**
	 * Cards in insertion order: posts, with the setup and ad cards placed after the first post of
	 * column nbCol-2, and the more card last. images holds only the image views of posts that have
	 * an image URL.
	 */
	private ArrayList<RelativeLayout> blocs;
	private ArrayList<ImageView> images;
	private ImageLoader imageLoader;

	private static final String ARGUMENT_COUNTRY = "country";
	private static final String ARGUMENT_EDITOR = "editor";
	private static final String ARGUMENT_CHANNEL = "channel";
	private static final String ARGUMENT_POS = "pos";
	private static final String ARGUMENT_NB = "nb";
	/**
	 * Fixed ids let updateBlocs and getAdBloc find the setup, ad and more cards among the blocs.
	 */
	private static final int SETUP_ID = BASE_ID + 1000;
	private static final int PUB_ID = BASE_ID + 1001;
	private static final int MORE_ID = BASE_ID + 1002;

	/**
	 * Ad placed inside the ad card; removeBlocs and onDestroyView destroy it and set it back to
	 * null.
	 */
	private AdView adViewBloc;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Registered only when the app manages rewards; the more card uses it to open the reward
	 * screen.
	 */
	private ActivityResultLauncher<Intent> rewardActivityResultLauncher;

	/**
	 * The country is left out of the arguments when null, so onCreate reads it back as null and
	 * uses the two-code channel lookup.
	 */
	public static ChannelFragmentTablet newInstance ( String country, String editorCode, String channelCode, int pos, int nb ) {
		final ChannelFragmentTablet f = new ChannelFragmentTablet();
		final Bundle args = new Bundle();
		if ( country != null ) args.putString( ARGUMENT_COUNTRY, country );
		args.putString( ARGUMENT_EDITOR, editorCode );
		args.putString( ARGUMENT_CHANNEL, channelCode );
		args.putInt( ARGUMENT_POS, pos );
		args.putInt( ARGUMENT_NB, nb );
		f.setArguments( args );
		return f;
	}

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// The channel config and cached posts used below come from the model, so this waits until
		// it has loaded.
		if ( ! model.isLoaded() ) {
			model.waitUntilLoaded();
		}

		final String countryCode;
		final String editorCode;
		final String channelCode;
		// Saved state takes priority over arguments so a recreated fragment keeps the same channel
		// and page position.
		if ( savedInstanceState != null ) {
			countryCode = savedInstanceState.getString( STATE_COUNTRY, null );
			editorCode = savedInstanceState.getString( STATE_EDITOR );
			channelCode = savedInstanceState.getString( STATE_CHANNEL );
			pageNum = savedInstanceState.getInt( STATE_POS );
			nbPages = savedInstanceState.getInt( STATE_NB );
		} else {
			countryCode = getArguments().getString( ARGUMENT_COUNTRY, null );
			editorCode = getArguments().getString( ARGUMENT_EDITOR );
			channelCode = getArguments().getString( ARGUMENT_CHANNEL );
			pageNum = getArguments().getInt( ARGUMENT_POS );
			nbPages = getArguments().getInt( ARGUMENT_NB );
		}

		// With a country the three-code lookup is used; otherwise the editor and channel codes
		// alone identify the channel.
		if ( countryCode != null ) {
			channel = model.getConfig().getChannelWithCode( countryCode, editorCode, channelCode );
		} else {
			channel = model.getConfig().getChannelWithCode( editorCode, channelCode );
		}
		editor = model.getEditorOfChannel(channel);

		// Registered in onCreate because an activity-result launcher has to exist before the
		// fragment is started.
		if ( model.app.isManagingReward() ) {
			rewardActivityResultLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult( ActivityResult result) {
					// Only an OK result from the reward screen continues; the toast needs a valid
					// reward, but loadMorePosts runs either way.
					if ( result.getResultCode() == Activity.RESULT_OK && isAdded() ) {
						if ( model.haveValidReward() ) {
							Toast.makeText( getActivity(), R.string.reward_toast, Toast.LENGTH_SHORT ).show();
						}
						loadMorePosts();
					}
				}
			} );
		}
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		// Without a channel or editor there is nothing to show, so the fragment gets no view.
		if ( channel == null || editor == null ) {
			return null;
		}
					
		final View v = inflater.inflate( R.layout.fragment_channel_tablet, container, false );
				
		scroll = (ScrollView) v.findViewById( R.id.main_scroll );
		content = (RelativeLayout) v.findViewById( R.id.news_content );

        // Starts from the model's cached posts; onStart requests fresh ones when this list is
        // empty or stale.
        posts = model.getPostsOfChannel( channel );

        // One shared listener for every post card: the BlocInfo tag gives the post's index for the
        // pager, and tags without a post are ignored.
        blocOnClickListenener = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
			BlocInfo info = (BlocInfo) v.getTag();
			if ( info != null && info.post != null && isAdded() ) {
				( (ChannelActivity) getActivity() ).presentPostPager( posts, channel, info.position, false, false );
			}
			}
        };

        // Long press shares the tagged post; any exception, such as a tag of another type, makes
        // it return false so the press is not consumed.
        blocOnLongClickListenener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				try {
					BlocInfo info = (BlocInfo) v.getTag();
					if ( info != null && info.post != null ) {
						sharePost( info.post );
						return true;
					}
				} catch ( Exception e ) {

				}
				return false;
			}
        };

        // Blocs are built after a 100 ms delay, replacing any that a posts reply built first.
        // emptyText is assigned further down in this method, so it is already set when the
        // runnable runs.
        scroll.postDelayed( new Runnable() {
			@Override
			public void run() {
			if ( isAdded() ) {
				removeBlocs();
				addPostBlocs();
				if ( fragmentVisible ) {
				updateBlocImagesAsync();
				}
				emptyText.setText( channel.isVideo() ? R.string.aucune_video : R.string.aucun_article );
				boolean empty = ( posts != null && posts.size() > 0 ) ? false : true;
				emptyText.setVisibility( empty ? View.VISIBLE : View.GONE );
			}
			}
        }, 100 );

		emptyText = (TextView) v.findViewById( R.id.empty_text );

		// A restored offset is applied at once, and onScrollChanged then measures further moves
		// from it.
		if ( savedInstanceState != null ) {
			lastScrollY = savedInstanceState.getInt(STATE_LAST_SCROLL_Y, 0);
		}
		if ( lastScrollY > 0 ) {
			scroll.scrollTo( 0, lastScrollY );
		}
		// Density is captured once so the threshold below is in dp.
		final float density = getScreenDensity();
        scroll.getViewTreeObserver().addOnScrollChangedListener( new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
			int nbPixelScrolled = scroll.getScrollY();
			// Images are rechecked only after the scroll moves more than 20 dp from the last
			// checked position; at density 2 that is 40 px, so a scroll from 0 to 30 does nothing
			// and one to 45 triggers a check and sets lastScrollY to 45.
			if ( Math.abs( nbPixelScrolled - lastScrollY ) > (int) ( 20.0f * density ) ) {
				updateBlocImages();
				lastScrollY = nbPixelScrolled;
			}
			}
        } );
				
		// Banner
		final View bannerParrent = v.findViewById( R.id.bannerParrent);
		final TextView appName = (TextView) v.findViewById( R.id.appName );
		final ImageView banner = (ImageView) v.findViewById( R.id.banner );
		
		Bitmap image = null;
		String bannerName = editor.getBanner();
		// The banner is first read from the bundled assets under banners/; an IOException leaves
		// image null, and any other Throwable, such as running out of memory while decoding, calls
		// System.gc() and also leaves it null.
		if ( bannerName != null && bannerName.length() > 0 ) {
			InputStream is = null;
			try {
				Context context = getContext();
				AssetManager assetManager = context.getAssets();
				is = assetManager.open("banners/" + editor.getBanner2x() );
				// decodeStream returns null for data it cannot decode, which leads to the fallback
				// below.
				image = BitmapFactory.decodeStream(is);
				try {
					is.close();			
				} catch ( IOException e ) {
				
				}
			} catch ( IOException e ) {
			} catch ( Throwable e ) {
				System.gc();
			}
		}
		if ( image != null ) {
			banner.setImageBitmap( image );
			appName.setText( "" );
			// The header background takes the colour of pixel (1,1) so the area around the banner
			// matches its corner; this needs a bitmap at least 2 by 2 pixels.
			int color = image.getPixel(1,1);
			bannerParrent.setBackgroundColor( color );
		} else {
			banner.setImageBitmap(null);
			appName.setText( editor.getLocalName() );
			bannerParrent.setBackgroundColor( editor.getParseColor() );
			if ( bannerName != null && bannerName.length() > 0 ) {
				if ( imageLoader == null ) {
					imageLoader = new ImageLoader( getContext() );
				}
				String url = model.getBannerFolderURL(editor).concat( editor.getBanner2x() );
				imageLoader.DisplayImage( url, banner, false, new ImageLoader.Completion() {
					@Override
					public void onComplete( Bitmap bmp ) {
						if ( bmp != null && isAdded() ) {
							appName.setText( "" );
							int color = bmp.getPixel( 1, 1 );
							bannerParrent.setBackgroundColor( color );
						}
					}
				} );
			}
		}
		banner.setContentDescription( editor.getLocalName() );
		
		TextView catName = (TextView) v.findViewById( R.id.catName );
		catName.setText( channel.getPrintableName() );
		
		// List of the editor's channels; pageNum indexes into it to title the arrows.
		final ArrayList<PressChannel> others = model.getConfig().getChannelsOfEditor( editor );
				
		// Left arrow
		
		final TextView leftArrowNews = (TextView) v.findViewById( R.id.leftArrow );
		// The left arrow appears only when this is not the first page; its title is blank when
		// pageNum-1 falls outside the list.
		final TextView leftTitleNews = (TextView) v.findViewById( R.id.leftTitle );
		
		if ( pageNum > 0 ) {
			if ( others != null && ( pageNum - 1 ) < others.size() ) {
				leftTitleNews.setText(others.get( pageNum - 1 ).getPrintableName());
			} else {
				leftTitleNews.setText( "" );
			}
			View.OnClickListener leftArrowClicked = new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					(( ChannelActivity) getActivity()).onClickLeftButton(v );
				}
			};
			leftArrowNews.setOnClickListener( leftArrowClicked );
			leftTitleNews.setOnClickListener( leftArrowClicked );
		} else {
			leftArrowNews.setVisibility( View.GONE );
			leftTitleNews.setVisibility( View.GONE );
		}
		
		// Right arrow

		final TextView rightArrowNews = (TextView) v.findViewById( R.id.rightArrow );
		// The right arrow appears only before the last page; for example with nbPages 5 and
		// pageNum 4 both right views are hidden.
		final TextView rightTitleNews = (TextView) v.findViewById( R.id.rightTitle );
		
		if ( pageNum < ( nbPages - 1 ) ) {
			if ( others != null && ( pageNum + 1 ) < others.size() ) {
				rightTitleNews.setText(others.get( pageNum + 1 ).getPrintableName());
			} else {
				rightTitleNews.setText( "" );
			}
			View.OnClickListener rightArrowClicked = new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					(( ChannelActivity) getActivity()).onClickRightButton( v );
				}
			};
			rightArrowNews.setOnClickListener( rightArrowClicked );
			rightTitleNews.setOnClickListener( rightArrowClicked );
		} else {
			rightArrowNews.setVisibility( View.GONE );
			rightTitleNews.setVisibility( View.GONE );
		}
		
		swipe_refresh = (SwipeRefreshLayout) v.findViewById( R.id.swipe_refresh );
		// Pull-to-refresh reloads the first page of posts; requestPosts stops the spinner when the
		// reply arrives, even on failure.
		swipe_refresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestPosts();
			}
		} );
		// Measuring first gives the progress circle a diameter. With diameter d it starts hidden
		// at -d and ends at (50 dp - d) / 2, centring it in a 50 dp band; at density 2 with d 80
		// that is (100 - 80) / 2 = 10 px. If the diameter is still 0, fixed offsets of -40 dp and
		// 5 dp are used.
		swipe_refresh.measure( 0, 0 );
		if ( swipe_refresh.getProgressCircleDiameter() > 0 ) {
			swipe_refresh.setProgressViewOffset( false, - swipe_refresh.getProgressCircleDiameter(), (int) (( 50.0 * getScreenDensity() ) - swipe_refresh.getProgressCircleDiameter()) / 2 );
		} else {
			swipe_refresh.setProgressViewOffset( false, (int) ( -40 * getScreenDensity() ), (int) ( 5 * getScreenDensity() ) );
		}

		return v;		
	}

	@Override
	public void onDestroyView() {
		// The ad listener is cleared first so onAdLoaded stops placing the ad; the ad is then
		// detached from its card and destroyed, and lastNbCol goes back to 0 with the view.
		if ( adViewBloc != null ) {
			adViewBloc.setAdListener( null );
			if ( adViewBloc.getParent() != null ) {
				( (RelativeLayout) adViewBloc.getParent() ).removeView( adViewBloc );
			}
			try {
				adViewBloc.destroy();
			} catch ( Exception e ) {

			}
			adViewBloc = null;
		}
		lastNbCol = 0;
		super.onDestroyView();
	}

	// Posts

	private void requestPosts () {
		// Fetches the channel's first page. Only a successful reply with a list replaces posts and
		// noMorePosts and rebuilds the cards; the empty text and the refresh spinner are updated
		// whatever the result, and nothing happens once the fragment is detached.
		model.get_channel_posts_api( channel, new Model.ListPosts_Callback() {
			@Override
			public void onCompleted( boolean success, ArrayList<PressPost> posts, boolean noMorePosts ) {
			if ( isAdded() ) {
				if ( success ) {
				if ( posts != null ) {
					ChannelFragmentTablet.this.posts = posts;
					ChannelFragmentTablet.this.noMorePosts = noMorePosts;
					removeBlocs();
					addPostBlocs();
					if ( fragmentVisible ) {
					updateBlocImagesAsync();
					}
				}
				}
				if ( emptyText != null ) {
				boolean empty = ( ChannelFragmentTablet.this.posts != null && ChannelFragmentTablet.this.posts.size() > 0 ) ? false : true;
				emptyText.setVisibility( empty ? View.VISIBLE : View.GONE );
				}
				if ( swipe_refresh != null ) {
				swipe_refresh.setRefreshing( false );
				}
			}
			}
		} );
	}

	// More posts

	private void loadMorePosts () {
		
		// Ignored while a load is pending or once detached. The id of the last post is the cursor,
		// or 0 when there are no posts, and up to 20 more are requested after it.
		if ( isLoadingMorePosts ) {
			return;
		}
		
		if ( ! isAdded() ) {
			return;
		}
		
		int id = 0;
		if ( posts != null && posts.size() > 0 ) {
			PressPost post = posts.get(posts.size() - 1);
			id = post.getId();
		}

		// INVISIBLE keeps the more button's space while the spinner shows; a rebuild creates a
		// fresh more card, and on failure both are put back by hand.
		if ( more_button != null ) {
			more_button.setVisibility( View.INVISIBLE );
		}
		if ( loading_progress != null ) {
			loading_progress.setVisibility( View.VISIBLE );
		}
		isLoadingMorePosts = true;

		model.get_more_channel_posts_api( channel, id, 20, new Model.ListPosts_Callback() {
			@Override
			public void onCompleted( boolean success, ArrayList<PressPost> newPosts, boolean noMorePosts ) {
				// Cleared before the isAdded check so a reply arriving after detachment does not
				// leave loading blocked.
				isLoadingMorePosts = false;
				if ( isAdded() ) {
					if ( success ) {
						boolean empty = true;
						if ( newPosts != null && newPosts.size() > 0 ) {
							empty = false;
							ArrayList<PressPost> allPosts;
							// A new list is built instead of appending, so a list already passed
							// to presentPostPager keeps its contents.
							if ( posts != null ) {
								allPosts = new ArrayList<>( posts );
							} else {
								allPosts = new ArrayList<>();
							}
							allPosts.addAll(newPosts);
							posts = allPosts;
							ChannelFragmentTablet.this.noMorePosts = noMorePosts;
							// empty is false on this branch, so this always hides the empty text.
							if ( emptyText != null ) {
								emptyText.setVisibility( empty ? View.VISIBLE : View.GONE );
							}
							removeBlocs();
							addPostBlocs();
							if ( fragmentVisible ) {
								updateBlocImagesAsync();
							}
						} else {
							// An empty reply ends paging; the rebuild leaves out the more card
							// because noMorePosts is now true.
							ChannelFragmentTablet.this.noMorePosts = true;
							removeBlocs();
							addPostBlocs();
						}
					} else {
						// On failure the more button comes back and the spinner goes away so the
						// user can retry after the alert.
						if ( more_button != null ) {
							more_button.setVisibility( View.VISIBLE );
						}
						if ( loading_progress != null ) {
							loading_progress.setVisibility( View.GONE );
						}
						dialogAlert( R.string.search_error_title, R.string.search_error_text );
					}
				}
			}
		});
	}

	// Blocs

	private static class BlocInfo {
		/**
		 * Tag of every card: the post and its list index for post cards, with no post for the
		 * setup, ad and more cards; estimatedHeight is the unit both layout passes use to balance
		 * the columns.
		 */
		public PressPost post;
		public int position;
		public int estimatedHeight;
	}

	/**
	 * Tag of each post image: its URL, and whether a load was already started, so each visible
	 * image is requested once until removeBlocImages resets the flag.
	 */
	private static class ImageViewInfo {
		public String url;
		public boolean imageRequested;
	}

	/**
	 * Builds every card from posts, which must not be null, and is always called after
	 * removeBlocs. The column count is the screen width in points divided by the card width, which
	 * is 280 at exactly 600 points and 300 otherwise, and the leftover width is split into nbCol+1
	 * equal gaps. For a width of 1280 that gives 4 columns with gaps of (1280 - 1200) / 5 = 16;
	 * for 600 it gives 2 columns with gaps of 13.
	 */
	private void addPostBlocs () {

		blocs = new ArrayList<>();
		images = new ArrayList<>();

		final int dwidthPoints = getScreenWidthInPoints();
		final int maxWidthItem = ( dwidthPoints == 600 ? 280 : 300 );
		final float density = getScreenDensity();
		final int nbCol = dwidthPoints / maxWidthItem;
		final int margin = ( dwidthPoints - ( nbCol * maxWidthItem ) ) / ( nbCol + 1 );
		final int[] idsBottoms = new int[nbCol];
		final int[] offsets = new int[nbCol];
		for ( int i = 0; i < nbCol; i++ ) {
			idsBottoms[i] = 0;
			offsets[i] = 0;
		}
		for ( int i = 0; i < posts.size(); i++ ) {
			
			// Each card goes to the column with the smallest estimated height; the strict
			// comparison gives ties to the leftmost, so the first posts fill columns 0, 1, 2 in
			// order.
			int iCol = 0;
			int minOffsetY = 9999;
			for ( int j = 0; j < nbCol; j++ ) {
				if ( offsets[j] < minOffsetY ) {
					iCol = j;
					minOffsetY = offsets[j];
				}
			}

			// Add post

			PressPost post = posts.get( i );
			// Arabic channels get right-aligned text and the image-right layout; margins and
			// column direction follow isRTL instead.
			boolean rtl = ( channel != null && "ar".equals( channel.getLang() ) );

			final int estimatedHeight;

			// Add bloc

			View v;
			// The layout and estimated height depend on the image: none gives text only at 50, an
			// image at least 240 wide gives the large layout at 180, and a smaller one gives a
			// side image at 100.
			if ( post.getImg().length() == 0 ) {
				estimatedHeight = 50;
				v = getActivity().getLayoutInflater().inflate( R.layout.item_post_text_only_tablet, null );
			} else if ( post.getWidth() >= 240 ) {
				estimatedHeight = 180;
				v = getActivity().getLayoutInflater().inflate( R.layout.item_post_image_large_tablet, null );
			} else {
				estimatedHeight = 100;
				if ( rtl ) {
					v = getActivity().getLayoutInflater().inflate( R.layout.item_post_image_right_tablet, null );
				} else {
					v = getActivity().getLayoutInflater().inflate( R.layout.item_post_image_left_tablet, null );
				}
			}

			RelativeLayout vItem = (RelativeLayout) v.findViewById( R.id.item_news );

			// Ids come from the list index so later cards can be placed BELOW or beside this one
			// by id.
			int id = BASE_ID + i;
			vItem.setId( id );
			vItem.setOnClickListener(blocOnClickListenener);
			vItem.setOnLongClickListener(blocOnLongClickListenener);

			BlocInfo info = new BlocInfo();
			info.post = post;
			info.position = i;

			// Image

			if ( post.getImg().length() > 0 ) {
				// Only the URL is stored here; updateBlocImages loads the image once it scrolls
				// into view.
				final ImageView img = (ImageView) vItem.findViewById( R.id.item_news_img );
				ImageViewInfo imgInfo = new ImageViewInfo();
				imgInfo.url = post.getImg();
				img.setTag( imgInfo );
				images.add( img );
			}

			// Date

			final TextView date = (TextView) vItem.findViewById( R.id.item_news_date );

			// Date text comes from the model, which formats it from the whole post.
			date.setText( model.getFormattedDate( post ) );

			final TextView title = (TextView) vItem.findViewById( R.id.item_news_title );

			title.setText( post.getTitle() );

			if ( rtl ) {
				date.setGravity( Gravity.RIGHT );
				title.setGravity( Gravity.RIGHT );
			}

			final ImageView play_icon = (ImageView) vItem.findViewById( R.id.item_news_play );

			if ( play_icon != null ) {
				if ( channel != null && channel.isVideo() ) {
					play_icon.setVisibility( View.VISIBLE );
					play_icon.setImageResource( R.drawable.play );
					play_icon.setAlpha( 0.5f );
				} else {
					play_icon.setVisibility( View.GONE );
					play_icon.setImageBitmap(null);
				}
			}

			// Layout

			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) vItem.getLayoutParams();

			// The gap computed above goes on the leading side, 10 dp goes on top, and the width is
			// fixed at the card width in dp.
			if ( isRTL ) {
				layout.setMargins( 0, (int) ( density * 10.0f ), (int) ( margin * density ), 0 );
			} else {
				layout.setMargins( (int) ( margin * density ), (int) ( density * 10.0f ), 0, 0 );
			}

			int widthBloc = (int) ( maxWidthItem * density );

			layout.width = widthBloc;

			// idsBottoms holds the id of the lowest card in each column, or 0 when the column is
			// empty, so a new card either sits at the top or directly below that card.
			int idAbove = idsBottoms[iCol];
			if ( idAbove == 0 ) {
				layout.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			} else {
				layout.addRule( RelativeLayout.BELOW, idAbove );
			}

			// Horizontal position comes from the lowest card of the column before it, which sits
			// in the neighbouring column and so fixes this column's x position.
			if ( iCol > 0 ) layout.addRule( isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, idsBottoms[iCol - 1 ] );

			// Add view

			( (ViewGroup) v ).removeView( vItem );

			// The card is detached from the view it was inflated in just before this, since a view
			// can have only one parent.
			content.addView( vItem, layout );
			
			// Save info

			info.estimatedHeight = estimatedHeight;
			vItem.setTag( info );
			blocs.add( vItem );
			
			// Update picker offset

			final boolean firstBlocAdded = ( idsBottoms[iCol] == 0 );

			// firstBlocAdded is computed just before this update, so it records whether the card
			// was the first in its column.
			idsBottoms[iCol] = vItem.getId();
			offsets[iCol] = offsets[iCol] + estimatedHeight;

			// Add the setup

			if ( nbCol > 1 && iCol == ( nbCol - 2 ) && firstBlocAdded ) {

				// Happens once, when the first card of column nbCol-2 is placed: the setup card
				// goes to the top of the last column beside it, and the ad card may follow
				// beneath. For example, with 3 columns post 0 goes to column 0, post 1 to column
				// 1, and then the setup card fills column 2; a single column gets neither card.
				iCol = ( nbCol - 1 );

				v = (RelativeLayout) getActivity().getLayoutInflater().inflate( R.layout.item_post_setup_tablet, null );

				vItem = (RelativeLayout) v.findViewById( R.id.item_news );

				vItem.setId( SETUP_ID );

				final ImageView favorite_button = (ImageView) vItem.findViewById( R.id.favorite_button );
				final TextView favorive_text = (TextView) vItem.findViewById( R.id.favorite_text );
				final ImageView push_button = (ImageView) vItem.findViewById( R.id.push_button );
				final TextView push_text = (TextView) vItem.findViewById( R.id.push_text );

				// Favourite and push icons reflect the channel's state, and the push controls are
				// dimmed while the channel is not a favourite.
				favorite_button.setImageResource( channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty );
				push_button.setImageResource( (channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty ) );

				push_button.setAlpha(channel.getIsFavori() ? 1.0f : 0.5f );
				push_text.setAlpha( channel.getIsFavori() ? 1.0f : 0.5f );

				// Toggling a favourite also adds or removes its push subscription, tells the
				// activity, then redraws the icons from the updated channel.
				View.OnClickListener onFavoriteClick = new View.OnClickListener() {
					public void onClick( View v ) {
						if ( channel.getIsFavori() ) {

							model.remove_channel_push_api( channel );
							model.removeChannelAsFavorite( channel );

						} else {

							model.add_channel_push_api( channel );
							model.addChannelAsFavorite( channel );

						}
						( (ChannelActivity) getActivity()).didChangeSelection();
						favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty );
						push_button.setImageResource((channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty ) );

						push_button.setAlpha(channel.getIsFavori() ? 1.0f : 0.5f );
						push_text.setAlpha( channel.getIsFavori() ? 1.0f : 0.5f );
					}
				};
				favorite_button.setOnClickListener( onFavoriteClick );
				favorive_text.setOnClickListener( onFavoriteClick );

				View.OnClickListener onPushClick = new View.OnClickListener() {
					public void onClick( View v ) {
						// Push can only be switched while the channel is a favourite; the icon is
						// redrawn from the channel state either way.
						if ( channel.getIsFavori() ) {
							if ( channel.getNoPush() ) {
								model.add_channel_push_api( channel );
								model.setNoPushForChannel( channel, false );
							} else {
								model.remove_channel_push_api( channel );
								model.setNoPushForChannel( channel, true );
							}
						}
						push_button.setImageResource( (channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty ) );
					}
				};
				push_button.setOnClickListener( onPushClick );
				push_text.setOnClickListener( onPushClick );

				// Layout

				layout = (RelativeLayout.LayoutParams) vItem.getLayoutParams();

				if ( isRTL ) {
					layout.setMargins( 0, (int) ( density * 10.0f ), (int) ( margin * density ), 0 );
				} else {
					layout.setMargins( (int) ( margin * density ), (int) ( density * 10.0f ), 0, 0 );
				}
				
				layout.width = widthBloc;

				idAbove = idsBottoms[iCol];
				if ( idAbove == 0 ) {
					layout.addRule( RelativeLayout.ALIGN_PARENT_TOP );
				} else {
					layout.addRule( RelativeLayout.BELOW, idAbove );
				}

				// Anchored beside the lowest card of column nbCol-2, which at this point is the
				// post just placed.
				if ( iCol > 0 ) layout.addRule( isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, idsBottoms[nbCol - 2 ] );

				// Add view

				( (ViewGroup) v ).removeView( vItem );

				content.addView( vItem, layout );
				
				// Save info

				info = new BlocInfo();
				// Fixed estimated heights: 100 for the setup card and 250 for the ad card.
				info.estimatedHeight = 100;
				vItem.setTag( info );
				blocs.add( vItem );

				// Update picker offset

				idsBottoms[iCol] = vItem.getId();
				offsets[iCol] = offsets[iCol] + 100;
				

				// Add pub

				if ( getSmallestWidthInPoints() > 600 ) {

					// The ad card appears only when the smallest width exceeds 600 points, and is
					// stacked below the setup card in the last column.
					v = getActivity().getLayoutInflater().inflate( R.layout.item_post_pub_tablet, null );

					vItem = (RelativeLayout) v.findViewById( R.id.item_news );

					vItem.setId( PUB_ID );

					// Layout

					layout = (RelativeLayout.LayoutParams) vItem.getLayoutParams();

					if ( isRTL ) {
						layout.setMargins( 0, (int) ( density * 10.0f ), (int) ( margin * density ), 0 );
					} else {
						layout.setMargins( (int) ( margin * density ), (int) ( density * 10.0f ), 0, 0 );
					}

					layout.width = widthBloc;

					idAbove = idsBottoms[iCol];
					if ( idAbove == 0 ) {
						layout.addRule( RelativeLayout.ALIGN_PARENT_TOP );
					} else {
						layout.addRule( RelativeLayout.BELOW, idAbove );
					}

					if ( iCol > 0 ) layout.addRule( isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, idsBottoms[ nbCol -2 ] );

					// Add view

					( (ViewGroup) v ).removeView( vItem );

					content.addView( vItem, layout );
					
					// Save info

					info = new BlocInfo();
					info.estimatedHeight = 250;
					vItem.setTag( info );
					blocs.add( vItem );

					// Update picker offset

					idsBottoms[iCol] = vItem.getId();
					offsets[iCol] = offsets[iCol] + 250;

					// removeBlocs destroys the previous ad and sets adViewBloc to null, so each
					// rebuild that shows an ad card requests a new ad.
					if ( adViewBloc == null ) {
						requestAdMobBloc();
					}

				}
			}
		}

		// More button

		if ( posts.size() > 0 && model.app.isManagingReward() && ! noMorePosts ) {
			// The more card is added only when there are posts, rewards are managed and more posts
			// may exist; it goes at the bottom of the shortest column.
			int iCol = 0;
			int minOffsetY = 9999;
			for ( int j = 0; j < nbCol; j++ ) {
				if ( offsets[j] < minOffsetY ) {
					iCol = j;
					minOffsetY = offsets[j];
				}
			}
			View v = getActivity().getLayoutInflater().inflate( R.layout.item_post_more_tablet, null );

			RelativeLayout vItem = (RelativeLayout) v.findViewById( R.id.item_more );

			vItem.setId( MORE_ID );

			// Layout

			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) vItem.getLayoutParams();

			if ( isRTL ) {
				layout.setMargins( 0, (int) ( density * 10.0f ), (int) ( margin * density ), 0 );
			} else {
				layout.setMargins( (int) ( margin * density ), (int) ( density * 10.0f ), 0, 0 );
			}

			layout.width = (int) ( maxWidthItem * density );

			int idAbove = idsBottoms[iCol];
			if ( idAbove == 0 ) {
				layout.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			} else {
				layout.addRule( RelativeLayout.BELOW, idAbove );
			}

			if ( iCol > 0 ) layout.addRule( isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, idsBottoms[ iCol - 1 ] );

			// These fields are rebound to the new card so loadMorePosts changes the visibility of
			// the views on screen.
			loading_progress = (ProgressBar) v.findViewById( R.id.loading_progress );
			loading_progress.setVisibility( View.GONE );

			more_button = (TextView) v.findViewById( R.id.more_button );
			more_button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// With a valid reward, or rewards disabled, the next page loads at once;
					// otherwise the reward screen opens and the callback from onCreate loads it on
					// an OK result.
					if ( model.haveValidReward() || model.isRewardDisabled() ) {
						loadMorePosts();
					} else {
						Intent intent = new Intent( getActivity(), RewardActivity.class );
						rewardActivityResultLauncher.launch(intent);
						getActivity().overridePendingTransition(R.anim.activity_fade_in, 0 );
					}
				}
			});

			// Add view

			( (ViewGroup) v ).removeView( vItem );

			content.addView( vItem, layout );

			// Save info

			BlocInfo info = new BlocInfo();
			info.estimatedHeight = 50;
			vItem.setTag( info );
			blocs.add( vItem );

			// Update picker offset

			idsBottoms[iCol] = vItem.getId();
			offsets[iCol] = offsets[iCol] + 50;

		}

		// Records the column count so updateBlocs can skip an unchanged width and
		// onConfigurationChanged can scale the scroll offset.
		lastNbCol = nbCol;

		// Bottom padding of getAbdmobHeight() plus 10, scaled by density, keeps room below the
		// last cards for that height.
		int heightAdd = (int) ( ( ( (ChannelActivity) getActivity()).getAbdmobHeight() + 10 ) * getScreenDensity() );
		content.setPadding( content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), heightAdd );

		System.gc();

	}

	/**
	 * Re-flows the existing cards without recreating them, using the same shortest-column rule
	 * with heights from each BlocInfo, falling back to 50. It does nothing when there are no cards
	 * or when the column count has not changed.
	 */
	private void updateBlocs() {

		if (blocs == null) {
			return;
		}

		final int dwidthPoints = getScreenWidthInPoints();
		final int maxWidthItem = (dwidthPoints == 600 ? 280 : 300);
		final float density = getScreenDensity();
		int nbCol = dwidthPoints / maxWidthItem;
		if (nbCol == lastNbCol) {
			return;
		}
		// Same gap formula as addPostBlocs, for example 2 columns at 600 points give (600 - 560) /
		// 3 = 13.
		final int margin = (dwidthPoints - (nbCol * maxWidthItem)) / (nbCol + 1);

		final int[] idsBottoms = new int[nbCol];
		final int[] offsets = new int[nbCol];

		for (int i = 0; i < nbCol; i++) {
			idsBottoms[i] = 0;
			offsets[i] = 0;
		}

		// Get the bloc setup and pub

		int iItemSetup = -1;
		int iItemPub = -1;

		// Finds the setup and ad cards by id; -1 means absent, for example when the first build
		// had one column or the screen was too narrow for the ad.
		for (int i = 0; i < blocs.size(); i++) {
			int id = blocs.get(i).getId();
			if (id == SETUP_ID) {
				iItemSetup = i;
			} else if (id == PUB_ID) {
				iItemPub = i;
			}
		}

		// Insert blocs

		for (int i = 0; i < blocs.size(); i++) {

			int iCol = 0;
			int minOffsetY = 9999;

			for (int j = 0; j < nbCol; j++) {
				if (offsets[j] < minOffsetY) {
					iCol = j;
					minOffsetY = offsets[j];
				}
			}

			int id = blocs.get(i).getId();

			// Not the setup or pub

			if (id != SETUP_ID && id != PUB_ID) {

				// Add bloc

				RelativeLayout bloc = blocs.get(i);

				BlocInfo info = (BlocInfo) bloc.getTag();

				// Every card other than the setup and ad cards, including the more card, is placed
				// here in list order.
				int estimatedHeight = (info != null ? info.estimatedHeight : 50);

				// Layout

				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) bloc.getLayoutParams();

				if (isRTL) {
					layout.setMargins(0, (int) (density * 10.0f), (int) (margin * density), 0);
				} else {
					layout.setMargins((int) (margin * density), (int) (density * 10.0f), 0, 0);
				}

				layout.width = (int) (maxWidthItem * density);

				// addRule adds to the existing parameters, so the old placement rules are removed
				// first to stop the previous anchors from staying in effect.
				layout.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				layout.removeRule(RelativeLayout.BELOW);
				layout.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);

				int idAbove = idsBottoms[iCol];
				if (idAbove == 0) {
					layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else {
					layout.addRule(RelativeLayout.BELOW, idAbove);
				}

				if (iCol > 0)
					layout.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF,
							idsBottoms[iCol - 1]);

				// Setting the parameters again makes the card lay out at its new place.
				bloc.setLayoutParams(layout);

				// Update picker offset

				final boolean firstBlocAdded = (idsBottoms[iCol] == 0);

				boolean addSetupItems = false;

				// As in addPostBlocs, the setup and ad cards follow the first card placed in
				// column nbCol-2.
				if (nbCol > 1 && iCol == (nbCol - 2) && firstBlocAdded) {
					addSetupItems = true;
				}

				idsBottoms[iCol] = bloc.getId();
				offsets[iCol] = offsets[iCol] + estimatedHeight;

				// Add setup item

				if (addSetupItems) {

					// Each of the two cards is moved only if it exists; heights 100 and 250 match
					// those used when they were built.
					if (iItemSetup != -1) {

						// Add the setup

						iCol = (nbCol - 1);

						RelativeLayout vItem = blocs.get(iItemSetup);

						// Layout

						layout = (RelativeLayout.LayoutParams) vItem.getLayoutParams();

						if (isRTL) {
							layout.setMargins(0, (int) (density * 10.0f), (int) (margin * density), 0);
						} else {
							layout.setMargins((int) (margin * density), (int) (density * 10.0f), 0, 0);
						}

						layout.width = (int) (maxWidthItem * density);

						layout.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						layout.removeRule(RelativeLayout.BELOW);
						layout.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);

						// Stacked in the last column and anchored beside the lowest card of column
						// nbCol-2.
						idAbove = idsBottoms[iCol];
						if (idAbove == 0) {
							layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						} else {
							layout.addRule(RelativeLayout.BELOW, idAbove);
						}

						if (iCol > 0)
							layout.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF,
									idsBottoms[nbCol - 2]);

						vItem.setLayoutParams(layout);

						// Update picker offset

						idsBottoms[iCol] = vItem.getId();
						offsets[iCol] = offsets[iCol] + 100;

					}

					// Add pub

					if (iItemPub != -1) {

						// The ad card goes below the setup card in the last column, or at its top
						// when there is no setup card.
						iCol = (nbCol - 1);

						RelativeLayout vItem = blocs.get(iItemPub);

						// Layout

						layout = (RelativeLayout.LayoutParams) vItem.getLayoutParams();

						if (isRTL) {
							layout.setMargins(0, (int) (density * 10.0f), (int) (margin * density), 0);
						} else {
							layout.setMargins((int) (margin * density), (int) (density * 10.0f), 0, 0);
						}

						layout.width = (int) (maxWidthItem * density);

						layout.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						layout.removeRule(RelativeLayout.BELOW);
						layout.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);

						idAbove = idsBottoms[iCol];
						if (idAbove == 0) {
							layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						} else {
							layout.addRule(RelativeLayout.BELOW, idAbove);
						}

						if (iCol > 0)
							layout.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF,
									idsBottoms[nbCol - 2]);

						// Layout

						vItem.setLayoutParams(layout);

						// Update picker offset

						idsBottoms[iCol] = vItem.getId();
						offsets[iCol] = offsets[iCol] + 250;

					}
				}
			}
		}


		lastNbCol = nbCol;

		// Same bottom padding as addPostBlocs.
		int heightAdd = (int) (( ( (ChannelActivity) getActivity()).getAbdmobHeight() + 10 ) * getScreenDensity());
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), heightAdd);

	}
	
	/**
	 * Destroys the ad first, then detaches every card from its parent; each card must still have
	 * one. Setting both lists to null makes the image, layout and ad code skip until the next
	 * addPostBlocs.
	 */
	private void removeBlocs () {
		if ( adViewBloc != null ) {
			adViewBloc.setAdListener( null );
			if ( adViewBloc.getParent() != null ) {
				( (RelativeLayout) adViewBloc.getParent() ).removeView( adViewBloc );
			}
			try {
				adViewBloc.destroy();
			} catch ( Exception e ) {

			}
			adViewBloc = null;
		}
		if ( blocs != null ) {
			for ( int i = 0; i < blocs.size(); i++ ) {
				RelativeLayout item = blocs.get(i);				
				( (ViewGroup) item.getParent() ).removeView( item );				
		   	}
		}
		blocs = null;
		images = null;
	}
		
	// Images

	private int getTopInView ( View v, View parent ) {
		// Adds up getTop along the parent chain until the given parent is reached, giving the
		// view's top in the scroll view's coordinates.
		if ( v == parent ) {
			return 0;
		} else {
			if ( v.getParent() == v.getRootView() ) {
			return v.getTop();
		} else {
			return v.getTop() + getTopInView( (View) v.getParent(), parent );
			}
		}
	}

	/**
	 * Runs the visibility check 100 ms later on the UI thread, and only if the fragment is still
	 * added.
	 */
	private void updateBlocImagesAsync() {
		if ( scroll != null ) {
			scroll.postDelayed( new Runnable() {
			@Override
			public void run() {
				if ( isAdded() ) {
				updateBlocImages();
				}
			}
			}, 100 );
		}
	}
		
	/**
	 * Starts loading images whose top or bottom lies strictly inside the viewport. With scrollY
	 * 1000 and height 800, an image at 1700 to 1900 qualifies because its top is below 1800, while
	 * one at 300 to 500 does not.
	 */
	private void updateBlocImages () {
		
		if ( images == null ) {
			return;
		}
		
		final int scrollY = scroll.getScrollY();
		final int heightViewport = scroll.getHeight();
		
		for ( int i = 0; i < images.size(); i++ ) {

			ImageView iv = images.get(i);
			int top = getTopInView( iv, scroll );
			int bottom = top + iv.getHeight();
				
			ImageViewInfo info = (ImageViewInfo) iv.getTag();
			if ( info != null && info.url != null && info.url.length() > 0 && ( ( bottom > scrollY && bottom < ( scrollY + heightViewport ) ) || ( top > scrollY && top < ( scrollY + heightViewport ) ) ) ) {
				// Each image is requested once; the flag stays set until removeBlocImages clears
				// it.
				if ( ! info.imageRequested ) {
					if ( imageLoader == null ) {
						imageLoader = new ImageLoader( getContext() );
					}
					imageLoader.DisplayImage( info.url, iv, true, null );
					info.imageRequested = true;
				}
			}
		}
	}
	
	/**
	 * Frees the bitmaps of all post images and clears their flags so they load again once visible.
	 */
	private void removeBlocImages () {
		
		if ( images == null ) {
			return;
		}
		
		for ( int i = 0; i < images.size(); i++ ) {
			final ImageView iv = images.get(i);
			if ( iv != null ) {
				iv.setImageBitmap(null);
				ImageViewInfo info = (ImageViewInfo) iv.getTag();
				if ( info != null ) {
					info.imageRequested = false;
				}
			}
		}

	}
	
	@Override
	public void onStart () {
		super.onStart();
		// Requests posts when none are cached or the model reports the cached ones as stale.
		if ( posts == null || posts.size() == 0 || model.shouldReloadPostsOfChannel( channel ) ) {
			requestPosts();
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
		// The ad follows the fragment's resume and pause.
		if ( adViewBloc != null ) {
			adViewBloc.resume();
		}
    }
	
    @Override
    public void onPause() {
		if ( adViewBloc != null ) {
			adViewBloc.pause();
		}
        super.onPause();
    }
	
	@Override
	public void onStop () {
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged ( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// Posted so it runs after the new configuration has been applied. Fewer columns make the
		// content taller, so the offset is scaled by the old column count over the new one: 2600
		// px going from 3 to 2 columns becomes 2600 * 3 / 2 = 3900.
		scroll.post( new Runnable() {
			@Override
			public void run () {
				int oldNbCol = lastNbCol;
				updateBlocs();
				// The check on lastNbCol guards the division; the multiplication comes before the
				// division to keep precision.
				if ( lastScrollY > 0 && lastNbCol > 0 ) {
					lastScrollY = lastScrollY * oldNbCol / lastNbCol;
					scroll.scrollTo( 0, lastScrollY );
				}
				if ( fragmentVisible ) {
				updateBlocImagesAsync();
				}
			}
		} );
	}
		
	@Override
	public void onAttach ( Context context ) {
		super.onAttach( context );
	}

	@Override
	public void onDetach () {
		super.onDetach();
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
	}
	
	// Scroll to top
	
	public void scrollTop () {
		// Does nothing before onCreateView has set scroll.
		if ( this.scroll != null ) {
			scroll.scrollTo( 0, 0 );
		}
	}

	// Fragment appear/disappear

	@Override
	public void fragmentBecomeVisible() {
		updateBlocImagesAsync();
	}

	/**
	 * On leaving the screen the list returns to the top and image bitmaps are freed;
	 * fragmentBecomeVisible loads the visible ones again.
	 */
	@Override
	public void fragmentBecomeHidden() {
		scrollTop();
		removeBlocImages();
	}

	@Override
	public void setMenuVisibility ( boolean menuVisible ) {
		// fragmentVisible follows setMenuVisibility and gates image loading after each rebuild.
		super.setMenuVisibility( menuVisible );
		if ( menuVisible != fragmentVisible ) {
			fragmentVisible = menuVisible;
		}
	}
	
	// State
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// Saves the channel's codes so onCreate resolves the same channel; the country is written
		// only when present, matching the null check there.
		if ( channel != null ) {
			if ( channel.getCountry() != null ) {
				outState.putString( STATE_COUNTRY, channel.getCountry() );
			}
			outState.putString( STATE_EDITOR, channel.getEditor() );
			outState.putString( STATE_CHANNEL, channel.getIdent() );
		}
		outState.putInt( STATE_POS, pageNum );
		outState.putInt( STATE_NB, nbPages );
		outState.putInt( STATE_LAST_SCROLL_Y, lastScrollY );
		super.onSaveInstanceState( outState );
	}
	
	// Post Share
	
    private void sharePost( PressPost selectedPost ) {
		// Shares the title as the subject and the link as the text through a chooser; any failure
		// is swallowed.
		if ( ! isAdded() || selectedPost == null ) return;
		try {
			Intent sharingIntentMail = new Intent( Intent.ACTION_SEND );
			sharingIntentMail.setType( "text/plain" );
			sharingIntentMail.putExtra( Intent.EXTRA_SUBJECT, selectedPost.getTitle() );
			sharingIntentMail.putExtra( Intent.EXTRA_TEXT, selectedPost.getLink() );
			getActivity().startActivity(Intent.createChooser(sharingIntentMail, getString(R.string.msg_partage)));
		} catch (Exception e) {
			
		}
    }

	// Ads
	
	private void requestAdMobBloc () {
		
		// Without an ad unit id no ad is created and adViewBloc stays null.
		final String AD_UNIT_ID = model.getAdmobBannerID();
		
		if ( AD_UNIT_ID == null || AD_UNIT_ID.length() == 0 ) {
			return;
		}

		// A medium rectangle ad; once loaded, onAdLoaded moves it into the ad card, and if no ad
		// card exists it is not shown.
		adViewBloc = new AdView( getActivity() );
		adViewBloc.setAdUnitId( AD_UNIT_ID );
		adViewBloc.setAdSize( AdSize.MEDIUM_RECTANGLE );
		adViewBloc.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if ( isAdded() ) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RelativeLayout container = getAdBloc();
							if ( container != null ) {
								container.removeAllViews();
								// Scaled to 92% and sized to fill the card after any previous
								// content is cleared.
								adViewBloc.setScaleX(0.92f);
								adViewBloc.setScaleY(0.92f);
								container.addView(adViewBloc);
								ViewGroup.LayoutParams lp = adViewBloc.getLayoutParams();
								lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
								lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
								container.invalidate();
								container.requestLayout();
							}
						}
					});
				}
			}
			@Override
			public void onAdFailedToLoad( LoadAdError errorCode ) {
				super.onAdFailedToLoad( errorCode );
			}
			@Override
			public void onAdOpened() {
				if ( model.isFlurryAvailable ) {
				}
			}
		});

		Bundle extras = new Bundle();
		// Background colour from resources is passed to the AdMob adapter as a network extra.
		extras.putString( "color_bg", getString(R.string.admob_background_color) );

		AdRequest.Builder builder = new AdRequest.Builder()
				.addNetworkExtrasBundle( AdMobAdapter.class, extras);

		// Errors while building or loading the request are swallowed, leaving the ad card empty.
		try {
			AdRequest adRequest = builder.build();
			adViewBloc.loadAd( adRequest );
		} catch ( Throwable t ) {

		}

	}
		
	/**
	 * Returns the ad card by its fixed id, or null when there are no cards or none of them has
	 * that id.
	 */
	private RelativeLayout getAdBloc () {
		if ( blocs != null ) {
			for ( int i = 0; i < blocs.size(); i++ ) {
				RelativeLayout item = blocs.get( i );
				if ( item.getId() == PUB_ID ) {
					return item;
				}
			}
		}
		return null;
	}
	
}
