// Stand-in for the Facebook SDK's ProfilePictureView: a plain solid square in place of a profile picture.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /** No picture is downloaded; the id is kept as the view's description. */
    public void setProfileId(String profileId) {
        setContentDescription(profileId);
    }
}
