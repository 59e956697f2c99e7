/*
 * Shows a rich campaign's URL full screen in a WebView, with a bold "X" button in the top-right
 * corner that finishes the activity. getIntent builds an intent aimed at whatever component the
 * campaign's getIntentTargetHandler returns and adds the URL, title and identifier extras.
 * onCreate reads only the URL. As a FaBaseActivity, it broadcasts that the campaign stopped when
 * it is destroyed.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.campaigns.object.RichCampaign;

public class RichCampaignActivity extends FaBaseActivity {

    public static final String FA_SDK = "FASDK", FA_DELEGATE = "FADelegate";

    private static final String TAG = "RichCampaignActivity";

    public final static Intent getIntent(Context context, RichCampaign richCampaign) {
        // The target comes from the campaign, so the started component need not be this class.
        Intent i = new Intent(richCampaign.getIntentTargetHandler(context));
        i.putExtra(DorbeVex.EXTRA_FA_URL, richCampaign.getUrl());
        i.putExtra(DorbeVex.EXTRA_FA_TITLE, richCampaign.getTitle());
        i.putExtra(DorbeVex.EXTRA_FA_CAMPAIGN_ID, richCampaign.getIdentifier());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView; the window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String url = getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL);

        // WebView
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.WHITE);

        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient() {

            // Loads every clicked link in this same WebView and returns true, so navigation stays
            // inside the activity instead of going to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The WebView is added before the button, so the button is drawn on top of it.
        rl.addView(wv);

        // Button close
        Button button = new Button(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a right-alignment rule is set, so the button sits at the top-right corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        button.setLayoutParams(params);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText("X");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        rl.addView(button);

        // Create the layout
        setContentView(rl);

        // Load the URL
        wv.loadUrl(url);
    }
}
