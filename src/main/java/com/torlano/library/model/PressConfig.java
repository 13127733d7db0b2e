/*
 * Builds the press catalogue from one JSON object and links its parts into a graph. fromJSONObject
 * parses these parts: countries and cities (only in multi-country mode), categories, editors,
 * channels, and videos (only when lives are managed). Each channel and video is matched to an
 * editor by ident and country, and is dropped when no editor matches. Countries then receive their
 * cities, categories, editors and channels, and editors receive their channels. Each country's
 * categories with a non-empty code are pruned when none of its channels fall into them. The query
 * methods scan the flat lists linearly and return null or an empty list when nothing matches.
 */
package com.torlano.library.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PressConfig {

	// pays
	private ArrayList<PressCountry> countries;

	// category, city, channel, editor, video
	private ArrayList<PressCategory> categories;
	private ArrayList<PressCity> cities;
	private ArrayList<PressChannel> channels;
	private ArrayList<PressEditor> editors;
	private ArrayList<PressVideo> videos;

	// version
	private String lastVersion;
	// Admob
	private String admobPublisherID;
	private String admobInterstitialID;
	private String admobMediationID;
	private String admobRewardID;
	// redirect
	public boolean redirect_force;
	/**
	 * The redirect fields are set only from the "redirect" object inside "app"; they stay null or
	 * false when it is absent.
	 */
	public String redirect_play;
	public String redirect_icon;
	public String redirect_text_fr;
	public String redirect_text_en;
	public String redirect_text_ar;

	// autre
	private boolean haveCategoryAll;

	// initialisation
	public PressConfig() {
		// A config created directly starts with empty lists rather than null. The list getters of
		// such a config return empty lists until fields are replaced.
		countries = new ArrayList<PressCountry>();

		categories = new ArrayList<PressCategory>();
		cities = new ArrayList<PressCity>();
		channels = new ArrayList<PressChannel>();
		editors = new ArrayList<PressEditor>();
		videos = new ArrayList<PressVideo>();
	}

	/**
	 * Returns null rather than a partial config if any JSONException escapes, for example when an
	 * array element is not an object. Child parsers that return null only cause their element to
	 * be skipped.
	 */
	static PressConfig fromJSONObject(JSONObject json) {
		try {
			PressConfig config = new PressConfig();

			// These locals shadow the fields and are assigned to config only after every array is
			// parsed. The linking loops below therefore work on the final lists.
			ArrayList<PressCountry> countries = new ArrayList<PressCountry>();

			ArrayList<PressCategory> categories = new ArrayList<PressCategory>();
			ArrayList<PressCity> cities = new ArrayList<PressCity>();
			ArrayList<PressChannel> channels = new ArrayList<PressChannel>();
			ArrayList<PressEditor> editors = new ArrayList<PressEditor>();
			ArrayList<PressVideo> videos = new ArrayList<PressVideo>();

			// Outside multi-country mode both lists stay empty, so countryWithCode always returns
			// null and no per-country linking or pruning happens below.
			if(Model.getInstance().app.isMultiCountry()) {
				// countries
				JSONArray json_countries = json.optJSONArray("countries");
				if(json_countries != null) {
					for(int idx=0; idx < json_countries.length(); idx++) {
						PressCountry country = PressCountry.fromJSONObject(json_countries.getJSONObject(idx));
						if(country != null) countries.add(country);
					}
				}

				// villes
				JSONArray json_cities = json.optJSONArray("cities");
				if(json_cities != null) {
					for(int idx=0; idx < json_cities.length(); idx++) {
						PressCity city = PressCity.fromJSONObject(json_cities.getJSONObject(idx));
						if(city != null) cities.add(city);
					}
				}
			}

			// categories
			config.haveCategoryAll = false;
			JSONArray json_categories = json.optJSONArray("categories");
			if(json_categories != null) {
				for(int idx=0; idx < json_categories.length(); idx++) {
					PressCategory category = PressCategory.fromJSONObject(json_categories.getJSONObject(idx));
					if(category == null) {
						continue;
					}
					categories.add(category);
					// A category whose code is the empty string sets the config-wide flag. A null
					// code does not, because equals is called on the literal.
					if("".equals(category.getCode())) {
						config.haveCategoryAll = true;
					}
				}
			}

			// editors
			JSONArray json_editors = json.optJSONArray("editors");
			if(json_editors != null) {
				for(int idx=0; idx < json_editors.length(); idx++) {
					PressEditor editor = PressEditor.fromJSONObject(json_editors.getJSONObject(idx));
					if(editor == null) {
						continue;
					}
					editors.add(editor);
				}
			}

			// channels
			JSONArray json_channels = json.optJSONArray("channels");
			// Editors must already be parsed here, because each channel is resolved against the
			// editors list.
			if(json_channels != null) {
				for(int idx=0; idx < json_channels.length(); idx++) {
					PressChannel channel = PressChannel.fromJSONObject(json_channels.getJSONObject(idx));
					if(channel == null) {
						continue;
					}
					// recherche editeur
					for(PressEditor editor : editors) {
						// The first editor in list order with the same ident wins. A channel with
						// a null country matches an editor of any country, while a channel with a
						// country needs an editor with an equal country.
						if(channel.getEditor().equals(editor.getIdent()) && (channel.getCountry() == null || channel.getCountry().equals(editor.getCountry()))) {
							channel.setEditorObj(editor);
							break;
						}
					}
					// Channels with no matching editor are discarded, so every channel in the
					// final list has an editor object set.
					if(channel.getEditorObj() == null) {
						continue;
					}
					channels.add(channel);
				}
			}

			// videos
			if(Model.getInstance().app.isManagingLives()) {
				// Videos follow the same editor matching and dropping rule as channels, but they
				// are never attached to countries or editors below.
				JSONArray json_videos = json.optJSONArray("videos");
				if(json_videos != null) {
					for(int idx=0; idx < json_videos.length(); idx++) {
						PressVideo video = PressVideo.fromJSONObject(json_videos.getJSONObject(idx));
						if (video == null) {
							continue;
						}
						// recherche editeur
						for(PressEditor editor : editors) {
							if(video.getEditor().equals(editor.getIdent()) && (video.getCountry() == null || video.getCountry().equals(editor.getCountry()))) {
								video.setEditorObj(editor);
								break;
							}
						}
						if(video.getEditorObj() == null) {
							continue;
						}
						videos.add(video);
					}
				}
			}

			// mise a jour des objets maitre
			config.countries = countries;

			config.categories = categories;
			config.cities = cities;
			config.channels = channels;
			config.editors = editors;
			config.videos = videos;

			// mise a jour du parent sur les pays
			for(PressCity city : cities) {
				// Items whose country code is null or matches no country stay only in the flat
				// config lists.
				PressCountry country = config.countryWithCode(city.getCountry());
				if(country != null) {
					country.getCities().add(city);
				}
			}
			for(PressCategory category : config.categories) {
				PressCountry country = config.countryWithCode(category.getCountry());
				if(country != null) {
					country.getCategories().add(category);
					if("".equals(category.getCode())) {
						// The per-country flag mirrors the config-wide one, but only for
						// categories attached to this country.
						country.setHaveCategoryAll(true);
					}
				}
			}
			for(PressEditor editor : config.editors) {
				PressCountry country = config.countryWithCode(editor.getCountry());
				if(country != null) {
					country.getEditors().add(editor);
				}
			}
			for(PressChannel channel : config.channels) {
				PressCountry country = config.countryWithCode(channel.getCountry());
				if(country != null) {
					country.getChannels().add(channel);
				}
			}

			// mise a jour du parent channel sur les editeurs
			for(PressChannel channel : config.channels) {
				// Each kept channel is appended to its editor's channel list, in the order the
				// channels appear in the JSON.
				PressEditor editor = channel.getEditorObj();
				if(editor != null) {
					editor.getChannels().add(channel);
				}
			}

			// tri des categories dans les pays
			for(PressCountry country : config.countries) {
				// Pruning edits only each country's own category list; config.categories keeps
				// every parsed category.
				checkCategory:
				for(int idx=0; idx < country.getCategories().size(); idx++) {
					PressCategory category = country.getCategories().get(idx);
					String code = category.getCode();
					// Categories with a null or empty code are always kept, whatever the channels.
					if(code == null || code.length() == 0) {
						continue checkCategory;
					}
					boolean isVideo = "video".contentEquals(code);
					boolean isVille = "ville".contentEquals(code);
					// check if category has channel
					for(PressChannel channel : country.getChannels()) {
						// A category is kept as soon as one channel of the same country matches
						// it. A channel matches when getCatego or getCatego2 equals the code, or,
						// for code "video", when the channel is a video, or, for code "ville",
						// when its getVille is non-empty.
						if(channel.getCatego().equals(code) || channel.getCatego2().equals(code)
								|| isVideo && channel.isVideo()
								|| isVille && channel.getVille() != null && channel.getVille().length() > 0) {
							continue checkCategory;
						}
					}
					// pas de channels, on masque la categorie
					country.getCategories().remove(category);
					// Removing shifts the next category into this index, so idx is stepped back to
					// recheck that slot. For example, with [a, b, c] and a removed, idx returns to
					// 0 and b, now at index 0, is checked next. Without this step, b would be
					// skipped.
					--idx;
				}
			}

			// application
			JSONObject json_app = json.optJSONObject("app");
			if(json_app != null) {
				// optString with a null fallback leaves each field null when its key is absent.
				// The version string comes from the "vers" key.
				config.admobPublisherID = json_app.optString("admob", null);
				config.admobInterstitialID = json_app.optString("interstitial", null);
				config.admobMediationID = json_app.optString("mediafb", null);
				config.admobRewardID = json_app.optString("reward", null);
				config.lastVersion = json_app.optString("vers", null);
				JSONObject json_redirect = json_app.optJSONObject("redirect");
				if(json_redirect != null) {
					config.redirect_play = json_redirect.optString("play", null);
					config.redirect_icon = json_redirect.optString("icon", null);
					// force defaults to false when absent.
					config.redirect_force = json_redirect.optBoolean("force", false);
					JSONObject json_text = json_redirect.optJSONObject("text");
					if(json_text != null) {
						config.redirect_text_en = json_text.optString("en", null);
						config.redirect_text_fr = json_text.optString("fr", null);
						config.redirect_text_ar = json_text.optString("ar", null);
					}
				}
			}

			// OK
			return config;

		} catch (JSONException e) {
			return null;
		}
	}

	// GETTER
	// pays
	public ArrayList<PressCountry> getCountries() {
		return countries;
	}
	public ArrayList<PressCountry> getSortedCountries() {
		// Sorts a copy, so the stored country order is unchanged. Names are compared
		// case-insensitively through getLocalName, so the order depends on the current app
		// language.
		ArrayList<PressCountry> sorted_set = (countries != null) ? new ArrayList<PressCountry>(countries) : new ArrayList<PressCountry>();
		Collections.sort(sorted_set,new Comparator<PressCountry>(){
			@Override
			public int compare(PressCountry f1, PressCountry f2) {
				return f1.getLocalName().compareToIgnoreCase(f2.getLocalName());
			}});
		return sorted_set;
	}
	// categorie
	public ArrayList<PressCategory> getCategories() { return categories; }
	// villes
	public ArrayList<PressCity> getCities() { return cities; }
	// channels
	public ArrayList<PressChannel> getChannels() { return channels; }
	// editors
	public ArrayList<PressEditor> getEditors() { return editors; }
	// version
	public String getLastVersion() { return lastVersion; }
	// admob
	public String getAdmobPublisherID() { return admobPublisherID; }
	public String getAdmobInterstitialID() {
		return admobInterstitialID;
	}
	public String getAdmobMediationID() {
		return admobMediationID;
	}
	public String getAdmobRewardID() {
		return admobRewardID;
	}

	public boolean haveCategoryAll() {
		return haveCategoryAll;
	}
	public void setHaveCategoryAll(boolean haveCategoryAll) { this.haveCategoryAll = haveCategoryAll; }

	// QUERY
	// country
	public PressCountry countryWithCode(String code) {
		// Returns the first country whose code equals this one exactly, or null for a null code or
		// no match.
		if(code != null && countries != null) {
			for(PressCountry country : countries) {
				if(code.equals(country.getCode())) {
					return country;
				}
			}
		}
		return null;
	}

	// category
	public ArrayList<PressCategory> getCategoriesOfCountry(PressCountry country) {
		// Filters the config-wide categories, not the country's pruned list, so categories hidden
		// for lacking channels are still returned here.
		ArrayList<PressCategory> country_categories = new ArrayList<PressCategory>();
		if(country != null) {
			String codeCountry = country.getCode();
			if (codeCountry != null) {
				for (PressCategory category : categories) {
					if (codeCountry.equals(category.getCountry())) {
						country_categories.add(category);
					}
				}
			}
		}
		return country_categories;
	}

	// editors
	public PressEditor getEditorWithCode(String codeEditor) {
		// Matches on ident alone and returns the first editor in list order, whatever its country.
		// The two-argument overload also requires the country to match.
		PressEditor founded = null;
		if(codeEditor != null) {
			for(PressEditor editor : editors) {
				if(codeEditor.equals(editor.getIdent())) {
					founded = editor;
					break;
				}
			}
		}
		return founded;
	}
	public PressEditor getEditorWithCode(String codeCountry, String codeEditor) {
		if(codeCountry != null && codeEditor != null) {
			for(PressEditor editor : editors) {
				if(codeCountry.equals(editor.getCountry()) && codeEditor.equals(editor.getIdent())) {
					return editor;
				}
			}
		}
		return null;
	}
	public ArrayList<PressChannel> getChannelsOfEditor(PressEditor editor) {
		ArrayList<PressChannel> editor_channels = new ArrayList<PressChannel>();
		if(editor != null) {
			String codeEditor = editor.getIdent();
			String codeCountry = editor.getCountry();
			for(PressChannel channel : channels) {
				// An editor with a null country matches channels of every country. Otherwise the
				// channel's country must equal the editor's.
				if(codeEditor.equals(channel.getEditor()) && (codeCountry == null || codeCountry.equals(channel.getCountry()))) {
					editor_channels.add(channel);
				}
			}
		}
		return editor_channels;
	}

	// channel
	public PressChannel getChannelWithNum(int num) {
		// Returns the first channel whose number equals num, or null when none does.
		for(PressChannel channel : channels) {
			if (channel.getNum() == num) {
				return channel;
			}
		}
		return null;
	}
	public PressChannel getChannelWithCode(String codeEditor, String codeChannel) {
		if(codeEditor != null && codeChannel != null) {
			for(PressChannel channel : channels) {
				// The channel's country is ignored here, so the first match in list order is
				// returned across all countries.
				if(codeEditor.equals(channel.getEditor()) && codeChannel.equals(channel.getIdent())) {
					return channel;
				}
			}
		}
		return null;
	}
	public PressChannel getChannelWithCode(String codeCountry, String codeEditor, String codeChannel) {
		if(codeCountry != null && codeEditor != null && codeChannel != null) {
			for(PressChannel channel : channels) {
				// All three codes must be non-null and equal; otherwise the result is null.
				if(codeCountry.equals(channel.getCountry()) && codeEditor.equals(channel.getEditor()) && codeChannel.equals(channel.getIdent())) {
					return channel;
				}
			}
		}
		return null;
	}

}
