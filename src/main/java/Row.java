/** One depth bucket of BattleScreen: the sprites whose y falls in it, linked through Sprite.next. */
public final class Row {
    public byte count;
    public Sprite head;

    public void add(Sprite s) {
    }

    public void insert(Sprite s) {
    }

    public boolean tryMoveTo(Row dst, Sprite s) {
        return false;
    }
}
