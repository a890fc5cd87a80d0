/*
 * An immutable trio of colour ints named fill, ink and onDark, compared by value. ResultPanelView
 * reads onDark from Theme.palette.accent to tint its spinner.
 */
package app.installer;

public final class AccentColors {
    public final int fill;
    public final int ink;
    public final int onDark;
    /** The names the screens use: the soft fill behind accented things, and the accent ink on it. */
    public final int background, tint, container, foreground, primary, onContainer;

    public AccentColors(int i, int i2, int i3) {
        this.fill = i;
        this.ink = i2;
        this.onDark = i3;
        this.background = this.tint = this.container = i;
        this.foreground = this.primary = this.onContainer = i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccentColors)) {
            return false;
        }
        AccentColors other = (AccentColors) obj;
        if (this.fill != other.fill) {
            return false;
        }
        if (this.ink != other.ink) {
            return false;
        }
        return this.onDark == other.onDark;
    }

    @Override
    public final int hashCode() {
        // Works out to ((fill*31) + ink)*31 + onDark; for example, 1, 2, 3 gives (31+2)*31+3 =
        // 1026.
        return CoreUtilsKt.hashCombineInt(this.ink, Integer.hashCode(this.fill) * 31, 31) + Integer.hashCode(this.onDark);
    }

    @Override
    public final String toString() {
        return "Accent(fill=" + this.fill + ", ink=" + this.ink + ", onDark=" + this.onDark + ')';
    }
}
