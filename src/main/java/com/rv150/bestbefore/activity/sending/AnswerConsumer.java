/*
 * A Consumer of Unit with an empty accept, kept as a single stateless shared instance, for
 * subscriptions whose success value needs no handling.
 */
package com.rv150.bestbefore.activity.sending;

import io.reactivex.functions.Consumer;

import kotlin.Unit;

/**
 * Ignores the completion value. Failures are handled only by the error lambda.
 */
final class AnswerConsumer implements Consumer<Unit> {
	public static final AnswerConsumer INSTANCE = new AnswerConsumer();

	@Override
	public final void accept(Unit s) {
	}
}
