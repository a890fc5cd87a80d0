/*
 * Maps each Mode ordinal to a switch case number: ordinals 0, 1 and 2 give 1, 2 and 3, ordinal 4
 * gives 4 and ordinal 3 gives 5, and any other ordinal stays 0.
 */
package app.installer;

public abstract class ModeOrdinalMap {
    public static final int[] $SwitchMap$app$installer$Mode;

    static {
        int[] map = new int[RecoveryPhase.values().length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[3] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$installer$Mode = map;
    }
}
