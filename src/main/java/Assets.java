/*
 * Shared static game data and state live here: the four attribute stat arrays, consumables, gems
 * and jewels, purchase flags, sprite-sheet regions, and the wave, path and character tables.
 * Methods read these arrays to build the menu and result texts as newline-separated strings with
 * StringBuffer. recalculate turns the equipped jewel into stat boosts and writes health-related
 * fields of GameProgress. Most groups are parallel arrays sharing one index, so their lengths must
 * stay in step. Fields left null here, such as weaponNames, weaponDescriptions, images and the
 * clip.bin regions, must be assigned before any method that reads them runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Assets {
  /**
   * Every attribute starts at level 1. recalculate reads levels[0] to compute the health value.
   */
  public static int[] levels = new int[] {1, 1, 1, 1};
  public static int[] progress = new int[4];
  /**
   * The attribute arrays (statNames, statSuffixes, baseStats, levelGains, statValues,
   * requiredExp) share one index per attribute, 0 to 3.
   */
  public static int[] requiredExp = new int[] {100, 100, 100, 100};
  /**
   * Only statValues[0] is recomputed in this class, by recalculate. The other entries keep their
   * starting value of 1 unless they are written elsewhere.
   */
  public static int[] statValues = new int[] {1, 1, 1, 1};
  /**
   * Health is the base value plus its level times levelGains plus boosts. For level 1 with no
   * jewel and no bonus, 90 + 1 * 10 = 100.
   */
  public static final int[] baseStats = new int[] {90, 2, 2, 1};
  public static final int[] levelGains = new int[] {10, 3, 3, 1};
  public static final byte[] gemTierTableA = new byte[] {0, 0, 6, 5, 5, 6, 6};
  public static final byte[] gemTierTableB = new byte[] {0, 13, 14, 15, 15, 17, 18};
  public static final byte[] gemTierTableC = new byte[] {0, 3, 10, 8, 8, 7, 10};

  public static String[] menuLabels;
  public static byte[] saveBuffer;
  public static String[] itemLabels;
  public static String[] stageLabels;
  public static String currentText;
  public static final String[] featureTexts =
      new String[] {"角色四大属性升级", "更换随身佩带的宝珠", "你所搜集的所有道具", "短信激活各种超爽功能"};
  public static final String[] shopTexts =
      new String[] {"此宝箱内含5个浩天石", "此宝箱内含3种珍稀宝珠", "可获得10个鸡翅膀", "战斗所获得的经验值翻倍", "开启所有关卡与等级上限"};
  public static final String[] smsOffers =
      new String[] {
        "购买3个浩天石，可用来升级武器，再赠送2个浩天石。",
        "购买热血、战神、金刚共3种宝珠，再赠送2个浩天石。",
        "购买8个鸡翅膀，可用来回复生命，再赠送2个鸡翅膀。",
        "购买双倍经验。战斗所获的经验值翻倍，再赠送2个浩天石。",
        "正版激活，开启所有关卡与等级上限。"
      };
  static {
    String[] purchaseTitles = {"购买浩天石", "购买3种宝珠", "购买鸡翅膀", "购买双倍经验", "正版激活"};
  }
  /**
   * The two prompts follow the two sends of an offer: the first is shown before anything is sent,
   * the second after one message has gone out.
   */
  public static final String[] smsPrompts =
      new String[] {
        "需支付信息费2元，需发送2条短信，1元/条（不含通信费）。",
        "需支付信息费2元，您已经成功发送1条短信，还需要发送1条。"
      };
  public static byte[] pendingFlags = new byte[4];
  public static byte[] unlockFlags = new byte[4];
  public static byte[] eventFlags = new byte[5];
  public static byte selectedSlot = 0;
  public static byte selectedIndex = 0;
  public static boolean[] ownedFlags = new boolean[4];
  public static boolean[] usedFlags = new boolean[4];
  public static boolean soundEnabled;
  public static boolean vibrateEnabled;
  public static boolean paused;
  public static String playerName;
  public static String[] slotNames = new String[] {"", "", "", ""};
  public static final String[] statNames = new String[] {"生命", "攻击", "防御", "暴击"};
  public static final String[] statSuffixes = new String[] {"力", "力", "力", "率"};
  /**
   * Index 0 is left empty so that chapter numbers 1 to 5 index the array directly. chapterNames
   * does the same and adds a sixth entry for the extra stage.
   */
  private static String[] chapterNumerals = new String[] {"", "一", "二", "三", "四", "五"};
  private static String[] chapterNames =
      new String[] {"", "叹息之城", "魔岩洞窟", "审判森林", "末世堡垒", "屠龙之颠", "封龙大殿"};

  // Consumables
  public static final String[] itemNames = new String[] {"鸡翅膀", "潜行书"};
  /**
   * itemNames, itemTexts, countUnits and itemCounts are parallel, one entry per consumable.
   */
  public static final String[] itemTexts =
      new String[] {"生命恢复25%，1键使用", "无敌一段时间，3键使用"};
  /**
   * The units are read by the same index as itemNames and itemCounts in itemHeader, synthHeader,
   * synthResult and synthText.
   */
  private static String[] countUnits = new String[] {"个", "本"};
  public static int[] itemCounts = new int[2];

  // Gems
  public static final String[] materialNames = new String[] {"热血符", "战神符", "金刚符", "会心符", "浩天石"};
  private static String[] gemCountUnits = new String[] {"张", "张", "张", "张", "颗"};
  public static final String[] materialTexts;
  /**
   * This holds one count per materialNames entry. Index 4 is the stone that synthText and
   * forgeCost show as a cost.
   */
  public static int[] materials = new int[5];
  static {
    // Static initializers run in source order, so this block must stay below materialNames,
    // gemCountUnits and statNames.
    materialTexts =
        new String[] {
          "6" + gemCountUnits[0] + materialNames[0] + "可激化3点" + statNames[0],
          "6" + gemCountUnits[1] + materialNames[1] + "可激化3点" + statNames[1],
          "6" + gemCountUnits[2] + materialNames[2] + "可激化3点" + statNames[2],
          "6" + gemCountUnits[3] + materialNames[3] + "可激化1点" + statNames[3],
          "天外神石！最强合成原料"
        };
  }

  // Crafting costs and bonuses
  public static final byte[] synthCosts = new byte[] {3, 20, 3, 5, 12, 6};
  /**
   * Only statBonus[0] is read in this class, where it is added into the health total by
   * recalculate.
   */
  public static int[] statBonus = new int[3];

  // Jewels
  private static String[] jewelNames =
      new String[] {"热血宝珠", "战神宝珠", "金刚宝珠", "会心宝珠", "狂怒宝珠", "雾隐宝珠"};
  /**
   * gemTexts, jewelNames and ownedGems are parallel, with six jewels each.
   */
  public static final String[] gemTexts =
      new String[] {"生命值提升100点", "攻击力提升30点", "防御力提升30点", "暴击率提升10%", "满怒气无限施放技能", "潜行书无敌时间翻倍"};
  public static byte[] ownedGems = new byte[6];
  /**
   * This is set only by recalculate and is never read outside it. It exists only to carry the
   * health boost of jewel 0 into statValues[0].
   */
  private static byte hpBoost;
  public static byte attackBoost;
  public static byte defenseBoost;
  // 6 and above is no gem: none is worn until one is owned and equipped.
  public static byte equippedGem = 6;
  /**
   * ownedGems values index this array: 0 selects the not-obtained label and 1 the obtained label.
   */
  private static String[] ownedLabels = new String[] {"未获得", "已获得"};

  // Weapon system
  public static String[] weaponNames;
  public static String[] weaponDescriptions;
  /**
   * The forge texts read weaponNames at weaponLevel - 1, weaponLevel and possibly weaponLevel + 1.
   * The loaded arrays must therefore have more entries than the highest level reached.
   */
  public static byte weaponLevel = 1;

  // Purchases: each offer takes two sends, its step counts the first.
  public static boolean doubleExp;
  public static boolean fullVersion;
  public static boolean allStagesOpen;
  public static byte[] offerSteps = new byte[5];
  public static byte[] extendSteps = new byte[4];
  public static byte[] unlimitSteps = new byte[4];
  public static byte unlockStep;
  public static byte reviveStep;
  public static boolean[] extended = new boolean[4];
  public static boolean[] unlimited = new boolean[4];

  public static byte[] tutorialFlags;
  public static String upgradeInfo;
  public static final String[] upgradeLines =
      new String[] {statNames[0] + "\n", statNames[1] + "\n", statNames[2] + "\n", statNames[3] + "\n\n"};
  public static String[] helpTexts;
  public static String planeIntro;
  public static String[] planeTitles;
  public static String[] planeEntries;
  /**
   * The boss event each chapter plays before its boss lines; GameProgress.startEvent runs it.
   */
  public static final byte[] bossEvents = new byte[] {10, 10, 10, 10, 10, 10, 10};
  /**
   * Sprite sheets that MultiPartEffect layers index, and the ui.bin block of each image use.
   */
  public static Image[] images;
  public static final int[] uiBlocks = new int[20];

  // Regions {x, y, w, h, screen x or start, screen y} that clip.bin does not hold.
  public static final int[][] tileRegions =
      new int[][] {{0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 24, 24}, {72, 0, 24, 24}, {96, 0, 24, 24}, {120, 0, 24, 24}};
  /**
   * The twelve portraits form a grid of 4 columns by 3 rows of 48x64 cells, starting at y = 128.
   */
  public static final int[][] portraitRegions = new int[12][];
  static {
    for (byte i = 0; i - portraitRegions.length < 0; i++) {
      // Column is i % 4 and row is i / 4. Example: i = 5 gives x = 48 and y = 128 + 64 = 192.
      portraitRegions[i] = new int[] {(i % 4) * 48, 128 + (i / 4) * 64, 48, 64};
    }
  }
  public static int[] digitFrameRegion = new int[] {0, 30, 8, 10, 0, 30};
  public static int[] gaugeBackRegion = new int[] {0, 40, 32, 16, 0, 0};
  public static int[] gaugeFillRegion = new int[] {32, 40, 24, 16, 0, 0};
  public static int[] gaugeFrameRegion = new int[] {56, 40, 32, 16, 0, 0};
  public static int[] gaugeCapRegion = new int[] {88, 40, 8, 16, 0, 0};
  public static int[] noticeRegion = new int[] {96, 40, 134, 20, 0, 0};
  public static int[] pressedRegion = new int[] {232, 0, 16, 16, 0, 0};
  public static int[] hudBarLeftRegion = new int[] {0, 60, 120, 24, 0, 0};
  public static int[] hudBarRightRegion = new int[] {0, 84, 96, 6, 20, 4};
  public static int[] hudBarEndRegion = new int[] {0, 90, 96, 6, 20, 4};
  public static int[] hudPanelRegion = new int[] {0, 96, 96, 6, 20, 14};
  public static int[] hudPanelAltRegion = new int[] {0, 102, 96, 6, 20, 14};
  public static final int[][] animRegions =
      new int[][] {{120, 60, 8, 8, 20, 24}, {128, 60, 8, 8, 30, 24}, {136, 60, 8, 8, 40, 24}, {144, 60, 8, 8, 50, 24}, {152, 60, 8, 8, 60, 24}};
  public static final int[][] animAltRegions =
      new int[][] {{120, 68, 8, 8, 20, 24}, {128, 68, 8, 8, 30, 24}, {136, 68, 8, 8, 40, 24}, {144, 68, 8, 8, 50, 24}, {152, 68, 8, 8, 60, 24}};
  public static int[] bossEffectRegion = new int[] {0, 110, 200, 10, 20, 40};
  public static int[] bossEffectAltRegion = new int[] {0, 120, 196, 6, 22, 42};
  public static int barHeight = 20;
  public static int centerWidth = 40;
  public static int hpSlotWidth = 16;
  public static int hpSlotHeight = 16;
  public static int mpSlotWidth = 16;
  public static int mpSlotHeight = 16;

  // Regions read from clip.bin by GameCanvas2.loadClipData.
  public static int[] digitRegion, numberRegion, statRegion, iconRegionA, iconRegionB, iconRegionC;
  public static int[] buttonRegionA, buttonRegionB, titleRegion, subtitleRegion, menuRegion;
  public static int[] bannerRegionA, bannerRegionB, bannerRegionC, bannerRegionD, bannerRegionE;
  public static int[] panelLeftRegion, panelRightRegion, cursorRegionA, cursorRegionB, cursorAltRegionA;
  public static int[] cursorAltRegionB, arrowRegionA, arrowRegionB, arrowAltRegionA, arrowAltRegionB;
  public static int[] selectRegionA, selectRegionB;
  public static int[][] spriteRegions, arrowIconRegions, gameIconRegions;
  public static int numberWidth, statWidth, menuHeight;

  public static Image[] chapterImages;
  public static Image[] itemImages;
  public static Image[] gemImages;

  public static final byte[] stageTableA;
  static {
    stageTableA = new byte[] {0, 1, 4, 3, 6, 5, 2};
  }

  public static final byte[] stageTableB = new byte[] {0, 11, 13, 13, 11, 14, 9};

  public static final byte[] tileIndexes =
      new byte[] {
        12, 13, 25, 26, 38, 39, 51, 52, 64, 65, 77, 78, 90, 91, 92, 93, 94,
        95, 96, 97, 98, 99, 100, 101, 102, 103, 104
      };

  public static final byte[] spriteIndexes =
      new byte[] {55, 56, 69, 70, 83, 84, 119, 120, 121};

  public static final byte[][] mapTileLayers = {
    new byte[0],
    new byte[0],
    {36, 37},
    new byte[0],
    {1, 2, 7, 8, 9, 10, 12, 22, 27, 46, 52},
    {7, 10, 11, 16}
  };

  /**
   * This is created once, when the class initializes, as a small plain proportional font.
   */
  public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static final int[] colorPalette =
      new int[] {
        0, 5417211, 14919514, 7748539, 722198, 7667717, 5417211, 16711680, -1, 0
      };

  public static int gameState;
  public static int stageIndex;
  public static int playerX;
  public static int playerY;
  public static int cameraX;
  public static int cameraY;
  public static int timer;
  public static int selectedOption;
  public static int frameCounter;
  public static int combo;
  public static int remainingLives;

  public static int[][] enemyStats;
  public static int[] enemyHealth;
  public static int[] enemyAttack;
  public static int[] enemyDefense;
  public static int[] enemySpeed;
  public static int[] enemyExp;
  public static int[] enemyGold;
  public static int[] enemyDrop;
  public static int[] enemyWidth;
  public static int[] enemyHeight;
  public static int[] enemySprite;
  public static int[] enemyFrames;
  public static int[] enemyCount;
  public static int[] enemyRange;

  public static int[] bossHealth;
  public static int[] bossAttack;
  public static int[] bossDefense;
  public static int[] bossSpeed;
  public static int[] bossExp;
  public static int[] bossGold;
  public static int[] bossSprite;
  public static int[] bossFrames;

  public static final int[][] waveSpawns =
      new int[][] {
        {57, 0, 51, 44, 0, 5},
        {106, 67, 43, 41, 0, 8},
        {33, 57, 33, 51, 0, 3},
        {0, 57, 33, 51, -1, 3},
        {66, 57, 40, 51, 3, 3},
        {108, 0, 35, 45, 0, 6}
      };

  public static final int[] waveOne = new int[] {0, 0, 8, 9, 0};
  public static final int[] waveTwo = new int[] {80, 0, 5, 8};
  public static final int[] waveThree = new int[] {86, 0, 8, 7};
  public static final int[] waveFour = new int[] {0, 9, 60, 7};
  public static final int[] waveFive = new int[] {61, 10, 60, 5};
  public static final int[] waveSix = new int[] {0, 16, 80, 13};

  public static int[] spawnDelays;
  public static int[] spawnCounts;
  public static int[][] spawnPatterns;

  public static final int[][] pathPoints =
      new int[][] {
        {0, 0, 81, 75}, {224, 67, 88, 66}, {156, 0, 72, 67}, {81, 0, 66, 67},
        {74, 71, 74, 62}, {302, 0, 81, 58}, {228, 0, 74, 66}, {312, 58, 70, 70},
        {89, 0, 67, 71}, {0, 71, 74, 62}, {148, 67, 76, 66}, {0, 0, 89, 71}
      };

  public static final int[][] pathLengths =
      new int[][]
      {
        {68, 4}, {80, 0}, {71, 12}, {64, 8}, {61, 3}, {78, 0}
      };

  public static final int[] pathStart = new int[] {0, 0, 160, 74, 0};

  public static final int[][] towerCosts;
  static {
    towerCosts =
        new int[][]
        {
          {0, 0, 14, 14, 0, 33},
          {14, 0, 14, 14, 7, 41},
          {28, 0, 13, 14, 19, 45},
          {41, 0, 14, 14, 30, 42},
          {55, 0, 14, 14, 39, 35}
        };
  }

  public static final int[][] towerRanges =
      new int[][]
      {
        {69, 0, 14, 14, 0, 33},
        {83, 0, 14, 14, 7, 41},
        {97, 0, 13, 14, 19, 45},
        {110, 0, 14, 14, 30, 42},
        {124, 0, 14, 14, 39, 35}
      };

  public static final int[] towerDamage = new int[] {0, 0, 128, 59, 0, 0};
  public static final int[] towerSpeed = new int[] {0, 59, 70, 5, 47, 10};
  public static final int[] towerRange2 = new int[] {70, 59, 14, 5, 47, 10};
  public static final int[] towerCooldown1 = new int[] {0, 64, 55, 5, 47, 20};
  public static final int[] towerCooldown2 = new int[] {55, 64, 55, 5, 47, 20};
  public static final int[] towerLevelCosts =
      new int[] {0, 0, 128, 14, 56, 272};
  public static final int[] towerUpgrade = new int[] {0, 14, 106, 5, 67, 276};

  public static int[] rewardGold;
  public static int[] rewardExp;
  public static int[] rewardItem;
  public static int[] rewardChance;
  public static int[] rewardCount;

  public static int[][] stageLayout;
  public static int[][] stageObjects;

  public static final int[] stageTimes = new int[] {64, 160, 80, 0, 64};
  public static final int[] stageCoins =
      new int[] {35329, 63495, 70412, 93174, 96460, 12360, 15094, 33743, 39722, 0, 889, 0, 5503, 7423, 11946, 31520, 38774, 92770, 69070, 51684, 28719, 27882, 21796, 15754, 7544, 0};

  public static final byte[] charMapA =
      new byte[] {
        1, 6, 11, 13, 15, 16, 19, 21, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 34, 35,
        36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
        56, 57, 58, 59, 60, 61, 62, 63, 64, 66, 67, 68, 69, 71, 73, 74, 75, 76, 77, 78,
        79, 80, 81, 99, 100, 101, 102, 103, 118, 121, 125
      };
  public static final byte[] charMapB =
      new byte[] {
        0, 2, 3, 4, 5, 7, 8, 9, 10, 12, 14, 17, 18, 20, 22, 30, 65, 70, 72, 82,
        83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 104, 105, 106, 107,
        108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 119, 120, 122, 123, 124, 126
      };
  public static final byte[][] charTable =
      new byte[][] {
        {18, 30, 72, 119, 120, 2, 22, 65, 126},
        {2, 4, 110, 9, 112, 113, 114},
        {0, 106, 107, 111, 4, 110},
        {5, 108, 109, 117},
        {0, 106, 107, 111, 5, 108, 109, 117},
        {12, 20, 82, 83, 84, 85, 86, 87, 88, 89, 90, 14},
        {3, 70, 104, 105, 5, 108, 109, 117},
        {10, 122, 123, 124, 17},
        {0, 106, 107, 111, 4, 110},
        {9, 112, 113, 114, 14},
        {3, 70, 104, 105, 5, 108, 109, 117},
        {7, 91, 92, 93, 94, 95, 96, 97, 17},
        {8, 98, 115, 116, 5, 108, 109, 117},
        {12, 20, 82, 83, 84, 85, 86, 87, 88, 89, 90, 14}
      };


  //关卡编号计算：第 5 章按第 20 章计算
  public static final int calcIndex(int chapter, int stage) {
    if (chapter == 5) {
      chapter = 20;
    }
    // Each chapter spans five stage numbers. Chapter 2 stage 3 gives 1 * 5 + 3 = 8. Chapter 5 is
    // treated as chapter 20, so chapter 5 stage 1 gives 19 * 5 + 1 = 96.
    return (chapter - 1) * 5 + stage;
  }


  //伤害计算：(攻击-防御)>>1，最低受到 2 点伤害
  public static final int calcDamage(int attack, int defense) {
    // The shift halves the difference, and any result below 2 is raised to 2. Attack 10 against
    // defense 4 gives 3. Attack 5 against defense 4 gives 0, which becomes 2. Attack 1 against
    // defense 4 gives -2, which also becomes 2.
    return Math.max((attack - defense) >> 1, 2);
  }

  public static final int secondsToFrames(int seconds) {
    // This uses 60 frames per second, so 3 seconds gives 180.
    return seconds * 60;
  }


  public static final int minutesToFrames(int minutes) {
    // This multiplies by 1200, so 2 gives 2400.
    return minutes * 60 * 20;
  }

  /**
   * The loop stops before maxLevel, so only chapters 1 to maxLevel - 1 are listed. For example,
   * maxLevel 3 lists chapters 1 and 2. maxLevel must be at most 6, because chapterNumerals ends at
   * index 5. Four trailing newlines pad the text.
   */
  public static String stageList(byte maxLevel) {
    String text = "选择关卡\n\n";
    for (byte i = 1; i - maxLevel < 0; i++) {
      text = new StringBuffer(String.valueOf(text)).append("第").append(chapterNumerals[i]).append("关：").append(chapterNames[i]).append("\n").toString();
    }
    text = new StringBuffer(String.valueOf(text)).append("\n\n\n\n").toString();
    return text;
  }

  /**
   * This lists only the extra stage, chapterNames[6], under the same heading and padding as
   * stageList.
   */
  public static String extraStageList() {
    String text = new StringBuffer(String.valueOf("选择关卡\n\n")).append("副本关：").append(chapterNames[6]).append("\n").toString();
    text = new StringBuffer(String.valueOf(text)).append("\n\n\n\n").toString();
    return text;
  }

  public static String itemShortage(byte type) {
    String message;
    // Types below itemCounts.length (0 and 1) are consumables. Higher types are gems shifted down
    // by that length, so type 2 is materialNames[0] and type 6 is materialNames[4].
    if (type - itemCounts.length < 0) {
      // Example: type 1 names itemNames[1]. Type 3 takes the other branch and names
      // materialNames[1].
      message = new StringBuffer("你目前没有").append(itemNames[type]).append("！").toString();
    } 
    else {
      message = new StringBuffer("你拥有的").append(materialNames[type - itemCounts.length]).append("不足以激化").toString();
    }
    return message;
  }

  /**
   * Index 0 or 1 is a consumable recipe, 2 to 5 is a gem recipe, and 6 or 7 is a stone-only cost.
   * Any other index matches no case and returns null. Each gem or stone hint shows the cost
   * against the current count.
   */
  public static String synthText(byte index) {
    String hint = null;
    switch (index) {
      case 0: {
        // synthCosts holds pairs: [0] is the stone cost and [1] the yield for item 0. Example: 3
        // stones give 20 of item 0.
        hint = new StringBuffer(String.valueOf(materialNames[4])).append(" ").append(synthCosts[0]).append(" / ").append(materials[4]).append("，合成").append(synthCosts[1]).append(countUnits[0]).toString();
        break;
      }
      case 1: {
        // synthCosts[2] and [3] are the cost and yield for item 1.
        hint = new StringBuffer(String.valueOf(materialNames[4])).append(" ").append(synthCosts[2]).append(" / ").append(materials[4]).append("，合成").append(synthCosts[3]).append(countUnits[1]).toString();
        break;
      }
      case 2:
      case 3:
      case 4:
      case 5: {
        // Indexes 2 to 5 map to gems 0 to 3, and all share the cost synthCosts[4].
        hint = new StringBuffer(String.valueOf(materialNames[index - 2])).append("：").append(synthCosts[4]).append(" / ").append(materials[index - 2]).toString();
        break;
      }
      case 6:
      case 7: {
        // Both indexes show the same text: cost synthCosts[5] against the stone count in
        // materials[4].
        hint = new StringBuffer(String.valueOf(materialNames[4])).append("：").append(synthCosts[5]).append(" / ").append(materials[4]).toString();
        break;
      }
    }
    return hint;
  }

  /**
   * This lists the two consumables with their counts and units, then all five materials with
   * gemCountUnits. It relies on materials and gemCountUnits having the same length.
   */
  public static String itemHeader() {
    String text = "道具列表\n\n";
    for (byte i = 0; i - itemNames.length < 0; i++) {
      // Every append copies the whole text into a new StringBuffer. That is acceptable only
      // because the lists are short.
      text = new StringBuffer(String.valueOf(text)).append(itemNames[i]).append("：").append(itemCounts[i]).append(countUnits[i]).append("\n").toString();
    }
    for (byte i = 0; i - materials.length < 0; i++) {
      text = new StringBuffer(String.valueOf(text)).append(materialNames[i]).append("：").append(materials[i]).append(gemCountUnits[i]).append("\n").toString();
    }
    return text;
  }

  public static String synthHeader() {
    String text = "道具合成\n\n";
    for (byte i = 0; i - itemNames.length < 0; i++) {
      text = new StringBuffer(String.valueOf(text)).append(itemNames[i]).append("：").append(itemCounts[i]).append(countUnits[i]).append("\n").toString();
    }
    for (byte i = 0; i - ownedGems.length < 0; i++) {
      // Each ownedGems entry must be 0 or 1, because it indexes the two-entry ownedLabels.
      text = new StringBuffer(String.valueOf(text)).append(jewelNames[i]).append("：").append(ownedLabels[ownedGems[i]]).append("\n").toString();
    }
    // A single blank line ends the list, unlike the four-line padding used by the stage lists.
    text = new StringBuffer(String.valueOf(text)).append("\n").toString();
    return text;
  }

  public static String synthResult(byte itemType, byte quantity) {
    // itemType must be 0 or 1, the two itemNames entries. The quantity is appended directly after
    // the name, followed by that item's unit.
    return new StringBuffer("合成成功！\n获得").append(itemNames[itemType]).append(quantity).append(countUnits[itemType]).toString();
  }

  /**
   * This is the same jewel ownership list as the second half of synthHeader, under a different
   * heading.
   */
  public static String gemHeader() {
    String text = "箱神\n\n";
    for (byte i = 0; i - ownedGems.length < 0; i++) {
      text = new StringBuffer(String.valueOf(text)).append(jewelNames[i]).append("：").append(ownedLabels[ownedGems[i]]).append("\n").toString();
    }
    return text;
  }

  public static String gemResult(byte jewelType) {
    // jewelType must be 0 to 5, the jewelNames range.
    return new StringBuffer("合成成功！\n获得").append(jewelNames[jewelType]).toString();
  }

  /**
   * The boosts are reset first, so switching jewels never stacks an old boost on a new one. Jewel
   * types 3, 5 and any value of 6 or more, including no jewel, leave every boost at 0 here.
   */
  public static void recalculate() {
    defenseBoost = 0;
    attackBoost = 0;
    hpBoost = 0;
    GameProgress.freeCastRage = 0;
    switch (equippedGem) {
      case 0: {
        hpBoost = 100;
        break;
      }
      case 1: {
        attackBoost = 30;
        break;
      }
      case 2: {
        defenseBoost = 30;
        break;
      }
      case 4: {
        // Type 4 sets GameProgress.freeCastRage: from that rage on a cast spends nothing. It is cleared above.
        GameProgress.freeCastRage = 250;
        break;
      }
    }
    // Example: level 2 wearing jewel 0 with no bonus gives 90 + 2 * 10 + 100 + 0 = 210.
    statValues[0] = baseStats[0] + levels[0] * levelGains[0] + hpBoost + statBonus[0];
    // This can only lower hp to the new value, never raise it.
    GameProgress.hp = Math.min(GameProgress.hp, statValues[0]);
  }

  /**
   * weaponLevel must be at least 1 when this runs. The attack gain shown is weaponLevel * 20, so
   * level 3 shows +60.
   */
  public static String forgeResult() {
    return new StringBuffer("锻造成功！\n")
        .append(weaponNames[weaponLevel - 1])
        .append(" → ")
        .append(weaponNames[weaponLevel])
        .append("\n武器等级").append(weaponLevel).append("，攻击力+")
        .append(weaponLevel * 20)
        .toString();
  }

  /**
   * This shows the change from the current level to the next. For example, level 2 shows 2 → 3 and
   * attack 40 → 60. The stone cost is the fixed 3, shown against materials[6 - 2], which is
   * materials[4], the stone count.
   */
  public static String forgeCost() {
    return new StringBuffer("武器等级：")
        .append(weaponLevel)
        .append(" → ")
        .append(weaponLevel + 1)
        .append("\n攻击力提升：")
        .append(weaponLevel * 20)
        .append(" → ")
        .append((weaponLevel + 1) * 20)
        .append("\n\n所需浩天石：")
        .append(3)
        .append(" / ")
        .append(materials[6 - itemCounts.length])
        .toString();
  }

  /**
   * This reads the name and description at weaponLevel itself, not weaponLevel - 1. Both arrays
   * need an entry at the current level.
   */
  public static String forgeHeader() {
    return new StringBuffer("武器锻造\n\n")
        .append(weaponNames[weaponLevel])
        .append("\n")
        .append(weaponDescriptions[weaponLevel])
        .append("\n\n\n\n\n")
        .toString();
  }
}
