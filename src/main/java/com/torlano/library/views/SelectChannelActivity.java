/*
 * Shows the channels of one press editor as a list in which tapping a row's circle button toggles
 * that channel as a favorite, both through the model's push API calls and in its local favorite
 * set. onCreate resolves the editor from the saved state or the launch extras and finishes at once
 * if the id is missing or unknown. In a multi-country app a country code is needed as well. A
 * receiver for "list_channels_updated" reloads the adapter's list on the UI thread, and onDestroy
 * unregisters it. If any toggle happened, finish broadcasts "did_change_selection" inside the app
 * package. On Android 13+ the first toggle may also ask once for the notification permission.
 */
package com.torlano.library.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

public final class SelectChannelActivity extends ParentActivity {
	private static final String STATE_COUNTRY="country";
	private static final String STATE_EDITOR="editor";
	private static final String STATE_CHANGED="changed";
	public static final String EXTRA_COUNTRY="country";
	public static final String EXTRA_EDITOR="editor";
	private ListView listView;
	private PressEditor editor;
	/**
	 * Set by any favorite toggle and carried across recreation through STATE_CHANGED; finish()
	 * only broadcasts when it is true.
	 */
	private boolean didChangeSelection=false;
	private BroadcastReceiver listChannelsUpdatedReceiver;
	/**
	 * Stays null below Android 13, and checkPermissions then never launches a request.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher = null;
	/**
	 * Not written to the saved state, so a recreated activity may ask one more time.
	 */
	private boolean didRequestPermissionOnce = false;
	private class SelectChannelAdapter extends BaseAdapter {
		ArrayList<PressChannel> channels;
		private class ViewHolder {TextView text; ImageView button;}
		private SelectChannelAdapter(ArrayList<PressChannel> channels) {super(); this.channels=channels;}
		@Override
		public int getCount() { return(channels!=null?channels.size():0);}
		@Override
		public long getItemId(int position) { return(position);}
		@Override
		public Object getItem(int position) { return(channels!=null && position<channels.size()?channels.get(position):null);}
		@Override
		public boolean hasStableIds() {
			return(true);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				convertView=(View)getLayoutInflater().inflate(R.layout.item_select_channel,parent,false);
				holder=new ViewHolder();
				holder.text=convertView.findViewById(R.id.channel_name);
				holder.button=convertView.findViewById(R.id.favorite_button);
				convertView.setTag(holder);
			} else
				holder=(ViewHolder)convertView.getTag();
			// Rows are read straight from the list by position; the null-safe getItem is not used
			// here.
			final PressChannel channel=channels.get(position);
			holder.text.setText(channel.getPrintableName());
			holder.button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes:R.drawable.circle_empty);
			// A fresh listener is set on every bind because a recycled row must act on the channel
			// now at its position, not on the one it showed before.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The favorite state read before the calls picks add or remove; the icon is
					// then set from the state read afterwards, so it shows what the model
					// recorded.
					if (channel.getIsFavori()) {
						model.remove_channel_push_api(channel);
						model.removeChannelAsFavorite(channel);
					} else {
						model.add_channel_push_api(channel);
						model.addChannelAsFavorite(channel);
					}
					((ImageView)v).setImageResource(channel.getIsFavori() ? R.drawable.circle_yes:R.drawable.circle_empty);
					didChangeSelection=true;
					checkPermissions();
				}
			});
			return(convertView);
		}
		private void swapChannels(ArrayList<PressChannel> myChannels) {
			channels=myChannels;
			notifyDataSetChanged();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		String editorId=null;
		String countryCode=null;
		super.onCreate(savedInstanceState);
		// The config lookups below need a loaded model, so this blocks until loading ends.
		if (!model.isLoaded()) model.waitUntilLoaded();
		// Saved state takes priority so a recreated activity reopens the same editor and keeps its
		// changed flag.
		if (savedInstanceState!=null) {
			editorId=savedInstanceState.getString(STATE_EDITOR);
			countryCode=savedInstanceState.getString(STATE_COUNTRY);
			didChangeSelection=savedInstanceState.getBoolean(STATE_CHANGED);
		} else {
			editorId=getIntent().getStringExtra(EXTRA_EDITOR);
			countryCode=getIntent().getStringExtra(EXTRA_COUNTRY);
		}
		if (editorId==null) { finish(); return;}
		if (model.app.isMultiCountry() && countryCode==null) { finish(); return;}
		// Multi-country apps look editors up by country plus id, single-country apps by id alone.
		editor=(model.app.isMultiCountry() ?
				model.getConfig().getEditorWithCode(countryCode, editorId) :
				model.getConfig().getEditorWithCode(editorId));
		if (editor==null) { finish(); return;}
		setContentView(R.layout.activity_select_channel);
        ((TextView)findViewById(R.id.nav_title)).setText(editor.getLocalName());
		//--- records
		listView=findViewById(R.id.list_view);
		listView.setAdapter(new SelectChannelAdapter(model.getConfig().getChannelsOfEditor(editor)));
		listChannelsUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (!intent.getAction().equals("list_channels_updated")) return;
				// A broadcast can arrive while the activity is closing; the refresh is skipped
				// then so the list being torn down is not touched.
				if (!isFinishing() && !isDestroyedCompat()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((SelectChannelAdapter)listView.getAdapter())
									.swapChannels(model.getConfig().getChannelsOfEditor(editor));
						}
					});
				}
			}
		};
		final IntentFilter intentFilter=new IntentFilter("list_channels_updated");
		ContextCompat.registerReceiver(this,listChannelsUpdatedReceiver,intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Activity result launchers must be registered before the activity starts, hence here;
			// the grant result is ignored.
			requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {});}
	}
	public void onClickClose(View v) {
		finish();
	}
	@Override
	public void onDestroy() {if (listChannelsUpdatedReceiver!=null) {unregisterReceiver(listChannelsUpdatedReceiver); listChannelsUpdatedReceiver=null;}
		// The adapter is detached before the list reference is dropped on destroy.
		if (listView!=null) {listView.setAdapter(null); listView=null;} super.onDestroy();}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(STATE_CHANGED,didChangeSelection);
		// The editor's own ident and country are saved, which is enough for onCreate to find it
		// again without the intent.
		if (editor!=null) {savedInstanceState.putString(STATE_EDITOR,editor.getIdent());
			if (model.app.isMultiCountry()) savedInstanceState.putString(STATE_COUNTRY,editor.getCountry());}
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void finish()
	{
		if (didChangeSelection) {
			Intent newIntent=new Intent();
			newIntent.setAction("did_change_selection");
			// Restricting the broadcast to the app's own package matches the not-exported
			// receivers that listen for it.
			newIntent.setPackage(model.getAppContext().getPackageName());
			model.getAppContext().sendBroadcast(newIntent);
		}
		super.finish(); overridePendingTransition(R.anim.activity_enter_left,R.anim.activity_out_right);
	}

	// asks once for the notification permission (Android 13+)
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
		// A request is made only when permission is missing, no request was made yet in this
		// instance, and a launcher exists (Android 13+).
		if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED && !didRequestPermissionOnce && requestPermissionLauncher!=null) {
			didRequestPermissionOnce=true;
			requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
		}
	}

}
