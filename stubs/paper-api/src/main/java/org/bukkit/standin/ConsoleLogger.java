// Stand-in for the Paper API: part of the in-memory console server; not the real Paper server.
package org.bukkit.standin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;

/** Prints each record as "[LEVEL] [name] message", plus one line with the throwable when there is one. */
public final class ConsoleLogger extends Logger {
    public ConsoleLogger(String name, Server server) {
        super(name, null);
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String prefix = "[" + record.getLevel().getName() + "] [" + name + "] ";
                StringBuilder text = new StringBuilder();
                for (String line : String.valueOf(formatter.formatMessage(record)).split("\\R", -1)) {
                    text.append(text.length() == 0 ? "" : "\n").append(prefix).append(line);
                }
                if (record.getThrown() != null) {
                    text.append('\n').append(prefix).append(record.getThrown());
                }
                server.print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
