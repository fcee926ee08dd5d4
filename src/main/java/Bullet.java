/**
 * One slot of the player's or the enemies' bullet ring. kind picks the image in
 * GameData.bulletNames, and an explosion reuses the slot with another kind.
 */
public final class Bullet {
    public int x;
    public int y;
    public int type;
    public int kind;
    public int damage;
    public int dir;
    public int speed;
    public int range;
    public int travel;
    public int age;
    public int width;
    public int height;
    public int frameCol;
    public int frameRow;
    public boolean done;
    public boolean hit;
}
