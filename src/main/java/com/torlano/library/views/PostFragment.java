/*
 * Shows one press post as a page inside a pager. The post and its channel arrive through
 * newInstance, and onCreate rebuilds them from saved state or arguments, looking the channel and
 * editor up again in the model config. onCreateView then fills in the banner, the page counter,
 * the arrow buttons and the bookmark button. If the post already has its content, onCreateView
 * renders an HTML template into the WebView right away; otherwise requestPost fetches the post
 * first, and its callback renders it and refreshes the action buttons. The post, channel, editor
 * and webView fields are shared by all of these steps, and the WebView is paused, resumed and
 * destroyed along with the fragment's lifecycle.
 */
package com.torlano.library.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.library.tools.ObservableWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Uses model, isRTL, onTablet and dialogAlert, which come from ParentFragment. The hosting
 * activity must implement PostPagerInterface, because the arrow buttons and the
 * remove-after-confirm step cast getActivity() to it.
 */
public final class PostFragment extends ParentFragment {

    private static final String TAG = "Presse.PostFragment";
    /**
     * These keys are shared by the arguments bundle and the saved-state bundle. The channel is
     * never stored as an object: only its country, editor and ident codes are stored, and onCreate
     * turns them back into a channel through the model config.
     */
    private static final String STATE_POST = "post";
    private static final String STATE_CHANNEL = "channel";
    private static final String STATE_EDITOR = "editor";
    private static final String STATE_COUNTRY = "country";
    private static final String STATE_POS = "pos";
    private static final String STATE_NB = "nb";
    private static final String STATE_MORE = "more";
    private static final String STATE_SAVED = "saved";

    private ImageLoader imageLoader;
    private TextView retryButton;
    private TextView fullButton;
    private View shareButton;
    private TextView moreButton;
    /**
     * pageNum is a zero-based position and nbPages is the total page count. Together they drive
     * the counter text and which arrows are visible. For example, pageNum 0 with nbPages 3 shows
     * "1 / 3", hides the left arrow and shows the right one.
     */
    private int pageNum;
    private int nbPages;
    private boolean showMore;
    private ObservableWebView webView;
    private PressPost post;
    private PressChannel channel;
    private PressEditor editor;
    /**
     * Holds the last value passed to setMenuVisibility, so that only a real change between visible
     * and hidden triggers a reload. It starts as false.
     */
    private boolean fragmentVisible = false;
    /**
     * When true, the counter is always shown, and removing the bookmark asks for confirmation and
     * then removes the whole page from the pager.
     */
    private boolean fromSavedPostsPage;


    /**
     * Fills the fields directly and also writes the same values into the arguments bundle.
     * onCreate overwrites the fields from that bundle anyway. A null channel is stored as null
     * codes, and onCreate then falls back to the post's channel number.
     */
    public static PostFragment newInstance(PressPost post, PressChannel channel, int pos, int nb, boolean more, boolean fromSaved) {

        PostFragment frag = new PostFragment();
        frag.post = post;
        frag.channel = channel;
        frag.pageNum = pos;
        frag.nbPages = nb;
        frag.showMore = more;
        frag.fromSavedPostsPage = fromSaved;

        Bundle args = new Bundle();
        args.putParcelable(STATE_POST, post);
        args.putString(STATE_COUNTRY, channel != null ? channel.getCountry() : null);
        args.putString(STATE_EDITOR, channel != null ? channel.getEditor() : null);
        args.putString(STATE_CHANNEL, channel != null ? channel.getIdent() : null);
        args.putInt(STATE_POS, pos);
        args.putInt(STATE_NB, nb);
        args.putBoolean(STATE_MORE, more);
        args.putBoolean(STATE_SAVED, fromSaved);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls waitUntilLoaded whenever the model reports it is not loaded, before any of the
        // config lookups below read from it.
        if (!model.isLoaded()) {
            model.waitUntilLoaded();
        }

        // Saved state wins over the original arguments. Both bundles use the same keys, so the two
        // branches mirror each other.
        if (savedInstanceState != null) {
            post = savedInstanceState.getParcelable(STATE_POST);

            String country = savedInstanceState.getString(STATE_COUNTRY, null);
            // A stored country selects the three-code lookup, and no country selects the
            // editor-and-channel lookup. onSaveInstanceState writes the country only when it is
            // non-null, so the default of null here covers that case.
            if (country != null)
                channel = model.getConfig().getChannelWithCode(country, savedInstanceState.getString(STATE_EDITOR), savedInstanceState.getString(STATE_CHANNEL));
            else
                channel = model.getConfig().getChannelWithCode(savedInstanceState.getString(STATE_EDITOR), savedInstanceState.getString(STATE_CHANNEL));

            pageNum = savedInstanceState.getInt(STATE_POS);
            nbPages = savedInstanceState.getInt(STATE_NB);
            showMore = savedInstanceState.getBoolean(STATE_MORE);
            fromSavedPostsPage = savedInstanceState.getBoolean(STATE_SAVED);
        } else {
            post = getArguments().getParcelable(STATE_POST);

            String country = getArguments().getString(STATE_COUNTRY, null);
            if (country != null)
                channel = model.getConfig().getChannelWithCode(country, getArguments().getString(STATE_EDITOR), getArguments().getString(STATE_CHANNEL));
            else
                channel = model.getConfig().getChannelWithCode(getArguments().getString(STATE_EDITOR), getArguments().getString(STATE_CHANNEL));

            pageNum = getArguments().getInt(STATE_POS);
            nbPages = getArguments().getInt(STATE_NB);
            showMore = getArguments().getBoolean(STATE_MORE);
            fromSavedPostsPage = getArguments().getBoolean(STATE_SAVED);
        }

        // This fallback applies only when the codes did not resolve. A channel id of 0 is treated
        // as "no channel number".
        if (channel == null && post != null && post.getChannelId() != 0) {
            channel = model.getConfig().getChannelWithNum(post.getChannelId());
        }

        // The editor is set only when a channel was found. onCreateView returns no view unless
        // post, channel and editor are all present.
        if (channel != null)
            editor = model.getEditorOfChannel(channel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (post == null || channel == null || editor == null)
            return null;

        View rootView;

        // If inflating the normal layout throws, the error layout is used instead. Everything
        // below calls methods on the views it finds without null checks, except webView, so either
        // layout needs those ids.
        try {
            rootView = inflater.inflate(R.layout.fragment_post, container, false);
        } catch (Exception e) {
            rootView = inflater.inflate(R.layout.fragment_post_error, container, false);
        }

        if (rootView == null)
            return null;

        final View bannerParrent = rootView.findViewById(R.id.bannerParrent);
        final TextView bannerText = (TextView) rootView.findViewById(R.id.appName);
        final ImageView bannerImage = (ImageView) rootView.findViewById(R.id.banner);

        // First tries the banner bundled in assets, choosing the 2x file when the screen density
        // is 2 or more. Any Throwable other than IOException, such as running out of memory while
        // decoding, triggers System.gc and leaves bitmap null. The inner close sets ims to null so
        // that finally does not close the stream a second time.
        Bitmap bitmap = null;
        String banner = editor.getBanner();
        if (banner != null && banner.length() > 0) {
            InputStream ims = null;
            try {
                ims = getContext().getAssets().open("banners/" + (getScreenDensity() >= 2 ? editor.getBanner2x() : editor.getBanner()));
                bitmap = BitmapFactory.decodeStream(ims);
                try {
                    ims.close();
                } catch (IOException ignored) {
                }
                ims = null;
            } catch (IOException ignored) {
            } catch (Throwable t) {
                System.gc();
            } finally {
                if (ims != null) try { ims.close(); } catch (IOException ignored) {}
            }
        }
        // Takes the strip's background from pixel (1, 1) of the banner so the area around the
        // image matches its edge color. This needs a bitmap at least 2 by 2 pixels.
        if (bitmap != null) {
            bannerImage.setImageBitmap(bitmap);
            bannerText.setText("");
            bannerParrent.setBackgroundColor(bitmap.getPixel(1, 1));
        } else {
            // With no local bitmap, the editor's name and color show first. If a banner file is
            // configured, it is then loaded from the remote banner folder, with the density
            // checked against 1.
            bannerImage.setImageBitmap(null);
            bannerText.setText(editor.getLocalName());
            bannerParrent.setBackgroundColor(editor.getParseColor());
            if (banner != null && banner.length() > 0) {
                getImageLoader(getContext()).DisplayImage(model.getBannerFolderURL(editor) + (getScreenDensity() > 1 ? editor.getBanner2x() : editor.getBanner()), bannerImage, false, new ImageLoader.Completion() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        // The download can finish after the fragment has left its activity. The
                        // isAdded check stops it from touching a view that is no longer shown.
                        if (bitmap != null && PostFragment.this.isAdded()) {
                            bannerText.setText("");
                            bannerParrent.setBackgroundColor(bitmap.getPixel(1, 1));
                        }
                    }
                });
            }
        }
        bannerImage.setContentDescription(editor.getLocalName());

        final TextView catName = rootView.findViewById(R.id.catName);
        // The counter replaces the channel name when there is more than one page or when opened
        // from saved posts. Right-to-left layouts use a backslash separator, and may format the
        // digits with the default-locale NumberFormat. For example, pageNum 2 with nbPages 5 gives
        // "3 \ 5" in RTL or "3 / 5" otherwise.
        if (nbPages > 1 || fromSavedPostsPage) {
            if (isRTL) {
                if (model.app.isUsingArabicNumbers()) {
                    catName.setText(NumberFormat.getInstance().format(pageNum + 1) + " \\ " + NumberFormat.getInstance().format(nbPages));
                } else {
                    catName.setText((pageNum + 1) + " \\ " + (nbPages));
                }
            } else {
                catName.setText((pageNum + 1) + " / " + (nbPages));
            }
        } else {
            if (channel != null)
                catName.setText(channel.getPrintableName());
            else
                catName.setText("");
        }

        final TextView leftButton = rootView.findViewById(R.id.leftButton);
        // The left arrow is shown on every page after the first, and the right arrow on every page
        // before the last. With nbPages 1 and pageNum 0, both arrows are hidden.
        if (pageNum > 0) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PostPagerInterface) getActivity()).onClickLeftPost();
                }
            });
        } else {
            leftButton.setVisibility(View.GONE);
        }

        final TextView rightButton = rootView.findViewById(R.id.rightButton);
        if (pageNum < nbPages - 1) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PostPagerInterface) getActivity()).onClickRightPost();
                }
            });
        } else {
            rightButton.setVisibility(View.GONE);
        }

        final ImageView bookmarkButton = rootView.findViewById(R.id.bookmarkButton);
        // Picks one of two icon schemes depending on isMultiCountry: red for saved and white for
        // unsaved, or white for saved and grey for unsaved. The click handler below applies the
        // same pairs.
        if (model.app.isMultiCountry())
            bookmarkButton.setImageResource(model.isPostSaved(post) ? R.drawable.bookmark_red : R.drawable.bookmark_white);
        else
            bookmarkButton.setImageResource(model.isPostSaved(post) ? R.drawable.bookmark_white : R.drawable.bookmark_grey);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a saved post on the saved-posts page asks for confirmation, then removes
                // the post and tells the pager to drop the current page. Anywhere else, tapping a
                // saved post removes it at once, resets the icon and shows a toast.
                if (model.isPostSaved(post)) {
                    if (fromSavedPostsPage) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(channel.isVideo() ? R.string.video_saved : R.string.post_saved);
                        builder.setMessage(channel.isVideo() ? R.string.video_ask_remove : R.string.post_ask_remove);
                        builder.setCancelable(true);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.remove_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                model.removeSavedPost(post);
                                ((PostPagerInterface) getActivity()).removeCurrentPost();
                            }
                        });
                        builder.create().show();
                    } else {
                        model.removeSavedPost(post);
                        if (model.app.isMultiCountry())
                            bookmarkButton.setImageResource(R.drawable.bookmark_white);
                        else
                            bookmarkButton.setImageResource(R.drawable.bookmark_grey);
                        Toast.makeText(getActivity(), channel.isVideo() ? R.string.video_removed : R.string.post_removed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // This is computed before addSavedPosts runs, because after the add the list
                    // is never empty. The very first save shows an explanatory dialog, and every
                    // later save shows only a toast.
                    final boolean firstAdd = model.getSavedPosts() == null || model.getSavedPosts().size() == 0;

                    model.addSavedPosts(post, channel);

                    if (model.app.isMultiCountry())
                        bookmarkButton.setImageResource(R.drawable.bookmark_red);
                    else
                        bookmarkButton.setImageResource(R.drawable.bookmark_white);

                    if (firstAdd)
                        dialogAlert(channel.isVideo() ? R.string.video_saved : R.string.post_saved, R.string.post_saved_first);
                    else
                        Toast.makeText(getActivity(), channel.isVideo() ? R.string.video_saved : R.string.post_saved, Toast.LENGTH_SHORT).show();
                }
            }
        });

        webView = rootView.findViewById(R.id.webView);
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            // JavaScript is turned on for the HTML templates, and zoom is turned off.
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(false);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    super.onConsoleMessage(message, lineNumber, sourceID);
                }
            });

            // On API 29 and later, when the isDark resource is true, the WebView's own background
            // is set to black.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    getResources().getBoolean(R.bool.isDark)) {
                webView.setBackgroundColor(Color.BLACK);
            }

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Favicon requests, and requests starting with the fixed image URL below, get
                    // an empty response instead of going to the network.
                    if (url != null && url.endsWith("/favicon.ico")) {
                        return new WebResourceResponse("text/plain", "UTF-8", null); // Return an empty response
                    }
                    if (url != null && url.startsWith("http://pixel.wp.com/b.gif")) {
                        return new WebResourceResponse("text/plain", "UTF-8", null); // Return an empty response
                    }
                    // The post's main image is served from the ImageLoader's cached file when that
                    // file exists, labelled as image/jpeg. If there is no cached file, or anything
                    // throws, the request falls through to a normal load. isAdded is checked
                    // because getContext is used here.
                    if (url != null && url.equals(post.getImg()) && PostFragment.this.isAdded()) {
                        try {
                            File f = getImageLoader(getContext()).getFile(url);
                            if (f.exists()) {
                                FileInputStream fis = new FileInputStream(f);
                                return new WebResourceResponse("image/jpeg", "", fis);
                            }
                        } catch (Throwable e) {
                        }
                    }
                    return super.shouldInterceptRequest(view, url); // Return default response
                }
            });
        }

        retryButton = (TextView) rootView.findViewById(R.id.retryButton);
        retryButton.setVisibility(View.GONE);

        // Since && binds tighter than ||, this reads as "the title is non-empty, or the id is 0".
        // A post with a title is treated as complete. Id 0 means there is nothing to fetch.
        // Anything else is fetched from the API before rendering.
        if (post.getTitle() != null && !post.getTitle().equals("") || post.getId() == 0) {
            loadPostInWebView();
        } else {
            requestPost();
        }

        // updateButtons depends on these three fields. It runs here and again once a fetched post
        // arrives.
        fullButton = (TextView) rootView.findViewById(R.id.full_button);
        shareButton = rootView.findViewById(R.id.share_button);
        moreButton = (TextView) rootView.findViewById(R.id.more_button);
        updateButtons();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches the post by its id. On success, the fetched post replaces the current one, is
     * rendered, and the buttons are refreshed. On failure, an alert is shown along with a retry
     * button; that button hides itself and calls this method again, and each new failure sets its
     * listener again.
     */
    private void requestPost() {
        if (post != null) {
            model.get_post_api(post.getId(), new Model.Post_Callback() {
                @Override
                public void onCompleted(boolean success, PressPost return_post) {
                    // The callback can arrive after the view is gone, so nothing is touched unless
                    // the fragment is still added.
                    if (PostFragment.this.isAdded()) {
                        if (success && return_post != null) {
                            post = return_post;
                            loadPostInWebView();
                            updateButtons();
                            retryButton.setVisibility(View.GONE);
                        } else {
                            dialogAlert(R.string.error_loading_post_title, R.string.error_loading_post_text);
                            retryButton.setVisibility(View.VISIBLE);
                            retryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    retryButton.setVisibility(View.GONE);
                                    requestPost();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The open and share buttons appear only when the link is non-empty. Open sends the link to an
     * external ACTION_VIEW activity, and video channels relabel that button. Share sends the title
     * as the subject and the link as the text through a chooser.
     */
    private void updateButtons() {
        if (post != null && post.getLink() != null && post.getLink().length() > 0) {
            fullButton.setVisibility(View.VISIBLE);
            if (channel != null && channel.isVideo())
                fullButton.setText(R.string.open_youtube);
            fullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getLink()));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                }
            });
        } else
            fullButton.setVisibility(View.GONE);

        if (post != null && post.getLink() != null && post.getLink().length() > 0) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                        i.putExtra(Intent.EXTRA_TEXT, post.getLink());
                        startActivity(Intent.createChooser(i, getString(R.string.msg_partage)));
                    } catch (Exception e) {
                    }
                }
            });
        } else
            shareButton.setVisibility(View.GONE);

        // Needs showMore plus either a channel or an editor. The ChannelActivity intent carries
        // the channel's country (when set), editor and ident. Without a channel, it carries only
        // the editor's country (when set) and the editor's ident.
        if (showMore && (channel != null || editor != null)) {
            moreButton.setVisibility(View.VISIBLE);
            if (channel != null && channel.isVideo())
                moreButton.setText(R.string.more_videos);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PostFragment.this.isAdded()) {
                        Intent intent = new Intent(getActivity(), ChannelActivity.class);
                        if (channel != null) {
                            if (channel.getCountry() != null)
                                intent.putExtra("country", channel.getCountry());
                            intent.putExtra("editor", channel.getEditor());
                            intent.putExtra("channel", channel.getIdent());
                        } else {
                            if (editor.getCountry() != null)
                                intent.putExtra("country", editor.getCountry());
                            intent.putExtra("editor", editor.getIdent());
                        }
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
                    }
                }
            });
        } else
            moreButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Clears the scroll callback, detaches the WebView from its parent before destroying it,
        // and then sets the field to null. That null lets onResume, onPause, onDetach and
        // loadPostInWebView's callers skip the destroyed view.
        if (webView != null) {
            webView.setOnScrollChangedCallback(null);
            try {
                // Detach from parent view
                if (webView.getParent() != null)
                    ((ViewGroup) webView.getParent()).removeView(webView);
                // Destroy all resources
                webView.destroy();
            } catch (Throwable t) {
            }
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on the JavaScript timers of every WebView in the
        // process, not just this one, so each pause below is matched by a resume here.
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // When the activity is finishing, loading about:blank stops any ongoing load.
            // Otherwise the page and the timers are only paused, so onResume can continue them.
            if (isAdded() && getActivity().isFinishing()) {
                webView.loadUrl("about:blank"); // stop loading
            } else {
                webView.onPause();
                webView.pauseTimers();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // This catches the case where onDestroyView did not already release the WebView. Any error
        // thrown while destroying it is ignored.
        if (webView != null) {
            try {
                webView.destroy();
            } catch (Throwable t) {
            }
            webView = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The channel's base URL is used so relative links and images in the post resolve against the
     * publisher's site. Any exception while building or loading the HTML is swallowed, and the
     * page stays as it was.
     */
    private void loadPostInWebView() {
        try {
            String html = readAndFormatTextFromResource();
            webView.loadDataWithBaseURL(channel != null ? channel.getBase_url() : "", html, "text/html", "UTF-8", null);
        } catch (Exception e) {
        }
    }

    /**
     * Reads a raw HTML template and fills its comment-style placeholders. String.replace swaps
     * every occurrence of each placeholder. The header image is left out when the body already
     * contains its URL. For example, an image "a.jpg" with a body containing an img tag for
     * "a.jpg" replaces the image placeholder with an empty string.
     */
    private String readAndFormatTextFromResource() {
        if (post == null)
            return "";

        String date = model.getFormattedDate(post);
        String title = post.getTitle();
        String body = post.getContent();
        String img = post.getImg();
        final String postImg = img;

        if (body.contains(img))
            img = "";

        String editorColor = channel.getEditorObj().getColor();
        String link = post.getLink();
        String optlangue = channel.getLang();

        String result;

        // Right-to-left sizing and alignment apply only when the channel language is exactly "ar".
        boolean rtl = "ar".equals(optlangue);

        if (channel.isVideo()) {
            // The video template gets its video id from the link, a fixed width of 100% and height
            // of 240, a top padding of 90 and a bottom padding of 0.
            String videoid = post.getVideoIdFromLink();
            String content = JSONDataTools.readFileFromResource(getContext(), R.raw.video);
            content = content.replace("<!--width-->", "100%");
            content = content.replace("<!--height-->", "240");
            content = content.replace("<!--id-->", videoid);
            content = content.replace("<!--date-->", date);
            content = content.replace("<!--titre-->", title);
            content = content.replace("<!--align-->", rtl ? "right" : "left");

            if (rtl) {
                content = content.replace("<!--arti-date-size-->", "15px");
                content = content.replace("<!--arti-titre-size-->", "20px");
            } else {
                content = content.replace("<!--arti-date-size-->", "13px");
                content = content.replace("<!--arti-titre-size-->", "16px");
            }
            content = content.replace("<!--source-->", editor.getLocalName());
            result = content.replace("<!--year-->", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            String url = editor.getUrl();
            result = result.replace("<!--url-->", url == null ? "" : url);
            result = result.replace("<!--paddingTop-->", "90");
            result = result.replace("<!--paddingBottom-->", "0");
        } else {
            String content = JSONDataTools.readFileFromResource(getContext(), R.raw.article);
            content = content.replace("<!--font-face-->", "");
            content = content.replace("<!--font-familly-->", "");
            content = content.replace("<!--date-->", date);
            content = content.replace("<!--titre-->", title);
            if (body.contains(postImg))
                content = content.replace("<!--img-->", "");
            else
                content = content.replace("<!--img-->", img);
            // An empty body is replaced by a centred grey notice in Arabic, in French, or
            // otherwise in English, chosen from the channel language.
            if (body.equals("")) {
                String empty = optlangue.equals("ar") ? model.getAppContext().getString(R.string.no_content_ar) : optlangue.equals("fr") ? model.getAppContext().getString(R.string.no_content_fr) : model.getAppContext().getString(R.string.no_content_en);
                body = "<div style=\"text-align:center;font-size:15px;font-weight:normal;color:#AAA;margin-top:20px;margin-bottom:20px;\">" + empty + "</div>";
            }
            result = content.replace("<!--paddingTop-->", "90");
            result = result.replace("<!--body-->", body);
            result = result.replace("<!--link-->", link);
            result = result.replace("<!--color-->", editorColor);

            if (link.length() > 0) {
                if (optlangue.equals("ar")) {
                    result = result.replace("<!--align-->", "right");
                } else if (optlangue.equals("fr")) {
                }
            }

            // Font sizes depend on phone versus tablet and on right-to-left. For example, a
            // left-to-right phone gets body 15px, date 13px, title 16px and link 15px. A
            // right-to-left tablet gets 22px, 17px, 22px and 21px.
            if (!onTablet) {
                if (rtl) {
                    result = result.replace("<!--font-size-->", "20px");
                    result = result.replace("<!--arti-date-size-->", "15px");
                    result = result.replace("<!--arti-titre-size-->", "20px");
                    result = result.replace("<!--arti-link-size-->", "19px");
                } else {
                    result = result.replace("<!--font-size-->", "15px");
                    result = result.replace("<!--arti-date-size-->", "13px");
                    result = result.replace("<!--arti-titre-size-->", "16px");
                    result = result.replace("<!--arti-link-size-->", "15px");
                }
            } else {
                if (rtl) {
                    result = result.replace("<!--font-size-->", "22px");
                    result = result.replace("<!--arti-date-size-->", "17px");
                    result = result.replace("<!--arti-titre-size-->", "22px");
                    result = result.replace("<!--arti-link-size-->", "21px");
                } else {
                    result = result.replace("<!--font-size-->", "17px");
                    result = result.replace("<!--arti-date-size-->", "15px");
                    result = result.replace("<!--arti-titre-size-->", "18px");
                    result = result.replace("<!--arti-link-size-->", "17px");
                }
            }
            // The source name, the current year and the editor URL are filled in the same way for
            // articles as for videos. A null URL becomes an empty string.
            result = result.replace("<!--source-->", editor.getLocalName());
            result = result.replace("<!--year-->", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            String url = editor.getUrl();
            result = result.replace("<!--url-->", url == null ? "" : url);
            result = result.replace("<!--paddingBottom-->", "45");
        }

        return result;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Acts only on a real change of visibility, and only while the fragment is added.
        if (visible != fragmentVisible) {
            fragmentVisible = visible;
            // Video pages are reloaded when they are hidden
            if (!visible) {
                if (channel != null && channel.isVideo() && isAdded()) {
                    loadPostInWebView();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void fragmentBecomeVisible() {
    }

    /**
     * Scrolls the WebView back to the top, so the page starts at its beginning when the user
     * returns to it.
     */
    public void fragmentBecomeHidden() {
        if (webView != null) {
            webView.scrollTo(0, 0);
        }
    }

    /**
     * Creates the loader lazily, once per fragment, using whichever context arrives first. Later
     * calls reuse it.
     */
    private ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads back. The country is written only when it is
        // non-null, so a later restore finds null and uses the editor-and-channel lookup.
        outState.putParcelable(STATE_POST, post);

        if (channel != null && channel.getCountry() != null)
            outState.putString(STATE_COUNTRY, channel.getCountry());

        outState.putString(STATE_EDITOR, channel != null ? channel.getEditor() : null);
        outState.putString(STATE_CHANNEL, channel != null ? channel.getIdent() : null);
        outState.putInt(STATE_POS, pageNum);
        outState.putInt(STATE_NB, nbPages);
        outState.putBoolean(STATE_MORE, showMore);
        outState.putBoolean(STATE_SAVED, fromSavedPostsPage);
        super.onSaveInstanceState(outState);
    }
}
