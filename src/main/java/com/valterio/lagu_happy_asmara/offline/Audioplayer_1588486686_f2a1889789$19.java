package com.valterio.lagu_happy_asmara.offline;

import android.widget.Toast;

final class Audioplayer_1588486686_f2a1889789$19 implements Runnable {

    final Audioplayer_1588486686_f2a1889789 this$0;

    Audioplayer_1588486686_f2a1889789$19(Audioplayer_1588486686_f2a1889789 activity) {
        this$0 = activity;
    }

    /**
     * Dismisses dialog 3 and reports the failure with a long toast; no track fields change.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
