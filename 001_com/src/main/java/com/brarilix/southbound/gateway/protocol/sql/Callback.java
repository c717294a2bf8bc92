/*
 * Adapts the library's success and failure callback to a Reactor MonoSink, so a callback-style
 * call can complete or fail a Mono.
 */
package com.brarilix.southbound.gateway.protocol.sql;

import hmi.network.base.callback.AsyncCallback;

import reactor.core.publisher.MonoSink;

public class Callback<T> implements AsyncCallback<T> {

    private final MonoSink<T> sink;

    public Callback(MonoSink<T> sink) {
        this.sink = sink;
    }

    @Override
    public void onFailure(Exception e) {
        sink.error(e);
    }

    @Override
    public void onSuccess(T t) {
        sink.success(t);
    }

}
