/*
 * Pairs an int position with an items object that is an Item array, an ArrayList or a ByteBuffer
 * slice, depending on the constructor. hasNext reads items as an ArrayList and compares its size
 * with position.
 */
package io.buffer;

import buffers.BufferHolder;
import items.Item;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ArrayCursor {
    public int position;
    public final Object items;

    public ArrayCursor(int position, Item item) {
        this.position = position;
        this.items = new Item[]{item};
    }

    public ArrayCursor(Item first, Item second) {
        // This constructor always starts at the fixed position 62.
        this.position = 62;
        this.items = new Item[]{first, second};
    }

    public ArrayCursor(ArrayList list) {
        // position keeps its default of 0 here.
        this.items = list;
    }

    public ArrayCursor(int position, Item... items) {
        this.position = position;
        this.items = items;
    }

    public ArrayCursor(BufferHolder bufferHolder) {
        // slice() shares the holder's bytes but starts big-endian, so the holder's byte order is
        // copied onto it; with 10 bytes remaining, position becomes 2 and the last 2 bytes are not
        // counted.
        this.items = bufferHolder.buffer().slice();
        ((ByteBuffer) this.items).order(bufferHolder.buffer().order());
        // Number of 4-byte values left in the slice
        this.position = ((Buffer) this.items).remaining() / 4;
    }

    public boolean hasNext() {
        return this.position < ((ArrayList) this.items).size();
    }
}
