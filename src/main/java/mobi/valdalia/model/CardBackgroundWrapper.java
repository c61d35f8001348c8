/*
 * Adds a locally kept color and two reserved background ids to CardBackground: id 0 marks a
 * transparent card and -1 a custom one.
 */
package mobi.valdalia.model;

public class CardBackgroundWrapper extends CardBackground {

    private static final long serialVersionUID = -5378749257391682966L;
    public static final long TRANSPARENT_CARD_ID = 0;
    public static final long CUSTOM_CARD_ID = -1;

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * A color of 0 counts as unset.
     */
    public boolean hasCustomColor() {
        return color != 0;
    }

    public boolean isTransparent() {
        return getBackgroundId() == TRANSPARENT_CARD_ID;
    }

    public boolean isCustomBackground() {
        return getBackgroundId() == CUSTOM_CARD_ID;
    }

    /**
     * Turns a null from the parent into false, though the return type stays a boxed Boolean.
     */
    @Override
    public Boolean isDark() {
        Boolean dark = super.isDark();
        return dark == null? false:dark.booleanValue();
    }
}
