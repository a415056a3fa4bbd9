// Stand-in for GeckoLib's DefaultedBlockGeoModel: block asset paths built from one id.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final class_2960 model;
    private final class_2960 texture;
    private final class_2960 animation;

    public DefaultedBlockGeoModel(class_2960 assetSubpath) {
        String ns = assetSubpath.method_12836();
        String path = assetSubpath.method_12832();
        model = class_2960.method_60655(ns, "geo/block/" + path + ".geo.json");
        texture = class_2960.method_60655(ns, "textures/block/" + path + ".png");
        animation = class_2960.method_60655(ns, "animations/block/" + path + ".animation.json");
    }

    @Override
    public class_2960 getModelResource(T animatable) {
        return model;
    }

    @Override
    public class_2960 getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public class_2960 getAnimationResource(T animatable) {
        return animation;
    }
}
