/*
 * Fans each warning or error out to every Sink in one process-wide static list, after turning the
 * tag into a name with tagOf. init resets the list to a single sink and addSink appends to it.
 * Sinks added before init are therefore dropped.
 */
package common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's log: every warning and error goes to each sink added here.
 */
public class Logger {

    public interface Sink {
        void warn(String tag, String message, Throwable error);

        void error(String tag, String message, Throwable error);
    }

    /**
     * warn and error loop over a copy-on-write snapshot. A sink added from another thread, or from
     * inside a sink call, does not disturb a loop already running and receives only later
     * messages.
     */
    public static final List<Sink> sinks = new CopyOnWriteArrayList<>();

    /**
     * Starts the log over with one sink, so a repeated init does not write twice.
     */
    public static void init(Sink sink) {
        sinks.clear();
        sinks.add(sink);
    }

    public static void addSink(Sink sink) {
        sinks.add(sink);
    }

    public static void warn(Object tag, String message, Throwable error) {
        String name = tagOf(tag);
        for (Sink sink : sinks) {
            sink.warn(name, message, error);
        }
    }

    public static void error(Object tag, String message, Throwable error) {
        String name = tagOf(tag);
        for (Sink sink : sinks) {
            sink.error(name, message, error);
        }
    }

    /**
     * A tag is a string, a class or the object that logs.
     */
    public static String tagOf(Object tag) {
        // A null tag falls back to the fixed name "App".
        if (tag == null) {
            return "App";
        } else if (tag instanceof String) {
            return (String) tag;
        } else if (tag instanceof Class) {
            // E.g. String.class gives "String"; any other object gives its runtime class's simple
            // name.
            return ((Class<?>) tag).getSimpleName();
        } else {
            return tag.getClass().getSimpleName();
        }
    }
}
