// Stand-in for androidx.lifecycle's ProcessLifecycleOwner, not the library: lifecycle-process is served only as an AAR, not as a usable jar.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's owner, its Lifecycle fixed at CREATED (never destroyed), so the real lifecycleScope from
 * lifecycle-common runs what it launches. Observers are kept but get no events.
 */
public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final Lifecycle lifecycle = new Lifecycle() {
        private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return State.CREATED;
        }
    };

    private ProcessLifecycleOwner() {
    }

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
