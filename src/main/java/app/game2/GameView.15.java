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
	public static SpriteBank spriteBank = new SpriteBank();
	public static DialogBox messageBox = new DialogBox();
	public static Conversation conversation = new Conversation();
	public static boolean eventQueued;
	public int messageMode;
	public int delayFrames;
	public SaveData saveData;
	public ProgressDialog progressDialog;
	public String statusText;
	public String[] helpLines;
	public int saveSlot;
	public int mode = 1;
	public byte musicVolume = 3;
	public byte systemVolume = 3;
	public int scrollX = 0;
	public int scrollY = 0;
	public int cameraX = 0;
	public int cameraY = 0;
	public boolean paused = false;
	public int offsetX = 0;
	public int offsetY = 0;
	public int lineHeight = 0;
	public int alpha = 0;
	public int elapsed = 0;
	public float scale[] = { 1.0f, 1.0f };
	public Effect hud = new Effect();
	public ScriptRunner runner = new ScriptRunner();
	public Random random = new Random();
	public boolean busy = false;
	public boolean directMode = false;
	public int screenWidth = Renderer.viewWidth;
	public int screenHeight = Renderer.viewHeight;
	public StringBuffer textBuffer = new StringBuffer(32);
	public boolean needRedraw = false;
	public int[] scrollInfo = new int[5];
	public int[] scrollTail = new int[5];
	public TileMap tileMap = new TileMap();
	public int actorCount = 0;
	public Actor[] actors = new Actor[128];
	public SaveData stageData = new SaveData();
	public int eventCount = 0;
	public ScriptState[] events = new ScriptState[64];
	public int[] eventArgs = new int[64];
	public int eventCursor = 0;
	public boolean waiting = false;
	public boolean menuDone = false;
	public int messageState = -1;
	public int messageId = 0;
	public int messageFlags = 0;
	public int[] menuStack = new int[4];
	public int fadeTimer = 0;
	public int fadeStep = 0;
	public int menuIndex = 0;
	public int menuCount = 5;
	public int selectedRow = 0;
	public int menuOffset = 0;
	public int repeatDelay = 2;
	public int textSize = 12;
	public final int[] keyCodes = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	public float zoom = 1.0f;
	public int messageTimer = 0;
	public int messageStep = 0;
	public int choice = 0;
	public int numberKey = 0;
	public int menuTimer = 0;
	public int confirmedChoice = 0;
	public int confirmState = 0;
	public Sengoku activity;
	public int targetIndex;
	public GameHandler handler;
	public SurfaceHolder holder;

	////////////////////////////////////METHODS////////////////////////////////////

	// Key 7 answers yes, key 8 answers no; plays the matching sound.
	public final boolean handleChoice(int e) {
		// Returns false without touching choice when neither key was just pressed, so choice keeps
		// its previous answer.
		if (!keyState.isJustPressed(7) && !keyState.isJustPressed(8)) {
			return false;
		}

		if (keyState.isJustPressed(7)) {
			this.choice = 0;
		}
		// If both keys are pressed in the same frame, the no answer wins because it is checked
		// last.
		if (keyState.isJustPressed(8)) {
			this.choice = 1;
		}

		if (this.choice == 0) {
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
		renderFrame();

		if (this.fadeTimer >= 20) {
			Sprite img = spriteBank.get(this.scrollInfo[2] + 128);
			// x is the right edge of the centred image, since columns are placed leftwards from
			// it.
			int x = Renderer.viewWidth / 2 + img.getWidth() / 2;
			int y = (Renderer.viewHeight - img.getHeight()) / 2;

			// Columns of 36 pixels are drawn right to left, each split into 26 pixel rows
			int xx;
			// After this loop xx equals scrollInfo[0], so the tail loop below draws the partly
			// revealed next column.
			for (xx = 0; xx < this.scrollInfo[0]; ++xx) {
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
			for (int yy = 0; yy < this.scrollTail[0]; ++yy) {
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
		graphics.drawSpriteAt(spriteBank.get(0x8e), 0, 0);
		for (int i = 0; i < 4; ++i) {
			if (this.selectedRow == i)
				Renderer.drawSpriteScaled(
						spriteBank.get(cheats[0][i] + 128 + 10),
						298, i * 58 + 0x17, this.zoom, this.zoom);
			else
				graphics.drawSpriteAt(spriteBank
						.get(cheats[0][i] + 128), 298, i * 58 + 0x17);
		}
	}

	// Returns the index of the last opposing actor whose hit box overlaps the given area, or -1.
	public final int findCollision(int left, int top, int right, int bottom,
			Actor actor) {
		// Scanning from the end means the highest index wins when several actors overlap the area.
		for (int i = this.actorCount - 1; i >= 0; i--) {
			Actor other = this.actors[i];
			if (actor == other) {
				continue;
			}
			int flags = other.flags;
			// Actors whose flag bit 2 matches the caller's are on the same side and are skipped,
			// as are actors with any of the bits 0xc or 0x1010 set, or with state bit 1 set.
			if ((actor.flags & 2) == (flags & 2) || (flags & 0xc) != 0
					|| (other.state & 0x01) != 0 || (flags & 0x1010) != 0)
				continue;

			int tx = other.x + other.left;
			int ty = other.y + other.top;
			int txw = other.x + other.right;
			int tyh = other.y + other.bottom;

			// Edges are strict, so boxes that only touch do not count as overlapping.
			if (txw > left && tyh > top && tx < right && ty < bottom) {
				return i;
			}
		}
		return -1;
	}

	// Runs the message window; returns true once the message has been closed.
	public final boolean updateMessage() {
		int flags = this.messageFlags;
		switch (this.messageState) {
		case 0:
			this.messageState = 5;
			break;
		case 5: {
			int y1 = 0;
			switch (this.messageMode) {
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
			if (this.messageMode < 4) {
				DialogBox box = GameView.messageBox;
				int id = this.messageId;
				if ((flags & 0x4000) != 0) {
					for (int i = 0; i < 2; i++) {
						(box.slides[i] = new Tween()).step = 80;
						box.slideTimers[i] = 0;
					}
					box.slideOffsets[0] = -120;
					box.slideOffsets[1] = Renderer.viewWidth + 120;
				}
				box.text = null;
				box.text = DialogBox.getMessage(id);
				box.flags = flags;
				box.position = 0;
				box.outlineStyle = 1;
				box.startFrame = Renderer.frameCount + 1;
				box.width = (short) w1;
				box.height = (short) 96;
				box.visibleColumns = w1 / 24;
				if (w1 % 24 != 0) {
					box.visibleColumns++;
				}
				box.rowCount = 4;
				box.totalColumns = box.visibleColumns;
				// With any of the bits 0xe0 set the box starts with no visible columns, while
				// totalColumns keeps the full count.
				if ((flags & 0xe0) != 0) {
					box.visibleColumns = 0;
				}
				box.waitTime = 0L;
				box.lastTime = 0L;
				box.x = x1;
				box.y = y1;
				// Colours and margins are filled in only when both are still zero, so values set
				// before the message opens are kept.
				if (box.textColor == 0 && box.shadowColor == 0) {
					box.textColor = DialogBox.defaultTextColors[0];
					box.shadowColor = DialogBox.defaultShadowColors[0];
				}
				if (box.marginX == 0 && box.marginY == 0) {
					box.marginX = 20;
					box.marginY = 20;
				}
				box.charIndex = 0;
				box.lineIndex = 0;
				GameView.messageBox.spacingY = 2;
				GameView.messageBox.spacingX = 2;
			} else {
				Conversation talk = GameView.conversation;
				talk.state = 0;
				talk.offset = 0;
				talk.messageId = this.messageId;
				talk.flags = 0;
				talk.boxes[0].columnOffset = 6;
				talk.boxes[1].columnOffset = 7;
			}
			// This runs for both window kinds and overrides the outline style 1 set above for the
			// single box.
			GameView.messageBox.outlineStyle = 3;
			this.messageState = 10;
			break;
		}
		case 10:
			// Only the low four bits pick the window kind here, while case 5 compares the whole
			// mode, so a mode with bit 0x10 set goes to the conversation there but may go to the
			// single box here.
			if ((this.messageMode & 0xf) < 4) {
				GameView.messageBox.update();
				if ((GameView.messageBox.flags & 0x1000000) != 0)
					this.messageState = 80;
			} else {
				Conversation talk = GameView.conversation;
				if (talk.messageId != 0) {
					talk.boxes[0].update();
					talk.boxes[1].update();
				}
				if ((GameView.conversation.flags & 0x10) != 0)
					this.messageState = 80;
			}
			break;
		case 11:
			if ((this.messageMode & 0x10) == 0) {
				this.messageState = 80;
			} else {
				// This moves the state to 12, which has no case here, so the window stays open
				// until something else changes messageState.
				this.messageState++;
				this.messageStep = 0;
			}
			break;
		case 80:
		// Both end states reset to -1, which no case handles, so further calls return false until
		// a caller sets messageState to 0 again.
		case 100:
			this.messageState = -1;
			this.messageTimer = 0;
			return true;
		}

		return false;
	}

	// ////////////////////////////////////KEY_FUNCTION////////////////////////////////////
	public boolean getCancel() {
		return keyState.isJustPressed(10);
	}

	public boolean getDown() {
		return keyState.isRepeatTriggered(20, this.repeatDelay)
				|| keyState.isRepeatTriggered(15, this.repeatDelay);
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
		return keyState.isRepeatTriggered(21, this.repeatDelay)
				|| keyState.isRepeatTriggered(11, this.repeatDelay);
	}

	public int getMode() {
		return this.mode;
	}

	// Maps key codes 7..16 to the digits 0..9, -1 when none is pressed.
	public int getNum() {
		// Only the first matching key in order counts when several are pressed together.
		if (keyState.isJustPressed(7)) {
			this.numberKey = 0;
		} else if (keyState.isJustPressed(8)) {
			this.numberKey = 1;
		} else if (keyState.isJustPressed(9)) {
			this.numberKey = 2;
		} else if (keyState.isJustPressed(10)) {
			this.numberKey = 3;
		} else if (keyState.isJustPressed(11)) {
			this.numberKey = 4;
		} else if (keyState.isJustPressed(12)) {
			this.numberKey = 5;
		} else if (keyState.isJustPressed(13)) {
			this.numberKey = 6;
		} else if (keyState.isJustPressed(14)) {
			this.numberKey = 7;
		} else if (keyState.isJustPressed(15)) {
			this.numberKey = 8;
		} else if (keyState.isJustPressed(16)) {
			this.numberKey = 9;
		} else {
			this.numberKey = -1;
		}
		return this.numberKey;
	}

	public boolean getRightKey() {
		return keyState.isRepeatTriggered(22, this.repeatDelay)
				|| keyState.isRepeatTriggered(13, this.repeatDelay);
	}

	public boolean getUp() {
		return keyState.isRepeatTriggered(19, this.repeatDelay)
				|| keyState.isRepeatTriggered(9, this.repeatDelay);
	}

	public int get_systemvol() {
		return this.systemVolume;
	}

	public final void drawMessage() {
		renderFrame();
		if ((this.stageData.valueD & 0x100) != 0) {
			Renderer.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
		}
		if (this.messageState != 10) {
			return;
		}
		if ((this.messageMode & 0xf) < 4) {
			messageBox.draw();
			return;
		}
		Conversation talk = GameView.conversation;
		int id = talk.messageId;
		if (id == 0) {
			return;
		}
		switch (talk.state) {
		case 0:
			talk.script = DialogBox.getMessage(id);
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
				boxX = talk.boxRight - 48;
				boxFlags = 2090;
			}
			DialogBox box = talk.boxes[speaker];
			// A box with no text is opened once; after that only its text and cursors are reset so
			// the box keeps its position.
			if (box.text == null) {
				box.open(talk.line, boxX, talk.boxY, 48, 0L, boxFlags);
			} else {
				box.text = talk.line;
				box.lineIndex = 0;
				box.charIndex = 0;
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
				talk.boxes[i].close();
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
		// Events beyond 64 are dropped silently and eventQueued is left unchanged.
		if (this.eventCount >= 64) {
			return;
		}
		this.events[this.eventCount] = c;
		this.eventCount++;
		GameView.eventQueued = true;
	}

	public final boolean updateMenu() {
		switch (this.confirmState) {
		case 10:
			this.menuDone = false;
			if (this.handleChoice(0)) {
				this.confirmState = 100;
				this.confirmedChoice = this.choice;
			}
			break;
		case 30:
			// State 30 closes on enter or any key; state 10 closes only on a yes or no answer.
			if (this.getEnter() || isKeyPressed()) {
				this.confirmState = 100;
			}
			break;
		case 100:
			this.menuDone = true;
			finishBattle();
			return true;
		}
		return false;
	}

	public final boolean consumeDelay() {
		// Returns true while frames remain, counting one down per call, so callers skip work until
		// it reaches zero.
		if (this.delayFrames > 0) {
			this.delayFrames--;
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
		TouchInput.writeShortLE((short) (x / this.tileMap.halfTileSize), bytes, 2);
		TouchInput.writeShortLE((short) (y / this.tileMap.halfTileSize), bytes, 4);
		bytes[6] = (byte) 0x12;
		bytes[9] = (byte) 0x05;
		bytes[11] = (byte) 3;
		this.addSprite(bytes);
	}

	// Reads save slot "sengokusave<slot>" into saveData; returns its leading value, 0 when absent or unreadable.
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
			// The first int is only returned, never stored in saveData; callers get it as the
			// result and 0 also stands for a missing or unreadable slot.
			int result = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.countA = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueN = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.shortH = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.byteI = data[offset++];
			this.saveData.valueJ = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.shortK = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.shortL = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.valueNn = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.shortM = TouchInput.readShortLE(offset, data);
			offset += 2;
			for (int i = 0; i < 4; ++i) {
				this.saveData.buffer4[i] = data[offset++];
			}
			this.saveData.shortD = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.shortE = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.shortF = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.shortG = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.saveData.valueD = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.byteZ = data[offset++];
			// The 99 by 6 table takes 2376 bytes, so with the header fields the layout stays
			// inside the 4096 byte buffer; a field added here must keep the total under 4096 or
			// readIntLE will run past the end and the catch will return 0.
			for (int i = 0; i < 99; ++i) {
				for (int c = 0; c < 6; ++c) {
					this.saveData.table99x6[i][c] = TouchInput.readIntLE(offset, data);
					offset += 4;
				}
			}
			this.saveData.countB = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.countC = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueP = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueQ = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueR = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueS = TouchInput.readIntLE(offset, data);
			offset += 4;
			// These 32 bytes are copied with offset + i and offset is moved once afterwards,
			// unlike the fields above that move offset per read; keep the += 32 in step with the
			// loop bound.
			for (int i = 0; i < 32; ++i) {
				this.saveData.buffer32[i] = data[offset + i];
			}
			offset += 32;
			this.saveData.valueT = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueU = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueV = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.saveData.valueW = TouchInput.readIntLE(offset, data);
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

}
