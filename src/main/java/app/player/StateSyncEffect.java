/*
 * Coroutine body that captures an index and a value state. Each run rethrows a failed resume
 * result, reads the state's current value as a String, and returns Unit without suspending. create
 * passes both captured values into a new instance for each continuation, and invoke runs it at
 * once. A non-String value throws ClassCastException.
 */
package app.player;

import androidx.compose.runtime.State;

import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class StateSyncEffect extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final int index;
    public final State valueState;

    public StateSyncEffect(int index, State valueState, Continuation continuation)
    {
        super(2, continuation);
        this.index = index;
        this.valueState = valueState;
    }


    @Override
    public final Continuation create(Object obj, Continuation continuation) 
    {
        return new StateSyncEffect(index, valueState, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) 
    {
        return ((StateSyncEffect) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }


    @Override
    public final Object invokeSuspend(Object result) 
    {
        CoroutineSingletons coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        String str = (String) valueState.getValue();
        return Unit.INSTANCE;
    }

}
