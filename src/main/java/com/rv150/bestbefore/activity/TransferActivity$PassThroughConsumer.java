package com.rv150.bestbefore.activity;

import io.reactivex.functions.Consumer;

import kotlin.Unit;

/**
 * Ignores the completion value. Only the error handler reacts.
 */
final class TransferActivity$PassThroughConsumer<T> implements Consumer<Unit> {
	public static final TransferActivity$PassThroughConsumer INSTANCE = new TransferActivity$PassThroughConsumer<>();

	@Override
	public final void accept(Unit s) {
	}
}
