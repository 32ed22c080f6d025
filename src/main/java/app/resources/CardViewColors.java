package app.resources;

/**
 * Color resource ids used by CardView.
 */
public final class CardViewColors {
    /**
     * Resource ids, not ARGB values; resolve them through Resources before drawing.
     */
    public static final int cardview_shadow_end_color = 0x7f060036;
    public static final int cardview_shadow_start_color = 0x7f060037;
    public static final int cardview_dark_background = 0x7f060034;
    public static final int cardview_light_background = 0x7f060035;
}
