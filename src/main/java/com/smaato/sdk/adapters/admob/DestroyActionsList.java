package com.smaato.sdk.adapters.admob;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Clean-up actions of the ads the Smaato adapters have loaded. SMAAdMobAdapter.onDestroy runs
 * them all once and empties the list.
 */
final class DestroyActionsList {
    private static final List<Runnable> ACTIONS = new ArrayList<>();

    private DestroyActionsList() {
    }

    static synchronized void add(@NonNull final Runnable action) {
        ACTIONS.add(action);
    }

    static void destroy() {
        final List<Runnable> actions;
        synchronized (DestroyActionsList.class) {
            actions = new ArrayList<>(ACTIONS);
            ACTIONS.clear();
        }
        for (final Runnable action : actions) {
            action.run();
        }
    }
}
