// The stand-in renderer: a SubmitNodeCollector that keeps each submit, then on render() runs the
// geometry in collector order into a recorder that sums it by render type (vertex count, bounds,
// and whether every value written was finite).
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class RecordingCollector implements SubmitNodeCollector {
    private record Submit(int order, PoseStack.Pose pose, RenderType type, CustomGeometryRenderer renderer) {}

    /** What one render type received. */
    public static final class Tally implements VertexConsumer {
        private int vertices;
        private boolean finite = true;
        private float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        private float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

        public int vertices() {
            return vertices;
        }

        public boolean finite() {
            return finite;
        }

        /** Moves the bounds by x, y, z: from camera-relative to world space, say. */
        public void offset(float x, float y, float z) {
            minX += x; minY += y; minZ += z;
            maxX += x; maxY += y; maxZ += z;
        }

        public float[] bounds() {
            return new float[] {minX, minY, minZ, maxX, maxY, maxZ};
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The vertex is only counted and bounded here; no data is stored for drawing as the
            // game's vertex buffers do.
            vertices++;
            check(x, y, z);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            return this;
        }

        /**
         * Colour, overlay and light are dropped unchecked, unlike a real vertex buffer, which
         * keeps them with each vertex; only positions, UVs and normals feed the finiteness flag.
         */
        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return check(u, v, 0f);
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return check(x, y, z);
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            return check(u, v, 0f);
        }

        private VertexConsumer check(float x, float y, float z) {
            finite &= Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
            return this;
        }

        @Override
        public String toString() {
            return String.format("%d vertices, bounds %.2f %.2f %.2f .. %.2f %.2f %.2f%s", vertices, minX, minY, minZ,
                    maxX, maxY, maxZ, finite ? "" : ", NOT FINITE");
        }
    }

    private final List<Submit> submits = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        submits.add(new Submit(0, pose.last().copy(), type, renderer));
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return (pose, type, renderer) -> submits.add(new Submit(order, pose.last().copy(), type, renderer));
    }

    /** Runs every submit, lowest order first and otherwise in submit order, and forgets them. */
    public Map<RenderType, Tally> render() {
        Map<RenderType, Tally> tallies = new LinkedHashMap<>();
        submits.sort(Comparator.comparingInt(Submit::order));
        for (Submit submit : submits) {
            submit.renderer().render(submit.pose(), tallies.computeIfAbsent(submit.type(), type -> new Tally()));
        }
        submits.clear();
        return tallies;
    }
}
