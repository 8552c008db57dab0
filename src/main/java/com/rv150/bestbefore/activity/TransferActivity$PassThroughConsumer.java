package com.rv150.bestbefore.activity;

import c.a.a0.f_2;

import d.s;

/**
 * Ignores the completion value. Only the error handler reacts.
 */
final class TransferActivity$PassThroughConsumer<T> implements f_2<s> {
	public static final TransferActivity$PassThroughConsumer INSTANCE = new TransferActivity$PassThroughConsumer<>();

	@Override
	public final void accept(s s) {
	}
}
