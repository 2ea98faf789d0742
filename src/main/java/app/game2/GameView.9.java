package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Renderer;
import app.game.TouchInput;
import gfx.Sprite;
import com.wagame.SengokuLite.Sengoku;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public final void updateSprites2() {

		if (effectCount <= 0)
			return;

		ScriptState[] eqs = effects;
		final int vc = effectCount;

		// Walks backwards so effects appended by addEvent during this pass sit past vc and are not
		// updated until the next frame.
		for (int effIdx = vc - 1; effIdx >= 0; effIdx--) {
			ScriptState eq = eqs[effIdx];

			// lifetime drops by one each frame; cases that add it back (3, 12, 18, 20, 22) keep their
			// effect alive until they set lifetime to -1 themselves.
			eq.lifetime--;
			int attackType = eq.flags & 0x1f;

			// 当たり判定の矩形がある場合のヒット判定
			if ((eq.hitLeft != 0) || (eq.hitTop != 0) || (eq.hitRight != 0) || (eq.hitBottom != 0)) {
				if ((eq.flags & 0x200) != 0) {
					int sprHitOffs1y = eq.hitLeft + eq.x;
					int sprHitOffs1x = eq.hitTop + eq.y;
					int sprHitOffs2y = eq.hitRight + eq.x;
					int sprHitOffs2x = eq.hitBottom + eq.y;
					int hitIdx = -1;

					// Takes the highest-index sprite that passes the flag filter and overlaps the
					// box; only one sprite can be hit per effect per frame.
					for (int i = spriteCount2 - 1; i >= 0; i--) {
						ProgressData sprPtr = sprites[i];
						if (((sprPtr.statusFlags & 0x1000000L) != 0) && ((sprPtr.statusFlags & 0x90000L) == 0) && ((sprPtr.stateFlags & 0xb00000L) == 0) && ((sprPtr.typeFlags & 25) == 0) && (((sprPtr.typeFlags & 4) == 0) || ((sprPtr.typeFlags & 8192) != 0))) {
							if (intersects(sprHitOffs1y, sprHitOffs1x, sprHitOffs2y, sprHitOffs2x, sprPtr)) {
								hitIdx = i;
								break;
							}
						}
					}

					// A sprite with typeFlags bit 4 is skipped when attrFlags bit 2 is clear, so
					// that hit is discarded and no damage or spark follows.
					if (hitIdx >= 0) {
						ProgressData hitted2 = sprites[hitIdx];
						if (((hitted2.typeFlags & 4) != 0) && ((hitted2.attrFlags & 2) == 0)) {
							hitIdx = -1;
						}
					}

					if (hitIdx >= 0) {
						ProgressData hitted = sprites[hitIdx];
						// Without flag 0x100000 the effect is spent on its first hit; with it, it
						// passes through and can hit again on later frames.
						if ((eq.flags & 0x100000) == 0) {
							// 攻撃したので消滅
							eq.lifetime = -1;
						}
						if ((hitted.attrFlags & 0x20) != 0) {
							short x105 = eq.owner.facing;
							int xx1 = eq.x;
							int xx2 = eq.y - (eq.subScript.hitHeight / 2);

							drawSystemSprite(eq.owner, 102, 0, 22, xx1, xx2, (byte) 20);
							if ((eq.subScript.flags & 0x200) != 0) {
								drawSystemSprite(eq.owner, eq.subScript.eventId, eq.subScript.eventParam, 22, xx1, xx2, (byte) 10);
							}
						}
						else if ((eq.flags & 0x400) != 0) {
							// 0x400 の場合はダメージを与えない
						} else {
							int val105 = gapBetween(eq.owner, hitted);
							if ((hitted.attrFlags & 0x20) != 0)
								val105 = 0;
							if (((hitted.defenseFlags & 2) != 0) && ((hitted.stateFlags & 0x10000) != 0))
								val105 = 0;

							if (((hitted.attrFlags & 0x10000000) == 0) && (val105 > 0)) {
								short u18 = hitted.facing;
								int val102 = clipHorizontal(hitted, (u18 == 0) ? GameDataLoader.settingBytes[27] : -GameDataLoader.settingBytes[27]);
								hitted.posX += val102;
							}
							if ((hitted.typeFlags & 4) != 0) {
								moveSprite(hitted, -val105, false);
							} else {
								moveSprite(hitted, -val105, true);
							}

							// Hit reaction is applied only when defenseFlags has neither low bit set or
							// health has reached zero or below.
							if (((hitted.defenseFlags & 3) == 0) || (hitted.health <= 0)) {
								if ((hitted.attrFlags & 16) != 0)
									player.linkedActor.stateFlags |= 0x84800000L;
								if ((hitted.attrFlags & 1) != 0) {
									hitted.stateFlags &= 0xeffffffeL;
									hitted.statusFlags &= 4294963199L;
									hitted.hitTimer = 0;
									if ((hitted.stateFlags & 0x40000000) != 0) {
										hitted.stateFlags &= 0xbfffffffL;
										player.actionCounter = 0;
									}
								}
								hitted.stateFlags |= 0x84800000L;
								hitted.stateTimer = 8;
							}
							// With stateFlags bit 0x10000 set, the hit animation is only forced
							// under the same defenseFlags/health condition used above.
							if ((hitted.stateFlags & 65536) == 0) {
								hitted.animState.sequence = 8 + (hitted.facing & 1);
							} else {
								if ((hitted.attrFlags & 16) != 0) {
									player.linkedActor.animState.sequence = 8 + (hitted.facing & 1);
								}
								if (((hitted.defenseFlags & 3) == 0) || (hitted.health <= 0)) {
									hitted.animState.sequence = 8 + (hitted.facing & 1);
								}
							}

							{
								short x105 = eq.owner.facing;
								int xx1 = eq.x;
								int xx2 = eq.y - (eq.subScript.hitHeight / 2);

								drawSystemSprite(eq.owner, 102, 0, 22, xx1, xx2, (byte) 20);
								if ((eq.subScript.flags & 0x200) != 0) {
									drawSystemSprite(eq.owner, eq.subScript.eventId, eq.subScript.eventParam, 22, xx1, xx2, (byte) 10);
								}
							}
						}
					}
				}
			}

			if (eq.lifetime > 0) {
				switch (attackType) {
				case 1:
				{
					ProgressData rotator = eq.owner;
					eq.x = rotator.posX;
					eq.y = rotator.posY;
					break;
				}
				case 2:
					eq.x += eq.velocityX;
					eq.y += eq.velocityY;
					break;
				case 3:
					eq.y = frameCounter & 1;
					eq.y += eq.velocityY;
					eq.lifetime++;
					if ((player.flags & 1) == 0) {
						player.flags &= 0xfffffffcL;
						eq.lifetime = -1;
					}
					break;
				case 4:
					eq.y = frameCounter & 1;
					eq.y += eq.velocityY;
					if ((player.flags & 0x1) == 0) {
						eq.lifetime = -1;
					}
					break;
				case 11:
					eq.x += eq.velocityX;
					eq.y += eq.velocityY;
					if ((eq.subScript.flags & 1) != 0) {
						eq.lifetime = -1;
					}

					{
						// 画面外に出たら消滅させる
						if ((eq.flags & 0x00800000) != 0) {
							// 画面外判定をしない
						} else if ((eq.x + eq.subScript.halfWidth < camera.cameraX - screenWidth2) || (eq.x - eq.subScript.halfWidth > camera.cameraX + (2 * screenWidth2))) {
							eq.lifetime = -1;
						}
					}
					break;
				case 12: {
					eq.lifetime++;
					final int[] rets = new int[2];
					// ターゲットに向けて移動量を決める
					if (((eq.flags & 0x8000) != 0) && ((eq.flags & 0x01000000) == 0)) {
						ProgressData tgt = player.playerActor;
						eq.targetX = (short) (tgt.posX);
						eq.targetY = (short) (tgt.posY - (tgt.animState.hitHeight / 2));

						computeStep(eq.x, eq.y, eq.targetX, eq.targetY, rets);
						eq.speed = (byte) (eq.speed * 150 / 100);

						rets[0] *= eq.speed;
						rets[1] *= eq.speed;

						eq.fixedX = eq.x << 8;
						eq.fixedY = eq.y << 8;

						eq.velocityX = rets[0];
						eq.velocityY = rets[1];
					}
					if ((eq.flags & 0x01008000) != 0) {
						eq.fixedX = moveTowards(eq.velocityX, eq.targetX, eq.fixedX, 0, rets);
						if ((rets[0] & 0x1) != 0) {
							eq.flags |= 0x40000;
						}

						eq.fixedY = moveTowards(eq.velocityY, eq.targetY, eq.fixedY, 1, rets);
						if ((rets[0] & 0x2) != 0) {
							eq.flags |= 0x80000;
						}

						eq.x = (short) (eq.fixedX >> 8);
						eq.y = (short) (eq.fixedY >> 8);

						// Both axes have reached the target when bits 1 and 2 of rets[0] are set;
						// only then are the homing flags cleared and the animation stepped back by
						// 3.
						if ((rets[0] & 0x3) == 0x3) {
							if ((eq.flags & 0x1000000) != 0) {
								eq.flags &= 0xfef3ffff;
								eq.subScript.sequence -= 3;
							}
						}
					}
					break;
				}
				case 13:
					int temp = eq.velocityY;
					temp += eq.targetY;
					eq.x += eq.velocityX;
					eq.y += temp;
					// targetY grows by one each frame, so the fall speed builds up like gravity on
					// top of velocityY.
					eq.targetY++;
					break;
				case 16:
					if (eq.targetX > 0) {
						eq.targetX--;
					} else {
						eq.flags &= 0xffffdfffL;
						eq.fixedX += eq.velocityX;
						eq.fixedY += eq.velocityY;
						// 256で割る, 2^8
						eq.x = (eq.fixedX >> 8);
						eq.y = (eq.fixedY >> 8);
					}
					break;
				case 17:
					if ((eq.subScript.flags & 1) != 0) {
						eq.lifetime = -1;
					}
					break;
				case 18:
					eq.lifetime++;
					if ((eq.flags & 0x200000) != 0) {
						eq.x = eq.velocityX + eq.owner.posX;
						eq.y = eq.velocityY + eq.owner.posY;
					}
					if ((eq.subScript.flags & 1) != 0) {
						eq.lifetime = -1;
					}
					break;
				case 20:
				{
					// targetY is a phase: 0 rises until above the screen, 1 drops from above the
					// target and speeds up to 16, 2 plays the landing, 3 removes the effect when
					// its animation ends.
					if (eq.targetY == 3) {
						if ((eq.subScript.flags & 1) != 0) {
							eq.lifetime = -1;
						}
					} else if (eq.targetY == 2) {
						if ((eq.subScript.flags & 1) != 0) {
							eq.subScript.imageId = 102;
							eq.subScript.sequence = 40;
							eq.targetY = 3;
						}
					} else {
						eq.x += eq.velocityX;
						eq.y += eq.velocityY;
						eq.lifetime++;
						if (eq.targetY == 1) {
							if (eq.velocityY < 16) {
								eq.velocityY += 2;
							}
							if ((camera.getHalfTile(eq.x / 16, eq.y / 16) & 1) != 0) {
								eq.flags |= 0x100000;
								eq.targetX = 5;
								eq.targetY = 2;
								eq.velocityY = 0;

								int tmp2 = eq.y % 8;
								if (tmp2 > 0) {
									eq.y += tmp2;
								}
								eq.subScript.imageId = 102;
								eq.subScript.sequence = 2;
							}
						} else {
							if (eq.y < camera.cameraY) {
								eq.targetY = 1;
								eq.x = player.playerActor.posX;
								eq.y = camera.cameraY - 40; // 上部の画面外へ移動
								eq.velocityY = 8;
							}
						}
					}
					break;
				}
				case 21:
					if (eq.targetX > 0) {
						eq.targetX--;
					} else {
						if ((eq.subScript.flags & 0x1) != 0) {
							eq.lifetime = -1;
						}
						eq.flags &= 0xffffdfffL;
					}
					break;
				case 22:
					if (eq.subScript.sequence == 3) {
						if ((eq.subScript.flags & 1) != 0) {
							eq.lifetime = -1;
						}
					} else
					{
						// A temporary sprite built only to ask clipVertical how far the effect may
						// fall before hitting ground; the point is dropped right after.
						ProgressData sprite = new ProgressData();
						sprite.animState = new AnimState();
						sprite.posX = eq.x;
						sprite.posY = eq.y;
						sprite.animState.hitHeight = eq.subScript.hitHeight;
						sprite.animState.hitOffsetX = eq.subScript.hitOffsetX;
						sprite.animState.hitOffsetY = eq.subScript.hitOffsetY;

						sprite.typeFlags = eq.owner.typeFlags;

						int vx = (eq.velocityY + eq.targetY);
						vx = clipVertical(sprite, vx);
						sprite.animState = null;
						// When nothing lets it fall, the effect switches to animation state 10;
						// otherwise it moves the clipped or full distance, and fall speed grows by
						// at most 20.
						if (vx == 0) {
							eq.subScript.sequence = 10;
						} else if (vx < (eq.velocityY + eq.targetY)) {
							eq.y += vx;
						} else {
							eq.y += eq.velocityY + eq.targetY;
						}
						if (eq.targetY < 20) {
							eq.targetY += 1;
						}
					}
					break;
				default:
					break;
				}
			}

			physics.executeWith(eq.subScript, eq);

			// 移動量を反映
			if ((eq.subScript.moveX != 0) || (eq.subScript.moveY != 0)) {
				eq.x += eq.subScript.moveX;
				eq.y += eq.subScript.moveY;

				// リセット
				eq.subScript.moveX = 0;
				eq.subScript.moveY = 0;
			}

			if ((eq.subScript.flags & 0x400) != 0) {
				pushState(eq.subScript, eq.x, eq.y);
			}

			if ((eq.subScript.flags & 0x400) != 0) {
				pushState(eq.subScript, eq.x, eq.y);
			}

			// 0x20 が立っていれば新しいエフェクトを発生させる
			if ((eq.subScript.flags & 0x20) != 0) {
				// objectData row for the spawned effect: 0 image, 1 base state, 2 x offset, 4 x speed,
				// 5 y speed, 6 life, 7 whether direction follows sequence's low bit, 8 an extra
				// check.
				byte[] fd = GameDataLoader.objectData[eq.subScript.spawnType];
				int dirNum = 0;
				if (fd[7] > 0)
					dirNum = (eq.subScript.sequence & 1);

				// add effect
				{
					ScriptState eff = new ScriptState();
					AnimState attack = new AnimState();
					eff.subScript = attack;
					eff.owner = null;

					byte[] fd2 = GameDataLoader.objectData[eq.subScript.spawnType];
					attack.imageId = fd2[0];
					attack.sequence = fd2[1] + dirNum;

					physics.executeWith(attack, eff);

					eff.x = eq.x;
					eff.y = eq.y;
					eff.depth = (byte) (eq.depth - 10);
					eff.velocityY = 0;
					eff.targetX = 0;
					eff.targetY = 0;
					eff.lifetime = 99;
					eff.flags = 0x10b;
					eff.speed = 0;
					addEvent(eff);
				}
				// addEvent appends the new effect, so effectCount-1 indexes it; collision flag
				// 0x200 is copied from bit 1 of the parent.
				if ((eq.flags & 0x1) != 0) {
					effects[effectCount - 1].flags |= 0x200;
				} else {
					effects[effectCount - 1].flags &= 0xfffffdffL;
				}

				byte[] fd4 = GameDataLoader.objectData[eq.subScript.spawnType];
				if (fd4[8] > 0) {
					effects[effectCount - 1].getClass();
				}

				// 向きに応じて出現位置と移動量を決める
				if (dirNum == 0) {
					effects[effectCount - 1].x -= fd4[2];
					effects[effectCount - 1].velocityX = -fd4[4];
				} else {
					effects[effectCount - 1].x += fd4[2];
					effects[effectCount - 1].velocityX = fd4[4];
				}
				effects[effectCount - 1].velocityY = fd4[5];
				effects[effectCount - 1].lifetime = fd4[6];
				// Clears the spawn request so the same animation frame does not spawn again next
				// frame.
				eq.subScript.flags &= ~0x20;
			}
		}

		// 寿命が尽きたエフェクトを取り除く
		for (int iTmp = 0; iTmp < effectCount;) {
			ScriptState eq = effects[iTmp];
			if (eq.lifetime <= 0) {
				eq.subScript = null;
				eq.owner = null;
				effects[iTmp] = null;
				effects[iTmp] = effects[effectCount - 1];
				effectCount--;
				iTmp--;
				dirty2 = true;
			}
			iTmp++;
		}

		// buffer is only rebuilt and re-sorted when an effect was removed; effects added through
		// addEvent are only placed in draw order once dirty2 is set.
		if (!dirty2)
			return;
		for (int iTmp = 0; iTmp < effectCount; iTmp++) {
			buffer[iTmp] = iTmp;
		}

		// depth の降順に並べ替える (シェルソート)
		for (int i = effectCount / 2; i > 0; i >>= 1) {
			for (int a = 0; a < i; a++) {
				for (int b = a + i; b < effectCount; b += i) {
					for (int c = b - i; c >= a; c -= i) {
						// Insertion-sort step inside each gap: stops as soon as the pair is
						// already in descending depth order, so equal depths keep their current
						// order.
						if (effects[buffer[c]].depth >= effects[buffer[c + i]].depth) {
							break;
						}
						int temp = buffer[c];
						buffer[c] = buffer[c + i];
						buffer[c + i] = temp;
					}
				}
			}
		}
		dirty2 = false;
	}

	public final void drawSpritesAt(int x, int y) {
		ScriptState[] eq2 = effects;
		int offsetX = x - camera.cameraX;
		int offsetY = y - camera.cameraY;

		// Walks buffer from the end, so with depth sorted high to low the lowest depth is drawn
		// first and the highest depth ends up on top.
		for (int lEffCount = effectCount - 1; lEffCount >= 0; lEffCount--) {
			ScriptState eq3 = eq2[buffer[lEffCount]]; // sorted

			if ((eq3 == null) || ((eq3.flags & 8192) != 0))
				continue;

			int x105 = offsetX;
			int y2 = offsetY;
			// Flag 0x00800000 means screen coordinates: camera offset is not applied and the
			// off-screen removal in case 11 is skipped.
			if ((eq3.flags & 0x00800000) == 0) {
				x105 += eq3.x;
				y2 += eq3.y;
			} else {
				// 画面座標のまま描画する
				x105 = eq3.x;
				y2 = eq3.y;
			}

			drawAnimation(eq3.subScript, x105, y2, 0, 0);

			if ((eq3.flags & 0x4000) != 0) {
				// 上方向へ 32 ずつ繰り返し描画
				int tmpY = y2;
				// Repeats the image every 32 pixels upward until it leaves the top of the screen.
				while (true) {
					tmpY -= 32;
					if (tmpY <= -32) {
						break;
					}
					drawAnimation(eq3.subScript, x105, tmpY, 0, 0);
				}
			}

			// 当たり判定の矩形を表示する
			if (GameDataLoader.settingBytes[1] == 1) {
				int sx = x105 + eq3.hitLeft;
				int sy = y2 + eq3.hitTop;
				int right2 = x105 + eq3.hitRight;
				int bottom2 = y2 + eq3.hitBottom;
				graphics.strokeRect(sx, sy, right2, bottom2, sideColors[GameDataLoader.settingBytes[5]]);
			}
		}
	}

	public final void releaseResources() {
		camera.reset();
		spareTileMap.reset();
		// キャッシュ済みの画像を解放する
		for (int i = 4095; i >= 0; i--) {
			SpriteCache.imageCache[i] = null;
			if (SpriteCache.animCache[i] != null) {
				for (int j = 0; j < SpriteCache.animCache[i].flagA; j++) {
					SpriteCache.animCache[i].frames[j] = null;
				}
				SpriteCache.animCache[i] = null;
			}
		}
		spriteBank.clear();
		System.gc();
		Thread.yield();
	}

	public boolean paused2 = false;

	public static int frameCounter;

	public static final int[] sideColors = { 0xff0000, 0xffff00, 0x00ff00, 0x0000ff };

	public static TouchInput keyState = new TouchInput();

	public static Renderer graphics = new Renderer();

	public static SpriteCache spriteBank = new SpriteCache();

	public static ScriptRunner physics = new ScriptRunner();

	public static DialogBox assets = new DialogBox();

	public short[] spriteIds = new short[4];

	public short[][] spriteData = new short[4][];

	public int spriteCount2 = 0;

	public ProgressData[] sprites = new ProgressData[128];

	public SaveData player = new SaveData();

	public int effectCount = 0;

	public ScriptState[] effects = new ScriptState[64];

	public int[] buffer = new int[64];

	public static boolean dirty2;

	public boolean spawnPending = false;

	public int[] bounds = null;

	public static int screenWidth2;

	public int slotCount = 0;

	public final void drawHealthBar(int x, int y, ProgressData args) {
		if (args == null)
			return;
		int w;
		if ((args.attrFlags & 4) == 0) {
			drawInfoPanel(player, x, y, true);
			return;
		}
		args = player.linkedActor;

		if (args == null)
			return;

		final int s100 = 100;
		y -= 4;

		graphics.drawSpriteAt(spriteBank.getImage(116), x + 134, y + 10);

		int mainx = x + 16 + 134;
		// w is about 204 pixels, the full bar width; with maxHealth * 100 below 204 the divisor is
		// zero and this throws.
		w = (int) ((args.maxHealth * s100) / ((args.maxHealth * s100) / 204));

		Sprite hpMeterMiddle = spriteBank.getImage(119);
		Sprite hpMeterLeft = spriteBank.getImage(118);
		Sprite hpMeterRight = spriteBank.getImage(120);
		int widthx = w / 16;
		int count;
		for (count = 0; count < widthx; count++) {
			if (count == 0) {
				graphics.drawSpriteAt(hpMeterLeft, mainx + (count * 16), y + 10);
			} else {
				graphics.drawSpriteAt(hpMeterMiddle, mainx + (count * 16), y + 10);
			}
		}

		int left = w % 16;
		if (left > 0) {
			graphics.drawSpriteRect(hpMeterRight, 16 - left, 0, 16, 16, mainx + (count * 16), y + 10);
		}

		if (keyState.isPressStart(12)) {
			args.health--;
		}
		graphics.drawSpriteAt(spriteBank.getImage(117), mainx + (count * 16) + left, y + 10);

		// Fill width is health/maxHealth of 196 pixels; with maxHealth at 100, health at 50 gives
		// 98.
		w = (int) ((args.health * s100) / ((args.maxHealth * s100) / 196));

		mainx += 4;
		y += 16;
		graphics.fillRect(mainx, y, mainx + w, y + 4, Renderer.makeColor(50, 190, 0));
	}

	public int combo = 0;

	public int attackerIndex = 0;

	public int defenderIndex = 0;

	public int damageDealt = 0;

	public int lives = 5;

	public int selectedRow = 0;

	public int attackCount = 0;

	public int lineHeight = 12;

	public final int[] keyCodes = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	public int keyHeld = 0;

	public static boolean drawSuspended = false;

	public int animFrame2 = 0;

	public int cursorX2;

	public ProgressDialog progressDialog;

	public int blocker;

	public int deltaY;

	public int bottomLine;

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

	public float[] scale = { 1.0F, 1.0F };

	public Random random = new Random();

	public boolean paused = false;

	public boolean dirty = false;

	public int screenWidth = Renderer.viewWidth;

	public int screenHeight = Renderer.viewHeight;

	public boolean running = false;

	public int[] bestScores = new int[5];

	public TileMap camera = new TileMap();

	public TileMap spareTileMap = new TileMap();

	public float zoom = 1.0F;

	public int cameraY3 = 0;

	public int countdown2 = 0;

	public int flashCount = 0;

	public int animStep = 0;

	public AnimState tracker = new AnimState();

	public Sengoku activity;

	public AdManager adManager;

	public SurfaceHolder holder;

}
