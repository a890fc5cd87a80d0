/*
 * The appearance choices of PhoneAppearanceActivity. The chosen constant's name is stored under
 * installer-appearance/night_mode; override is null to follow the system night mode, TRUE for
 * dark and FALSE for light. label is the text shown for it.
 */
package app.installer;

public enum AppearanceTheme {
    SYSTEM("跟随系统", null),
    LIGHT("浅色", Boolean.FALSE),
    DARK("深色", Boolean.TRUE);

    public final String label;
    public final Boolean override;

    AppearanceTheme(String label, Boolean override) {
        this.label = label;
        this.override = override;
    }
}
