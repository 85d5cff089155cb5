/*
 * Exposes a shared list of three language codes: ro, hu and en.
 */
package app.locale;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class SupportedLanguages
{
    public static final List<String> languages = CollectionsKt.listOf(new String[]{"ro", "hu", "en"});
}
