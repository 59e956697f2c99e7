/*
 * Popup that shows an HTML asset, named by the prefs_credits string resource, in a transparent
 * WebView with caching turned off. A close button removes the popup. streamToString reads the
 * asset fully into a string, which goes to loadDataWithBaseURL with the asset folder as base.
 * Relative images and links in the page therefore resolve against the app's assets.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class CGUFragment extends GoldenBarreBaseFragment implements View.OnClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_cgu;
	}

	@Override
	protected View initFragment(View v) {
		v.findViewById(R.id.btn_close).setOnClickListener(this);
		WebView wv = (WebView) v.findViewById(R.id.webview_popup);
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		// setLayerType exists only from API 11, hence the version check; the same guard wraps the
		// call repeated after page load.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Transparency and the hardware layer are applied again once the page has finished
				// loading.
				view.setBackgroundColor(Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	view.setLayerType( View.LAYER_TYPE_HARDWARE, null );
				}
			}
		});

		AssetManager mgr = getActivity().getAssets();
		try {
			InputStream in = mgr.open(getActivity().getResources()
					.getString(R.string.prefs_credits), AssetManager.ACCESS_BUFFER);
			String sHTML = streamToString(in);
			in.close();
			wv.loadDataWithBaseURL("file:///android_asset/", sHTML, "text/html", "utf-8",
					null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Returns "" for a null stream; otherwise it decodes UTF-8 in 1024-char chunks until read
	 * returns -1, and leaves closing the stream to the caller.
	 */
	public static String streamToString(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		Reader reader = new BufferedReader(
				new InputStreamReader(in, "UTF-8"));
		int n;
		while ((n = reader.read(buffer)) != -1) {
			writer.write(buffer, 0, n);
		}
		return writer.toString();
	}

	@Override
	protected void destroyFragment() {
	
	}

	@Override
	protected void detachFragment() {
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close: {
			removeFragment();
			break;
		}
		default:
			break;
		}
	}

}
