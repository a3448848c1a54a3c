/*
 * Keeps the game's resource paths as constant arrays, one array each for 3D models, 3D scenes,
 * images and MIDI music. Entries are reached by their position, so reordering an array shifts
 * every later index. The null slots hold their places so that the entries after them keep their
 * indexes.
 */
package unnamed;

/**
 * Index 0 of scenePaths and indexes 8 and 9 of modelPaths are null, so any code walking these
 * arrays has to skip null entries instead of opening them as paths.
 */
public final class AssetPaths {
    // --- 3D Models ---
    public static final String[] modelPaths = {
            "/3d/objWheelLeft", "/3d/objWheelRight", "/3d/objTree",
            "/3d/objTrunk", "/3d/objRock", "/3d/objTreeSnow",
            "/3d/objCactus", "/3d/objRockSnow", null, null,
            "/3d/objTrunkSnow", "/3d/TEMP_objArrow", "/3d/objGate",
            "/3d/bodyBaja", "/3d/bodyMuscle", "/3d/bodyGenerico",
            "/3d/bodyJeep", "/3d/bodySuv", "/3d/bodyMonsterjack",
            "/3d/bodyPickup"
    };
    // --- 3D Scenes ---
    public static final String[] scenePaths = {
            null, "/3d/master2", "/3d/terrain"
    };
    /**
     * Has exactly one flag per scenePaths slot, so the two arrays line up by index; adding or
     * removing a scene means editing both arrays together.
     */
    public static final boolean[] sceneFlags = {
            true, true, false
    };
    // --- Images ---
    public static final String[] imagePaths = {
            "/gui/arrow_up.png", "/gui/arrow_down.png", "/win/medal_gold.png",
            "/win/medal_silver.png", "/win/medal_bronze.png", "/gui/icon_ok.png",
            "/gui/icon_cancel.png", "/gui/icon_back.png", "/ai/hoshi_01.png",
            "/ai/hoshi_02.png", "/ai/hoshi_03.png", "/ai/hoshi_04.png",
            "/ai/num_01.png", "/ai/num_02.png", "/ai/num_03.png",
            "/ai/num_04.png", "/hud/hud2.png", "/hud/auto_acc.png",
            "/gui/font_0.png", "/gui/font_2.png", "/gui/font_1.png",
            "/iplay.png", "/xendex.png", "/splash.png", "/mudland_bg.png",
            "/desert_bg.png", "/winter_bg.png", "/lava_bg.png",
            "/gui/icon_pause.png", "/gui/icon_quest.png", "/hud/3.png",
            "/hud/2.png", "/hud/1.png", "/hud/nitro_glow.png"
    };
    // --- Music ---
    public static final String[] musicPaths = {"/menu.mid", "/start.mid", "/finish.mid", "/cp.mid"};
}
