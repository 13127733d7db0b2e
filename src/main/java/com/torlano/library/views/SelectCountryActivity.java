/*
 * Lists every country from the config's sorted list, each row with a flag, an editors-and-channels
 * subtitle and a favorite-count badge; tapping a row opens SelectEditorActivity for that country.
 * A "list_channels_updated" receiver swaps in a fresh country list on the UI thread. A
 * "did_change_selection" receiver, fed by the channel screen's finish, marks that favorites
 * changed, and finish then broadcasts "favorites_updated" within the app package. With
 * EXTRA_SHOULD_SELECT_ONE set, finish shows an alert instead of closing while no favorite channel
 * exists. The scroll position is saved as a first-visible index and a pixel offset and restored on
 * recreation.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.PressCountry;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public final class SelectCountryActivity extends ParentActivity {
	public static final String EXTRA_SHOULD_SELECT_ONE="shouldSelectOne";
	private static final String STATE_INDEX="listview_index";
	private static final String STATE_TOP="listview_top";
	private ListView listView;
	/**
	 * Set only by didChangeSelectionReceiver and not saved in the bundle.
	 */
	private boolean didChangeSelection=false;
	private BroadcastReceiver listChannelsUpdatedReceiver;
	private BroadcastReceiver didChangeSelectionReceiver;
	private boolean shouldSelectOne=false;
	private class SelectCountryAdapter extends BaseAdapter {
		/**
		 * Created lazily, the first time a flag is missing from the bundled assets.
		 */
		ImageLoader imageLoader=null;
		ArrayList<PressCountry> countries;
		private class ViewHolder {ImageView flag; TextView name; TextView subtitle; TextView nb;}
		private SelectCountryAdapter(ArrayList<PressCountry> countries) {super(); this.countries=countries;}
		@Override
		public int getCount() { return(countries!=null?countries.size():0);}
		@Override
		public long getItemId(int position) { return(position);}
		@Override
		public Object getItem(int position) { return(countries!=null && position<countries.size()?countries.get(position):null);}
		@Override
		public boolean hasStableIds() {
			return(true);
		}
		private String number2string(int value)
		{
			// Locale digits are used only when the layout is RTL and the app uses Arabic numbers;
			// otherwise plain decimal text.
			return(isRTL && model.app.isUsingArabicNumbers() ? NumberFormat.getInstance().format(value):""+value);
		}
		private String subtitleForCountry(PressCountry country) {
			String editorsSubtitle;
			String chansSubtitle;
			int nbChannels=model.getNbChannelOfCountry(country);
			int nbEditors=model.getNbEditorOfCountry(country);
			// Counts 0, 1 and 2 map to whole phrases with no number; 3 to 10 and above 10 prefix
			// the count to one of two suffix strings, so 5 channels gives "5 " plus
			// setup_channel_10 and 12 gives "12 " plus setup_channel_11.
			if (nbChannels==0) {chansSubtitle=getString(R.string.setup_channel_0);
			} else if (nbChannels==1) {chansSubtitle=getString(R.string.setup_channel_1);
			} else if (nbChannels==2) {chansSubtitle=getString(R.string.setup_channel_2);
			} else if (nbChannels>=3 && nbChannels<=10) {chansSubtitle=number2string(nbChannels)+" "+getString(R.string.setup_channel_10);
			} else {chansSubtitle=number2string(nbChannels)+" "+getString(R.string.setup_channel_11);}
			if (nbEditors==0) {editorsSubtitle=getString(R.string.setup_editor_0);
			} else if (nbEditors==1) {editorsSubtitle=getString(R.string.setup_editor_1);
			} else if (nbEditors==2) {editorsSubtitle=getString(R.string.setup_editor_2);
			} else if (nbEditors>=3 && nbEditors<=10) {editorsSubtitle=number2string(nbEditors)+" "+getString(R.string.setup_editor_10);
			} else {editorsSubtitle=number2string(nbEditors)+" "+getString(R.string.setup_editor_11);}
			// The editors part always comes first, joined to the channels part by " - ".
			return(editorsSubtitle+" - "+chansSubtitle);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				convertView=(View)getLayoutInflater().inflate(R.layout.item_select_country,parent,false);
				holder=new ViewHolder();
				holder.flag=convertView.findViewById(R.id.country_flag);
				holder.name=convertView.findViewById(R.id.country_name);
				holder.subtitle=convertView.findViewById(R.id.country_subtitle);
				holder.nb=convertView.findViewById(R.id.country_nb);
				convertView.setTag(holder);
			} else
				holder=(ViewHolder)convertView.getTag();
			PressCountry country=countries.get(position);
			// Screens with density above 1 get the "@2x.png" file; the same name is reused for the
			// remote fallback below.
			String assetImageName=country.getCode()+(getScreenDensity()>1 ? "@2x.png":".png");
			Bitmap image=null;
			InputStream ims=null;
			try {
				ims=getAssets().open("countries/"+assetImageName);
				image=BitmapFactory.decodeStream(ims);
				// Nulling the stream after a successful close keeps the finally block from closing
				// it twice.
				ims.close();
				ims=null;
			} catch (IOException e) {
				// nothing
			} catch (Throwable e) {
				// Any other failure while decoding, such as running out of memory, leaves image
				// null so the row falls back to the remote loader.
				System.gc();
			} finally {
				if (ims!=null) try { ims.close(); } catch (IOException ignored) {}
			}
			if (image!=null)
				holder.flag.setImageBitmap(image);
			else {
				// The recycled row's previous flag is cleared first so it does not show another
				// country's flag while the remote image loads.
				holder.flag.setImageBitmap(null);
				if (imageLoader==null)
					imageLoader=new ImageLoader(SelectCountryActivity.this);
				imageLoader.DisplayImage(model.getFlagFolderURL().concat(assetImageName),holder.flag,false,null);
			}
			holder.name.setText(country.getLocalName());
			holder.subtitle.setText(subtitleForCountry(country));
			// The badge is hidden when there are no favorites; unlike the subtitle, its digit
			// style depends only on the Arabic-numbers setting, not on RTL.
			int nb=model.numberOfFavoriteChannelsForCountry(country);
			if (nb>0) {
				holder.nb.setVisibility(View.VISIBLE);
				if (model.app.isUsingArabicNumbers())
					holder.nb.setText(NumberFormat.getInstance().format(nb));
				else
					holder.nb.setText(""+nb);
			} else
				holder.nb.setVisibility(View.GONE);
			return(convertView);
		}
		public void setCountries(ArrayList<PressCountry> myCountries) {
			countries=myCountries;
			notifyDataSetChanged();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!model.isLoaded()) model.waitUntilLoaded();
		// Read from the intent only; the intent is kept across recreation, so it needs no saved
		// state.
		shouldSelectOne=getIntent().getBooleanExtra(EXTRA_SHOULD_SELECT_ONE,false);
		setContentView(R.layout.activity_select_country);
		//--- records
		listView=findViewById(R.id.list_view);
		listView.setAdapter(new SelectCountryAdapter(model.getConfig().getSortedCountries()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				PressCountry country=(PressCountry)listView.getAdapter().getItem(position);
				if (country!=null) {
					Intent newIntent=new Intent(SelectCountryActivity.this, SelectEditorActivity.class);
					newIntent.putExtra("country",country.getCode());
					// The select-one requirement is not passed on; the editor screen is always
					// opened with false.
					newIntent.putExtra(EXTRA_SHOULD_SELECT_ONE, false);
					startActivity(newIntent);
					overridePendingTransition(R.anim.activity_enter_right,R.anim.activity_out_left);
				}
			}
		});
		// The null checks keep each receiver from being registered twice by this instance.
		if (listChannelsUpdatedReceiver==null) {
			listChannelsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (!intent.getAction().equals("list_channels_updated")) return;
					if (!isFinishing() && !isDestroyedCompat()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((SelectCountryAdapter)listView.getAdapter())
										.setCountries(model.getConfig().getSortedCountries());
							}
						});
					}
				}
			};
			final IntentFilter intentFilter=new IntentFilter("list_channels_updated");
			ContextCompat.registerReceiver(this,listChannelsUpdatedReceiver,intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		if (didChangeSelectionReceiver==null) {
			didChangeSelectionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) { if (intent.getAction().equals("did_change_selection")) didChangeSelection=true;}
			};
			final IntentFilter intentFilter=new IntentFilter("did_change_selection");
			ContextCompat.registerReceiver(this,didChangeSelectionReceiver,intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		if (savedInstanceState!=null) {
			// Restoring after the adapter is set lets the list scroll to the saved row and offset.
			listView.setSelectionFromTop(savedInstanceState.getInt(STATE_INDEX,0),savedInstanceState.getInt(STATE_TOP,0));}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding on return refreshes favorite badges changed in child screens, which modify the
		// model without replacing the country list.
		if (listView!=null && listView.getAdapter()!=null) {
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();}
	}

	public void onClickClose(View v) {finish();}
	@Override
	public void onDestroy() {if (listChannelsUpdatedReceiver!=null) {unregisterReceiver(listChannelsUpdatedReceiver); listChannelsUpdatedReceiver=null;}
		if (didChangeSelectionReceiver!=null) {unregisterReceiver(didChangeSelectionReceiver); didChangeSelectionReceiver=null;}
		if (listView!=null) {listView.setAdapter(null); listView=null;}
		super.onDestroy();}

	@Override
	public void finish()
	{
		// Returning early keeps the activity open, skipping both the broadcast and the close
		// animation until a favorite exists.
		if (shouldSelectOne && model.getFavoriteChannels().size()==0) {
			dialogAlert(R.string.warning,R.string.select_one); return;}
		if (didChangeSelection) {
			Intent newIntent=new Intent();
			newIntent.setAction("favorites_updated");
			newIntent.setPackage(model.getAppContext().getPackageName());
			model.getAppContext().sendBroadcast(newIntent);}
		super.finish(); overridePendingTransition(0,R.anim.activity_top_left_close);

	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (listView!=null) {
			final int index=listView.getFirstVisiblePosition();
			final View topView=listView.getChildAt(0);
			// The offset is measured from the list's top padding, as setSelectionFromTop expects;
			// a first child at top 30 with padding 10 saves 20.
			final int top=(topView!=null?(topView.getTop()-listView.getPaddingTop()):0);
			savedInstanceState.putInt(STATE_INDEX,index); savedInstanceState.putInt(STATE_TOP,top);}
		super.onSaveInstanceState(savedInstanceState);
	}

}
