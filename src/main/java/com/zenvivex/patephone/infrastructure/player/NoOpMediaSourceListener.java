package com.zenvivex.patephone.infrastructure.player;

import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.n;

import java.io.IOException;

/**
 * Every callback is empty, so this can be registered wherever a listener is required while all
 * events are discarded.
 */
class NoOpMediaSourceListener implements n {
    @Override
    public void a(int windowIndex, m.a_2 mediaPeriodId) {
        // No Operation.
    }

    @Override
    public void a(int windowIndex, m.a_2 mediaPeriodId, n.b_2 loadEventInfo, n.c mediaLoadData) {
        // No Operation.
    }

    @Override
    public void b(int windowIndex, m.a_2 mediaPeriodId, n.b_2 loadEventInfo, n.c mediaLoadData) {
        // No Operation.
    }

    @Override
    public void c(int windowIndex, m.a_2 mediaPeriodId, n.b_2 loadEventInfo, n.c mediaLoadData) {
        // No Operation.
    }

    @Override
    public void a(int windowIndex, m.a_2 mediaPeriodId, n.b_2 loadEventInfo, n.c mediaLoadData, IOException error, boolean wasCancelled) {
        // No Operation.
    }

    @Override
    public void a(int windowIndex, m.a_2 mediaPeriodId, n.c mediaLoadData) {
        // No Operation.
    }

    @Override
    public void b(int windowIndex, m.a_2 mediaPeriodId) {
        // No Operation.
    }

    @Override
    public void c(int windowIndex, m.a_2 mediaPeriodId) {
        // No Operation.
    }
}
