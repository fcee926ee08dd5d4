/*
 * STAND-IN for the phone's premium-SMS billing service, which cannot be had off a real handset and
 * operator network. It sends nothing and always answers "not paid", so a player sees the refusal
 * and play stays locked. It has no setting, key or switch that answers paid.
 */
public class GameResources {
    /**
     * Result code for a purchase that did not go through. GameCanvas treats 0 as paid and -110 as
     * "no answer yet"; this is neither.
     */
    public static final byte NOT_PAID = -1;

    /**
     * Shown by GameCanvas when the purchase is refused.
     */
    public static String[] purchaseLines = {"付费未成功,", "未能购买游戏命.", "右键返回菜单."};

    /**
     * Asks for purchase number type (12 is one life) and blocks until the answer. Always NOT_PAID.
     */
    public byte fetchPurchaseResult(byte type) {
        return NOT_PAID;
    }
}
