/*
 * Inflates a fixed layout resource into a RelativeLayout, so React Native can place the whole
 * layout as one native view.
 */
package com.cytatra.playr.playrglow;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.cytatra.playr.R;

public class PlayrGlow extends RelativeLayout {
    View rootView;

    public PlayrGlow(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // With this view as the root, inflate attaches the layout's children here and returns the
        // root, so rootView is this view itself.
        rootView = inflate(context, R.layout.fragment_playr_glow, this);
    }
}
