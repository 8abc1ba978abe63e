// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.MediaSourceEventListener
// (ExoPlayer is not served): the callbacks the app's NoOpMediaSourceListener implements, with 2.9's
// default methods, and the event types they carry (types only).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;

import java.io.IOException;

public interface MediaSourceEventListener {

    /** Details of a load; a type only here. */
    final class LoadEventInfo {
    }

    /** Details of the loaded media; a type only here. */
    final class MediaLoadData {
    }

    default void onMediaPeriodCreated(int windowIndex, MediaPeriodId mediaPeriodId) {
    }

    default void onMediaPeriodReleased(int windowIndex, MediaPeriodId mediaPeriodId) {
    }

    default void onLoadStarted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                               MediaLoadData mediaLoadData) {
    }

    default void onLoadCompleted(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                                 MediaLoadData mediaLoadData) {
    }

    default void onLoadCanceled(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData) {
    }

    default void onLoadError(int windowIndex, MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                             MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    default void onReadingStarted(int windowIndex, MediaPeriodId mediaPeriodId) {
    }

    default void onDownstreamFormatChanged(int windowIndex, MediaPeriodId mediaPeriodId,
                                           MediaLoadData mediaLoadData) {
    }
}
