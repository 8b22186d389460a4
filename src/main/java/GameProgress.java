/*
 * Runs the play world for GameCanvas2. A place loads lazily: whenever LoadingScreen.ready is
 * false, the next updateShip or paint calls enter, which loads resources and resets the hero, the
 * enemies and the camera. Each frame, updateShip or updateLevel moves the hero, the four enemy
 * slots and the boss, and paint draws them shifted by left. Travel goes through leave, which
 * stores the target and starts a fade; onFadedOut then switches chapter and subStage and clears
 * ready.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the airship deck with its six characters at subStage 0, and the side-on stages of a
 * chapter with their enemies, ladder and boss. It also keeps the player's progress. GameCanvas2
 * runs updateShip or updateLevel once a frame and then paint.
 */
public final class GameProgress {

	public static int maxProgress;
	public static int experience;
	public static int unlockedStage = 1;
	/**
	 * Kept from 0 to 250: each hit given adds 10, each hit taken adds 5, and casts may spend 125
	 * or 250.
	 */
	public static int rage;
	/**
	 * Refilled from Assets.statValues[0] on each arrival at the airship; at 0 or less, updateLevel
	 * puts the hero in state 54.
	 */
	public static int hp;
	/**
	 * Rage at or above which a cast spends nothing; 0 means every cast spends.
	 */
	public static int freeCastRage;
	public static int currentChapter = 1;
	public static StringBuffer statusText = new StringBuffer();

	public Actor hero;
	public int heroId;
	/**
	 * Earned by kills on the stages of a chapter; cleared on entering stage 1 and paid into
	 * experience (doubled with Assets.doubleExp) after the boss falls.
	 */
	public int stageExp;
	public boolean cutscene;
	public boolean invincible;
	public long invincibleUntil;
	public int lastChapter = 1;
	public boolean fadingOut;
	public boolean fadingIn;
	public boolean fillBackground = true;
	public boolean nearLadder;
	public byte npcType;
	public int attackStep;
	public int effectStep;
	public int effectX;
	public int effectY;
	public int effectFrame = 37;
	public long effectTime;
	public boolean bossActive;
	public boolean bossDefeated;
	public int bossHp;
	public int bossMaxHp;

	private static final int GROUND = 280;
	private static final int PLATFORM = 200;
	private static final int LADDER = 320;
	/**
	 * Where the six characters stand on the deck, by npcType 1 to 6.
	 */
	private static final int[] NPC_X = new int[] {0, 28, 66, 104, 142, 180, 218};

	private final Random random = new Random();
	private int width = 240;
	/**
	 * Camera offset, kept between 0 and width - 240; everything on a stage is drawn at x - left.
	 */
	private int left;
	private int vy;
	private int climbTarget;
	private int prevState;
	private int stateTime;
	private long deathTime;
	private int eventId = -1;
	private long eventTime;
	private int nextChapter;
	/**
	 * -1 means no travel is pending, and onFadedOut then leaves chapter and subStage as they are.
	 */
	private int nextSubStage = -1;
	private int spawnLeft;
	// Enemies: type -1 is an empty slot, 99 the boss.
	private final int[] foeType = new int[] {-1, -1, -1, -1};
	private final int[] foeX = new int[4];
	private final int[] foeHp = new int[4];
	private final int[] foeCool = new int[4];

	/**
	 * The hero's animations come from sprite.bin, one FrameSequence per state.
	 */
	public GameProgress() {
		FrameSequence[] frames = null;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sprite.bin"));
			frames = new FrameSequence[in.readInt()];
			for (int i = 0; i - frames.length < 0; i++) {
				(frames[i] = new FrameSequence()).readFrames(in);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		hero = new Actor(frames);
	}

	/**
	 * Digits of value laid side by side step apart and centred on x.
	 */
	public static void drawNumber(Graphics g, Image[] digits, int value, int x, int step, int y, int anchor) {
		String text = String.valueOf(value);
		// Shifts left by half the total width: value 305 with step 8 is 24 wide, so drawing starts
		// at x - 12.
		x -= text.length() * step >> 1;
		for (int i = 0; i - text.length() < 0; i++) {
			g.drawImage(digits[text.charAt(i) - '0'], x + i * step, y, anchor);
		}
	}

	/**
	 * Event 9 is the tutorial's opening and 10 on are the boss arrivals: each holds the hero in a
	 * cutscene and, a moment later, asks for its text with action 100, once. Lower events leave
	 * the airship for stage 1 of the chapter given.
	 */
	public final void startEvent(byte event, int chapter) {
		if (event - 9 < 0) {
			if (chapter - 6 == 0) lastChapter = GameCanvas2.chapter;
			GameCanvas2.action = 0;
			GameCanvas2.screen = 0;
			leave(chapter, 1);
			return;
		}
		// startEvent is called repeatedly for the same event. The first call sets up the cutscene;
		// later calls wait 1200 ms, then raise action 100 and zero eventTime so that it is raised
		// only once. eventId returns to -1 only in enter.
		if (eventId != event) {
			eventId = event;
			eventTime = System.currentTimeMillis();
			cutscene = true;
			GameCanvas2.keyHeld = false;
			hero.state = 0;
			if (event - 10 >= 0) spawn(99, width - 40);
		} else if (eventTime != 0L && System.currentTimeMillis() - eventTime - 1200L > 0L) {
			eventTime = 0L;
			GameCanvas2.action = 100;
		}
	}

	public final void updateShip() {
		if (!LoadingScreen.ready) enter();
		if (fadingOut) return;
		if (!GameCanvas2.keyHeld && hero.state - 2 == 0) hero.state = 0;
		npcType = 0;
		// npcType ends up as the last character within 16 px; with 38 px spacing at most one
		// qualifies. Hero x 110 is 6 px from the third character, so npcType is 3.
		for (int i = 1; i - NPC_X.length < 0; i++) {
			if (Math.abs(hero.x - NPC_X[i]) - 16 < 0) npcType = (byte) i;
		}
	}

	public final void updateLevel() {
		if (!LoadingScreen.ready || fadingOut || GameCanvas2.paused) return;
		long now = System.currentTimeMillis();
		if (invincible && now - invincibleUntil > 0L) invincible = false;
		if (hero.state != prevState) {
			// Starting a climb picks the other floor: from the ground (y 280, below the platform)
			// the target is 200; otherwise it is 280.
			if (hero.state - 11 == 0) climbTarget = hero.y - PLATFORM > 0 ? PLATFORM : GROUND;
			prevState = hero.state;
			stateTime = 0;
		}
		stateTime++;
		updateHero(now);
		nearLadder = !boss() && Math.abs(hero.x - LADDER) - 12 < 0;
		// The camera follows the hero: on a 480-wide stage, hero x 400 gives 280, clamped to 240;
		// a 240-wide place always gives 0.
		left = Math.max(0, Math.min(width - 240, hero.x - 120));
		// In chapter 1, stage 1, enemies neither enter nor move until Assets.tutorialFlags[4] is
		// 3.
		boolean tutorial = GameCanvas2.chapter - 1 == 0 && GameCanvas2.subStage - 1 == 0 && Assets.tutorialFlags[4] - 3 != 0;
		if (!cutscene && !tutorial) updateFoes();
		GameCanvas2.animCount = rage / 50;
		// Death enters state 54 once. A second later the revive dialog opens on screen 13, and
		// deathTime is zeroed so that this happens once.
		if (hp <= 0 && hero.state - 54 != 0) {
			hero.state = 54;
			deathTime = now;
		} else if (hero.state - 54 == 0 && deathTime != 0L && now - deathTime - 1000L > 0L) {
			deathTime = 0L;
			GameCanvas2.screen = 13;
			Game.gameCanvas.showReviveDialog();
		}
		if (boss()) {
			if (!GameCanvas2.textActive && !bossActive && !bossDefeated) bossActive = true;
			if (bossDefeated && !GameCanvas2.textQueued && hero.state - 54 != 0) {
				// Back to the airship with what the chapter earned.
				experience += Assets.doubleExp ? stageExp << 1 : stageExp;
				stageExp = 0;
				// Unlocks only when the cleared chapter is the newest one: round 2, chapter 3 is
				// stage 8, so unlockedStage 8 becomes 9 and replays change nothing. Chapter 6
				// never unlocks.
				if (GameCanvas2.chapter - 6 != 0 && unlockedStage == (Game.stage - 1) * 5 + GameCanvas2.chapter) unlockedStage++;
				leave(GameCanvas2.chapter - 6 == 0 ? lastChapter : GameCanvas2.chapter, 0);
			}
		} else if (spawnLeft == 0 && alive() == 0 && hero.x - width + 24 > 0) {
			// A stage is cleared when nothing is left to spawn, nothing is alive and the hero is
			// past width - 24, which is x 456 on a 480-wide stage.
			leave(GameCanvas2.chapter, GameCanvas2.subStage + 1);
		}
	}

	/**
	 * In the tutorial stage the battle starts once the hero walks to the middle of the screen.
	 */
	public final void updateTutorial() {
		if (Assets.tutorialFlags[0] == 0 && hero.x - 120 >= 0) {
			GameCanvas2.inBattle = true;
			GameCanvas2.keyHeld = false;
			hero.state = 0;
			Assets.tutorialFlags[0] = 1;
		}
	}

	/**
	 * Left and right walk, on a stage also in the air; nothing moves the hero on the ladder.
	 */
	public final void move(int id, int key) {
		if (hero.state - 11 == 0 || hero.state - 54 == 0) return;
		// The arrow keys, or keys 4 (code 52) and 6 (code 54); any other key does nothing.
		int dir = key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 0;
		if (dir == 0) return;
		hero.facingLeft = dir < 0;
		hero.x = Math.max(10, Math.min(width - 10, hero.x + dir * hero.runSpeed));
		// Only idle (0) and state 12 switch to walking; a jump or a fall keeps its state while
		// drifting.
		if (hero.state == 0 || hero.state - 12 == 0) hero.state = 2;
	}

	/**
	 * dir 0 turns left and 1 right before striking; -1 keeps the facing.
	 */
	public final void attack(int id, int dir) {
		if (dir != -1) hero.facingLeft = dir == 0;
		hero.state = 5;
		attackStep = 0;
		hit(heroAttack(), hero.x, false);
	}

	public final void castSkill() {
		// The skill and the ultimate cost 125 and 250 rage unless spend finds rage at freeCastRage
		// or above; with all set, they strike every enemy near the screen.
		spend(125);
		hero.state = 25;
		hit(heroAttack() * 2, hero.x, true);
	}

	public final void castUltimate() {
		spend(250);
		hero.state = 24;
		hit(heroAttack() * 4, hero.x, true);
	}

	public final void restartStage() {
		GameCanvas2.textActive = boss();
		cutscene = false;
		invincible = false;
		bossActive = false;
		bossDefeated = false;
		deathTime = 0L;
	}

	/**
	 * The fade-out is over: the place chosen by leave or startEvent (or set by the caller) is
	 * loaded on the next frame, behind the fade-in.
	 */
	public final void onFadedOut() {
		if (nextSubStage >= 0) {
			GameCanvas2.chapter = nextChapter;
			GameCanvas2.subStage = nextSubStage;
			nextSubStage = -1;
		}
		LoadingScreen.ready = false;
		fadingIn = true;
		Game.gameCanvas.setTransition(true);
	}

	/**
	 * A place whose loading is due (LoadingScreen.ready cleared) is loaded here, on its first frame.
	 */
	public final void paint(Graphics g) {
		// paint also enters a place whose loading is due, so a stage loads even though updateLevel
		// waits for ready.
		if (!LoadingScreen.ready) enter();
		g.setColor(0x6b4a2b);
		g.fillRect(0, GROUND, 240, 320 - GROUND);
		if (GameCanvas2.subStage == 0) {
			for (int i = 1; i - NPC_X.length < 0; i++) {
				g.drawImage(GameCanvas2.monsterSprites[i], NPC_X[i], GROUND, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (npcType != 0) {
				g.drawImage(GameCanvas2.cursorFrames[GameCanvas2.blink ? 1 : 0], NPC_X[npcType], GROUND - 44, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawImage(GameCanvas2.arrowFrames[GameCanvas2.blink ? 1 : 0], NPC_X[npcType], GROUND - 60, Graphics.HCENTER | Graphics.BOTTOM);
			}
		} else {
			if (!boss()) {
				g.setColor(0xc0a040);
				g.fillRect(LADDER - 80 - left, PLATFORM, 160, 6);
				g.drawLine(LADDER - 6 - left, PLATFORM, LADDER - 6 - left, GROUND);
				g.drawLine(LADDER + 6 - left, PLATFORM, LADDER + 6 - left, GROUND);
			}
			if (GameCanvas2.chapter - 1 == 0 && GameCanvas2.subStage - 1 == 0) {
				g.drawImage(GameCanvas2.monsterSprites[1], 40 - left, GROUND, Graphics.HCENTER | Graphics.BOTTOM);
				if (GameCanvas2.inBattle) {
					g.drawImage(GameCanvas2.cursorFrames[GameCanvas2.blink ? 1 : 0], 40 - left, GROUND - 44, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawImage(GameCanvas2.arrowFrames[GameCanvas2.blink ? 1 : 0], hero.x - left, hero.y - 60, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			for (int i = 0; i - foeType.length < 0; i++) {
				if (foeType[i] < 0) continue;
				Image image = GameCanvas2.monsterSprites[foeType[i] - 99 == 0 ? bossSprite() : foeType[i]];
				g.drawImage(image, foeX[i] - left, GROUND, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (GameCanvas2.textActive) {
				g.drawImage(Game.portraits[bossSprite()], 4, 90, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		if (!invincible || GameCanvas2.blink) hero.paint(g, left);
		if (hero.state - 3 == 0) {
			hero.frames[26].cells[effectFrame].draw(g, effectX - left, effectY, 0);
		}
		// Layer drawing leaves the clip on the last layer drawn, so the full screen is restored
		// for later painting.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The track of the place: the airship's, a stage's or the boss's.
	 */
	public final void prepareMusic() {
		if (!Game.soundOn) return;
		Game.bgm = Game.sounds.load(GameCanvas2.subStage == 0 ? "/mid/ship.mid" : boss() ? "/mid/boss.mid" : "/mid/stage.mid");
	}

	public final void release() {
		Game.gameCanvas.releaseClipData();
		hero.frames = null;
		Assets.images = null;
	}

	/**
	 * What the save does not hold follows from the levels: the stats of slots 0 to 2 and the
	 * experience each level needs.
	 */
	public final void refreshStats() {
		for (byte i = 0; i - 4 < 0; i++) {
			// Slot 3 keeps its stored value; each level needs level * 100 experience, so level 4
			// needs 400.
			if (i - 3 != 0) Assets.statValues[i] = Assets.baseStats[i] + Assets.levels[i] * Assets.levelGains[i];
			Assets.requiredExp[i] = Assets.levels[i] * 100;
		}
		Assets.recalculate();
	}

	public final void refreshHud() {
		statusText.setLength(0);
		if (GameCanvas2.subStage == 0) {
			statusText.append("\u7ecf\u9a8c ").append(experience);
		} else {
			statusText.append(GameCanvas2.chapter).append('-').append(GameCanvas2.subStage).append(" \u7ecf\u9a8c ").append(stageExp);
		}
	}

	/**
	 * Loads the place and puts the hero, the enemies and the arrival banner in it.
	 */
	private void enter() {
		LoadingScreen.load(Game.gameCanvas);
		boolean ship = GameCanvas2.subStage == 0;
		currentChapter = GameCanvas2.chapter;
		if (ship) {
			// The airship heals; after a load this also derives what the save does not hold.
			refreshStats();
			hp = Assets.statValues[0];
		}
		// The airship and the boss arena are one screen wide; other stages scroll over two.
		width = ship || boss() ? 240 : 480;
		hero.x = ship ? 120 : 20;
		hero.y = GROUND;
		hero.state = 0;
		hero.facingLeft = false;
		prevState = 0;
		vy = 0;
		left = 0;
		cutscene = false;
		eventId = -1;
		bossActive = false;
		bossDefeated = false;
		for (int i = 0; i - foeType.length < 0; i++) foeType[i] = -1;
		// Stage n brings n + 2 enemies: 3 on stage 1 and 4 on stage 2; the airship and the boss
		// stage bring none.
		spawnLeft = ship || boss() ? 0 : GameCanvas2.subStage + 2;
		if (GameCanvas2.subStage - 1 == 0) stageExp = 0;
		GameCanvas2.inBattle = false;
		GameCanvas2.bgColor = Assets.colorPalette[ship ? 6 : GameCanvas2.chapter];
		Game.gameCanvas.sparkleFrameA = 37;
		Game.gameCanvas.sparkleFrameB = 37;
		GameCanvas2.bossArrival = true;
		GameCanvas2.bossY = 200;
		GameCanvas2.bossArrivalTime = System.currentTimeMillis();
		refreshHud();
	}

	/**
	 * Fades out towards chapter and subStage; the boss stage is 3, or 4 in chapter 6.
	 */
	private void leave(int chapter, int subStage) {
		nextChapter = chapter;
		nextSubStage = subStage;
		// Heading into the boss stage sets textActive, so the boss text shows on arrival.
		GameCanvas2.textActive = subStage - (chapter - 6 == 0 ? 4 : 3) == 0;
		GameCanvas2.keyHeld = false;
		fadingOut = true;
		SoundPlayer.stopPlayer(Game.bgm);
		Game.gameCanvas.setTransition(false);
	}

	private boolean boss() {
		return GameCanvas2.subStage - (GameCanvas2.chapter - 6 == 0 ? 4 : 3) == 0;
	}

	private int bossSprite() {
		// Chapter 6 gives 8, and so does chapter 2; chapter 5 gives 11, the last of the 12
		// portrait slots.
		return GameCanvas2.chapter - 6 == 0 ? 8 : GameCanvas2.chapter + 6;
	}

	private void updateHero(long now) {
		int s = hero.state;
		// The platform is the floor only near the ladder, at or above platform height, and not on
		// a boss stage. Walking off its end leaves hero.y at 200, above the ground floor, which
		// starts a fall below.
		int floor = Math.abs(hero.x - LADDER) - 80 <= 0 && hero.y - PLATFORM <= 0 && !boss() ? PLATFORM : GROUND;
		if (s - 6 == 0 || s - 55 == 0 || s - 3 == 0) {
			// A jump starts at -14 and loses 2 a frame: the hero rises 14 + 12 + ... + 2 = 56 px
			// over seven frames, then falls as state 55.
			if (s - 6 == 0 && vy == 0) vy = -14;
			hero.y += vy;
			vy += 2;
			if (s - 6 == 0 && vy >= 0) hero.state = 55;
			// State 3 steps every 100 ms: only the step that brings effectStep to 1 strikes, at
			// effectX, and effectFrame wraps from 39 back to 37.
			if (s - 3 == 0 && now - effectTime - 100L > 0L) {
				effectTime = now;
				if (++effectStep == 1) hit(heroAttack(), effectX, false);
				if (++effectFrame - 39 > 0) effectFrame = 37;
			}
			if (vy > 0 && hero.y - floor >= 0) {
				hero.y = floor;
				vy = 0;
				hero.state = 0;
			}
		} else if (s - 11 == 0) {
			hero.x = LADDER;
			// Climbing moves climbSpeed (4) per frame; going up from 280, the hero passes 276 ...
			// 204, where the gap of 4 snaps it to 200.
			hero.y += climbTarget - hero.y > 0 ? hero.climbSpeed : -hero.climbSpeed;
			if (Math.abs(climbTarget - hero.y) - hero.climbSpeed <= 0) {
				hero.y = climbTarget;
				hero.state = 0;
			}
		} else if (hero.y - floor < 0 && s - 54 != 0) {
			// Standing above the floor, as after walking off the platform, starts a fall from
			// rest.
			vy = 0;
			hero.state = 55;
		} else if (s - 13 == 0) {
			// Frame 3 of state 13 deals 1.5 times the attack (40 becomes 60); the state ends at
			// frame 8.
			if (++attackStep - 3 == 0) hit(heroAttack() * 3 >> 1, hero.x, false);
			if (attackStep - 8 >= 0) hero.state = 0;
		} else if (s - 2 == 0 && !GameCanvas2.keyHeld || s - 4 == 0 && stateTime - 8 > 0
				|| (s - 5 == 0 || s - 7 == 0 || s - 12 == 0) && stateTime - 6 > 0
				|| (s - 24 == 0 || s - 25 == 0) && stateTime - 12 > 0) {
			// Reached when a timed state is over: walking once the key is up, 4 after 8 frames
			// with a double-power hit as it ends, 5, 7 and 12 after 6 frames, and 24 and 25 after
			// 12.
			if (s - 4 == 0) hit(heroAttack() * 2, hero.x, false);
			hero.state = 0;
		}
	}

	/**
	 * Enemies come in from the edge three at a time, walk at the hero and strike when close.
	 */
	private void updateFoes() {
		// At most one enemy enters per frame, and only while fewer than three are alive.
		if (spawnLeft > 0 && alive() - 3 < 0) {
			spawnLeft--;
			// Type 0 one time in three, otherwise 3 or 4. It enters on the side away from the
			// hero: with width 480, hero x 100 and left 0, it appears at 250, just past the right
			// edge.
			spawn(random.nextInt(3) == 0 ? 0 : 3 + random.nextInt(2), hero.x - width / 2 > 0 ? Math.max(10, left - 10) : Math.min(width - 10, left + 250));
		}
		int defense = Assets.statValues[2] + Assets.statBonus[2] + Assets.defenseBoost;
		for (int i = 0; i - foeType.length < 0; i++) {
			if (foeType[i] < 0) continue;
			int dx = hero.x - foeX[i];
			if (Math.abs(dx) - 24 > 0) {
				foeX[i] += dx > 0 ? 2 : -2;
			} else if (--foeCool[i] <= 0) {
				foeCool[i] = 25;
				// A strike lands only while the hero is less than 30 px above the ground, so the
				// platform or the top of a jump avoids it.
				if (!invincible && hero.state - 54 != 0 && GROUND - hero.y - 30 < 0) {
					hp -= Assets.calcDamage(foeAttack(foeType[i] - 99 == 0), defense);
					rage = Math.min(250, rage + 5);
					hero.state = 7;
				}
			}
		}
	}

	private int foeAttack(boolean big) {
		return 10 + 6 * GameCanvas2.chapter * Game.stage + (big ? 10 : 0);
	}

	private void spawn(int type, int x) {
		// Takes the first empty slot; when all four are taken, nothing is spawned.
		for (int i = 0; i - foeType.length < 0; i++) {
			if (foeType[i] < 0) {
				foeType[i] = type;
				foeX[i] = x;
				foeCool[i] = 25;
				// In chapter 3 of round 2, ordinary enemies get 20 + 90 = 110 hp and the boss
				// 1200.
				foeHp[i] = type - 99 == 0 ? 200 * GameCanvas2.chapter * Game.stage : 20 + 15 * GameCanvas2.chapter * Game.stage;
				if (type - 99 == 0) bossHp = bossMaxHp = foeHp[i];
				return;
			}
		}
	}

	private int alive() {
		int count = 0;
		for (int i = 0; i - foeType.length < 0; i++) {
			if (foeType[i] >= 0) count++;
		}
		return count;
	}

	private int heroAttack() {
		int power = Assets.statValues[1] + Assets.statBonus[1] + Assets.attackBoost + Assets.weaponLevel * 20;
		int crit = Assets.statValues[3] + (Assets.equippedGem - 3 == 0 ? 10 : 0);
		// A strike is critical when random 0..99 falls below crit, which doubles power: crit 15
		// doubles 15% of strikes, and gem 3 adds 10.
		return random.nextInt(100) - crit < 0 ? power << 1 : power;
	}

	/**
	 * Strikes the enemies in the reach of the hero's current cell (its hit box), or every enemy
	 * on screen for a skill. Each hit fills rage; a kill adds to stageExp and may drop a material.
	 */
	private void hit(int power, int x, boolean all) {
		// Reach comes from cell 0 of the hero's current state: extraX[2] and extraX[3] are the
		// nearest and farthest distances ahead that a plain strike reaches.
		int[] reach = hero.frames[hero.state % hero.frames.length].cells[0].getExtraX();
		for (int i = 0; i - foeType.length < 0; i++) {
			if (foeType[i] < 0) continue;
			int dx = hero.facingLeft ? x - foeX[i] : foeX[i] - x;
			if (!all && (dx - reach[2] < 0 || dx - reach[3] > 0 || hero.y - GROUND + 40 < 0)) continue;
			// A skill hits enemies within 140 px of the screen centre, which is 20 px beyond each
			// edge.
			if (all && Math.abs(foeX[i] - left - 120) - 140 > 0) continue;
			boolean big = foeType[i] - 99 == 0;
			foeHp[i] -= Assets.calcDamage(power, 2 * GameCanvas2.chapter + (big ? 10 : 0));
			rage = Math.min(250, rage + 10);
			if (big) bossHp = Math.max(0, foeHp[i]);
			if (foeHp[i] <= 0) {
				foeType[i] = -1;
				stageExp += (big ? 100 : 10) * GameCanvas2.chapter;
				// One kill in three adds one random material.
				if (random.nextInt(3) == 0) Assets.materials[random.nextInt(Assets.materials.length)]++;
				if (big) {
					bossDefeated = true;
					// Queuing the boss text holds the reward in updateLevel until the text is
					// over.
					GameCanvas2.textQueued = true;
					GameCanvas2.action = 100;
				}
			}
		}
		refreshHud();
	}

	private void spend(int cost) {
		// With freeCastRage 200, rage 220 casts for free, while rage 150 pays, and a 250 cost
		// leaves 0.
		if (freeCastRage == 0 || rage - freeCastRage < 0) rage = Math.max(0, rage - cost);
	}
}
