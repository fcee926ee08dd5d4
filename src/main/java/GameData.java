/**
 * Holds static lookup tables: resource name lists with their frame pairs, per-stage grids for
 * background sprites and enemies, and score, aid, ammo and limit values. Every per-stage table has
 * five outer entries, matching the five stageNames. Parallel arrays pair up by index, for example
 * effectNames[2] with effectFrames[2], so both must grow together. The class keeps no instance
 * state, and its constructor does nothing.
 */
public final class GameData {
	public GameData() {
	}

	public final static String[] uiImageNames = {"menuitem","select","box2","menubg","menuitem2","button","paopao"};
	public final static String[] panelImageNames = {"menubg","qianqing","box1","head","face"};
	public final static String[] bgImageNames = {"bgfold1","bglevel1","bglevel2","bglevel3","grass"};
	public final static byte[][] bgImageFrames = {{1,1,},{1,1,},{1,1,},{1,1,},{2,1,}, {1,1,},{1,1,}};

	public final static String[] effectNames = {"blood","livecscore","number","xucao","paopao","number2", "baowu","bw_blood","bw_bullet"};
	/**
	 * Nine byte pairs line up with the nine effectNames in order, so entry 2, {10,2}, belongs to
	 * "number".
	 */
	public final static byte[][] effectFrames = {{1,1,}, {2, 1}, {10,2},{3,1},{3,1},{1,10}, {1,1}, {1,1}, {1,1}};
	public final static String[] fishNames = {"bgfish1","bgfish2","bgfish3","bghaix","bgpangx"};

	public final static String[] enemyNames = {"dianyu","shirenyu","shayu","shuilei","wuz","haidun","zipaoyu", "xuanwo", "shuimu", "player1" ,"player2"};
	public final static String[] bulletNames = {"zidan","jgdao1","jgdao2","jgdao3","jgdao4","haidunzd","huohua","paoz1","paoza2","dianbo", "Explosion", "smallbullet"};
	/**
	 * Twelve pairs line up with the twelve bulletNames, so bulletFrames[9], {1,2}, belongs to
	 * "dianbo".
	 */
	public final static byte[][] bulletFrames = {{1,1,},{1,1},{1,1},{1,1},{1,1}, {2,1},{4,1},{3,1},{5,1},{1,2}, {2,1}, {1,1}};

	public final static byte[] bulletDamage = {10,15,25};

	public final static int[][] muzzleSizes = {{14,10, 10},{10,9, 10}};

	public final static String[] soldierNames = {"goodws","ertherws","humanws","button2","number2"};

	/**
	 * Indexed [outer][row][column]; the five outer entries match the five stageNames.
	 * bgSpriteKinds, bgSpriteCounts and bgSpriteModes share the same shape, for example 10, 11 and
	 * 12 columns under index 2. A column added to one needs adding to all three.
	 */
	public final static int[][][] bgSpriteKinds ={
		//0
		{
			{0,3,0,4,0,3,0, 3,0},
			{0,0,3,0,4,3,0,4,0}
		},
		//1
		{
			{0,3,0,4,0,3,0,0,3,0},
			{4,0,1,3,2,4,1,0,3},
			{1,1,3,2,1,4,3,1,3,0}
		},
		//2
		{
			{1,3,2,4,3,2,1,3,1,2},
			{2,1,1,2,0,3,4,0,2,0,1},
			{0,3,0,1,2,4,1,3,2,0,2,1}
		},
		//3
			{
				{0,4,0,3,1,2,1,2, 1,3},
				{2,1,1,2,4,3,2,1,2,2,1},
				{0,3,0,1,0,4,1,4,2,2,1,1},
				{1,2,3,1,2,4,0,3,0,2,0,1}
			},
		//4
		{
			{0,3,0,4,3,2,0,0,0,3, 0,0,4,0}
		}
	};

	/**
	 * Follows the [stage][row][column] shape of bgSpriteKinds, where every kind value lies between
	 * 0 and 4, one for each of the five fishNames. Every count here lies between 2 and 6.
	 */
	public final static int[][][] bgSpriteCounts ={
		{
			{3,3,4,3,3,4,4,3,3},
			{3,4,2,5,4,3,4,3,5}
		},
		{
			{4,2,4,2,4,5,4,6,3,4},
			{3,4,4,3,4,2,4,3,5},
			{5,4,2,4,3,3,5,4,5,3}
		},
		{
			{4,2,5,4,3,5,3,4,3,5},
			{4,5,3,2,3,4,3,6,3,5,5},
			{3,2,4,3,6,2,3,5,4,3,4,5}
		},
		{
			{4,4,3,4,4,5,3,3,6,4},
			{3,2,3,4,4,2,3,4,3,4,4},
			{3,4,3,4,5,2,3,2,5,4,5,4},
			{3,4,2,5,4,3,3,4,3,3,4,5}
		},
		{
			{3,6,3,4,3,4,5,4,3,5,3,4,5,4}
		}
	};

	/**
	 * Same shape again; every value lies between 1 and 7, and none is 0.
	 */
	public final static int[][][] bgSpriteModes ={
		{
			{4,1,2,3,3,1,2,3,1},
			{2,4,1,1,6,1,6,3,5}
		},
		{
			{5,1,3,1,1,6,4,5,1,3},
			{6,2,1,3,1,7,2,1,5},
			{3,1,4,5,1,1,6,1,2,7}
		},
		{
			{3,1,2,1,5,6,2,1,5,2},
			{2,6,2,4,5,1,1,3,3,1,3},
			{3,1,5,4,6,1,2,1,3,6,3,5}
		},
		{
			{3,1,5,1,3,2,4,1,6,1},
			{4,2,5,6,1,1,5,3,2,3,6},
			{4,1,2,5,4,1,5,1,2,1,3,7},
			{5,2,1,3,4,1,6,1,4,5,1,4}
		},
		{
			{5,1,2,1,1,4,3,2,3,7,1,2,4,6}
		}
	};

	/**
	 * enemyKinds and enemyCounts share their own shape, for example 12 and 11 columns under
	 * index 0. That differs from the three tables above, so an index valid there is not
	 * necessarily valid here.
	 */
	public final static int[][][] enemyKinds ={
		{
			{1,1,1,1,1,1,1,1,1,1,1,1},
			{6,6,6,6,6,6,6,6,6,6,6}
		},
		{
			{2,6,2,2,2,2,2,6,2,6,2,2},
			{0,6,0,6,6,0,0,6,6,0,6},
			{2,0,2,0,0,2,2,0,2,0}
		},
		{
			{0,0,2,0,0,2,0,2,0,0,2,0},
			{0,4,0,0,4,0,4,0,0,4,0,4},
			{0,4,5,0,5,0,4,5,0,5,4,5}
		},
		{
			{3,3,4,3,4,3,3,3,4,3,3,4,3},
			{7,0,7,0,0,7,7,0,7,0,7,0},
			{3,5,3,3,5,7,5,3,7,5,3,5},
			{7,3,8,3,7,8,3,8,3,8,7,8}
		},
		{
			{6,1,0,6,0,4,5,2,6,1,5,6,8,5,6,8}
		}
	};

	/**
	 * Row lengths match enemyKinds row for row; stage 4, for example, has a single row of 16 in
	 * both tables. Every count lies between 1 and 6.
	 */
	public final static int[][][] enemyCounts ={
		{
			{3,4,3,3,2,3,2,3,3,2,2,3},
			{4,5,4,3,5,4,3,5,3,4,3}
		},
		{
			{3,4,2,3,2,3,2,3,2,4,2,2},
			{1,3,2,4,3,2,2,3,3,2,3},
			{2,1,3,1,2,3,2,2,3,2}
		},
		{
			{1,2,4,2,1,2,1,4,1,2,3,1},
			{2,3,2,1,4,2,3,1,2,3,2,2},
			{2,3,2,2,1,2,4,1,2,2,3,2}
		},
		{
			{5,4,3,5,3,4,5,4,3,2,5,3,5},
			{2,2,3,2,3,2,2,2,2,3,2,2},
			{5,2,5,6,3,3,2,3,2,3,4,2},
			{3,5,2,5,2,2,5,1,4,1,3,1}
		},
		{
			{4,3,2,3,3,3,3,3,4,3,3,3,2,3,3,2}
		}
	};


	/**
	 * Five stage titles written as Unicode escapes, one for each outer entry of the per-stage
	 * tables.
	 */
	public final static String[] stageNames = {"\u6d45\u6d77\u6f5c\u884c","\u6e10\u5165\u6df1\u6d77","\u6df1\u6d77\u633a\u8fdb","\u6d74\u8840\u594b\u6218", "\u6700\u540e\u653b\u51fb"};

	public final static String[] rankNames = {"\u7cbe\u82f1\u536b\u58eb", "\u5730\u7403\u536b\u58eb","\u4eba\u7c7b\u536b\u58eb","\u672a\u6388\u5956\u7ae0"};

	/**
	 * Nine scores at indexes 0 to 8, which covers every value that appears in enemyKinds; kind 7
	 * scores 0.
	 */
	public final static short[] killScores = {8,4,6,3, 6,12,2,0, 15};

	/**
	 * These arrays are not final, so entries can change at runtime. There are five per-stage
	 * entries, and stages 0 and 4 hold 0.
	 */
	public static short[] supplyAidCounts = {0,3,3,4,0};
	public static short[] medkitAidCounts = {0,3,3,2,0};

	/**
	 * Five per-stage values that rise from 40 at stage 0 to 110 at stage 4.
	 */
	public static short[] specialAmmoInit = {40,90,100,105,110};

	public static int defaultTopLimit = 50;

	/**
	 * defaultTopLimit is copied into the array when the class initializes; assigning
	 * defaultTopLimit later leaves entries 0 and 4 unchanged.
	 */
	public static int []topLimits = {defaultTopLimit,4,6,5,defaultTopLimit};

	/**
	 * Three thresholds in ascending order, one fewer than the four rankNames.
	 */
	public final static short[] unlockScores = {800,1500,2500};
}
