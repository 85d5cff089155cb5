package app.locale;

import collections.ListFactory;

import java.util.List;

public abstract class SupportedLanguages
{
    /**
     * Language codes the app offers, in the order ro, hu, en.
     */
    public static final List<String> languages = ListFactory.listOf(new String[]{"ro", "hu", "en"});
}
