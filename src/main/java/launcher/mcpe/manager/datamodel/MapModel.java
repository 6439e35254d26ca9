/*
 * Constant order must match R.array.map_type_dirs, which MainActivity indexes by ordinal.
 */
package launcher.mcpe.manager.datamodel;

/**
 * What a catalog entry holds: a map, addon, texture or skin.
 */
public class MapModel {

    public enum MapType {
        NONE, MAP, ADDON, TEXTURE, SKIN
    }
}
