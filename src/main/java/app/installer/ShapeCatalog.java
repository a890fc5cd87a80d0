package app.installer;

import collections.ListUtils2;
import strings.StringSplitter;

import java.util.List;

public abstract class ShapeCatalog {
    public static final List<ButtonShape> shapes = ListUtils2.listOf(new ButtonShape[]{
        new ButtonShape("heart", "", StringSplitter.split("", new char[]{}, 6)),
        new ButtonShape("star", "星星", StringSplitter.split("", new char[]{}, 6)),
        new ButtonShape("triangle", "", StringSplitter.split("", new char[]{}, 6)),
        new ButtonShape("square", "", StringSplitter.split("", new char[]{}, 6)),
        new ButtonShape("circle", "", StringSplitter.split("", new char[]{}, 6))
    });
}
