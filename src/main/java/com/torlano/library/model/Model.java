/*
 * Keeps the app's shared state and every call to the press web service behind one lazily built
 * instance. getInstance(Context) builds it once, and load reads favourites, saved posts, last
 * searches and the cached config from disk before asking the server for a fresh config. setConfig
 * then marks each channel from the favourites and rebuilds the menu categories. Post lists go
 * through requestPosts, which fills an in-memory cache backed by cache files and keyed by file
 * name. Every request carries the common parameters from params, and changes are announced to
 * screens with package-local broadcasts.
 */
package com.torlano.library.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import com.torlano.library.R;
import com.torlano.library.tools.ImageLoader;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.library.tools.RemoteExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of the app: the config (editors, channels, categories) of the press web service, the
 * posts, the favourites, the saved posts and the searches. One instance, made by the first screen.
 * Network replies arrive on the main thread; the config is parsed on the network thread so that
 * waitUntilLoaded can wait on the main thread.
 */
public final class Model {

	// CALLBACKS
	public interface Generic_Callback {
		/**
		 * Reports only whether the server answered with an OK status; callers get no data back.
		 */
		void onCompleted(boolean success);
	}
	/**
	 * noMorePosts comes from the reply's "nomore" flag and is false when the reply lacks it; posts
	 * is null when success is false.
	 */
	public interface ListPosts_Callback {
		void onCompleted(boolean success, ArrayList<PressPost> posts, boolean noMorePosts);
	}
	/**
	 * post is null exactly when success is false.
	 */
	public interface Post_Callback {
		void onCompleted(boolean success, PressPost post);
	}
	/**
	 * Receives the cached pushed posts synchronously, which may be null when no cache file exists
	 * yet.
	 */
	public interface PostArrayCompletion {
		void onComplete(ArrayList<PressPost> posts);
	}

	// preferences of the model
	private static final String PREF_DEVICE = "press_device";
	/**
	 * Push token last sent, kept so update_token_api() can resend it after the settings change.
	 */
	private static final String PREF_TOKEN = "press_token";
	/**
	 * Version name of the last launch, compared in the constructor to detect an install or an
	 * update.
	 */
	private static final String PREF_VERSION = "press_version";
	/**
	 * Milliseconds of the last good config reply; 0 when never stored, which isOlderThan treats as
	 * old.
	 */
	private static final String PREF_CONFIG_TIME = "press_config_time";
	private static final String PREF_SESSION_TIME = "press_session_time";
	/**
	 * Time of the last reward, checked against REWARD_VALIDITY by haveValidReward.
	 */
	private static final String PREF_REWARD_TIME = "press_reward_time";
	/**
	 * Code of the chosen country, resolved against each new config in setConfig.
	 */
	private static final String PREF_COUNTRY = "press_country";
	/**
	 * Cache file of the posts of the favourite channels, also used as the key of the in-memory
	 * cache.
	 */
	private static final String PUSHED_POSTS_FILE = "posts_pushed.json";
	private static final int REWARD_VALIDITY = 60 * 60; // a reward unlocks "more" for one hour (in sec)
	/**
	 * Number of typed searches kept; older ones are dropped in search_posts_api.
	 */
	private static final int NB_LAST_SEARCHES = 10;

	/**
	 * Built by getInstance(Context); null until then, so getInstance() only works after that first
	 * call.
	 */
	private static Model instance;

	// the settings of this app
	public final AppInterface app = new com.torlano.india.App();
	/**
	 * Replaced as a whole by updateCategories and never edited in place, so a reader on another
	 * thread sees either the old or the new full list.
	 */
	public volatile ArrayList<PressCategory> categories = new ArrayList<PressCategory>();
	/**
	 * With no selected country, a multi-country app shows no channels and no config categories.
	 */
	public PressCountry selectedCountry;
	/**
	 * Set to 1 only on the first launch after install of a multi-country app.
	 */
	public int welcomeStepMulti = 0;
	public boolean firstLaunchAfterInstall = false;
	public boolean firstLaunchAfterUpdate = false;
	public boolean isFlurryAvailable = false;

	/**
	 * Application context, so the long-lived instance holds no screen.
	 */
	private final Context context;
	private final SharedPreferences prefs;
	private final String baseURL;
	/**
	 * Starts empty so channels and categories can be read before any load; swapped whole by
	 * setConfig, which sets the channel flags before publishing it.
	 */
	private volatile PressConfig config = new PressConfig();
	/**
	 * Guards loaded and loading together, and is the monitor that waitUntilLoaded waits on and the
	 * config reply notifies.
	 */
	private final Object loadLock = new Object();
	/**
	 * True once a config, cached or fetched, has been applied.
	 */
	private boolean loaded = false;
	/**
	 * True while a config request is out; stops loadConfig from sending a second one.
	 */
	private boolean loading = false;

	private ArrayList<PressFavorite> favorites = new ArrayList<PressFavorite>();
	/**
	 * Null when the saved-posts file is missing or unreadable; getSavedPosts turns that into an
	 * empty list.
	 */
	private ArrayList<PressPost> savedPosts;
	private ArrayList<String> lastSearches;
	/**
	 * Suggested keywords from the last posts or session reply; held in memory only.
	 */
	private ArrayList<String> lastKeywords = new ArrayList<String>();

	// posts in memory, with the time they were loaded
	private final HashMap<String, ArrayList<PressPost>> postsCache = new HashMap<String, ArrayList<PressPost>>();
	/**
	 * Load time per cache file in milliseconds, taken from the file date or the reply time; both
	 * maps are guarded by postsCache.
	 */
	private final HashMap<String, Long> postsTime = new HashMap<String, Long>();
	/**
	 * Latest post per channel number; a later reply overwrites the entry of each channel it
	 * contains.
	 */
	private final HashMap<Integer, PressPost> lastPosts = new HashMap<Integer, PressPost>();

	/**
	 * Count of started screens; only the step from 0 to 1 starts the app.
	 */
	private int nbStartedActivities = 0;
	private int nbTasks = 0;
	/**
	 * Time of the last step from no started screen to one, in milliseconds.
	 */
	private long lastStart = 0;

	// ************************************************************************************
	// INSTANCE
	// ************************************************************************************

	public static synchronized Model getInstance(Context ctx) {
		// Synchronized so two screens starting together can't build two instances; load runs
		// inside the lock, so the files are read once before anyone gets the instance.
		if (instance == null) {
			instance = new Model(ctx.getApplicationContext());
			instance.load();
		}
		return instance;
	}

	public static Model getInstance() {
		return instance;
	}

	private Model(Context ctx) {
		context = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The service address takes the app's subdomain through the ws_url format string, and
		// request appends every endpoint to it.
		baseURL = String.format(ctx.getString(R.string.ws_url), app.getSubDomain());

		// first launch after install or update
		String version = prefs.getString(PREF_VERSION, null);
		// A missing stored version means a first launch after install, and a stored one that
		// differs means an update; both are decided before the current version is written below.
		firstLaunchAfterInstall = G.FORCE_FIRST_LAUNCH_AFTER_INSTALL || version == null;
		firstLaunchAfterUpdate = G.FORCE_FIRST_LAUNCH_AFTER_UPDATE || (version != null && !version.equals(getAppVersion()));
		if (firstLaunchAfterInstall && app.isMultiCountry()) welcomeStepMulti = 1;
		// The device id is a random UUID made once and sent as "device" with every request.
		if (prefs.getString(PREF_DEVICE, null) == null) prefs.edit().putString(PREF_DEVICE, UUID.randomUUID().toString()).apply();
		// Written after the comparison above, so the next launch compares against this version.
		prefs.edit().putString(PREF_VERSION, getAppVersion()).apply();
	}

	/**
	 * Reads the files, then the config of the cache, and asks the server for a new one when the
	 * cache is missing or old.
	 */
	private void load() {
		// Runs first with the empty config, so the menu already holds the favourites and saved
		// pages if no config can be read.
		updateCategories();
		// Favourites are read before any config is applied, because setConfig marks channels by
		// looking them up in this list.
		JSONArray json = JSONDataTools.getJsonArray(JSONDataTools.readFileFromDocuments(context, G.FAVORITES_FILE));
		for (int idx = 0; json != null && idx < json.length(); idx++) {
			PressFavorite favorite = PressFavorite.fromJSONObject(json.optJSONObject(idx));
			if (favorite != null) favorites.add(favorite);
		}
		// Null when the file is absent, unlike the empty list read from an empty JSON array.
		savedPosts = readPosts(JSONDataTools.readFileFromDocuments(context, G.SAVED_POSTS_FILE));
		lastSearches = new ArrayList<String>();
		json = JSONDataTools.getJsonArray(JSONDataTools.readFileFromDocuments(context, G.LAST_SEARCHES_FILE));
		for (int idx = 0; json != null && idx < json.length(); idx++) lastSearches.add(json.optString(idx));

		// A cached config lets the app work at once; a missing file, unreadable JSON or a status
		// that isn't OK gives null.
		PressConfig cached = parseConfig(JSONDataTools.readFileFromDocuments(context, G.DATA_CHANNEL_FILE));
		if (cached != null) {
			setConfig(cached);
			loaded = true;
		}
		// Fetches when nothing is cached, when forced, or when the stored time is too old; a never
		// stored time of 0 is always old.
		if (cached == null || G.FORCE_UPDATE_CHANNELS || isOlderThan(prefs.getLong(PREF_CONFIG_TIME, 0), G.CONFIG_UPDATE_TIMEOUT)) {
			loadConfig();
		}
	}

	private PressConfig parseConfig(String content) {
		// Only a reply with an OK status becomes a config; anything else gives null.
		JSONObject json = JSONDataTools.getJsonObject(content);
		return JSONDataTools.isStatusOK(json) ? PressConfig.fromJSONObject(json) : null;
	}

	private void setConfig(PressConfig newConfig) {
		// The saved code is resolved in each new config, so the selected country object always
		// comes from the current config.
		if (app.isMultiCountry()) selectedCountry = newConfig.countryWithCode(prefs.getString(PREF_COUNTRY, null));
		// Favourite and no-push flags live on the channels, so they are rebuilt from the
		// favourites for every new config; a channel that isn't a favourite gets both cleared.
		for (PressChannel channel : newConfig.getChannels()) {
			PressFavorite favorite = getFavorite(channel);
			channel.setIsFavori(favorite != null);
			channel.setNoPush(favorite != null && favorite.getNoPush());
		}
		// Published only after the flags are set, so a reader of the volatile field never sees
		// unmarked channels.
		config = newConfig;
		// Comes after the assignment because it reads the new config's categories and channels.
		updateCategories();
	}

	private void loadConfig() {
		// Checking and setting loading is one step under the lock, so concurrent callers send only
		// one request.
		synchronized (loadLock) {
			if (loading) return;
			loading = true;
		}
		request(app.isMultiCountry() ? G.GET_CONFIG_MULTI_URL : G.GET_CONFIG_URL, "GET", params(), new RemoteExecutor.OnCompletionListener() {
			@Override
			public void onAsyncCompletion(boolean isValid, String string) {
				// Parsed on the network thread, so the waiting main thread can be woken as soon as
				// the config is in place.
				PressConfig newConfig = isValid ? parseConfig(string) : null;
				boolean wasLoaded;
				// Applying the config, setting loaded and clearing loading all happen under the
				// lock, so a waiter woken by notifyAll finds the new config already set.
				synchronized (loadLock) {
					wasLoaded = loaded;
					if (newConfig != null) {
						setConfig(newConfig);
						// The raw reply is saved so the next launch parses it again in load; its
						// time goes to the preferences for the age checks.
						JSONDataTools.saveToDocuments(context, string, G.DATA_CHANNEL_FILE);
						prefs.edit().putLong(PREF_CONFIG_TIME, System.currentTimeMillis()).apply();
						loaded = true;
					}
					// Cleared on failure too, so a later call can retry and waiters stop waiting.
					loading = false;
					loadLock.notifyAll();
				}
				if (newConfig != null) {
					// The first config announces that the model is loaded, a replacement only that
					// the channel list changed; a failed reply broadcasts nothing.
					broadcast(wasLoaded ? G.BROADCAST_LIST_CHANNELS_UPDATED : G.BROADCAST_MODEL_LOADED);
				}
			}

			@Override
			public void onCompletion(boolean isValid, String string) {
			}
		});
	}

	public boolean isLoaded() {
		synchronized (loadLock) {
			return loaded;
		}
	}

	/**
	 * Waits while the config is being loaded. A failed load ends the wait too, with the empty
	 * config.
	 */
	public void waitUntilLoaded() {
		// Starts a request when nothing is loaded; if one is already out, loadConfig returns at
		// once and the wait below covers it.
		if (!isLoaded()) loadConfig();
		synchronized (loadLock) {
			// Loops because wait can wake without a notify; it stops once a config is loaded or
			// the request ended with loading cleared.
			while (!loaded && loading) {
				try {
					loadLock.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, possibly before any config.
					return;
				}
			}
		}
	}

	public PressConfig getConfig() {
		return config;
	}

	public Context getAppContext() {
		return context;
	}

	public String getAppName() {
		return context.getString(R.string.app_name);
	}

	public String getAppVersion() {
		try {
			// Falls back to the app's build string when the package manager can't give the version
			// name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return app.getBuild();
		}
	}

	public String md5(String s) {
		StringBuilder hex = new StringBuilder();
		try {
			// String.valueOf makes a null input hash as the text "null"; each digest byte becomes
			// two lowercase hex digits, giving 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
		} catch (Exception e) {
		}
		return hex.toString();
	}

	/**
	 * The pages of the menu: the favourites first, the saved posts last, and between them the
	 * categories of the config (of the selected country in a multi-country app).
	 */
	public void updateCategories() {
		// Example: config categories news and sport, a video channel among the shown ones and no
		// location give favourites, news, sport, video, saved.
		ArrayList<PressCategory> list = new ArrayList<PressCategory>();
		list.add(PressCategory.favoriteCategory());
		// In a single-country app country stays null, so the gps and video pages get no country.
		PressCountry country = app.isMultiCountry() ? selectedCountry : null;
		if (app.isManagingLocation()) list.add(PressCategory.gpsCategory(country));
		// A multi-country app with no selected country gets no config categories, only the fixed
		// pages.
		ArrayList<PressCategory> configCategories = (country != null) ? country.getCategories()
				: app.isMultiCountry() ? new ArrayList<PressCategory>() : config.getCategories();
		boolean haveVideo = false;
		for (PressCategory category : configCategories) {
			list.add(category);
			haveVideo |= PressCategory.CODE_VIDEO.equals(category.getCode());
		}
		// The video page is added only when no config category already has the video code and some
		// shown channel is a video channel.
		if (!haveVideo) {
			for (PressChannel channel : getChannels()) {
				if (channel.isVideo()) {
					list.add(PressCategory.videoCategory(country));
					break;
				}
			}
		}
		list.add(PressCategory.savedCategory());
		categories = list;
	}

	// ************************************************************************************
	// LIFE CYCLE
	// ************************************************************************************

	public void onCreateActivity(Activity activity) {
	}

	public void onDestroyActivity(Activity activity) {
	}

	/**
	 * The first started screen starts the app: a new session after G.SESSION_LENGTH minutes (with
	 * the old images out of the cache), a new config when the one we have is old, and the last
	 * post of each channel.
	 */
	public void onStartActivity(Activity activity) {
		// The post-increment compares the old count, so only the first screen to start after all
		// were stopped runs this block.
		if (nbStartedActivities++ == 0) {
			lastStart = System.currentTimeMillis();
			// The session length is multiplied by 60 to give seconds for isOlderThan; past it, a
			// new session starts and the image cache is emptied.
			if (isOlderThan(prefs.getLong(PREF_SESSION_TIME, 0), G.SESSION_LENGTH * 60)) {
				new_session_api();
				new ImageLoader(context).clearCache();
			}
			// Same age rule as in load, so a long-running app refreshes its config when a screen
			// comes back.
			if (G.FORCE_UPDATE_CHANNELS || isOlderThan(prefs.getLong(PREF_CONFIG_TIME, 0), G.CONFIG_UPDATE_TIMEOUT)) loadConfig();
			// The callback ignores the result; get_last_posts_api broadcasts on success itself.
			get_last_posts_api(new Generic_Callback() {
				@Override
				public void onCompleted(boolean success) {
				}
			});
		}
	}

	public void onStopActivity(Activity activity) {
		// Never goes below zero, even if a stop arrives without its start.
		if (nbStartedActivities > 0) nbStartedActivities--;
	}

	public boolean isAppInForeground() {
		return nbStartedActivities > 0;
	}

	public boolean isStarted() {
		return nbStartedActivities > 0;
	}

	public long getLastStart() {
		return lastStart;
	}

	public void onCreateTask() {
		nbTasks++;
	}

	public void onDestroyTask() {
		nbTasks--;
	}

	/**
	 * This app manages no location, so there is nothing to follow.
	 */
	public void startLocationUpdates() {
	}

	// ************************************************************************************
	// EDITORS AND CHANNELS
	// ************************************************************************************

	/**
	 * The channels shown: those of the selected country in a multi-country app, of the selected
	 * languages when the app manages languages.
	 */
	private ArrayList<PressChannel> getChannels() {
		ArrayList<PressChannel> channels = new ArrayList<PressChannel>();
		// The language test is a text search in the dot-separated selection, e.g. "fr" is found in
		// "en.fr".
		String languages = getSelectedLanguages();
		for (PressChannel channel : config.getChannels()) {
			// Without a selected country a multi-country app keeps no channel.
			if (app.isMultiCountry() && (selectedCountry == null || !selectedCountry.getCode().equals(channel.getCountry()))) continue;
			if (app.isManagingLanguages() && !languages.contains(channel.getLang())) continue;
			channels.add(channel);
		}
		return channels;
	}

	private static boolean isInCategory(PressChannel channel, PressCategory category) {
		// A null category or one with an empty code matches every channel.
		if (category == null || "".equals(category.getCode())) return true;
		String code = category.getCode();
		// A channel matches by its first or second category, and the video category also takes
		// every video channel whatever its categories.
		return code.equals(channel.getCatego()) || code.equals(channel.getCatego2())
				|| PressCategory.CODE_VIDEO.equals(code) && channel.isVideo();
	}

	public ArrayList<PressEditorWithChannels> getEditorsAndChannelsOfCategory(PressCategory category) {
		ArrayList<PressEditorWithChannels> list = new ArrayList<PressEditorWithChannels>();
		// Groups channels by editor in the order each editor first appears; the map holds the same
		// list stored in the group, so channels added later show up in it.
		HashMap<PressEditor, ArrayList<PressChannel>> byEditor = new HashMap<PressEditor, ArrayList<PressChannel>>();
		for (PressChannel channel : getChannels()) {
			if (!isInCategory(channel, category)) continue;
			ArrayList<PressChannel> channels = byEditor.get(channel.getEditorObj());
			if (channels == null) {
				channels = new ArrayList<PressChannel>();
				byEditor.put(channel.getEditorObj(), channels);
				list.add(new PressEditorWithChannels(channel.getEditorObj(), channels));
			}
			channels.add(channel);
		}
		return list;
	}

	public ArrayList<PressEditor> getEditorsOfCategory(PressCategory category) {
		ArrayList<PressEditor> editors = new ArrayList<PressEditor>();
		for (PressEditorWithChannels group : getEditorsAndChannelsOfCategory(category)) editors.add(group.getEditor());
		return editors;
	}

	public ArrayList<PressEditor> getEditorsOfCountryCategory(PressCategory category) {
		ArrayList<PressEditor> editors = new ArrayList<PressEditor>();
		// Scans all channels of the config, not only the shown ones, and keeps each editor once; a
		// category without a country gives an empty list.
		for (PressChannel channel : config.getChannels()) {
			if (category.getCountry() != null && category.getCountry().equals(channel.getCountry())
					&& isInCategory(channel, category) && !editors.contains(channel.getEditorObj())) {
				editors.add(channel.getEditorObj());
			}
		}
		return editors;
	}

	public ArrayList<PressEditor> getEditorsOfCountry(PressCountry country) {
		return (country != null) ? country.getEditors() : new ArrayList<PressEditor>();
	}

	public int getNbEditorOfCountry(PressCountry country) {
		return country.getEditors().size();
	}

	public int getNbChannelOfCountry(PressCountry country) {
		return country.getChannels().size();
	}

	public int getNbChannelWithLanguage(String lang) {
		int nb = 0;
		for (PressChannel channel : config.getChannels()) {
			if (lang.equals(channel.getLang())) nb++;
		}
		return nb;
	}

	public int getNbEditorWithLanguage(String lang) {
		ArrayList<PressEditor> editors = new ArrayList<PressEditor>();
		for (PressChannel channel : config.getChannels()) {
			// Counts distinct editors among channels of that language, using contains to skip
			// repeats.
			if (lang.equals(channel.getLang()) && !editors.contains(channel.getEditorObj())) editors.add(channel.getEditorObj());
		}
		return editors.size();
	}

	public PressChannel getChannelFromPost(PressPost post) {
		return config.getChannelWithNum(post.getChannelId());
	}

	public PressEditor getEditorOfChannel(PressChannel channel) {
		return (channel != null) ? channel.getEditorObj() : null;
	}

	/**
	 * A channel read back from a Parcel gets the editor and the favourite state of the config's
	 * channel.
	 */
	public void updateEditorOfChannel(PressChannel channel) {
		if (channel == null) return;
		// The config's own channel holds the current editor object and flags; a channel unknown to
		// the config stays as it is.
		PressChannel known = config.getChannelWithNum(channel.getNum());
		if (known != null) {
			channel.setEditorObj(known.getEditorObj());
			channel.setIsFavori(known.getIsFavori());
			channel.setNoPush(known.getNoPush());
		}
	}

	public String getBannerFolderURL(PressEditor editor) {
		return baseURL + "banners/";
	}

	public String getFlagFolderURL() {
		return baseURL + "flags/";
	}

	/**
	 * "5 minutes ago" from the server's date, or the date as it came when it can't be read.
	 */
	public String getFormattedDate(PressPost post) {
		try {
			// The server date is read in the device's time zone with this fixed pattern and shown
			// relative to now at minute resolution; a missing or malformed date falls back to the
			// raw text.
			long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(post.getDateStr()).getTime();
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (Exception e) {
			return post.getDateStr();
		}
	}

	// ************************************************************************************
	// COUNTRY AND LANGUAGES
	// ************************************************************************************

	public void changeCountry(PressCountry country) {
		selectedCountry = country;
		// The code is stored so setConfig can find the country again in each later config;
		// categories are rebuilt for it before screens are told.
		prefs.edit().putString(PREF_COUNTRY, country.getCode()).apply();
		updateCategories();
		broadcast(G.BROADCAST_COUNTRY_UPDATED);
	}

	public String getSelectedLanguages() {
		// Dot-separated language codes; the app's default list applies until a selection is
		// stored.
		return prefs.getString(G.PREF_LANGUAGES, app.getLanguages());
	}

	public void selectLanguage(String lang) {
		String languages = getSelectedLanguages();
		if (!languages.contains(lang)) {
			// An empty selection becomes just the code, otherwise it is appended after a dot, e.g.
			// "en" then "fr" gives "en.fr".
			prefs.edit().putString(G.PREF_LANGUAGES, languages.length() == 0 ? lang : languages + "." + lang).apply();
		}
	}

	public void deselectLanguage(String lang) {
		ArrayList<String> kept = new ArrayList<String>();
		// split takes a regex, so the dot is escaped; e.g. removing "en" from "en.fr" leaves "fr".
		for (String code : getSelectedLanguages().split("\\.")) {
			if (!code.equals(lang)) kept.add(code);
		}
		prefs.edit().putString(G.PREF_LANGUAGES, android.text.TextUtils.join(".", kept)).apply();
	}

	// ************************************************************************************
	// FAVORITES AND PUSH
	// ************************************************************************************

	private PressFavorite getFavorite(PressChannel channel) {
		for (PressFavorite favorite : favorites) {
			// A favourite matches on ident, editor and country, where two null countries count as
			// equal; the first match wins.
			if (channel.getIdent().equals(favorite.getIndent()) && channel.getEditor().equals(favorite.getEditor())
					&& (channel.getCountry() == null ? favorite.getCountry() == null : channel.getCountry().equals(favorite.getCountry()))) {
				return favorite;
			}
		}
		return null;
	}

	private void saveFavorites() {
		JSONArray json = new JSONArray();
		for (PressFavorite favorite : favorites) json.put(favorite.getJSONObject());
		// Any existing file of that name in the files directory is removed before the new JSON is
		// written.
		new File(context.getFilesDir(), G.FAVORITES_FILE).delete();
		JSONDataTools.saveToDocuments(context, json.toString(), G.FAVORITES_FILE);
	}

	public ArrayList<PressChannel> getFavoriteChannels() {
		ArrayList<PressChannel> channels = new ArrayList<PressChannel>();
		for (PressChannel channel : config.getChannels()) {
			// Reads the flags set by setConfig or the add and remove calls, over all channels of
			// the config, whatever country or language is shown.
			if (channel.getIsFavori()) channels.add(channel);
		}
		return channels;
	}

	public void addChannelAsFavorite(PressChannel channel) {
		// No second favourite is added for a channel already in the list; adding always turns push
		// back on by clearing noPush.
		if (getFavorite(channel) == null) favorites.add(new PressFavorite(channel, false));
		channel.setIsFavori(true);
		channel.setNoPush(false);
		saveFavorites();
	}

	public void removeChannelAsFavorite(PressChannel channel) {
		PressFavorite favorite = getFavorite(channel);
		// The channel flags are cleared even when no favourite matched, and the file is rewritten
		// either way.
		if (favorite != null) favorites.remove(favorite);
		channel.setIsFavori(false);
		channel.setNoPush(false);
		saveFavorites();
	}

	public void setNoPushForChannel(PressChannel channel, boolean noPush) {
		PressFavorite favorite = getFavorite(channel);
		// Only a favourite keeps the setting in the file; on any other channel it lasts until the
		// next setConfig clears it.
		if (favorite != null) favorite.setNoPush(noPush);
		channel.setNoPush(noPush);
		saveFavorites();
	}

	public int numberOfFavoriteChannelsForEditor(PressEditor editor) {
		int nb = 0;
		for (PressChannel channel : getFavoriteChannels()) {
			// Compares editor objects by identity, so only channels pointing at that same editor
			// instance count.
			if (channel.getEditorObj() == editor) nb++;
		}
		return nb;
	}

	public int numberOfFavoriteChannelsForCountry(PressCountry country) {
		int nb = 0;
		for (PressChannel channel : getFavoriteChannels()) {
			// A channel whose country differs or is null never counts.
			if (country.getCode().equals(channel.getCountry())) nb++;
		}
		return nb;
	}

	public void add_channel_push_api(PressChannel channel) {
		// Sent without a listener, so the reply is not read.
		request(G.ADD_CHANNEL_PUSH_URL, "POST", params("channel", String.valueOf(channel.getNum())), null);
	}

	public void remove_channel_push_api(PressChannel channel) {
		request(G.REMOVE_CHANNEL_PUSH_URL, "POST", params("channel", String.valueOf(channel.getNum())), null);
	}

	public void update_token_api() {
		// Resends the stored token with the current push and sound settings.
		update_token_api(prefs.getString(PREF_TOKEN, ""));
	}

	/**
	 * Sends the push token with the push and sound settings of the Setup screen.
	 */
	public void update_token_api(String token) {
		// Stored first, so update_token_api() can resend the same token later.
		prefs.edit().putString(PREF_TOKEN, token).apply();
		// Both settings default to on and go to the server as "1" or "0".
		request(G.UPDATE_TOKEN_URL, "POST", params("token", token,
				"push", prefs.getBoolean(G.PREF_PUSH, true) ? "1" : "0",
				"sound", prefs.getBoolean(G.PREF_SOUND, true) ? "1" : "0"), null);
	}

	// ************************************************************************************
	// POSTS
	// ************************************************************************************

	private ArrayList<PressPost> readPosts(String content) {
		JSONArray json = JSONDataTools.getJsonArray(content);
		// Null when the content isn't a JSON array, which getCachedPosts takes as no cache;
		// entries that don't parse as posts are skipped.
		if (json == null) return null;
		ArrayList<PressPost> posts = new ArrayList<PressPost>();
		for (int idx = 0; idx < json.length(); idx++) {
			PressPost post = PressPost.postFromJSONObject(json.optJSONObject(idx));
			if (post != null) posts.add(post);
		}
		return posts;
	}

	private static String writePosts(ArrayList<PressPost> posts) {
		JSONArray json = new JSONArray();
		for (PressPost post : posts) json.put(post.getJSONObject());
		return json.toString();
	}

	/**
	 * Posts of a cache file: from memory, else from the file.
	 */
	private ArrayList<PressPost> getCachedPosts(String file) {
		// One lock guards both maps, so a list and its time always change together.
		synchronized (postsCache) {
			if (!postsCache.containsKey(file)) {
				File cache = new File(context.getCacheDir(), file);
				ArrayList<PressPost> posts = readPosts(JSONDataTools.readFileFromCache(context, file));
				// A missing file is not remembered, so the next call tries the file again.
				if (posts == null) return null;
				postsCache.put(file, posts);
				// The file date serves as the load time, so the age of posts survives a restart of
				// the app.
				postsTime.put(file, cache.lastModified());
			}
			return postsCache.get(file);
		}
	}

	private boolean shouldReload(String file) {
		// No cached posts always means reload.
		if (G.FORCE_UPDATE_POSTS || getCachedPosts(file) == null) return true;
		synchronized (postsCache) {
			// A time is present here because getCachedPosts stores one with every list it returns.
			return isOlderThan(postsTime.get(file), G.POST_UPDATE_TIMEOUT);
		}
	}

	/**
	 * Asks for one page of posts. The first page (lastId 0) replaces the cache file when one is
	 * given.
	 */
	private void requestPosts(String url, final String cacheFile, int lastId, int count, final ListPosts_Callback cb, String... extra) {
		// The common and extra parameters come first, then "last" with the given lastId, 0 for the
		// first page, and "nb" with the count.
		List<Pair<String, String>> params = params(extra);
		params.add(new Pair<String, String>("last", String.valueOf(lastId)));
		params.add(new Pair<String, String>("nb", String.valueOf(count)));
		request(url, "GET", params, new RemoteExecutor.OnCompletionListener() {
			@Override
			public void onAsyncCompletion(boolean isValid, String string) {
			}

			@Override
			public void onCompletion(boolean isValid, String string) {
				JSONObject json = JSONDataTools.getJsonObject(string);
				// A reply without an OK status or without a readable posts array fails the call
				// with null posts.
				ArrayList<PressPost> posts = JSONDataTools.isStatusOK(json) ? readPosts(json.optString("posts")) : null;
				if (posts == null) {
					cb.onCompleted(false, null, false);
					return;
				}
				// Only first-page calls pass a cache file, so later pages never overwrite the
				// cached first page.
				if (cacheFile != null) {
					// Memory and time are updated before the file is written, so shouldReload sees
					// the fresh posts at once.
					synchronized (postsCache) {
						postsCache.put(cacheFile, posts);
						postsTime.put(cacheFile, System.currentTimeMillis());
					}
					JSONDataTools.saveToCache(context, writePosts(posts), cacheFile);
				}
				// Keywords in any posts reply replace the suggestions.
				updateKeywords(json);
				cb.onCompleted(true, posts, json.optBoolean("nomore", false));
			}
		});
	}

	// channel
	public ArrayList<PressPost> getPostsOfChannel(PressChannel channel) {
		// Never null for callers; an empty list stands for no cache.
		ArrayList<PressPost> posts = getCachedPosts(channel.getCacheFileName());
		return (posts != null) ? posts : new ArrayList<PressPost>();
	}

	public boolean shouldReloadPostsOfChannel(PressChannel channel) {
		return shouldReload(channel.getCacheFileName());
	}

	public void get_channel_posts_api(PressChannel channel, ListPosts_Callback cb) {
		// The first page is 20 posts and replaces the channel's cache file; further pages go
		// through get_more_channel_posts_api, which caches nothing.
		requestPosts(G.GET_CHANNEL_POSTS_URL, channel.getCacheFileName(), 0, 20, cb, "channel", String.valueOf(channel.getNum()));
	}

	public void get_more_channel_posts_api(PressChannel channel, int lastId, int count, ListPosts_Callback cb) {
		requestPosts(G.GET_CHANNEL_POSTS_URL, null, lastId, count, cb, "channel", String.valueOf(channel.getNum()));
	}

	// category
	public ArrayList<PressPost> getPostsOfCategory(PressCategory category) {
		// Unlike the channel version, this returns null when there is no cache.
		return getCachedPosts(category.getCacheFileName(null));
	}

	public boolean shouldReloadPostsOfCategory(PressCategory category) {
		return shouldReload(category.getCacheFileName(null));
	}

	public void get_category_posts_api(PressCategory category, ListPosts_Callback cb) {
		requestPosts(G.GET_CATEGORY_POSTS_URL, category.getCacheFileName(null), 0, 20, cb, "category", category.getCode());
	}

	public void get_more_category_posts_api(PressCategory category, int lastId, int count, ListPosts_Callback cb) {
		requestPosts(G.GET_CATEGORY_POSTS_URL, null, lastId, count, cb, "category", category.getCode());
	}

	// favourites
	private String getFavoriteChannelNums() {
		ArrayList<String> nums = new ArrayList<String>();
		for (PressChannel channel : getFavoriteChannels()) nums.add(String.valueOf(channel.getNum()));
		// Comma-separated numbers of all favourite channels, sent as "channels".
		return android.text.TextUtils.join(",", nums);
	}

	public ArrayList<PressPost> getPushedPosts() {
		return getCachedPosts(PUSHED_POSTS_FILE);
	}

	public void getPushedPosts(PostArrayCompletion completion) {
		// Calls back at once, on the caller's thread, with the cached list, which may be null.
		completion.onComplete(getPushedPosts());
	}

	public boolean shouldReloadPushedPosts() {
		return shouldReload(PUSHED_POSTS_FILE);
	}

	public void get_pushed_posts_api(ListPosts_Callback cb) {
		requestPosts(G.GET_PUSHED_POSTS_URL, PUSHED_POSTS_FILE, 0, 20, cb, "channels", getFavoriteChannelNums());
	}

	public void get_more_pushed_posts_api(int lastId, int count, ListPosts_Callback cb) {
		requestPosts(G.GET_PUSHED_POSTS_URL, null, lastId, count, cb, "channels", getFavoriteChannelNums());
	}

	// last post of each channel
	public PressPost getLastPostOfChannel(PressChannel channel) {
		synchronized (lastPosts) {
			return lastPosts.get(channel.getNum());
		}
	}

	public void get_last_posts_api(final Generic_Callback cb) {
		// A count of 0 and no cache file; each returned post is stored under its channel id.
		requestPosts(G.GET_LAST_POSTS_URL, null, 0, 0, new ListPosts_Callback() {
			@Override
			public void onCompleted(boolean success, ArrayList<PressPost> posts, boolean noMorePosts) {
				if (success) {
					synchronized (lastPosts) {
						for (PressPost post : posts) lastPosts.put(post.getChannelId(), post);
					}
					broadcast(G.BROADCAST_LAST_POSTS_UPDATED);
				}
				cb.onCompleted(success);
			}
		});
	}

	// one post
	public void get_post_api(int postId, final Post_Callback cb) {
		request(G.GET_POST_URL, "GET", params("id", String.valueOf(postId)), new RemoteExecutor.OnCompletionListener() {
			@Override
			public void onAsyncCompletion(boolean isValid, String string) {
			}

			@Override
			public void onCompletion(boolean isValid, String string) {
				JSONObject json = JSONDataTools.getJsonObject(string);
				// Both an OK status and a readable "post" object are needed for success.
				PressPost post = JSONDataTools.isStatusOK(json) ? PressPost.postFromJSONObject(json.optJSONObject("post")) : null;
				cb.onCompleted(post != null, post);
			}
		});
	}

	// ************************************************************************************
	// SAVED POSTS AND FILES
	// ************************************************************************************

	public ArrayList<PressPost> getSavedPosts() {
		return (savedPosts != null) ? savedPosts : new ArrayList<PressPost>();
	}

	public boolean isPostSaved(PressPost post) {
		for (PressPost saved : getSavedPosts()) {
			// Posts are matched by id only.
			if (saved.getId() == post.getId()) return true;
		}
		return false;
	}

	/**
	 * The saved copy keeps the number of its channel, so that it can be shown later.
	 */
	public void addSavedPosts(PressPost post, PressChannel channel) {
		// The channel number is written into the given post object itself before it is stored.
		if (channel != null) post.setChannelId(channel.getNum());
		// A new list is built and swapped in, so a list handed out earlier is not changed; the new
		// post goes first, so the newest saved post leads.
		ArrayList<PressPost> posts = new ArrayList<PressPost>(getSavedPosts());
		posts.add(0, post);
		setSavedPosts(posts);
	}

	public void removeSavedPost(PressPost post) {
		ArrayList<PressPost> posts = new ArrayList<PressPost>();
		for (PressPost saved : getSavedPosts()) {
			// Every saved post with that id is dropped.
			if (saved.getId() != post.getId()) posts.add(saved);
		}
		setSavedPosts(posts);
	}

	private void setSavedPosts(ArrayList<PressPost> posts) {
		// The memory list is replaced before the file is rewritten and screens are told.
		savedPosts = posts;
		new File(context.getFilesDir(), G.SAVED_POSTS_FILE).delete();
		JSONDataTools.saveToDocuments(context, writePosts(posts), G.SAVED_POSTS_FILE);
		broadcast(G.BROADCAST_SAVED_POSTS_UPDATED);
	}

	public void saveSerializableToFile(Serializable object, String fileName) {
		try {
			// Java serialization into the cache directory; errors are caught and not reported.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), fileName)));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<PressPost> readPostListFromFile(String fileName) {
		// Gives null for a null name, a missing file or any read or cast failure.
		if (fileName == null) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getCacheDir(), fileName)));
			ArrayList<PressPost> posts = (ArrayList<PressPost>) in.readObject();
			in.close();
			return posts;
		} catch (Exception e) {
			return null;
		}
	}

	// ************************************************************************************
	// SEARCH
	// ************************************************************************************

	public ArrayList<String> getLastSearches() {
		// A copy, so callers can't change the stored searches.
		return new ArrayList<String>(lastSearches);
	}

	public ArrayList<String> getLastKeywords() {
		return new ArrayList<String>(lastKeywords);
	}

	public void clearLastSearches() {
		setLastSearches(new ArrayList<String>());
	}

	private void setLastSearches(ArrayList<String> searches) {
		lastSearches = searches;
		new File(context.getFilesDir(), G.LAST_SEARCHES_FILE).delete();
		JSONDataTools.saveToDocuments(context, new JSONArray(searches).toString(), G.LAST_SEARCHES_FILE);
		broadcast(G.BROADCAST_KEYWORDS_UPDATED);
	}

	private void updateKeywords(JSONObject json) {
		// A reply without a keywords array leaves the last suggestions as they are.
		JSONArray keywords = json.optJSONArray("keywords");
		if (keywords == null) return;
		ArrayList<String> list = new ArrayList<String>();
		for (int idx = 0; idx < keywords.length(); idx++) list.add(keywords.optString(idx));
		lastKeywords = list;
		broadcast(G.BROADCAST_KEYWORDS_UPDATED);
	}

	/**
	 * A typed search, or one of the last searches, goes first in the last searches; a trend
	 * doesn't.
	 */
	public void search_posts_api(String search, boolean isKeyword, ListPosts_Callback cb) {
		if (!isKeyword) {
			// Example: with 10 searches and "rain" fourth, "rain" moves to the front and the count
			// stays 10; a new term makes 11, and the oldest, at index 10, is removed.
			ArrayList<String> searches = new ArrayList<String>(lastSearches);
			searches.remove(search);
			searches.add(0, search);
			while (searches.size() > NB_LAST_SEARCHES) searches.remove(NB_LAST_SEARCHES);
			setLastSearches(searches);
		}
		// The first page is 20 results and goes to no cache file.
		search_more_posts_api(search, isKeyword, 0, 20, cb);
	}

	public void search_more_posts_api(String search, boolean isKeyword, int lastId, int count, ListPosts_Callback cb) {
		requestPosts(G.SEARCH_POSTS_URL, null, lastId, count, cb, "q", search, "keyword", isKeyword ? "1" : "0");
	}

	private void new_session_api() {
		// Stored before the request, so a failed request still counts as a session start until the
		// session length passes.
		prefs.edit().putLong(PREF_SESSION_TIME, System.currentTimeMillis()).apply();
		request(G.NEW_SESSION_URL, "POST", params(), new RemoteExecutor.OnCompletionListener() {
			@Override
			public void onAsyncCompletion(boolean isValid, String string) {
			}

			@Override
			public void onCompletion(boolean isValid, String string) {
				JSONObject json = JSONDataTools.getJsonObject(string);
				if (JSONDataTools.isStatusOK(json)) updateKeywords(json);
			}
		});
	}

	// ************************************************************************************
	// FEEDBACK
	// ************************************************************************************

	public void send_feedback_api(String email, String message, final Generic_Callback cb) {
		request(G.SEND_FEEDBACK_URL, "POST", params("email", email, "message", message), new RemoteExecutor.OnCompletionListener() {
			@Override
			public void onAsyncCompletion(boolean isValid, String string) {
			}

			@Override
			public void onCompletion(boolean isValid, String string) {
				// Success is only an OK status in the reply.
				cb.onCompleted(JSONDataTools.isStatusOK(JSONDataTools.getJsonObject(string)));
			}
		});
	}

	// ************************************************************************************
	// ADS AND REWARD
	// ************************************************************************************

	private String adUnit(String fromConfig, String fromApp, String sample) {
		// Ads switched off give null for every unit and forced samples come next; otherwise a
		// non-empty unit from the config wins over the app's, e.g. an empty config value falls
		// back to the app's.
		if (G.DO_NOT_SHOW_ADS) return null;
		if (G.FORCE_SAMPLE_AD_UNITS) return sample;
		return (fromConfig != null && fromConfig.length() > 0) ? fromConfig : fromApp;
	}

	public String getAdmobBannerID() {
		return adUnit(config.getAdmobPublisherID(), app.getBannerId(), G.SAMPLE_AD_UNIT_BANNER);
	}

	public String getAdmobMediationID() {
		return adUnit(config.getAdmobMediationID(), app.getMediationId(), G.SAMPLE_AD_UNIT_BANNER);
	}

	public String getAdmobInterstitialID() {
		// Interstitials have their own off switch in front of the common rules.
		return G.DO_NOT_SHOW_INTERSTITIAL ? null : adUnit(config.getAdmobInterstitialID(), app.getInterstitialId(), G.SAMPLE_AD_UNIT_INTERSTITIAL);
	}

	public String getAdmobRewardID() {
		return adUnit(config.getAdmobRewardID(), app.getRewardId(), G.SAMPLE_AD_UNIT_REWARD);
	}

	public void saveReward() {
		prefs.edit().putLong(PREF_REWARD_TIME, System.currentTimeMillis()).apply();
	}

	public boolean haveValidReward() {
		// Example: a reward saved 30 minutes ago is 1,800,000 ms old, not over 3,600,000 ms, so it
		// is valid; none saved means time 0 and no reward.
		return G.FORCE_REWARD || !isOlderThan(prefs.getLong(PREF_REWARD_TIME, 0), REWARD_VALIDITY);
	}

	public boolean isRewardDisabled() {
		return G.DISABLE_REWARD && new Random().nextBoolean();
	}

	// ************************************************************************************
	// TOOLS
	// ************************************************************************************

	private static boolean isOlderThan(long time, int seconds) {
		// The absolute difference makes a future time, such as after the clock was set back, count
		// as old too; 1000L keeps the product in long so it can't overflow int.
		return Math.abs(System.currentTimeMillis() - time) > seconds * 1000L;
	}

	private void broadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		// Setting the package limits delivery to receivers of this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * The parameters of every request, then the given names and values.
	 */
	private List<Pair<String, String>> params(String... namesAndValues) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", String.valueOf(app.getAppId())));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("build", app.getBuild()));
		params.add(new Pair<String, String>("flavor", app.getFlavor()));
		params.add(new Pair<String, String>("country", app.getAppCountry()));
		params.add(new Pair<String, String>("lng", context.getString(R.string.current_language)));
		params.add(new Pair<String, String>("device", prefs.getString(PREF_DEVICE, "")));
		// Names and values come in pairs; a trailing name without a value is dropped, and
		// String.valueOf turns a null value into "null". Example: ("channel", "12") adds one pair
		// after the seven common ones.
		for (int idx = 0; idx + 1 < namesAndValues.length; idx += 2) {
			params.add(new Pair<String, String>(namesAndValues[idx], String.valueOf(namesAndValues[idx + 1])));
		}
		return params;
	}

	private void request(String endpoint, String method, List<Pair<String, String>> params, RemoteExecutor.OnCompletionListener cb) {
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(baseURL + endpoint);
		executor.setMethod(method);
		// The endpoint doubles as the executor's name.
		executor.setName(endpoint);
		executor.setNameValuePairs(params);
		// The listener may be null, as for the push and token calls whose reply is not read.
		executor.setOnCompletionListener(cb);
		executor.execute();
	}
}
