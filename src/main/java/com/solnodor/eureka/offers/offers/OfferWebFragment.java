package com.solnodor.eureka.offers.offers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "WebViewUrl" argument. Links open inside the WebView, so the host can walk
 * its history on Back.
 */
public class OfferWebFragment extends Fragment {

    private static final String WEB_VIEW_URL_KEY = "WebViewUrl";

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation in this WebView rather than handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        // The fragment must be created with arguments holding WebViewUrl; with no arguments,
        // getArguments() is null and this throws.
        mWebView.loadUrl(getArguments().getString(WEB_VIEW_URL_KEY));

        return mWebView;
    }

    /**
     * This is null until onCreateView has run.
     */
    public WebView getWebView() {
        return mWebView;
    }
}
