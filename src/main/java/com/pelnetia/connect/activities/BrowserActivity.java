package com.pelnetia.connect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.R;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.config.parser.SlideShow;
import com.pelnetia.connect.config.parser.URL;
import com.pelnetia.connect.config.parser.URLScheme;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.Logs;

import java.lang.reflect.InvocationTargetException;

/**
 * Shows one content's URL in a WebView. For a URLScheme content with a store URL, it instead hands
 * the URL to another app and finishes without showing the page.
 */
public class BrowserActivity extends Activity {
    private WebView webView;

    private TextView titleLabel;
    private ImageButton browserBackButton;
    private ImageButton browserProceedButton;
    private ImageButton browserReloadButton;
    private ImageButton browserOpenButton;

    private Uri url;
    private Uri googlePlayUrl;

    /**
     * True only on the branch that forwards to another app and finishes at once.
     */
    private boolean shouldGoBack;

    /**
     * Buttons are re-synced at both the start and the end of every load, so history changes show
     * up early. The title is taken only once the page has finished.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // update the enabling of the bar buttons
            updateEnablingOfBarButtons();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // update the enabling of the bar buttons
            updateEnablingOfBarButtons();

            // change the title
            titleLabel.setText(webView.getTitle());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            showNetworkErrorAlert();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        titleLabel = (TextView) findViewById(R.id.browser_title);
        webView = (WebView) findViewById(R.id.browser_web_view);

        webView.setWebViewClient(webViewClient);

        // set the initial scale to fill the screen
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // enable pinch-to-zoom
        webView.getSettings().setBuiltInZoomControls(true);

        // WebView enables javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// windowOpne()が動作するようになる

        browserBackButton = (ImageButton) findViewById(R.id.browser_back_button);
        browserBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history left, the button disables itself instead of navigating. This
                // covers a stale enabled state between page events.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    browserBackButton.setEnabled(false);
                }
            }
        });

        browserProceedButton = (ImageButton) findViewById(R.id.browser_proceed_button);
        browserProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                } else {
                    browserProceedButton.setEnabled(false);
                }
            }
        });

        browserReloadButton = (ImageButton) findViewById(R.id.browser_reload_button);
        browserReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        browserOpenButton = (ImageButton) findViewById(R.id.browser_open_button);
        browserOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
                builder.setMessage("このWebページを外部ブラウザで開きますか？");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the page currently shown, not the initial url, so links the user
                        // followed carry over. NEW_TASK lets the browser open in its own task.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("キャンセル", null);
                builder.show();
            }
        });

        // determine the url and google play url against the content id from the intent
        // intent has the content id for which URL will be shown on webview
        String contentId = getIntent().getStringExtra("contentId");
        // Must run before the branch below, because it sets both url and googlePlayUrl. The intent
        // must carry contentId; a null id throws in setupUrl.
        setupUrl(contentId);

        // if string is set, open the app, if not installed, open play store
        if (googlePlayUrl != null) {
            webView.setVisibility(View.INVISIBLE);
            browserBackButton.setEnabled(false);
            browserProceedButton.setEnabled(false);
            browserReloadButton.setEnabled(false);
            browserOpenButton.setEnabled(false);

            shouldGoBack = true;
            Logs.log("URL: %s", url);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Try the app URL first. ActivityNotFoundException means no app handles it, so the
            // same intent is reused with the store URL.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // open the play store when application is not yet installed
                intent.setData(googlePlayUrl);
                startActivity(intent);
            }

            // go back right away
            finish();

        } else {
            shouldGoBack = false;

            // show open button only when it is allowed
            browserOpenButton.setVisibility(isBrowserEnabled(contentId) ? View.VISIBLE : View.GONE);

            webView.loadUrl(url.toString());
            // Cleared until onPageFinished fills in the page title.
            titleLabel.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The counterpart of onPause, so the page runs again when the screen comes back.
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Called through reflection so it still runs where WebView has no public onPause.
            // Every failure is ignored, and the page then simply keeps running.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }
    }

    /**
     * sets the url and google play url by querying with the content id into the application model
     *
     * @param contentId content id of the content, or "SUPPORT" for the support page.
     */
    public void setupUrl(String contentId) {
        // determine whether this is support page.
        if (contentId.equals("SUPPORT")) {
            url = Uri.parse(Config.ASC_SUPPORT_PAGE_URL);
            googlePlayUrl = null;
            return;
        }

        Content content = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);

        if (content.getObject() instanceof URL) {
            url = ((URL) content.getObject()).getUrl();
            googlePlayUrl = null;
        } else if (content.getObject() instanceof Movie) {
            url = ((Movie) content.getObject()).getUrl();
            googlePlayUrl = null;
        } else if (content.getObject() instanceof URLScheme) {
            url = ((URLScheme) content.getObject()).getUrl();
            googlePlayUrl = ((URLScheme) content.getObject()).getStoreUrl();
        } else if (content.getObject() instanceof SlideShow) {
            url = ((SlideShow) content.getObject()).getUrl();
            googlePlayUrl = null;
        } else {
            Logs.log("Invalid content %s sent to browser view!", contentId);
            url = null;
            googlePlayUrl = null;
        }
    }

    /**
     * Returns whether the page may be opened in an external browser. Only contents of type URL, Movie and
     * SlideShow can allow this; the support page and URLScheme contents never do.
     *
     * @param contentId content id of the content.
     * @return true if enabled otherwise false.
     */
    public boolean isBrowserEnabled(String contentId) {
        // The support page never gets the open button.
        if (contentId.equals("SUPPORT")) {
            return false;
        }

        Content content = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);

        if (content.getObject() instanceof URL) {
            return ((URL) content.getObject()).isBrowserEnabled();
        } else if (content.getObject() instanceof Movie) {
            return ((Movie) content.getObject()).isBrowserEnabled();
        } else if (content.getObject() instanceof URLScheme) {
            // urls from URLScheme are never opened in an external browser
            return false;
        } else if (content.getObject() instanceof SlideShow) {
            return ((SlideShow) content.getObject()).isBrowserEnabled();
        } else {
            Logs.log("Invalid content %s sent to browser view!", contentId);
            return false;
        }
    }

    /**
     * updates the enabling of the bar buttons
     */
    public void updateEnablingOfBarButtons() {
        // Each button follows its own direction of history; both can be enabled at once.
        browserBackButton.setEnabled(webView.canGoBack());
        browserProceedButton.setEnabled(webView.canGoForward());
    }

    /**
     * shows "page could not be displayed" error alert
     */
    public void showNetworkErrorAlert() {
        // Built on this activity, so the alert belongs to the browser screen. It is shown on every
        // error callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage("ページを正しく表示できませんでした。");
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
