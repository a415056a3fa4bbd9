// Stand-in for GeckoLib's GeoBlockRenderer: a block-entity renderer that advances the animations and draws nothing.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2586;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_827;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoBlockRenderer<T extends class_2586 & GeoAnimatable> implements class_827<T>, GeoRenderer<T> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        layers.add(layer);
        return this;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return layers;
    }

    @Override
    public void method_3569(T animatable, float partialTick, class_4587 poseStack, class_4597 buffers, int light, int overlay) {
        // Advances only the manager at id 0; the added render layers never run here, whereas
        // GeckoLib applies them while drawing.
        animatable.getAnimatableInstanceCache().getManagerForId(0).process();
    }

    @Override
    public boolean method_3563(T animatable) {
        return false;
    }
}
