// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.DefaultRenderersFactory (ExoPlayer is
// not served): only the constructor the app calls; the stand-in player decodes no audio.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
