/*
 * Shows the countries of the loaded configuration in a grid, each cell with a flag and its local
 * name, and lets the user pick one. Tapping a country changes the model's country only when it
 * differs from the current one, then closes the screen. A non-exported receiver is registered in
 * onCreate and unregistered in onDestroy. On each "list_channels_updated" broadcast it gives the
 * adapter a freshly sorted list. Closing is refused with an alert while the model has no selected
 * country.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.library.R;
import com.torlano.library.model.PressCountry;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChangeCountryActivity extends ParentActivity {
    private static final String STATE_INDEX = "listview_index";
    private static final String STATE_TOP = "listview_top";
    private BroadcastReceiver listChannelsUpdatedReceiver;
    private GridView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration is read just below, so loading is awaited first when it has not
        // finished.
        if (!model.isLoaded())
            model.waitUntilLoaded();

        if (onTablet) {
            // Tablet size is fixed in density-independent units: 500 wide, and 580 tall when the
            // smallest width is over 600 points, else 550. At density 2.0 with a smallest width of
            // 720 that is 1000 by 1160 pixels.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(500 * getScreenDensity()), (int)((getSmallestWidthInPoints() > 600 ? 580 : 550) * getScreenDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.activity_change_country, null), params);
        } else {
            setContentView(R.layout.activity_change_country);
        }

        listView = (GridView)findViewById(R.id.list_view);
        listView.setAdapter(new ChangeCountryAdapter(model.getConfig().getSortedCountries()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns null for a position past its current list, so a tap that
                // races a list swap does nothing.
                PressCountry country = (PressCountry) listView.getAdapter().getItem(position);

                if (country != null) {
                    // Picking the country that is already selected, compared by code, skips
                    // changeCountry and only closes; with no selection yet any pick is applied.
                    if (model.selectedCountry == null || !model.selectedCountry.getCode().equals(country.getCode()))
                        model.changeCountry(country);

                    // This calls the overridden finish below, which closes only when the model has
                    // a selected country.
                    finish();
                }
            }
        });

        if (listChannelsUpdatedReceiver == null) {
            listChannelsUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts arriving once the activity is finishing or destroyed are dropped,
                    // because onDestroy clears listView.
                    if (intent.getAction().equals("list_channels_updated") && !isFinishing() && !isDestroyedCompat()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ChangeCountryAdapter)listView.getAdapter()).setCountries(model.getConfig().getSortedCountries());
                            }
                        });
                   }
                }
            };

            IntentFilter filter = new IntentFilter("list_channels_updated");
            // Not exported, so only broadcasts from within the app reach this receiver.
            ContextCompat.registerReceiver(this, listChannelsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds the visible cells when the activity comes back to the front.
        if (listView != null && listView.getAdapter() != null) {
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    public void onClickClose(View view) {
        finish();
    }

    @Override
    public void onDestroy() {
        if (listChannelsUpdatedReceiver != null) {
            // Pairs with the registration in onCreate; the field is cleared so the receiver is not
            // unregistered twice.
            unregisterReceiver(listChannelsUpdatedReceiver);
            listChannelsUpdatedReceiver = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // With no selected country the activity stays open and shows an alert. This covers the
        // close button and back as well, so the user must pick a country first.
        if (model.selectedCountry == null) {
            dialogAlert(R.string.warning, R.string.select_one_country);
        } else {
            super.finish();

            if (onTablet) {
                // The exit animation differs between the tablet window and the full-screen phone
                // layout.
                overridePendingTransition(0, R.anim.activity_top_left_close);
            } else {
                overridePendingTransition(0, R.anim.activity_out_down);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private class ChangeCountryAdapter extends BaseAdapter {
        ArrayList<PressCountry> countries;
        ImageLoader imageLoader = null;

        private ChangeCountryAdapter(ArrayList<PressCountry> countries) {
            this.countries = countries;
        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than failing.
            return countries != null ? countries.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (countries != null && position < countries.size())
                return countries.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, reported as stable by hasStableIds.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // New cells cache their flag and name views in a holder tag; recycled cells reuse that
            // holder.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_change_country, parent, false);
                holder = new ViewHolder();
                holder.flag = (ImageView)view.findViewById(R.id.country_flag);
                holder.name = (TextView)view.findViewById(R.id.country_name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            PressCountry country = countries.get(position);
            Bitmap bitmap = null;
            String assetImageName = country.getCode() + "@2x.png";

            InputStream inputStream = null;
            try {
                inputStream = getAssets().open("countries/" + assetImageName);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                inputStream = null;
            } catch (IOException ignored) {
            } catch (Throwable e) {
                // Any other failure while decoding, such as running out of memory, requests a
                // garbage collection and leaves bitmap null, so the remote flag is used.
                System.gc();
            } finally {
                // The try nulls the stream after a normal close, so this only closes a stream left
                // open by a failure.
                if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) {}
            }

            if (bitmap != null) {
                holder.flag.setImageBitmap(bitmap);
            }  else {
                // Clears the recycled cell's old flag so another country's image is not shown
                // while the remote one loads.
                holder.flag.setImageBitmap(null);

                if (imageLoader == null) {
                    imageLoader = new ImageLoader(ChangeCountryActivity.this);
                }

                // The remote flag uses the same file name under the model's flag folder URL.
                imageLoader.DisplayImage(model.getFlagFolderURL().concat(assetImageName), holder.flag, false, null);
            }

            holder.name.setText(country.getLocalName());
            return view;
        }

        /**
         * Replaces the whole list and redraws the grid.
         */
        public void setCountries(ArrayList<PressCountry> countries) {
            this.countries = countries;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView flag;
            TextView name;
        }
    }
}
