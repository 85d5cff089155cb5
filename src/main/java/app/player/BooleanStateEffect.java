/*
 * Coroutine body that reads the Boolean held in flag and passes it to onChanged.invoke, then
 * completes with Unit without suspending. create copies both captured fields into a new instance
 * bound to the given continuation, and invoke runs that new instance at once. A failed resume
 * result is rethrown by throwOnFailure before the flag is read. A non-Boolean value in flag throws
 * ClassCastException.
 */
package app.player;

import androidx.compose.runtime.MutableState;

import app.playback.MainActivityCallbacks;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class BooleanStateEffect extends SuspendLambda implements Function2<Object, Object, Object>
{
    public final MutableState flag;
    public final MainActivityCallbacks onChanged;

    public BooleanStateEffect(MainActivityCallbacks onChanged, MutableState flag, Continuation continuation)
    {
        super(2, continuation);
        this.onChanged = onChanged;
        this.flag = flag;
        
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) 
    {
        return new BooleanStateEffect(onChanged, flag, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) 
    {
         return ((BooleanStateEffect)create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) 
    {
        CoroutineSingletons coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;

        ResultKt.throwOnFailure(result);
        boolean flagValue = ((Boolean) flag.getValue()).booleanValue();
        onChanged.invoke(flagValue);
        return Unit.INSTANCE;
    }
}
