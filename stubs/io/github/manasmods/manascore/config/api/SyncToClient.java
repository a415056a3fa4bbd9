// Stand-in for ManasCore's @SyncToClient: marks a config whose values are sent to clients.
package io.github.manasmods.manascore.config.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SyncToClient {
}
