/*
 * Coroutine body that captures a media item, four padding values and a URL state. Each run
 * rethrows a failed resume result, then reads the item's URL and the state's current value as a
 * String, and completes with Unit without suspending. create copies all seven captured values into
 * a new instance per continuation, and invoke runs that instance directly.
 */
package app.player;

import androidx.compose.runtime.State;

import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import ro.melmevio.display.viewmodels.LocalMediaItem;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class MediaItemUrlEffect extends SuspendLambda implements Function2<Object, Object, Object> 
{
    /**
     * The padding values are passed to create unchanged, in start, top, end, bottom order.
     */
    public final float paddingStart;
    public final float paddingTop;
    public final float paddingEnd;
    public final float paddingBottom;

    
    public final LocalMediaItem item;
    public final State urlState;
    
    public MediaItemUrlEffect(LocalMediaItem item, float paddingStart, float paddingTop, 
            float paddingEnd, float paddingBottom, State urlState, Continuation continuation)
    {
        super(2, continuation);
        
        this.item = item;

        this.paddingStart = paddingStart;
        this.paddingTop = paddingTop;
        this.paddingEnd = paddingEnd;
        this.paddingBottom = paddingBottom;

        this.urlState = urlState;
        
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) 
    {
        return new MediaItemUrlEffect(item, paddingStart, paddingTop, paddingEnd, paddingBottom, urlState, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) 
    {
        return ((MediaItemUrlEffect)create((CoroutineScope)p1, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) 
    {
        CoroutineSingletons coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        String url = item.getUrl();
        // A non-String value in urlState throws ClassCastException.
        String urlValue = (String) urlState.getValue();

        return Unit.INSTANCE;
    }
}
