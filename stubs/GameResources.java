/*
 * STAND-IN for the phone's premium-SMS billing service, which cannot be had off a real handset and
 * operator network. It sends nothing and always answers "not paid", so a player sees the refusal
 * and play stays locked. It has no setting, key or switch that answers paid.
 */
public class GameResources {
    /**
     * Shown by GameCanvas when the purchase is refused.
     */
    public static String[] purchaseLines = {"付费未成功,", "未能购买游戏命.", "右键返回菜单."};

    /**
     * Asks to buy item type (12 is one life) and blocks until the answer. GameCanvas reads 0 as
     * paid and -110 as "no answer yet"; this always answers -1, not paid.
     */
    public byte fetchPurchaseResult(byte type) {
        return -1;
    }
}
