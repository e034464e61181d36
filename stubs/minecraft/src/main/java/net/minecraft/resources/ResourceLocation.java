// Stand-in for Minecraft: a namespaced id such as minecraft:zombie.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    public static ResourceLocation of(String id) {
        int colon = id.indexOf(':');
        return colon == -1 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
