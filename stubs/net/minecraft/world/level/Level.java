// Stand-in for Minecraft's Level: entities by id, less those removed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public abstract class Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public List<Entity> entitiesForRendering() {
        List<Entity> result = new ArrayList<>(entities.values());
        result.removeIf(Entity::isRemoved);
        return result;
    }
}
