// Stand-in for Architectury's CommandPerformEvent: a parsed command about to run; interrupting cancels it.
package dev.architectury.event.events.common;

import com.mojang.brigadier.ParseResults;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import java.util.function.Function;
import net.minecraft.class_2168;

public final class CommandPerformEvent {
    public static final Event<Function<CommandPerformEvent, EventResult>> EVENT = EventFactory.createEventResult();

    private ParseResults<class_2168> results;
    private Throwable throwable;

    public CommandPerformEvent(ParseResults<class_2168> results, Throwable throwable) {
        this.results = results;
        this.throwable = throwable;
    }

    public ParseResults<class_2168> getResults() {
        return results;
    }

    public void setResults(ParseResults<class_2168> results) {
        this.results = results;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
