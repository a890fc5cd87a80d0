/*
 * Static catalogue of five shape patterns.
 */
package app.installer;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

public abstract class ShapeCatalog {
    /**
     * Each entry pairs an id and a display label with the list produced by splitting its pattern
     * text; the list keeps this order.
     */
    public static final List<PatternSnapshot> shapes = CollectionsKt.listOf(new PatternSnapshot[]{
        new PatternSnapshot("heart", "", StringsKt.split("", new char[]{}, false, 0)),
        new PatternSnapshot("star", "星星", StringsKt.split("", new char[]{}, false, 0)),
        new PatternSnapshot("triangle", "", StringsKt.split("", new char[]{}, false, 0)),
        new PatternSnapshot("square", "", StringsKt.split("", new char[]{}, false, 0)),
        new PatternSnapshot("circle", "", StringsKt.split("", new char[]{}, false, 0))
    });
}
