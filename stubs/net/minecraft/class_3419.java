// Stand-in for Minecraft's SoundSource (class_3419): the sound categories the mod uses.
package net.minecraft;

public enum class_3419 {
    field_15245("blocks"),
    field_15248("players");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
