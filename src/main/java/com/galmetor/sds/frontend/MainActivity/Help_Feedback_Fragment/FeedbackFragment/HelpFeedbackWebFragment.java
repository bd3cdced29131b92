/*
 * Creates a fresh WebView as the fragment's whole view each time onCreateView runs, and loads the
 * support address from ServerConfig into it.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.FeedbackFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmetor.sds.ServerConfig;

/**
 * The feedback page: the support site in a WebView.
 */
public class HelpFeedbackWebFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ServerConfig.getSupportUrl());
        return webView;
    }
}
