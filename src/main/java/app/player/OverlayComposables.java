/*
 * Holds one shared composable lambda created with a fixed key and tracking off. It wraps the
 * lambda from CloseIconButtonContentKt.getCloseIconButtonContent.
 */
package app.player;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class OverlayComposables 
{
    public static final ComposableLambda content = ComposableLambdaKt.composableLambdaInstance(1614587399, 
                                                            false, 
                                                            CloseIconButtonContentKt.getCloseIconButtonContent());
}
