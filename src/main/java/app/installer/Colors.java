/*
 * An immutable set of thirteen ARGB color ints plus an `AccentColors` group, used as one theme
 * palette. Every field is final, so a theme change builds a whole new instance rather than editing
 * one. `Theme.updateColors` builds it from resources, and `Theme.palette` holds the default
 * instance. `equals` and `hashCode` cover every field, so two palettes built from the same
 * resources compare equal.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class Colors {
    public final int background;
    public final int surface;
    public final int well;
    public final int divider;
    public final int text;
    public final int secondary;
    public final int online;
    public final int danger;
    public final int info;
    public final int fuel;
    /**
     * Derived in `Theme.updateColors` rather than read from a resource: each RGB channel is seven
     * parts `surface` to one part `danger`, and the result is opaque.
     */
    public final int dangerFill;
    public final int loadingScrim;
    public final int ripple;
    /**
     * The only non-int member. It is compared with `areEqual` and included in the hash and the
     * string form.
     */
    public final AccentColors accent;

    public Colors(int background, int surface, int well, int divider, int text, int secondary, int online, int danger, int info, int fuel, int dangerFill, int loadingScrim, int ripple, AccentColors accent) {
        this.background = background;
        this.surface = surface;
        this.well = well;
        this.divider = divider;
        this.text = text;
        this.secondary = secondary;
        this.online = online;
        this.danger = danger;
        this.info = info;
        this.fuel = fuel;
        this.dangerFill = dangerFill;
        this.loadingScrim = loadingScrim;
        this.ripple = ripple;
        this.accent = accent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Colors)) {
            return false;
        }
        Colors colors = (Colors) obj;
        // Fields are compared in declaration order, and the method returns false at the first one
        // that differs. The accent group is checked last.
        if (this.background != colors.background) {
            return false;
        }
        if (this.surface != colors.surface) {
            return false;
        }
        if (this.well != colors.well) {
            return false;
        }
        if (this.divider != colors.divider) {
            return false;
        }
        if (this.text != colors.text) {
            return false;
        }
        if (this.secondary != colors.secondary) {
            return false;
        }
        if (this.online != colors.online) {
            return false;
        }
        if (this.danger != colors.danger) {
            return false;
        }
        if (this.info != colors.info) {
            return false;
        }
        if (this.fuel != colors.fuel) {
            return false;
        }
        if (this.dangerFill != colors.dangerFill) {
            return false;
        }
        if (this.loadingScrim != colors.loadingScrim) {
            return false;
        }
        if (this.ripple != colors.ripple) {
            return false;
        }
        return Intrinsics.areEqual(this.accent, colors.accent);
    }

    @Override
    public final int hashCode() {
        // Hashing starts from `background` times 31. Each later int field, from `surface` through
        // `ripple`, is folded in with `hashCombineInt` and factor 31, and the accent hash is added
        // at the end. Any field that joins `equals` must also be added to this chain, or equal
        // palettes could hash differently.
        return this.accent.hashCode() + CoreUtilsKt.hashCombineInt(this.ripple, CoreUtilsKt.hashCombineInt(this.loadingScrim, CoreUtilsKt.hashCombineInt(this.dangerFill, CoreUtilsKt.hashCombineInt(this.fuel, CoreUtilsKt.hashCombineInt(this.info, CoreUtilsKt.hashCombineInt(this.danger, CoreUtilsKt.hashCombineInt(this.online, CoreUtilsKt.hashCombineInt(this.secondary, CoreUtilsKt.hashCombineInt(this.text, CoreUtilsKt.hashCombineInt(this.divider, CoreUtilsKt.hashCombineInt(this.well, CoreUtilsKt.hashCombineInt(this.surface, Integer.hashCode(this.background) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        int background = this.background;
        int surface = this.surface;
        int well = this.well;
        int divider = this.divider;
        int text = this.text;
        int secondary = this.secondary;
        int online = this.online;
        int danger = this.danger;
        int info = this.info;
        int fuel = this.fuel;
        int dangerFill = this.dangerFill;
        int loadingScrim = this.loadingScrim;
        int ripple = this.ripple;
        // The colors print as signed decimal ints, not hex. A default opaque color therefore shows
        // as a negative number.
        StringBuilder sb = new StringBuilder("Colors(background=");
        sb.append(background);
        sb.append(", surface=");
        sb.append(surface);
        sb.append(", well=");
        sb.append(well);
        sb.append(", divider=");
        sb.append(divider);
        sb.append(", text=");
        sb.append(text);
        sb.append(", secondary=");
        sb.append(secondary);
        sb.append(", online=");
        sb.append(online);
        sb.append(", danger=");
        sb.append(danger);
        sb.append(", info=");
        sb.append(info);
        sb.append(", fuel=");
        sb.append(fuel);
        sb.append(", dangerFill=");
        sb.append(dangerFill);
        sb.append(", loadingScrim=");
        sb.append(loadingScrim);
        sb.append(", ripple=");
        sb.append(ripple);
        sb.append(", accent=");
        sb.append(this.accent);
        sb.append(")");
        return sb.toString();
    }
}
