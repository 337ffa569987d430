/**
 * Row keeps sprites in a singly linked list through Sprite.next, sorted by ascending depth
 * y*8+height, and count tracks its length. insert first removes the sprite, so it never appears
 * twice, and then places it after any sprites of equal depth. tryMoveTo moves a sprite only if
 * this row held it and returns whether it did.
 */
public final class Row {
    public byte count;
    public Sprite head;

    public final void add(Sprite s) {
        this.insert(s);
    }

    public final void insert(Sprite s) {
        this.remove(s);
        final int depth = s.y * 8 + s.height;
        if (this.count == 0 || this.head.y * 8 + this.head.height > depth) {
            s.next = this.head;
            this.head = s;
        } else {
            Sprite p = this.head;
            while (p.next != null && p.next.y * 8 + p.next.height <= depth) {
                p = p.next;
            }
            s.next = p.next;
            p.next = s;
        }
        ++this.count;
    }

    public final boolean tryMoveTo(Row dst, Sprite s) {
        if (!this.remove(s)) {
            return false;
        }
        dst.insert(s);
        return true;
    }

    private boolean remove(Sprite s) {
        Sprite p = null;
        for (Sprite n = this.head; n != null; p = n, n = n.next) {
            if (n == s) {
                if (p == null) {
                    this.head = n.next;
                } else {
                    p.next = n.next;
                }
                n.next = null;
                --this.count;
                return true;
            }
        }
        return false;
    }
}
