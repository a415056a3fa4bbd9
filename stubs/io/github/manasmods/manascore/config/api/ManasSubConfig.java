// Stand-in for ManasCore's ManasSubConfig: a config section, written as a TOML table of its fields.
package io.github.manasmods.manascore.config.api;

public abstract class ManasSubConfig {
}
