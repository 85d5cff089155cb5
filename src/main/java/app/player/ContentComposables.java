/*
 * Holds one shared composable lambda created with a fixed key and tracking off. It wraps the
 * lambda returned by PlayButtonLabelKt.getPlayButtonLabel.
 */
package app.player;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ContentComposables 
{
    public static final ComposableLambda content = ComposableLambdaKt.composableLambdaInstance(
                                                        1177776060, 
                                                        false, 
                                                        PlayButtonLabelKt.getPlayButtonLabel());
}
