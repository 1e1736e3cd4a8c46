package com.quatezo.android.activities;

import android.support.v7.app.AppCompatActivity;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.subscriptions.CompositeSubscription;

/**
 * The AppCompatActivity need to be extended to provide RxJava cancellation when the activity is stopped.
 */
public abstract class ELeclercActivity extends AppCompatActivity {

    private final CompositeSubscription subscriptions = new CompositeSubscription();


    /**
     * The returned observable is tied to this activity through AppObservable, so it must be used
     * in place of the one passed in.
     */
    protected <T> Observable<T> rxBind(Observable<T> observable) {
        return AppObservable.bindActivity(this, observable);
    }

    protected void rxSubscribe(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Removing a subscription from the composite also unsubscribes it.
     */
    protected void rxUnsubscribe(Subscription subscription) {
        subscriptions.remove(subscription);
    }

    protected void rxClear() {
        subscriptions.clear();
    }


    @Override
    protected void onStop() {
        super.onStop();
        //called to stop RxJava subscriptions
        subscriptions.clear();
    }


}
