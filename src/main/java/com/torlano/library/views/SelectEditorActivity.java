/*
 * Shows press editors as banner rows, grouped by category or in one ungrouped list, so the user
 * can open an editor's channels, and reports favorite changes when closing. onCreate waits for the
 * model, resolves the country from saved state or the intent, builds groupArray with
 * loadGroupArray and hands it to SelectEditorAdapter, which draws headers and banner rows. Two
 * receivers live from onCreate to onDestroy: one rebuilds the groups and swaps them into the
 * adapter when the channel list updates, the other sets a flag that finish() reads to broadcast
 * "favorites_updated". onSaveInstanceState stores the country and scroll offset that the end of
 * onCreate restores.
 */
package com.torlano.library.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.PressCategory;
import com.torlano.library.model.PressCountry;
import com.torlano.library.model.PressEditor;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public final class SelectEditorActivity extends ParentActivity {
    /**
     * Carries a country code into this screen; the banner click also forwards it to
     * SelectChannelActivity under the same key.
     */
    public static final String EXTRA_COUNTRY = "country";
    /**
     * When true, finish() refuses to close while the model has no favorite channels.
     */
    public static final String EXTRA_SHOULD_SELECT_ONE = "shouldSelectOne";
	private static final String STATE_COUNTRY = "country";
	private static final String STATE_INDEX = "listview_index";
	private static final String STATE_TOP = "listview_top";
	/**
	 * Set by didChangeSelectionReceiver and read once in finish() to decide whether to broadcast
	 * "favorites_updated".
	 */
	private boolean didChangeSelection = false;
	private boolean shouldSelectOne = false;
	
	private ExpandableListView listView;
	private PressCountry country = null;
	private BroadcastReceiver listChannelsUpdatedReceiver;
	private BroadcastReceiver didChangeSelectionReceiver;
	/**
	 * Replaced by a new list on every loadGroupArray call, so the adapter must be handed the new
	 * reference through its constructor or swapGroups.
	 */
	ArrayList<CategoryEditorGroup> groupArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Blocks until the model is loaded, because the config and editor lookups below read from
		// it.
		if(!model.isLoaded()) model.waitUntilLoaded();
		shouldSelectOne = getIntent().getBooleanExtra(EXTRA_SHOULD_SELECT_ONE, false);
        setContentView(R.layout.activity_select_editor);
        
        // When the activity is recreated only the saved value is used, even if it is null because
        // no country was stored.
        String countryCode = (savedInstanceState != null ? savedInstanceState.getString(STATE_COUNTRY) : getIntent().getStringExtra(EXTRA_COUNTRY));
        if(countryCode != null) country = model.getConfig().countryWithCode(countryCode);
        // With a country the nav button becomes a back arrow; finish() also uses the country to
        // choose its exit animation.
        if(country != null) {
        	((TextView)findViewById(R.id.nav_title)).setText(country.getLocalName());
        	((ImageView)findViewById(R.id.nav_button)).setImageResource(R.drawable.back_selector);
        }
        
        listView = (ExpandableListView)findViewById(R.id.list_view);
        this.loadGroupArray();
        listView.setGroupIndicator(null);
        listView.setAdapter(new SelectEditorAdapter(SelectEditorActivity.this, groupArray));
		// Expanding every group here, together with the collapse listener below that re-expands,
		// keeps all groups open.
		for (int i=0; i < listView.getExpandableListAdapter().getGroupCount(); i++)
			listView.expandGroup(i);
		// groups are kept always expanded
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override public void onGroupCollapse(int groupPosition)
			{
				listView.expandGroup(groupPosition);
			} 
		});
        
		if(listChannelsUpdatedReceiver == null) {
			listChannelsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals("list_channels_updated")) {
						// Broadcasts arriving while the activity is finishing or destroyed are
						// ignored, so no rebuild touches a dying list.
						if(SelectEditorActivity.this.isFinishing() || SelectEditorActivity.this.isDestroyedCompat()) return;
						
						SelectEditorActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// loadGroupArray must run before swapGroups so the adapter
								// receives the freshly built list rather than the old one.
								SelectEditorActivity.this.loadGroupArray();
								((SelectEditorAdapter)listView.getExpandableListAdapter()).swapGroups(groupArray);
							}
						});
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("list_channels_updated");
			ContextCompat.registerReceiver(this, listChannelsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		if(didChangeSelectionReceiver == null) {
			didChangeSelectionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals("did_change_selection")) {
						didChangeSelection = true;
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("did_change_selection");
			ContextCompat.registerReceiver(this, didChangeSelectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// Scroll restore runs after the adapter is set and all groups are expanded, so the saved
		// flat index maps to the same rows.
		if (savedInstanceState != null) {
			listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX, 0), savedInstanceState.getInt(STATE_TOP, 0));
		}
	}
	
	/**
	 * Picks one of four layouts: per-country categories for G.MY_PRESS, one uncategorized group of
	 * the country's editors for multi-country apps, one uncategorized group of all editors when
	 * the config has a category "all", otherwise one group per model category. A group with a null
	 * category gets an empty header, and a single group gets no header at all.
	 */
	private void loadGroupArray() {
		groupArray = new ArrayList<>();
		if(model.app.getAppId() == G.MY_PRESS) {
			ArrayList<PressCategory> categories = model.getConfig().getCategoriesOfCountry(country);
			for(int i=0; i<categories.size(); i++) {
				PressCategory category = categories.get(i);
				groupArray.add(new CategoryEditorGroup(category, model.getEditorsOfCountryCategory(category)));
			}
		} else if(model.app.isMultiCountry()) {
			groupArray.add(new CategoryEditorGroup(null, model.getEditorsOfCountry(country)));
		} else if(model.getConfig().haveCategoryAll()) {
			groupArray.add(new CategoryEditorGroup(null, model.getEditorsOfCategory(null)));
		} else {
			for(int i=0; i<model.categories.size(); i++) {
				PressCategory category = model.categories.get(i);
				// Categories with these codes are skipped; for example codes [news, favoris,
				// sport] yield two groups, news and sport.
				if(!"favoris".equals(category.getCode()) && !"gps".equals(category.getCode()) && !"saved".equals(category.getCode()) && !"video".equals(category.getCode())) {
					groupArray.add(new CategoryEditorGroup(category, model.getEditorsOfCategory(category)));
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-binding on resume refreshes the favorite counts shown in nbText after returning from
		// SelectChannelActivity.
		if(listView != null && listView.getExpandableListAdapter() != null) {
			((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	public void onClickClose(@SuppressWarnings("unused") View v) {
		// Goes through the overridden finish(), so the select-one check and the favorites
		// broadcast still apply.
		this.finish();
	}
	
	@Override
	public void onDestroy() {
	    // Each receiver is unregistered and nulled only if present, so onDestroy pairs exactly
	    // with the registrations in onCreate.
	    if(this.listChannelsUpdatedReceiver != null) {
	        this.unregisterReceiver(listChannelsUpdatedReceiver);
	        this.listChannelsUpdatedReceiver = null;
	    }
	    if(this.didChangeSelectionReceiver != null) {
	        this.unregisterReceiver(didChangeSelectionReceiver);
	        this.didChangeSelectionReceiver = null;
	    }
	    if(listView != null) {
	    	listView.setAdapter((ExpandableListAdapter)null);
	    	listView = null;
	    }
	    super.onDestroy();
	}
	
	private class CategoryEditorGroup {
		PressCategory category;
		ArrayList<PressEditor> editors;
		
		private CategoryEditorGroup(PressCategory category, ArrayList<PressEditor> editors) {
			this.category = category;
			this.editors = editors;
		}
	}
	
	private class SelectEditorAdapter extends BaseExpandableListAdapter {
		private ArrayList<CategoryEditorGroup> groups;
		private ImageLoader imageLoader;
		
		private SelectEditorAdapter(Context context, ArrayList<CategoryEditorGroup> groups) {
			this.groups = groups;
			
			imageLoader = new ImageLoader(context);
		}
		
		/**
		 * Rows take no list selection; taps are handled by the click listener set on bannerParrent
		 * in getChildView.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, see getGroupId and getChildId.
			return true;
		}
		
		@Override
		public int getGroupCount() {
			return (groups != null ? groups.size() : 0);
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public Object getGroup(int groupPosition) {
			// Out-of-range or missing groups give null instead of throwing.
			if(groups != null && groupPosition < groups.size()) {
				return groups.get(groupPosition);
			}
			return null;
		}
		
		private class GroupViewHolder {
			TextView categoryName;
		}
		
		class ChildViewHolder {
			ImageView bannerImageView;
			RelativeLayout bannerParrent;
			TextView bannerText;
			TextView nbText;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// a single group gets no visible header
			if(getGroupCount() <= 1) {
				// A zero-height wrapper hides the header row while still giving the list a view
				// for the group.
				FrameLayout wrapper = new FrameLayout(SelectEditorActivity.this);
				wrapper.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
				return wrapper;
			}
			
			CategoryEditorGroup group = (CategoryEditorGroup)getGroup(groupPosition);
			GroupViewHolder holder;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_select_editor_group, null);
				holder = new GroupViewHolder();
				holder.categoryName = (TextView)convertView.findViewById(R.id.category_name);
				convertView.setTag(holder);
            } else {
            	holder = (GroupViewHolder)convertView.getTag();
			}
			
			// Groups built without a category show an empty title.
			holder.categoryName.setText((group.category != null ? group.category.getShortTitle() : ""));
			return convertView;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Missing groups or positions past the end count as having no children.
			if(groups != null && groupPosition < groups.size()) {
				return groups.get(groupPosition).editors.size();
			}
			return 0;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groups != null && childPosition < groups.get(groupPosition).editors.size()) {
				return groups.get(groupPosition).editors.get(childPosition);
			}
			return null;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			CategoryEditorGroup group = (CategoryEditorGroup)getGroup(groupPosition);
			final PressEditor editor = group.editors.get(childPosition);
			
			final ChildViewHolder holder;
			if(convertView == null) {
            	convertView = getLayoutInflater().inflate(R.layout.item_select_editor_child, null);
            	
                holder = new ChildViewHolder();
                holder.bannerImageView = (ImageView)convertView.findViewById(R.id.banner);
                holder.bannerText = (TextView)convertView.findViewById(R.id.editor_name);
                holder.bannerParrent = (RelativeLayout)convertView.findViewById(R.id.bannerParrent);
                holder.nbText = (TextView)convertView.findViewById(R.id.nb_text);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder)convertView.getTag();
            }
			
			String banner = editor.getBanner();
			Bitmap bmp = null;
			
			// try the banner bundled in the assets first
			if (banner != null && banner.length() > 0) {
				InputStream istr = null;
				try {
					// The 2x asset name is chosen when the screen density is above 1; a missing
					// asset throws IOException and leaves bmp null.
					istr = getAssets().open("banners/" + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()));
					bmp = BitmapFactory.decodeStream(istr);
				} catch (IOException e) {
					//no error
				} catch (Throwable e) { 
					// Any other failure, such as running out of memory while decoding, also leaves
					// bmp null so the network fallback below is used.
					System.gc();
				} finally {
					if(istr != null) {
						try {
							istr.close();
						} catch (IOException e) {
							//nothing to do
						}
					}
				}
			}
			
			if(bmp != null) {
				holder.bannerImageView.setImageBitmap(bmp);
				holder.bannerText.setText("");
				// The pixel at (1,1) fills the area behind the banner so the row blends with the
				// image's edge color; this needs a bitmap at least 2 by 2.
				int pixel = bmp.getPixel(1, 1);
				holder.bannerParrent.setBackgroundColor(pixel);
			} else {
				// A recycled row may still hold another editor's image, so it is cleared and the
				// name and editor color are shown until a banner loads.
				holder.bannerImageView.setImageBitmap(null);
				holder.bannerText.setText(editor.getLocalName());
				holder.bannerParrent.setBackgroundColor(editor.getParseColor());
				if (banner != null && banner.length() > 0) {
					// Loads from the editor's banner folder URL plus the same density-chosen file
					// name; on success the completion hides the name and recolors the background
					// from the loaded bitmap.
					imageLoader.DisplayImage(model.getBannerFolderURL(editor).concat(getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), holder.bannerImageView, false,
							new ImageLoader.Completion() {
								@Override
								public void onComplete(Bitmap bm) {
									if (bm != null) {
										holder.bannerText.setText("");
										int pixel = bm.getPixel(1, 1);
										holder.bannerParrent.setBackgroundColor(pixel);
									}
								}
							});
				}
			}
			
			holder.bannerImageView.setContentDescription(editor.getLocalName());
			// The badge shows only for a positive favorite count; with Arabic numbers enabled the
			// count is formatted by the default locale's NumberFormat, otherwise as plain digits.
			int count = model.numberOfFavoriteChannelsForEditor(editor);
			if (count > 0) {
				holder.nbText.setVisibility(View.VISIBLE);
				if(model.app.isUsingArabicNumbers()) {
					holder.nbText.setText(NumberFormat.getInstance().format(count));
				} else {
					holder.nbText.setText(""+count);
				}
			} else {
				holder.nbText.setVisibility(View.GONE);
			}
			
			// The listener is replaced on every bind so a recycled row opens the editor it now
			// shows.
			holder.bannerParrent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SelectEditorActivity.this, SelectChannelActivity.class);
					if (country != null) {
						intent.putExtra(EXTRA_COUNTRY, country.getCode());
					}
					intent.putExtra("editor", editor.getIdent());
					startActivity(intent);
					overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_left);
				}
			});
			
			return convertView;
		}
		
		private void swapGroups(ArrayList<CategoryEditorGroup> groups) {
			// Replaces the list reference and re-binds; used after loadGroupArray has built a new
			// list.
			this.groups = groups;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void finish() {
		// While no favorite exists and one is required, closing shows an alert and the activity
		// stays open.
		if (this.shouldSelectOne && model.getFavoriteChannels().size() == 0) {
			dialogAlert(R.string.warning, R.string.select_one);
		} else {
			if (this.didChangeSelection) {
				Intent intent = new Intent();
                intent.setAction("favorites_updated");
                // Limiting the broadcast to this app's package keeps it inside the app.
                intent.setPackage(model.getAppContext().getPackageName());
	            model.getAppContext().sendBroadcast(intent);
			}
			super.finish();
			// Screens opened for a country slide back out to the right; others use the close
			// animation toward the top left.
			if (country != null)
				overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
			else
				overridePendingTransition(0, R.anim.activity_top_left_close);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(country != null) {
			savedInstanceState.putString(STATE_COUNTRY, country.getCode());
		}
		if(listView != null) {
			// Saves the first visible flat position and how far its row sits from the padded top;
			// a row at top -30 with padding 0 saves -30, which setSelectionFromTop reapplies.
			int index = listView.getFirstVisiblePosition();
			View vw = listView.getChildAt(0);
			int top = (vw != null ?  (vw.getTop() - listView.getPaddingTop()) : 0);
			savedInstanceState.putInt(STATE_INDEX, index);
			savedInstanceState.putInt(STATE_TOP, top);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
}
