package com.rv150.bestbefore.activity.sending;

import io.reactivex.functions.Consumer;

import kotlin.Unit;

/**
 * Ignores the completion value. Failures are handled only by the error lambda.
 */
final class TransferFragment$RetryConsumer<T> implements Consumer<Unit> {
	public static final TransferFragment$RetryConsumer INSTANCE = new TransferFragment$RetryConsumer<>();

	@Override
	public final void accept(Unit s) {
	}
}
