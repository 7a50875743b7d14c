/*
 * Shows the privacy policy in a WebView and picks the Japanese or English page from the default
 * locale's language. The WebViewClient switches between a loading spinner, the page and an error
 * view as loads start and finish. It relies on mIsFailure, which is set by main-frame errors. Any
 * link followed from the page opens in a Custom Tab instead of the WebView.
 */
package com.ixvalio.overlaydigitalclock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Locale;

public class PolicyPageActivity extends AppCompatActivity {
    /**
     * Set in onCreate and used by the WebViewClient as the context for launching Custom Tabs.
     */
    Activity activity;

    private boolean mIsFailure = false;
    private WebView mWebView;
    private View mErrorPage;
    private View mLoadingSpinner;

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().build();
            tabsIntent.launchUrl(activity, request.getUrl());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // While loading, only the spinner is shown.
            mLoadingSpinner.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mErrorPage.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // mIsFailure is never cleared after onCreate, so once the page fails, the error view
            // stays on for later loads.
            if (mIsFailure) {
                mErrorPage.setVisibility(View.VISIBLE);
            } else {
                mErrorPage.setVisibility(View.GONE);
            }
            // The WebView is made visible whether or not the load failed.
            mWebView.setVisibility(View.VISIBLE);
            mLoadingSpinner.setVisibility(View.GONE);
        }

        // Also fires for sub-resource errors; only the main page's own failure counts.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                mIsFailure = true;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.layout_policypage);
        mIsFailure = false;

        mLoadingSpinner = findViewById(R.id.loading_spinner);

        mWebView = findViewById(R.id.webview_main);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mErrorPage = findViewById(R.id.webview_error_page);
        // Posting delays the load until onCreate has returned, so the no-cache mode set below
        // already applies when loading starts.
        mWebView.post(() -> {
            // Only the language is compared, so a Japanese-language locale picks the Japanese page
            // whatever its country.
            if(Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
                mWebView.loadUrl("https://app.clockdev.example/privacypolicy/index.html");
            } else {
                mWebView.loadUrl("https://app.clockdev.example/privacypolicy/index_en.html");
            }
        });
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setElevation(0F);
        }
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow simply closes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
