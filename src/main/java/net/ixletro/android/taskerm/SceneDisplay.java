package net.ixletro.android.taskerm;

/**
 * How a scene is shown (action 47's args 1 and 4).
 */
public final class SceneDisplay {
    public enum Animation { None, Fade, Slide, Zoom }

    public enum DisplayType {
        Overlay, OverlayBlocking, Dialog, DialogDimBehind, Activity, ActivityFullWindow,
        ActivityFullWindowNoTitle, ActivityFullDisplay
    }

    /**
     * Overlays are drawn over other apps.
     */
    public static boolean needsOverlay(DisplayType type) {
        return type == DisplayType.Overlay || type == DisplayType.OverlayBlocking;
    }
}
