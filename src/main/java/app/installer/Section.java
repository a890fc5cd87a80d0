/*
 * One titled section of release notes, as AdbHelper.parseSections splits them: a title and its
 * items, shown as one card.
 */
package app.installer;

import java.util.List;

public final class Section {
    public final String title;
    public final List<ListItem> items;

    public Section(String title, List<ListItem> items) {
        this.title = title;
        this.items = items;
    }
}
