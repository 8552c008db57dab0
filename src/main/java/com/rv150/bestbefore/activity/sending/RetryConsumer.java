/*
 * A stateless no-op Consumer of Unit, shared through INSTANCE, so a subscription reacts only
 * through its separate error callback.
 */
package com.rv150.bestbefore.activity.sending;

import io.reactivex.functions.Consumer;

import kotlin.Unit;

/**
 * Ignores the completion value. Failures are handled only by the error lambda.
 */
final class RetryConsumer implements Consumer<Unit> {
	public static final RetryConsumer INSTANCE = new RetryConsumer();

	@Override
	public final void accept(Unit s) {
	}
}
