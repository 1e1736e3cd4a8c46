package com.quatezo.android.fragments;

import android.support.v4.app.Fragment;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.subscriptions.CompositeSubscription;

/**
 * Provides convenience methods and common behavior for subclasses of the
 * support library fragments. In particular, it clears its subscriptions when
 * the fragment is stopped and exposes the {@link #rxSubscribe(Subscription)},
 * {@link #rxUnsubscribe(Subscription)} and {@link #rxClear()} methods for manual
 * lifecycle management of subscriptions.
 * <p/>
 * Your Fragments should also extend this class.
 */
public abstract class ELeclercFragment extends Fragment {

    /**
     * Emptied with clear() rather than unsubscribe(), so the composite keeps accepting
     * subscriptions after the fragment restarts.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Bind a given {@link rx.Observable} to the lifecycle of this fragment.
     */
    protected <T> Observable<T> rxBind(final Observable<T> observable) {
        return AppObservable.bindFragment(this, observable);
    }

    /**
     * Adds a {@link Subscription} to the internal {@link CompositeSubscription}
     * which controls unsubscription within the fragment. You can manually
     * remove a {@link Subscription} with {@link #rxUnsubscribe(Subscription)}.
     *
     * @param subscription the subscription to control.
     */
    protected void rxSubscribe(final Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Removes a subscription from the {@link CompositeSubscription} that
     * controls unsubscription within the fragment.
     *
     * @param subscription the subscription to control.
     */
    protected void rxUnsubscribe(final Subscription subscription) {
        // CompositeSubscription.remove also unsubscribes the removed subscription. It does not
        // simply stop tracking it.
        subscriptions.remove(subscription);
    }

    /**
     * Clears all subscriptions in the internal
     * {@link CompositeSubscription} controlling unsubscriptions within the
     * fragment. This method has the same outcome as {@link #onStop()}.
     */
    protected void rxClear() {
        subscriptions.clear();
    }

    @Override
    public void onStop() {
        // This runs on every stop, so subclasses must subscribe again when the fragment restarts.
        super.onStop();

        // Unsubscribe from anything in this fragment when it is stopped.
        subscriptions.clear();
    }
}
