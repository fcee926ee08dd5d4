/**
 * One moving figure: a background fish, an enemy or the player. Positions are world pixels, and
 * the frame fields pick one cell of the kind's sprite sheet.
 */
public final class Sprite {
    public int x;
    public int y;
    // Row of GameScene.kindParams (background) or spriteParams (enemies, player)
    public int kind;
    // Draw layer
    public int variant;
    public int speedX;
    public int speedY;
    public int rangeX;
    public int rangeY;
    // Distance moved since the last turn
    public int offsetX;
    public int offsetY;
    public int frameCols;
    public int frameRows;
    public int frameCol;
    public int frameRow;
    public int frameWidth;
    public int frameHeight;
    // 1 moves left / up, 0 right / down
    public int hDir;
    public int vDir;
    public int damage;
    public int sightRange;
    public int hp;
    // 0 once dead or gone
    public int active;
    public int maxTicks;
    public int tick;
    public int tier;
    public int state;
}
