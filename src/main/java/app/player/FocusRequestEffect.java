/*
 * Coroutine body that asks requester for focus once, then completes with Unit without suspending.
 * create builds a new instance sharing the same requester for each continuation, and invoke runs
 * that instance directly.
 */
package app.player;

import androidx.compose.ui.focus.FocusRequester;

import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class FocusRequestEffect extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final FocusRequester requester;

    public FocusRequestEffect(FocusRequester requester, Continuation continuation)
    {
        super(2,continuation);
        this.requester = requester;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) 
    {
        return new FocusRequestEffect(requester, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) 
    {
        return ((FocusRequestEffect)create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) 
    {
        CoroutineSingletons coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown here, before focus is requested.
        ResultKt.throwOnFailure(obj);
        requester.requestFocus();
        return Unit.INSTANCE;
    }

}
