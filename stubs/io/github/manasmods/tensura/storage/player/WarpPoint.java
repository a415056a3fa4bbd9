// Stand-in for Tensura's WarpPoint: only how a spatial move was made.
package io.github.manasmods.tensura.storage.player;

public class WarpPoint {
    public enum TransmissionType {
        INSTANT_TRANSMISSION, WARP_POINT, SPATIAL_MOTION
    }
}
