/*
 * Holds one static composable instance, so callers reuse it instead of wrapping the content lambda
 * again on each composition.
 */
package app.player;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Abstract, so only the static field is reached through it.
 */
public abstract class DownloadingTitleComposables 
{
    /**
     * Cached composable around DownloadingTitleContent. The first argument is its key and must
     * stay stable.
     */
    public static final ComposableLambda content = ComposableLambdaKt.composableLambdaInstance(-833900234, 
            false, 
            DownloadingTitleContentKt.getDownloadingTitleContent());
}
