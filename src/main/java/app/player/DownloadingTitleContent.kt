/*
 * Provides animated title content that switches between a downloading label and a starting label,
 * drawn as white medium-weight 28 sp text.
 */
package app.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ro.melmevio.display.R

/**
 * The Boolean is the target state from AnimatedContent: true gives the downloading string and
 * false the starting one.
 */
val DownloadingTitleContent: @Composable AnimatedContentScope.(Boolean) -> Unit = { isDownloading ->
                        Text(
                            text = if (isDownloading) stringResource(R.string.label_downloading)
                                              else stringResource(R.string.label_starting),
                            color = Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Medium
                        ) }
