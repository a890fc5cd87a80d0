/*
 * Holds a user's id, name, type, parent id and unlocked flag in final fields, with equality,
 * hashing and a text form over all five.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class User {
    public final int id;
    public final String name;
    public final String type;
    public final int parentId;
    public final boolean unlocked;

    public User(int id, String name, String type, int parentId, boolean unlocked) {
        // A null name or type is rejected here, so equals and hashCode can rely on both being
        // present.
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(type, "type");
        this.id = id;
        this.name = name;
        this.type = type;
        this.parentId = parentId;
        this.unlocked = unlocked;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof User)) {
            return false;
        }
        User user = (User) obj;
        return this.id == user.id && Intrinsics.areEqual(this.name, user.name) && Intrinsics.areEqual(this.type, user.type) && this.parentId == user.parentId && this.unlocked == user.unlocked;
    }

    @Override
    public final int hashCode() {
        // Folds id, name, type and parentId in turn with a multiplier of 31, then adds the
        // unlocked flag's hash, so users equal under equals always hash alike.
        int c = CoreUtilsKt.hashCombineInt(this.parentId, CoreUtilsKt.hashCombineString(this.type, CoreUtilsKt.hashCombineString(this.name, Integer.hashCode(this.id) * 31, 31), 31), 31);
        return c + Boolean.hashCode(this.unlocked);
    }

    @Override
    public final String toString() {
        return "User(id=" + this.id + ", name=" + this.name + ", type=" + this.type + ", parentId=" + this.parentId + ", unlocked=" + this.unlocked + ")";
    }
}
