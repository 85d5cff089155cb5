/*
 * Intercepts WebView console messages. For each non-null message it reads the level, text, source
 * and line, and returns true so that the message counts as handled.
 */
package app.player;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.util.Objects;

public final class ConsoleLogChromeClient extends WebChromeClient 
{

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) 
    {
        if (consoleMessage != null) 
        {
            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            String message = consoleMessage.message();
            String sourceId = consoleMessage.sourceId();
            int line = consoleMessage.lineNumber();
            Objects.toString(level);
        
        }
        return true;
    }
}
