// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.C (ExoPlayer is not served):
// only the constants the app and the other ExoPlayer stand-ins use.
package com.google.android.exoplayer2;

public final class C {

    /** A time or duration that is not known or not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** A length that is not known or not set. */
    public static final int LENGTH_UNSET = -1;

    /** What a read returns at the end of the input. */
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}
