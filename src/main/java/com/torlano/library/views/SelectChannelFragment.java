/*
 * Lets the user browse press sources and mark their channels as favorites, with a country list
 * added in multi-country mode. In that mode, tapping a country rebuilds the editor list for that
 * country. Otherwise the editor list is built from the model's categories. loadGroupArray fills
 * groupArray, which ListEditorAdapter reads. Tapping an editor banner sets selectedEditor and
 * loads that editor's channels into ListChannelAdapter. Toggling a channel updates the model and
 * the push API, sets didChangeSelection and refreshes the favorite counters, and onDetach
 * broadcasts "favorites_updated" if anything changed. A "list_channels_updated" broadcast reloads
 * every list from the config and looks the country and editor up again by code.
 */
package com.torlano.library.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressCountry;
import com.torlano.library.model.PressEditor;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Holds the list views and the selection state. The three adapters are non-static inner classes,
 * so they read and write these fields directly.
 */
public final class SelectChannelFragment extends ParentFragment {
	
	private final static String TAG = "Presse.ChannelFragment";
	/**
	 * True only on a first creation with the factory flag set, so a restored fragment never
	 * replays the opening animation.
	 */
	private boolean withAnim;
	private TextView nav_title;
	private TextView empty_text;
	private ListView listViewChannel;
	private LinearLayout fragment_layout;
	
	
	// Country Select vars
	private TextView nav_title_country;
	private TextView empty_text_editor;
	/**
	 * Stays null in single-country mode, so later uses outside the multi-country branch check it
	 * first.
	 */
	private ListView listViewCountry = null;
	private ExpandableListView listViewEditor;
	/**
	 * Set by any favorite toggle and read in onDetach to decide whether to broadcast.
	 */
	private boolean didChangeSelection = false;
	/**
	 * Null until a country is tapped; for a null country in multi-country mode, loadGroupArray
	 * yields no groups.
	 */
	private PressCountry selectedCountry = null;
	/**
	 * Each loadGroupArray call replaces this with a new list, which is then handed to the editor
	 * adapter.
	 */
	private ArrayList<CategoryEditorGroup> groupArray;
	/**
	 * The editor whose channels the channel list shows; it is null whenever that list has been
	 * emptied.
	 */
	private PressEditor selectedEditor;

	
	/**
	 * Created in onCreateView only when null. onDestroyView unregisters it and nulls it, so the
	 * next view registers a fresh receiver.
	 */
	private BroadcastReceiver listChannelsUpdatedReceiver;
	/**
	 * Registered only on Android 13 and later; below that it stays null.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher = null;
    /**
     * Limits the notification permission prompt to one launch per fragment instance.
     */
    private boolean didRequestPermissionOnce = false;
	
	/* Fragment factory */
	public static SelectChannelFragment newInstance(boolean anim) {
		
		// The flag travels in the arguments bundle; onCreate reads it only when there is no saved
		// state.
		SelectChannelFragment f = new SelectChannelFragment();
        Bundle b = new Bundle();
        b.putBoolean("withAnim", anim);
        f.setArguments(b);
        return f;
	}
	
	/* onCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// The model is made to wait for loading before anything below reads its config or
		// categories.
		if(!model.isLoaded()){
			model.waitUntilLoaded();
		}
		
    	// On re-creation from saved state the entry animation is skipped regardless of the
    	// argument.
    	if(savedInstanceState != null) {
    		withAnim = false;
    	}else{
    		withAnim = getArguments().getBoolean("withAnim", false);
    	}
    	
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	// The Activity Result API requires registration before the fragment starts, so this is
	    	// done in onCreate rather than when permission is needed.
	    	requestPermissionLauncher = registerForActivityResult(
			        new ActivityResultContracts.RequestPermission(),
			        isGranted -> {
			        	
			        });
    	}
    }
	
	 /* onCreate View */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The multi-country layout carries the country pane. The country views below are looked up
        // only in that mode, matching this choice.
        View v = inflater.inflate(model.app.isMultiCountry() ? R.layout.fragment_select_channel_multi : R.layout.fragment_select_channel, container, false);
        
        fragment_layout = (LinearLayout) v.findViewById(R.id.select_channel_layout);
        // fragment_layout must be found first, since adjustLayoutSize does nothing while it is
        // null.
        adjustLayoutSize();
        
        // nav_title
        nav_title = (TextView)v.findViewById(R.id.nav_title);
		
		// empty_text
        empty_text = (TextView)v.findViewById(R.id.empty_text);
        
        // List Country
        if(model.app.isMultiCountry()) {
	        nav_title_country = (TextView)v.findViewById(R.id.nav_title_country);
	        empty_text_editor = (TextView)v.findViewById(R.id.empty_text_editor);
	        listViewCountry = (ListView) v.findViewById(R.id.list_country);
	    	// The adapter keeps this sorted list, and setCountries replaces it when the config
	    	// changes.
	    	listViewCountry.setAdapter(new ListCountryAdapter(model.getConfig().getSortedCountries()));
	    	listViewCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {         
				public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
					// getItem returns null past the end, and a tap on the already selected country
					// is ignored, so editors are rebuilt only on a real change.
					PressCountry country = ((ListCountryAdapter) listViewCountry.getAdapter()).getItem(row);
					if(country != null && country != selectedCountry) {
						
						// Country Selected
						selectedCountry = country;
						
						// Reload Editors
						loadGroupArray(selectedCountry);
						// listViewEditor is assigned later in onCreateView, but it exists by the
						// time a user can tap a country.
						listViewEditor.setAdapter(new ListEditorAdapter(getActivity(), groupArray));
						
						// Expand every groups
						for(int i = 0; i < listViewEditor.getExpandableListAdapter().getGroupCount(); i++){
							// Every group is expanded so all editors show at once.
							listViewEditor.expandGroup(i);
						}
						
						// Set country title
						nav_title_country.setText(selectedCountry.getLocalName());
						empty_text_editor.setVisibility(View.GONE);
						
						// Reset channel List
						selectedEditor = null;
						// The previous editor belongs to the old country, so the channel pane
						// returns to its empty state.
						nav_title.setText("");
						empty_text.setVisibility(View.VISIBLE);
						if(listViewChannel.getAdapter() != null) {
							((ListChannelAdapter) listViewChannel.getAdapter()).setChannels(null);
						}
					}
				}
	    	});
        }
        
        
        // Load Categories and editors
        listViewEditor = (ExpandableListView) v.findViewById(R.id.list_editor);
        // On a first view selectedCountry is null, so in multi-country mode the editor list starts
        // empty. In single-country mode it holds the category groups.
        loadGroupArray(selectedCountry);
        // The arrow is hidden because groups are kept permanently expanded.
        listViewEditor.setGroupIndicator(null);
        // The adapter is set in a posted runnable that runs later on the UI thread, once the view
        // has been laid out.
        listViewEditor.post(new Runnable() {
		    @Override
		    public void run() {
		    	listViewEditor.setAdapter(new ListEditorAdapter(getActivity(), groupArray));
		        
		        // Expand every groups
				for(int i = 0; i < listViewEditor.getExpandableListAdapter().getGroupCount(); i++){
					listViewEditor.expandGroup(i);
				}
		        
		        listViewEditor.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
					@Override
					public void onGroupCollapse(int i) {
						// Re-expanding on every collapse means a tap on a header never hides its
						// editors.
						listViewEditor.expandGroup(i);
					}
		        }); 
		    }
        });
        
        // List Channels
        listViewChannel = (ListView) v.findViewById(R.id.list_channel);
		// Starts with a null channel list, so the row count is zero until an editor is tapped.
		listViewChannel.setAdapter(new ListChannelAdapter(getActivity(), null));
        
        // Channels list update receiver
        if(listChannelsUpdatedReceiver == null) {
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // isAdded guards against a broadcast arriving after the fragment has left its
                    // activity, when getActivity would return null.
                    if(intent.getAction().equals("list_channels_updated") && isAdded()) {
                    	// The lists are changed only on the UI thread, whatever thread delivered
                    	// the broadcast.
                    	getActivity().runOnUiThread(new Runnable(){
            				@Override
            				public void run() {
            					
            					// Countries
            					if(listViewCountry != null && listViewCountry.getAdapter() != null) {
	            					((ListCountryAdapter)listViewCountry.getAdapter()).setCountries(model.getConfig().getSortedCountries());
            					}
            					
            					// Selected country
            					if(selectedCountry != null) selectedCountry = model.getConfig().countryWithCode(selectedCountry.getCode());
            					
            					// Source Categories
            					loadGroupArray(selectedCountry);
            					
            					// Sources
            					if(listViewEditor.getExpandableListAdapter() != null) {
	            					((ListEditorAdapter)listViewEditor.getExpandableListAdapter()).setEditors(groupArray);
            					}
            					
            					// Selected Media
            					if(selectedEditor != null) {
            						// The editor is looked up again by identifier, with its
            						// country in multi-country mode, so the selection points at
            						// the config's current entry. A null result means the editor
            						// is gone.
            						if(model.app.isMultiCountry()) {
            							selectedEditor = model.getConfig().getEditorWithCode(selectedEditor.getCountry(), selectedEditor.getIdent());
            						}else{
            							selectedEditor = model.getConfig().getEditorWithCode(selectedEditor.getIdent());
            						}
            						// When the editor still exists, its title and channels are
            						// refreshed in place.
            						if(selectedEditor != null) {
            							
            							// Media Title
            							nav_title.setText(selectedEditor.getLocalName());
            							
            							// List Channels
            							if(listViewChannel.getAdapter() != null) {
            								((ListChannelAdapter)listViewChannel.getAdapter()).setChannels(model.getConfig().getChannelsOfEditor(selectedEditor));
            							}
            						}else{
            							
            							// The editor no longer exists, and selectedEditor is
            							// already null, so the channel pane is emptied to match.
            							nav_title.setText("");
            							empty_text.setVisibility(View.VISIBLE);
            							if(listViewChannel.getAdapter() != null) {
            								((ListChannelAdapter)listViewChannel.getAdapter()).setChannels(null);
            							}
            						}
            					}
            				}
            			});
                    }
                }
            };
            // Registered on the activity as not exported, so broadcasts from other apps are not
            // delivered to it.
            IntentFilter filter = new IntentFilter("list_channels_updated");
            ContextCompat.registerReceiver(getActivity(), listChannelsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        
        // Return view
        return v;
    }
    
    /* Load Array of content */
	private void loadGroupArray(PressCountry country) {		
		// Always starts from a new empty list, so a multi-country call with no country leaves
		// groupArray empty.
		groupArray = new ArrayList<CategoryEditorGroup>();
		if(model.app.isMultiCountry()) {
			if(country != null){			
				// When the app id equals G.SAHAFA, only the country's first category forms a
				// group. A country with no categories gives no groups.
				if(model.app.getAppId() == G.SAHAFA) {
					// Only the first category
					if(country.getCategories().size() > 0) {
						PressCategory cat = country.getCategories().get(0);
						groupArray.add(new CategoryEditorGroup(cat, model.getEditorsOfCountryCategory(cat)));
					}
				}else{
					// Sources groupe by category
					for(PressCategory cat : country.getCategories()) {
						groupArray.add(new CategoryEditorGroup(cat, model.getEditorsOfCountryCategory(cat)));
					}
				}
			}
		}else{
			// Sources groupe by category
			if(model.getConfig().haveCategoryAll()) {
				// 1 Big Group
				groupArray.add(new CategoryEditorGroup(null, model.getEditorsOfCategory(null)));
			}else{
				// Normal Groups (each category)
				int totalCat = model.categories.size();
				// Categories with the codes favoris, gps, saved or video are skipped. With
				// haveCategoryAll, a single group with a null category is built instead. Its
				// header is never drawn, because getGroupView hides headers when there is at most
				// one group.
				for(int i = 0; i<totalCat; i++) {
					PressCategory cat = model.categories.get(i);
					
					// Don't show specials categories
					if(!"favoris".equals(cat.getCode()) && !"gps".equals(cat.getCode()) && !"saved".equals(cat.getCode()) && !"video".equals(cat.getCode())) {
						groupArray.add(new CategoryEditorGroup(cat, model.getEditorsOfCategory(cat)));
					}
				}
			}
		}
	}
	

	
	/* When the fragment view was created */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		// With animation
    	if(withAnim) {
    		// The animation runs on an inner layout, not on the root view.
    		View layout_anim = view.findViewById(R.id.select_channel_layout_anim);
	        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.activity_top_left_open);
	        layout_anim.startAnimation(anim);
		}
    }
	
	/* On Destroy View */
    @Override
	public void onDestroyView(){
    
		// BroadcastReceiver
		if(listChannelsUpdatedReceiver != null){
			// Nulling the receiver after unregistering lets a later onCreateView register a new
			// one.
			getActivity().unregisterReceiver(listChannelsUpdatedReceiver);
			listChannelsUpdatedReceiver = null;
		}
        
        if(listViewEditor != null) {
        	// The cast selects the ExpandableListAdapter overload of setAdapter; a bare null would
        	// match two overloads. Nulling the field also makes the delayed favorite refresh skip
        	// this list.
        	listViewEditor.setAdapter((ExpandableListAdapter) null);
        	listViewEditor = null;
        }
        
        // The channel adapter is detached with the view; a new one is created in the next
        // onCreateView.
        if(listViewChannel != null) {
        	listViewChannel.setAdapter(null);
        	listViewChannel = null;
        }
        
    	super.onDestroyView();
    }

    /* On Start */
	@Override
	public void onStart() {
		super.onStart();
	}

	/* On Resume */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/* On Pause */
	@Override
	public void onPause() {
		super.onPause();
	}

	/* On Stop */
	@Override
	public void onStop() {
		super.onStop();
	}
    
    /* On Config change */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The panel height depends on screen height, so it is capped again after rotation or
		// resizing.
		adjustLayoutSize();
    }
    
    /* Adjust layout size */
	private void adjustLayoutSize(){
    	// Does nothing before the view exists. The layout params are cast to RelativeLayout
    	// params, so the panel's parent must be a RelativeLayout. Example: a screen 900 points
    	// tall at density 2 gets 800 × 2 = 1600 pixels; one 700 points tall fills its parent.
    	if(fragment_layout != null) {
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment_layout.getLayoutParams();
	    	if(getScreenHeightInPoints() > 800) {
	    		params.height = (int) (800 * getScreenDensity());
	    	}else{
	    		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
	    	}
    	}
    }
    
    /* When Attached to context */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /* When fragment is detached */
	@Override
    public void onDetach() {
		// Sent once at detach no matter how many toggles happened, and only to this app's own
		// package.
		if(didChangeSelection){
			Intent intent = new Intent();
			intent.setAction("favorites_updated");
			intent.setPackage(model.getAppContext().getPackageName());
			model.getAppContext().sendBroadcast(intent);
		}
        
        super.onDetach();
    }
    
    /* On Destroy */
    @Override
	public void onDestroy(){    
        super.onDestroy();
    }
    
    /* On save instance state */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /* Check Required Android 13 permissions for notifications */
  	private void checkPermissions() {
		// Returns early when not added, because getActivity is used below.
		if(!isAdded()) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// When the permission is already granted, nothing is requested.
			if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
				// Push permission Granted
			} else if (!didRequestPermissionOnce){
				// The attempt is recorded only when a launcher exists, so the prompt launches at
				// most once per instance.
				if(requestPermissionLauncher != null){
					didRequestPermissionOnce = true;
					requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
				}
			}
		}
	}
    
    
  	/* Custom ListAdapter Class */
	private class ListCountryAdapter extends BaseAdapter {
		
		ArrayList<PressCountry> countries;
		/**
		 * Created on the first flag that is not found in the assets.
		 */
		private ImageLoader imageLoader = null;
		
		// View holder
		private class ViewHolder {
			ImageView flag;
			TextView  name;
			TextView  subtitle;
			TextView  nb;
		}
		
		/* Constructor */
		private ListCountryAdapter(ArrayList<PressCountry> countries) {

			// Store the countries
			this.countries = countries;
		}
		
		/* List Adapter functions */
		public int getCount() {
			// A null country list counts as empty.
			return countries != null ? countries.size() : 0;
		}
		public PressCountry getItem(int position) { 
			// Returns null for positions past the end; the country click listener checks for that.
			if(countries != null && position < countries.size())
				return countries.get(position);
			return null;
		}
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
  
		/* ListAdapter set item content */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Holder pattern
			final ViewHolder holder;
			// Rows are recycled; the holder caches the lookups done when the row is inflated.
			if (convertView == null) {
				LayoutInflater infalInflater = getActivity().getLayoutInflater();
				convertView = infalInflater.inflate(R.layout.item_select_country_small, parent, false);
				holder = new ViewHolder();
				holder.flag  = (ImageView) convertView.findViewById(R.id.country_flag);
				holder.name = (TextView) convertView.findViewById(R.id.country_name);
				holder.subtitle = (TextView) convertView.findViewById(R.id.country_subtitle);
				holder.nb = (TextView) convertView.findViewById(R.id.country_nb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final PressCountry country = countries.get(position);

	  		// Bitmap
			String flag_file = country.getCode() + (getScreenDensity() > 1 ? "@2x" : "") + ".png";
	  		Bitmap bitmap = null;
	  		InputStream istr = null;
	  		try {
	  			istr = getActivity().getAssets().open("countries/" + flag_file);
	  			bitmap = BitmapFactory.decodeStream(istr);
	  			// The stream is closed and nulled on success, so the finally block only closes it
	  			// after a failure.
	  			istr.close();
	  	        istr = null;
	  		} catch (final IOException ignored) {
	  		} catch (final Throwable ignored) { 
				// A missing asset leaves bitmap null. Any other throwable also leaves it null,
				// after a garbage collection request.
				System.gc();
	  		} finally {
	  			if (istr != null) {
	  				try { istr.close(); } catch (IOException ignored) { }
	  			}
	  		}
	  		
	  		// Set picture
			if(bitmap != null){
				holder.flag.setImageBitmap(bitmap);
			}else{
				// The old image is cleared first, so a recycled row doesn't show the previous
				// country's flag while the remote one loads.
				holder.flag.setImageBitmap(null);
				if(imageLoader == null) imageLoader = new ImageLoader(getActivity());
				// Falls back to the remote flag folder with the same file name as the asset
				// attempt.
				imageLoader.DisplayImage(model.getFlagFolderURL().concat(flag_file), holder.flag, false, null);
			}
	  		
	  		// Title
	  		holder.name.setText(country.getLocalName());
	  		
	  		// Subtitle
	  		holder.subtitle.setText(subtitleForCountry(country));
	  		
	  		// Total favorite selected
			int nb = model.numberOfFavoriteChannelsForCountry(country);
			// The favorite count is hidden at zero. When Arabic numbers are on, it is formatted
			// with the default locale's NumberFormat.
			if(nb > 0){
				holder.nb.setVisibility(View.VISIBLE);
				if(model.app.isUsingArabicNumbers()){
					holder.nb.setText(NumberFormat.getInstance().format(nb));
				}else {
					holder.nb.setText(nb + "");
				}
			}else{
				holder.nb.setVisibility(View.GONE);
			}
	  		
	  		// Return
			return convertView;
		}
		
		/* String Localized - number value */
		private String number2string(int nb){
			// Localized digits are used only when the layout is right-to-left and Arabic numbers
			// are on; otherwise the number is plain decimal.
			if(isRTL && model.app.isUsingArabicNumbers()){
				return NumberFormat.getInstance().format(nb);
			}else{
				return nb + "";
			}
		}
		
		/* Get the right subtitle for the country */
		private String subtitleForCountry(final PressCountry country){
			// Example: 0, 1 and 2 each map to their own string. 5 gives the number, a space and
			// setup_editor_10. 11 gives the number and setup_editor_11.
			int nb = model.getNbEditorOfCountry(country);
			if(nb == 0){
				return getString(R.string.setup_editor_0);
			}else if(nb == 1){
				return getString(R.string.setup_editor_1);
			}else if(nb == 2){
				return getString(R.string.setup_editor_2);
			}else if(nb >= 3 && nb <= 10){
				return number2string(nb) + " " + getString(R.string.setup_editor_10);
			}
			return number2string(nb) + " " + getString(R.string.setup_editor_11);
		}
		
		/* Refresh */
		private void setCountries(ArrayList<PressCountry> countries) {
			// Replaces the list and redraws; the receiver calls this with the config's fresh
			// sorted countries.
			this.countries = countries;
			this.notifyDataSetChanged();
		}

	}
	
	/* Custom ListAdapter Class */
	private class ListChannelAdapter extends BaseAdapter {
		
		/**
		 * May be null, which shows an empty list.
		 */
		ArrayList<PressChannel> channels;
		
		// View holder
		private class ViewHolder { 
			TextView text;
			ImageView button;
		}
		
		/* Constructor */
		private ListChannelAdapter(Context context, ArrayList<PressChannel> channels) {
			
			// Store the channels
			this.channels = channels;
		}
		
		/* List Adapter functions */
		public int getCount() {
			return channels != null ? channels.size() : 0;
		}
		public Object getItem(int position) { 
			if(channels != null && position < channels.size())
				return channels.get(position);
			return null;
		}
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
 
		/* ListAdapter set item content */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Holder pattern
			final ViewHolder holder;
			if (convertView == null) {
				LayoutInflater infalInflater = getActivity().getLayoutInflater();
				convertView = infalInflater.inflate(R.layout.item_select_channel, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.channel_name);
				holder.button  = (ImageView) convertView.findViewById(R.id.favorite_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Binds rows by position; getCount keeps positions within the list.
			final PressChannel channel = channels.get(position);

	  		// Channel name
			holder.text.setText(channel.getPrintableName());
	        
	        // Button Favorite
	        holder.button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
	        // The listener is replaced on every bind, so a recycled row always acts on its current
	        // channel.
	        holder.button.setOnClickListener(new View.OnClickListener(){
	        	@Override
	  			public void onClick(View v) {
	        		// Each toggle calls both the push API and the favorite store. The icon is then
	        		// read back from the channel's flag rather than assumed to have flipped.
	        		if(channel.getIsFavori()) {
	        			model.remove_channel_push_api(channel);
	        			model.removeChannelAsFavorite(channel);
	        		}else{
	        			model.add_channel_push_api(channel);
	        			model.addChannelAsFavorite(channel);
	        		}
		        	((ImageView)v).setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
		        	
	        		// Remember the change
		        	didChangeSelection = true;
		        	
		    		// Asks for the notification permission after a toggle, at most once per
		    		// instance.
		    		checkPermissions();
		        	
					// Refresh favorite counters in editors and countries lists
					listViewEditor.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Runs 100 ms after the toggle to redraw the per-editor and
							// per-country favorite counts. isAdded and the null checks cover a
							// view destroyed in the meantime.
							if(isAdded()){
								if(listViewEditor != null && listViewEditor.getExpandableListAdapter() != null) {
									((BaseExpandableListAdapter)listViewEditor.getExpandableListAdapter()).notifyDataSetChanged();
								}
								if(listViewCountry != null && listViewCountry.getAdapter() != null) {
									((BaseAdapter)listViewCountry.getAdapter()).notifyDataSetChanged();
								}
							}
						}
					}, 100);
	  			} 
	        });
	        
			
			return convertView;
		}
		
		/* Refresh */
		private void setChannels(ArrayList<PressChannel> channels) {
			// Passing null empties the list, which is how country changes and removed editors
			// reset it.
			this.channels = channels;
			this.notifyDataSetChanged();
		}

	}
	
	/* Sources Group (Categories) */
	private class CategoryEditorGroup {
		/**
		 * Null only for the single group built when the config has the all-category.
		 */
		PressCategory category;
		ArrayList<PressEditor> editors;
		
		private CategoryEditorGroup(PressCategory category, ArrayList<PressEditor> editors) {
			this.category = category;
			this.editors = editors;
		}
	}
	
	/* Custom ListEditorAdapter Class */
	private class ListEditorAdapter extends BaseExpandableListAdapter {
		
		private ArrayList<CategoryEditorGroup> groups;
		private Context ctx;
		private ImageLoader imageLoader;
		
		// View holder for Header
		private class GroupViewHolder {
			TextView categoryName;
		}
		
		// View holder for Children
		class ChildViewHolder {
			RelativeLayout bannerParrent;
			ImageView bannerImageView;
			TextView bannerText;
			TextView nbText;
		}
		
		/* Constructor */
		private ListEditorAdapter(Context ctx, ArrayList<CategoryEditorGroup> groups) {

			// Store the context 
			this.ctx = ctx;
			this.groups = groups;
			// One loader per adapter, so a new one is made each time a country changes.
			imageLoader = new ImageLoader(ctx);
		}
		
		/* List Adapter functions */
    	public int getGroupCount() {
			return groups != null ? groups.size() : 0;
		}
		public Object getGroup(int position) { 
			if(groups != null && position < groups.size())
				return groups.get(position);
			return null;
		}
		public long getGroupId(int pos) {
			return pos;
		}
        public boolean hasStableIds() {
            return true;
        }
        
        /* ListAdapter set item content */
        public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        	
        	// 1 single group and no need to show category name
        	if(getGroupCount() <= 1){
        		// With at most one group, the header is a zero-height frame with no tag. Its
        		// category, possibly null, is never read.
        		FrameLayout fakeLayout = new FrameLayout(ctx);
        		fakeLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        		return fakeLayout;
        	}
        	
        	final CategoryEditorGroup group = (CategoryEditorGroup) getGroup(position);

			// Holder pattern. The tagless placeholder built for a single group is not reused.
			final GroupViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				LayoutInflater infalInflater = getActivity().getLayoutInflater();
				convertView = infalInflater.inflate(R.layout.item_select_editor_group, null);
				holder = new GroupViewHolder();
				holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			
	  		// Category name
			holder.categoryName.setText(group.category.getShortTitle());
	        
			return convertView;
        }

  		public int getChildrenCount(int groupPosition) {
  			if(groups != null && groupPosition < groups.size()) {
  				return groups.get(groupPosition).editors.size();
  			}
  			return 0;
  		}
  		public Object getChild(int groupPosition, int childPosition) {
  			if(groups != null && childPosition < groups.get(groupPosition).editors.size()) {
  				return groups.get(groupPosition).editors.get(childPosition);
  			}
  			return null;
  		}
  		public long getChildId(int groupPosition, int childPosition) {
  			return childPosition;
  		}
  		/**
  		 * No child is selectable; editor taps go through the banner's own click listener instead.
  		 */
  		public boolean areAllItemsEnabled() {
  			return false;
  		}
  		public boolean isChildSelectable(int groupPosition, int childPosition) { 
  			return false; 
  		}
  		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
  			
  			final CategoryEditorGroup group = (CategoryEditorGroup) getGroup(groupPosition);
  			// Positions come from getChildrenCount, which uses the same group's editor list.
  			final PressEditor editor = group.editors.get(childPosition);

			// Holder pattern
			final ChildViewHolder holder;
			if (convertView == null) {
				LayoutInflater infalInflater = getActivity().getLayoutInflater();
				convertView = infalInflater.inflate(R.layout.item_select_editor_child, null);
				holder = new ChildViewHolder();
				holder.bannerImageView = (ImageView) convertView.findViewById(R.id.banner);
				holder.bannerText = (TextView) convertView.findViewById(R.id.editor_name);
				holder.bannerParrent = (RelativeLayout) convertView.findViewById(R.id.bannerParrent);
				holder.nbText = (TextView) convertView.findViewById(R.id.nb_text);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			
	        // Editor Banner
			final String assetBanner = editor.getBanner();
	  		Bitmap bitmap = null;
	  		// The asset banner is tried only when a name exists; above density 1 the 2x name is
	  		// used.
	  		if(assetBanner != null && assetBanner.length() > 0) {
		  		InputStream istr = null;
		  		try {
		  			istr = ctx.getAssets().open("banners/" + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()));
		  			bitmap = BitmapFactory.decodeStream(istr);
		  			istr.close();
		  	        istr = null;
		  		} catch (final IOException ignored) {
		  		} catch (final Throwable ignored) { 
					System.gc();
		  		} finally {
		  			if (istr != null) {
		  				try { istr.close(); } catch (IOException ignored) { }
		  			}
		  		}
	  		}
			if(bitmap != null){
				holder.bannerImageView.setImageBitmap(bitmap);
				holder.bannerText.setText("");
			}else{
				holder.bannerImageView.setImageBitmap(null);
				// Until an image is found, the row shows the editor's name on the editor's own
				// color.
				holder.bannerText.setText(editor.getLocalName());
				holder.bannerParrent.setBackgroundColor(editor.getParseColor());
				if(assetBanner != null && assetBanner.length() > 0) {
					// The remote banner comes from the editor's banner folder. When it arrives,
					// its pixel at (1,1) becomes the row background and the name text is cleared.
					imageLoader.DisplayImage(model.getBannerFolderURL(editor).concat(getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), holder.bannerImageView, false, new ImageLoader.Completion(){
						@Override
						public void onComplete(Bitmap bitmap) {
							if(bitmap != null) {
								int color = bitmap.getPixel(1,1);
								holder.bannerParrent.setBackgroundColor(color);
								holder.bannerText.setText("");
							}
						}});
				}
			}
	        // Set in every case, so the banner has the editor's name whether or not an image
	        // loaded.
	        holder.bannerImageView.setContentDescription(editor.getLocalName());
	        
	        // Total favorite selected
			int nb = model.numberOfFavoriteChannelsForEditor(editor);
			if(nb > 0){
				holder.nbText.setVisibility(View.VISIBLE);
				if(model.app.isUsingArabicNumbers()){
					holder.nbText.setText(NumberFormat.getInstance().format(nb));
				}else {
					holder.nbText.setText(nb + "");
				}
			}else{
				holder.nbText.setVisibility(View.GONE);
			}
			
			// On click -> show list of channels associated to this editor
			holder.bannerParrent.setOnClickListener(new View.OnClickListener(){
	  			@Override
	  			public void onClick(View v) {
	  				// The selection is kept so a channel list update can refresh this editor
	  				// later.
	  				selectedEditor = editor;
					nav_title.setText(editor.getLocalName());
					empty_text.setVisibility(View.GONE);
					((ListChannelAdapter) listViewChannel.getAdapter()).setChannels(model.getConfig().getChannelsOfEditor(editor));
	  			}
  			});
			
			return convertView;
  		}
  		
		/* Refresh */
		private void setEditors(ArrayList<CategoryEditorGroup> groups) {
			// The receiver passes each rebuilt groupArray here; notifyDataSetChanged redraws
			// groups and children.
			this.groups = groups;
			this.notifyDataSetChanged();
		}

	}

}
