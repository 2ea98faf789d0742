package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.wagame.SengokuLite.Sengoku;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;
import java.util.Random;

public final class GameView extends SurfaceView implements
		SurfaceHolder.Callback {

	////////////////////////////////////MEMBERS////////////////////////////////////
	public static int screenWidth2;
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static TouchInput keyState = new TouchInput();
	public static Renderer graphics = new Renderer();
	public static SpriteCache spriteBank = new SpriteCache();
	public static DialogBox assets = new DialogBox();
	public static PlayerSprites dialog = new PlayerSprites();
	public static boolean dirty2;
	public int hoverIndex;
	public int cameraX;
	public SaveData battle;
	public ProgressDialog progressDialog;
	public String statusText;
	public String[] helpText;
	public int blocker;
	public int speed = 1;
	public byte musicVolume = 3;
	public byte effectVolume = 3;
	public int autoSpeed3 = 0;
	public int cameraX3 = 0;
	public int animPhase = 0;
	public int blinkTick = 0;
	public boolean locked = false;
	public int merchantType = 0;
	public int maxVolume = 0;
	public int cheatCode2 = 0;
	public int recordState = 0;
	public int deltaZ = 0;
	public float scale[] = { 1.0f, 1.0f };
	public Effect hud = new Effect();
	public InputMapper input = new InputMapper();
	public Random random = new Random();
	public boolean paused = false;
	public boolean dirty = false;
	public int screenWidth = Renderer.viewWidth;
	public int screenHeight = Renderer.viewHeight;
	public StringBuffer textBuffer = new StringBuffer(32);
	public boolean running = false;
	public int[] bestScores = new int[5];
	public int[] cooldowns = new int[5];
	public TileMap camera = new TileMap();
	public int spriteCount2 = 0;
	public ProgressData[] sprites = new ProgressData[128];
	public SaveData player = new SaveData();
	public int effectCount = 0;
	public ScriptState[] effects = new ScriptState[64];
	public int[] buffer = new int[64];
	public int stageId = 0;
	public boolean spawnPending = false;
	public boolean directMode = false;
	public int lastSelection = -1;
	public int cursorX = 0;
	public int cameraY = 0;
	public int[] bonusTimes = new int[4];
	public int attackerIndex = 0;
	public int elapsed = 0;
	public int bulletY = 0;
	public int lives = 5;
	public int selectedRow = 0;
	public int attackCount = 0;
	public int gap = 2;
	public int lineHeight = 12;
	public final int[] keyCodes = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	public float zoom = 1.0f;
	public int cameraY3 = 0;
	public int countdown2 = 0;
	public int choice2 = 0;
	public int dragStartY2 = 0;
	public int fadeAlpha = 0;
	public int cheatStep = 0;
	public int cheatTimer = 0;
	public Sengoku activity;
	public int gameState;
	public AdManager adManager;
	public SurfaceHolder holder;

	////////////////////////////////////METHODS////////////////////////////////////

	// Key 7 answers yes, key 8 answers no; plays the matching sound.
	public final boolean handleChoice(int e) {
		// Returns false without touching choice2 when neither key was just pressed, so choice2 keeps
		// its previous answer.
		if (!keyState.isJustPressed(7) && !keyState.isJustPressed(8)) {
			return false;
		}

		if (keyState.isJustPressed(7)) {
			this.choice2 = 0;
		}
		// If both keys are pressed in the same frame, the no answer wins because it is checked
		// last.
		if (keyState.isJustPressed(8)) {
			this.choice2 = 1;
		}

		if (this.choice2 == 0) {
			if (e == 0) {
				soundPlayer.playEffect(28);
			} else if (e == 1) {
				soundPlayer.playEffect(17);
			} else if (e == 2) {
				soundPlayer.playEffect(16);
			}
		} else {
			soundPlayer.playEffect(18);
		}
		return true;
	}

	public final void drawScene2() {
		Renderer.fillRect(0, 0, Renderer.viewWidth, Renderer.viewHeight, 0);
		drawField();

		if (this.attackerIndex >= 20) {
			Sprite img = spriteBank.getImage(this.bestScores[2] + 128);
			// x is the right edge of the centred image, since columns are placed leftwards from
			// it.
			int x = Renderer.viewWidth / 2 + img.getWidth() / 2;
			int y = (Renderer.viewHeight - img.getHeight()) / 2;

			// Columns of 36 pixels are drawn right to left, each split into 26 pixel rows
			int xx;
			// After this loop xx equals bestScores[0], so the tail loop below draws the partly
			// revealed next column.
			for (xx = 0; xx < this.bestScores[0]; ++xx) {
				for (int yy = 0; yy < 8; ++yy) {
					// The eighth row takes whatever height is left of the image instead of a full
					// 26 pixels.
					if (yy == 7) {
						graphics.drawSpriteRect(img, img.getWidth() - 36
								* (xx + 1), 26 * yy, 36, (img.getHeight()
								- (26 * yy)), x - 36 * (xx + 1),
								y + 26 * yy);
					} else {
						graphics.drawSpriteRect(img, img.getWidth() - 36
								* (xx + 1), 26 * yy, 36, 26, x - 36
								* (xx + 1), y + 26 * yy);
					}
				}
			}
			for (int yy = 0; yy < this.cooldowns[0]; ++yy) {
				graphics.drawSpriteRect(img, img.getWidth() - 36 * (xx + 1),
						26 * yy, 36, 26, x - 36 * (xx + 1), y + 26
								* yy);
			}
		}

		hud.render();
	}

	public final void drawMenu() {
		int[][] cheats = { { 0x46, 0x47, 0x48, 0x49 },
				{ 0x46, 0x47, 0x4a, 0x48, 0x49 } };
		graphics.drawSpriteAt(spriteBank.getImage(0x8e), 0, 0);
		for (int i = 0; i < 4; ++i) {
			if (this.selectedRow == i)
				Renderer.drawSpriteScaled(
						spriteBank.getImage(cheats[0][i] + 128 + 10),
						298, i * 58 + 0x17, this.zoom, this.zoom);
			else
				graphics.drawSpriteAt(spriteBank
						.getImage(cheats[0][i] + 128), 298, i * 58 + 0x17);
		}
	}

	// Returns the index of the last opposing actor whose hit box overlaps the given area, or -1.
	public final int findCollision(int left, int top, int right, int bottom,
			ProgressData actor) {
		// Scanning from the end means the highest index wins when several actors overlap the area.
		for (int i = this.spriteCount2 - 1; i >= 0; i--) {
			ProgressData other = this.sprites[i];
			if (actor == other) {
				continue;
			}
			int flags = other.typeFlags;
			// Actors whose flag bit 2 matches the caller's are on the same side and are skipped,
			// as are actors with any of the bits 0xc or 0x1010 set, or with state bit 1 set.
			if ((actor.typeFlags & 2) == (flags & 2) || (flags & 0xc) != 0
					|| (other.statusFlags & 0x01) != 0 || (flags & 0x1010) != 0)
				continue;

			int tx = other.posX + other.boxLeft;
			int ty = other.posY + other.boxTop;
			int txw = other.posX + other.boxRight;
			int tyh = other.posY + other.boxBottom;

			// Edges are strict, so boxes that only touch do not count as overlapping.
			if (txw > left && tyh > top && tx < right && ty < bottom) {
				return i;
			}
		}
		return -1;
	}

	// Runs the message window; returns true once the message has been closed.
	public final boolean updateMessage() {
		int flags = this.cameraY;
		switch (this.lastSelection) {
		case 0:
			this.lastSelection = 5;
			break;
		case 5: {
			int y1 = 0;
			switch (this.hoverIndex) {
			case 0:
				y1 = Renderer.viewHeight - 96;
				break;
			case 1:
				y1 = Renderer.viewHeight - 96 >> 1;
				break;
			case 2:
				int half = Renderer.viewHeight >> 1;
				y1 = (half - 96 >> 1) + half;
				break;
			}
			int width = GameView.screenWidth2;
			// The box width is the screen width in 24 pixel columns rounded up, minus 8 columns;
			// with a width of 480 that gives 20 - 8 = 12 columns, 288 pixels, centred at x 96.
			int a = width / 24;
			if (width % 24 > 0) {
				a++;
			}
			a -= 8;
			int w1 = a * 24;
			int x1 = width - w1 >> 1;
			if (this.hoverIndex < 4) {
				DialogBox box = GameView.assets;
				int id = this.cursorX;
				if ((flags & 0x4000) != 0) {
					for (int i = 0; i < 2; i++) {
						(box.sprites[i] = new AnimState()).animId = 80;
						box.waitFlags[i] = 0;
					}
					box.positions[0] = -120;
					box.positions[1] = Renderer.viewWidth + 120;
				}
				box.text = null;
				box.text = DialogBox.readMessage(id);
				box.flags = flags;
				box.pressCount = 0;
				box.outlineStyle = 1;
				box.lineSpacing = Renderer.fontHeight + 1;
				box.width = (short) w1;
				box.height = (short) 96;
				box.visibleCols = w1 / 24;
				if (w1 % 24 != 0) {
					box.visibleCols++;
				}
				box.rows = 4;
				box.maxCols = box.visibleCols;
				// With any of the bits 0xe0 set the box starts with no visible columns, while
				// totalColumns keeps the full count.
				if ((flags & 0xe0) != 0) {
					box.visibleCols = 0;
				}
				box.duration = 0L;
				box.elapsed = 0L;
				box.originX = x1;
				box.originY = y1;
				// Colours and margins are filled in only when both are still zero, so values set
				// before the message opens are kept.
				if (box.fillColor == 0 && box.strokeColor == 0) {
					box.fillColor = DialogBox.palettePrimary[0];
					box.strokeColor = DialogBox.paletteSecondary[0];
				}
				if (box.paddingX == 0 && box.paddingY == 0) {
					box.paddingX = 20;
					box.paddingY = 20;
				}
				box.readPos = 0;
				box.endPos = 0;
				GameView.assets.delayCounter = 2;
				GameView.assets.delay = 2;
			} else {
				PlayerSprites talk = GameView.dialog;
				talk.state = 0;
				talk.offset = 0;
				talk.messageId = this.cursorX;
				talk.flags = 0;
				talk.boxes[0].columnOffset = 6;
				talk.boxes[1].columnOffset = 7;
			}
			// This runs for both window kinds and overrides the outline style 1 set above for the
			// single box.
			GameView.assets.outlineStyle = 3;
			this.lastSelection = 10;
			break;
		}
		case 10:
			// Only the low four bits pick the window kind here, while case 5 compares the whole
			// mode, so a mode with bit 0x10 set goes to the conversation there but may go to the
			// single box here.
			if ((this.hoverIndex & 0xf) < 4) {
				GameView.assets.update();
				if ((GameView.assets.flags & 0x1000000) != 0)
					this.lastSelection = 80;
			} else {
				PlayerSprites talk = GameView.dialog;
				if (talk.messageId != 0) {
					talk.boxes[0].update();
					talk.boxes[1].update();
				}
				if ((GameView.dialog.flags & 0x10) != 0)
					this.lastSelection = 80;
			}
			break;
		case 11:
			if ((this.hoverIndex & 0x10) == 0) {
				this.lastSelection = 80;
			} else {
				// This moves the state to 12, which has no case here, so the window stays open
				// until something else changes lastSelection.
				this.lastSelection++;
				this.countdown2 = 0;
			}
			break;
		case 80:
		// Both end states reset to -1, which no case handles, so further calls return false until
		// a caller sets lastSelection to 0 again.
		case 100:
			this.lastSelection = -1;
			this.cameraY3 = 0;
			return true;
		}

		return false;
	}

	// ////////////////////////////////////KEY_FUNCTION////////////////////////////////////
	public boolean getCancel() {
		return keyState.isJustPressed(10);
	}

	public boolean getDown() {
		return keyState.isRepeatTriggered(20, this.gap)
				|| keyState.isRepeatTriggered(15, this.gap);
	}

	public boolean getEnter() {
		return keyState.isJustPressed(12) || keyState.isJustPressed(23)
				|| keyState.isJustPressed(23) || keyState.isJustPressed(23);
	}

	public boolean getEnter1() {
		return keyState.isJustPressed(23) || keyState.isJustPressed(23)
				|| keyState.isJustPressed(23);
	}

	public boolean getLeftKey() {
		return keyState.isRepeatTriggered(21, this.gap)
				|| keyState.isRepeatTriggered(11, this.gap);
	}

	public int getMode() {
		return this.speed;
	}

	// Maps key codes 7..16 to the digits 0..9, -1 when none is pressed.
	public int getNum() {
		// Only the first matching key in order counts when several are pressed together.
		if (keyState.isJustPressed(7)) {
			this.dragStartY2 = 0;
		} else if (keyState.isJustPressed(8)) {
			this.dragStartY2 = 1;
		} else if (keyState.isJustPressed(9)) {
			this.dragStartY2 = 2;
		} else if (keyState.isJustPressed(10)) {
			this.dragStartY2 = 3;
		} else if (keyState.isJustPressed(11)) {
			this.dragStartY2 = 4;
		} else if (keyState.isJustPressed(12)) {
			this.dragStartY2 = 5;
		} else if (keyState.isJustPressed(13)) {
			this.dragStartY2 = 6;
		} else if (keyState.isJustPressed(14)) {
			this.dragStartY2 = 7;
		} else if (keyState.isJustPressed(15)) {
			this.dragStartY2 = 8;
		} else if (keyState.isJustPressed(16)) {
			this.dragStartY2 = 9;
		} else {
			this.dragStartY2 = -1;
		}
		return this.dragStartY2;
	}

	public boolean getRightKey() {
		return keyState.isRepeatTriggered(22, this.gap)
				|| keyState.isRepeatTriggered(13, this.gap);
	}

	public boolean getUp() {
		return keyState.isRepeatTriggered(19, this.gap)
				|| keyState.isRepeatTriggered(9, this.gap);
	}

	public int get_systemvol() {
		return this.effectVolume;
	}

	public final void drawMessage() {
		drawField();
		if ((this.player.flags & 0x100) != 0) {
			Renderer.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
		}
		if (this.lastSelection != 10) {
			return;
		}
		if ((this.hoverIndex & 0xf) < 4) {
			assets.draw();
			return;
		}
		PlayerSprites talk = GameView.dialog;
		int id = talk.messageId;
		if (id == 0) {
			return;
		}
		switch (talk.state) {
		case 0:
			talk.script = DialogBox.readMessage(id);
			talk.offset = 0;
			talk.speaker = 1;
			talk.state++;
			break;
		case 1: {
			// Lines of the script are separated by "%S"
			int index = talk.script.indexOf("%S", talk.offset);
			// A match at index 0 is treated like no match, so a script that begins with "%S" is
			// taken as one single line.
			if (index > 0) {
				talk.line = talk.script.substring(talk.offset, index);
				talk.offset = index + 2;
			} else {
				String script = talk.script;
				talk.line = script.substring(talk.offset, script.length());
				// With no separator left, offset takes the negative indexOf result; case 2 reads
				// offset < 0 as the end of the script and closes the conversation instead of
				// switching speaker.
				talk.offset = index;
			}
			int speaker = talk.speaker;
			int boxFlags;
			int boxX;
			if (speaker == 0) {
				boxFlags = 2194;
				boxX = 0;
			} else {
				boxX = talk.height - 48;
				boxFlags = 2090;
			}
			DialogBox box = talk.boxes[speaker];
			// A box with no text is opened once; after that only its text and cursors are reset so
			// the box keeps its position.
			if (box.text == null) {
				box.setup(talk.line, boxX, talk.width, 48, 0L, boxFlags);
			} else {
				box.text = talk.line;
				box.endPos = 0;
				box.readPos = 0;
				box.flags = boxFlags;
			}
			if (talk.speaker == 0) {
				talk.flags |= 1;
			} else {
				talk.flags |= 2;
			}
			talk.state++;
			break;
		}
		case 2: {
			int speaker = talk.speaker;
			int boxFlags = talk.boxes[speaker].flags;
			// A line is finished only when both of these box flags are set.
			if ((0x10000000 & boxFlags) != 0 && (boxFlags & 0x8000000) != 0) {
				if (talk.offset < 0) {
					talk.state++;
					talk.flags |= 0x10;
				} else {
					// The speaker alternates between 0 and 1, so boxes[] needs exactly two
					// entries; state 4 then waits 5 frames before the next line opens.
					talk.speaker = speaker + 1 & 1;
					talk.state = 4;
					talk.delay = 5;
				}
			}
			break;
		}
		case 3:
			talk.script = null;
			talk.line = null;
			for (int i = 0; i < 2; i++) {
				talk.boxes[i].finish();
			}
			talk.state = 10;
			break;
		case 4:
			if (--talk.delay == 0) {
				talk.state = 1;
			}
			break;
		}
		if ((talk.flags & 1) != 0) {
			talk.boxes[0].draw();
		}
		if ((talk.flags & 2) != 0) {
			talk.boxes[1].draw();
		}
	}

	public final void addEvent(ScriptState c) {
		if (c == null) {
			return;
		}
		// Events beyond 64 are dropped silently and dirty2 is left unchanged.
		if (this.effectCount >= 64) {
			return;
		}
		this.effects[this.effectCount] = c;
		this.effectCount++;
		GameView.dirty2 = true;
	}

	public final boolean updateMenu() {
		switch (this.cheatTimer) {
		case 10:
			this.directMode = false;
			if (this.handleChoice(0)) {
				this.cheatTimer = 100;
				this.cheatStep = this.choice2;
			}
			break;
		case 30:
			// State 30 closes on enter or any key; state 10 closes only on a yes or no answer.
			if (this.getEnter() || isKeyPressed()) {
				this.cheatTimer = 100;
			}
			break;
		case 100:
			this.directMode = true;
			finishBattle();
			return true;
		}
		return false;
	}

	public final boolean consumeDelay() {
		// Returns true while frames remain, counting one down per call, so callers skip work until
		// it reaches zero.
		if (this.cameraX > 0) {
			this.cameraX--;
			return true;
		}
		return false;
	}

	// Builds a 16 byte command carrying a position in tile units.
	public final void sendCoordinates(int id, int x, int y) {
		byte[] bytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
				0x00, (byte) 0x12, 0x00, 0x00, 0x00, 0x00, (byte) 0x08, 0x00,
				0x00 };
		// Bytes 0, 1, 6, 9 and 11 are overwritten after the literal, so the values in the
		// initializer at those positions never reach addSprite.
		bytes[0] = (byte) 101;
		bytes[1] = (byte) id;
		// Positions are divided by halfTileSize before being packed, so a pixel x of 100 with
		// halfTileSize 16 is stored as 6; the quotient must fit in a signed short.
		TouchInput.writeShortLE((short) (x / this.camera.halfTileSize), bytes, 2);
		TouchInput.writeShortLE((short) (y / this.camera.halfTileSize), bytes, 4);
		bytes[6] = (byte) 0x12;
		bytes[9] = (byte) 0x05;
		bytes[11] = (byte) 3;
		this.addSprite(bytes);
	}

	// Reads save slot "sengokusave<slot>" into battle; returns its leading value, 0 when absent or unreadable.
	public final int loadSave(int saveslot) {
		try {
			byte[] data = new byte[4096];
			StringBuffer buffer = this.textBuffer;
			// The shared textBuffer is cleared first so the file name never carries text left over
			// from an earlier use.
			buffer.delete(0, buffer.length());
			this.textBuffer.append("sengokusave").append(saveslot);
			if (!TouchInput.initSaveFile(this.textBuffer.toString())) {
				return 0;
			}

			int offset = 0;
			TouchInput.readSaveFile(4096, data);
			// The first int is only returned, never stored in battle; callers get it as the
			// result and 0 also stands for a missing or unreadable slot.
			int result = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.stage = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.numStage = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.gold = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.level = data[offset++];
			this.battle.exp = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.attack = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.defense = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.money = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.killCount = TouchInput.readShortLE(offset, data);
			offset += 2;
			for (int i = 0; i < 4; ++i) {
				this.battle.playTime[i] = data[offset++];
			}
			this.battle.hp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.maxHp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.mp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.maxMp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.flags = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.itemCount = data[offset++];
			// The 99 by 6 table takes 2376 bytes, so with the header fields the layout stays
			// inside the 4096 byte buffer; a field added here must keep the total under 4096 or
			// readIntLE will run past the end and the catch will return 0.
			for (int i = 0; i < 99; ++i) {
				for (int c = 0; c < 6; ++c) {
					this.battle.items[i][c] = TouchInput.readIntLE(offset, data);
					offset += 4;
				}
			}
			this.battle.savedX = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.savedY = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.weaponIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.armorIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.accessoryIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.charmIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			// These 32 bytes are copied with offset + i and offset is moved once afterwards,
			// unlike the fields above that move offset per read; keep the += 32 in step with the
			// loop bound.
			for (int i = 0; i < 32; ++i) {
				this.battle.buffer32[i] = data[offset + i];
			}
			offset += 32;
			this.battle.weaponId = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.armorId = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.accessoryId = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.charmId = TouchInput.readIntLE(offset, data);
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

}
