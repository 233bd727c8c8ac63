/*
 * Shows the site in a WebView, with a progress bar and percentage text visible while each page
 * loads. Links on the site's host or its subdomains, or exactly equal to dom_url, load in place;
 * any other link is handed to an external VIEW intent. When the dom_url page finishes loading, the
 * view moves on to web_url. Checks on getSherlockActivity keep getString and startActivity from
 * running while the fragment is detached.
 */
package ru.cynonia.radio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Locale;

public class WebFragment extends SherlockFragment
{
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private TextView mProgressText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		mWebView = (WebView) rootView.findViewById(R.id.web);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mProgressText = (TextView) rootView.findViewById(R.id.progressText);

		WebSettings s = mWebView.getSettings();
		s.setBuiltInZoomControls(true);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		s.setSavePassword(true);
		s.setSaveFormData(true);
		s.setGeolocationEnabled(true);
		s.setAllowFileAccess(true);
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		s.setJavaScriptEnabled(true);
		s.setPluginState(WebSettings.PluginState.ON);
		s.setDomStorageEnabled(true);

		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
				mProgressText.setVisibility(ProgressBar.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// The null check comes first because getString needs an attached fragment; a
				// detached fragment skips the redirect but still hides the progress views.
				if (getSherlockActivity() != null && url.equals(getString(R.string.dom_url)))
				{
					mWebView.loadUrl(getString(R.string.web_url));
				}
				mProgressBar.setVisibility(ProgressBar.GONE);
				mProgressText.setVisibility(ProgressBar.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				super.shouldOverrideUrlLoading(view, url);
				// Returning true keeps the WebView from loading the URL; links off the site go to
				// an external VIEW intent, or are dropped if detached or if no app opens them.
				boolean ret = true;
				// Foreign links are opened in an external browser
				if (isSiteUrl(url) || url.equals(view.getContext().getString(R.string.dom_url)))
				{
					// false lets the WebView load the URL itself.
					ret = false;
				} else
				{
					// When detached, the link is neither loaded nor opened externally.
					if (getSherlockActivity() != null)
					{
						try
						{
							getSherlockActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
						}
					}
				}
				return ret;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				mProgressBar.setProgress(progress);
				// progress runs 0 to 100, so the label reads like "42%".
				mProgressText.setText(progress + "%");
			}
		});

		// The first page loads only if the fragment is attached when its view is built.
		if (getSherlockActivity() != null)
		{
			mWebView.loadUrl(getString(R.string.web_url));
		}

		return rootView;
	}

	/**
	 * Returns null until onCreateView has run.
	 */
	public WebView getWebView()
	{
		return mWebView;
	}

	private static boolean isSiteUrl(String url)
	{
		// Opaque URIs such as mailto links have no host, so they count as foreign. The leading dot
		// in the suffix check stops hosts that only end in the same letters from matching, while
		// lowercasing lets mixed-case hosts match.
		String host = Uri.parse(url).getHost();
		if (host == null)
		{
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.equals("votetoradio.ru") || host.endsWith(".votetoradio.ru");
	}
}
