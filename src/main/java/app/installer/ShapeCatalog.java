package app.installer;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

public abstract class ShapeCatalog {
    public static final List<ButtonShape> shapes = CollectionsKt.listOf(new ButtonShape[]{
        new ButtonShape("heart", "", StringsKt.split("", new char[]{}, false, 0)),
        new ButtonShape("star", "星星", StringsKt.split("", new char[]{}, false, 0)),
        new ButtonShape("triangle", "", StringsKt.split("", new char[]{}, false, 0)),
        new ButtonShape("square", "", StringsKt.split("", new char[]{}, false, 0)),
        new ButtonShape("circle", "", StringsKt.split("", new char[]{}, false, 0))
    });
}
