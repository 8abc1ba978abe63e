// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.ExoPlayerFactory (ExoPlayer is not
// served): the one factory method the app calls. Renderers, track selection and load control are
// not acted on by the stand-in player (see SimpleExoPlayer).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer(context);
    }
}
