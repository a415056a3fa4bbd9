// Stand-in for NeoForge's finalize spawn event: a listener may cancel the spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.class_1308;
import net.minecraft.class_3218;

public class FinalizeSpawnEvent extends MobSpawnEvent {
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(class_1308 mob, class_3218 level) {
        super(mob, level);
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }
}
