public final class Enemy extends Npc {
    public boolean alive;
}
