/*
 * Shared regex for strings of one or more uppercase ASCII letters or digits.
 */
package app.player;

import kotlin.text.Regex;

public abstract class UpperAlnumPattern
{
    public static final Regex upperAlnumPattern = new Regex("^[A-Z0-9]+$");
}
