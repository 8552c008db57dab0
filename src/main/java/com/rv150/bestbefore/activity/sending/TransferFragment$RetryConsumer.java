package com.rv150.bestbefore.activity.sending;

import c.a.a0.f_2;

import d.s;

/**
 * Ignores the completion value. Failures are handled only by the error lambda.
 */
final class TransferFragment$RetryConsumer<T> implements f_2<s> {
	public static final TransferFragment$RetryConsumer INSTANCE = new TransferFragment$RetryConsumer<>();

	@Override
	public final void accept(s s) {
	}
}
