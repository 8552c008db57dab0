/*
 * A do-nothing Consumer of Unit for Rx subscriptions, so only their error callback acts; it holds
 * no state, so one shared instance serves all.
 */
package com.rv150.bestbefore.activity;

import io.reactivex.functions.Consumer;

import kotlin.Unit;

/**
 * Ignores the completion value. Only the error handler reacts.
 */
final class PassThroughConsumer implements Consumer<Unit> {
	public static final PassThroughConsumer INSTANCE = new PassThroughConsumer();

	@Override
	public final void accept(Unit s) {
	}
}
