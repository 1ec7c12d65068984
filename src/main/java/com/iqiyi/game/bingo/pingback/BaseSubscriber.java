package com.iqiyi.game.bingo.pingback;

import rx.Subscriber;

/**
 * Hands every request failure to onError as the ResponeThrowable ExceptionHandle makes of it.
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onError(Throwable e) {
        onError(ExceptionHandle.handleException(e));
    }

    public abstract void onError(ExceptionHandle.ResponeThrowable e);

    @Override
    public void onCompleted() {
    }
}
