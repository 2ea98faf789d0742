#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/assets.

Run from anywhere:  python3 tools/make_assets.py   (python3 standard library only)

Layouts of every file are in shared/design/assets.md; each writer below names the reader it feeds.
The first half of this file is the content, as plain data; the second half are small writers.

CONTENT
  COLOURS     named RGB colours used below.
  IMAGES      image id -> dict describing one placeholder PNG (all indexed colour with PLTE + tRNS):
                size    (w, h) of the PNG
                shape   "rect" | "ellipse" | "outline" (hollow rect) | "frame9" (216x24 nine-slice strip)
                colour  fill colour name; border = border colour ("outline", "frame9")
                box     optional (x, y, w, h) where the shape goes (default: the whole image)
                label   optional word drawn in the built-in pixel font (centred, or at label_at=(x, y))
                labels  optional extra [(word, (x, y)), ...]
                cells   strip of frames: dict(cell=(w, h), items=[dict(shape, colour, label, box), ...])
                glyphs  strip of characters: dict(cell=(w, h), chars="...", x0=first x, per_row=n)
                use     where the code draws it (documentation only)
              ids 1-127 go to image1.bin, 128-255 to image2.bin and image12.bin, 256-383 to image3.bin.
                parts   several shapes: [dict(shape, colour, box), ...] (actors, objects, tiles)
  CHR_SETS    pak/2-4.chr UI sprite sets: default picture and {action: picture} (words on menu parts).
  Game content (one block, read top to bottom as the player meets it):
  STAGES      misc.dat @0 rows: name (message list 3), main/back map, opening talk; FIRST_STAGE.
  TYPES, AI   actor types (misc.dat @4 rows) and their ai.dat scripts.
  SPAWNS      maps.dat: the actors of each stage (16-byte spawn records).
  ITEMS, ITEM_LEVELS, LEVEL_UP   misc.dat @10 item rows, sitem_lv.dat records, misc.dat @12 level rows.
  MINI        mini.dat: puzzle boards.
  TALKS, TALK_TEXT   talks.dat scripts (op names in TALK_OPS) and the messages they show.
  POSES       pak/<slot>.chr actor and effect pictures (one picture per set, anchored at the feet).
  ACT_ANIMS   act.bin: per animation, the script of each sequence (pose, body box, attack box, timing).
  MAPS, TILE_SHEETS, OBJECTS   map/<id>.map, <n>.pak tile sheets, pak/<n>.obj map objects.
  MESSAGES    msg1.bin (ids 0-127) and msg2.bin (ids 128-255); lists joined with "%Q".
  MISC        misc.dat sections in header order: tagged tables (tag, struct fmt of a row after its tag,
              rows = count, default row, set = {row index: values}) or fixed blocks (block fmt, values).
  SHOPS, COLOR_SETS, AI_SCRIPTS, ACT   the other start-up files.

To extend (more stages, actors, animations): add entries to the tables above; every file is written
again from them.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")

# =============================================================================================
# CONTENT
# =============================================================================================

COLOURS = {
    "black": (0, 0, 0), "white": (250, 250, 250), "grey": (128, 128, 128), "dark": (24, 24, 32),
    "slate": (52, 62, 84), "navy": (20, 30, 96), "blue": (40, 90, 200), "sky": (90, 170, 240),
    "teal": (0, 128, 128), "green": (40, 150, 60), "lime": (150, 220, 60), "olive": (110, 110, 30),
    "red": (190, 30, 30), "maroon": (110, 20, 30), "pink": (230, 110, 170), "purple": (110, 50, 160),
    "violet": (160, 90, 220), "brown": (120, 80, 40), "tan": (200, 170, 110), "gold": (220, 180, 40),
    "yellow": (250, 230, 60), "orange": (240, 140, 20), "cyan": (60, 210, 220), "steel": (80, 100, 120),
    "forest": (30, 80, 40), "plum": (80, 30, 70), "rust": (170, 70, 30), "ice": (200, 230, 250),
}
# A pressed / selected control is always this bright colour; normal controls have hues of their own.
PRESSED = "yellow"
GLYPH = "white"          # glyph strips: light glyphs with a dark outline on a transparent background
GLYPH_EDGE = "black"


def button(w, h, colour, word, shape="rect", use=""):
    return dict(size=(w, h), shape=shape, colour=colour, label=word, use=use)


def strip(cell, chars, colour=GLYPH, x0=0, per_row=None, step=None, use=""):
    """step: the x step the code draws the glyphs at, when narrower than a cell (glyphs at the cell's left)."""
    w = x0 + cell[0] * (per_row or len(chars))
    h = cell[1] * (1 if not per_row else (len(chars) + per_row - 1) // per_row)
    return dict(size=(w, h), glyphs=dict(cell=cell, chars=chars, x0=x0, per_row=per_row, step=step),
                colour=colour, use=use)


DIGITS15 = "0123456789K+-/:"     # digit strips: frames 0-9 digits, 10-14 suffix symbols (13 '/', 14 ':')

IMAGES = {
    # ---- image1.bin (ids 1-127) ----
    3: dict(size=(200, 80), shape="rect", colour="teal", label="LOGO", use="logo, centred (GameView.drawFade)"),
    6: dict(size=(420, 240), shape="rect", colour="purple", label="GAME OVER",
            use="game-over picture at x 30 (drawOverlay)"),
    7: dict(size=(48, 48), shape="ellipse", colour="green", label="WAIT", use="loading mark, recoloured (GameView.drawScene)"),
    9: strip((4, 6), "0123456789", colour="yellow", use="4x6 digits (GameView.drawNumber)"),
    11: strip((7, 7), "+-0123456789", use="7x7 digits from x 14, minus = frame 1 (GameView.drawNumber)"),
    12: strip((7, 7), "+-0123456789", colour="cyan", use="7x7 digits, style 1"),
    13: strip((20, 20), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789  /+    :   ", per_row=12, step=10,
              use="ASCII font, 12 per row, drawn 10 px apart; '/'(40,60) '+'(60,60) ':'(160,60), other (220,60) blank (GameView.drawText)"),
    18: dict(size=(160, 32), colour="black", use="transition, 5 frames of 32x32, growing squares (Effect.java:307)",
             cells=dict(cell=(32, 32), items=[dict(shape="rect", colour="black", box=((32 - s) // 2, (32 - s) // 2, s, s))
                                              for s in (6, 12, 19, 26, 32)])),
    20: dict(size=(480, 320), shape="rect", colour="forest", label="CONNECT", use="connect screen background (GameView.drawFrame)"),
    23: button(80, 44, "rust", "BACK", use="connect button (GameView.drawFrame)"),
    24: button(80, 44, PRESSED, "BACK", use="connect button pressed"),
    25: button(56, 32, "steel", "MENU", use="menu key (GameView.drawFrame)"),
    26: button(56, 32, PRESSED, "MENU", use="menu key pressed"),
    27: dict(size=(44, 44), shape="ellipse", colour="ice", use="pad knob, neutral (GameView.drawFrame)"),
    28: dict(size=(112, 112), shape="ellipse", colour="grey", use="pad base (GameView.drawFrame)"),
    29: dict(size=(44, 44), shape="ellipse", colour="orange", use="pad knob pressed, straight"),
    30: dict(size=(44, 44), shape="ellipse", colour="pink", use="pad knob pressed, diagonal"),
    31: dict(size=(112, 112), shape="ellipse", colour="sky", box=(42, 4, 28, 28),
             use="pad highlight, straight: mark at the top, drawn rotated (GameView.drawFrame)"),
    32: dict(size=(112, 112), shape="ellipse", colour="sky", box=(14, 14, 28, 28),
             use="pad highlight, diagonal: mark at top-left, drawn rotated"),
    33: button(60, 60, "violet", "SUB", shape="ellipse", use="sub-weapon button (GameView.drawFrame)"),
    34: button(60, 60, PRESSED, "SUB", shape="ellipse", use="sub-weapon pressed"),
    35: button(60, 60, "red", "ATK", shape="ellipse", use="attack button (GameView.drawFrame)"),
    36: button(60, 60, PRESSED, "ATK", shape="ellipse", use="attack pressed"),
    37: button(56, 44, "maroon", "NO", use="right dialog button / result mark at (12, 0), left of the rank title (GameView.drawShop, GameView.drawResultScreen)"),
    38: button(56, 44, PRESSED, "NO", use="right dialog button pressed"),
    39: button(60, 60, "olive", "SP", shape="ellipse", use="special button (GameView.drawFrame)"),
    40: button(60, 60, PRESSED, "SP", shape="ellipse", use="special pressed"),
    41: button(96, 44, "blue", "OK", use="left dialog button and auto button (GameView.drawShop, GameView.drawFrame)"),
    42: button(96, 44, PRESSED, "OK", use="left dialog button pressed"),
    43: button(60, 60, "rust", "ATK2", shape="ellipse", use="alternate attack (GameView.drawFrame)"),
    44: button(60, 60, PRESSED, "ATK2", shape="ellipse", use="alternate attack pressed"),
    50: button(36, 24, "sky", "UP", shape="ellipse", use="list up arrow (GameView.drawShop)"),
    51: button(36, 24, PRESSED, "UP", shape="ellipse", use="list up arrow pressed"),
    52: button(36, 24, "sky", "DN", shape="ellipse", use="list down arrow"),
    53: button(36, 24, PRESSED, "DN", shape="ellipse", use="list down arrow pressed"),
    54: dict(size=(20, 15), shape="rect", colour="steel", use="list scroll track, tiled 8x (GameView.drawShop)"),
    55: button(24, 36, "sky", "<", shape="ellipse", use="left arrow (GameView.drawBattle)"),
    56: button(24, 36, PRESSED, "<", shape="ellipse", use="left arrow pressed"),
    57: button(24, 36, "sky", ">", shape="ellipse", use="right arrow"),
    58: button(24, 36, PRESSED, ">", shape="ellipse", use="right arrow pressed"),
    60: button(120, 40, "green", "SETTINGS", use="system menu row 0: opens the settings (GameView.drawShop)"),
    61: button(120, 40, "blue", "HELP", use="system menu row 1"),
    62: button(120, 40, "maroon", "TITLE", use="system menu row 2"),
    64: dict(size=(60, 80), shape="ellipse", colour="tan", label="HERO", use="status portrait (GameView.drawShop)"),
    # ---- image2.bin and image12.bin (ids 128-255) ----
    116: dict(size=(16, 16), shape="rect", colour="red", label="HP", use="boss bar start (GameView.drawHealthBar)"),
    117: dict(size=(16, 16), shape="rect", colour="maroon", use="boss bar end cap"),
    118: dict(size=(16, 16), shape="rect", colour="rust", use="boss bar left piece"),
    119: dict(size=(16, 16), shape="rect", colour="pink", use="boss bar middle piece"),
    120: dict(size=(16, 16), shape="rect", colour="plum", use="boss bar right piece"),
    129: dict(size=(128, 88), shape="rect", colour="brown", use="ground strip at y 232 / menu back (GameView.clearScreen, GameView.drawShop)"),
    130: dict(size=(22, 22), shape="ellipse", colour="orange", label="!", use="status icon (GameView.drawStatusIcon)"),
    131: dict(size=(78, 22), colour="lime", use="3 frames of 26x22 (GameView.drawStatusIcon, GameView.drawBattle)",
              cells=dict(cell=(26, 22), items=[dict(shape="ellipse", colour=c, label=w)
                                               for c, w in (("lime", "1"), ("green", "2"), ("forest", "3"))])),
    132: dict(size=(56, 180), colour="navy", use="menu tabs, rows of 56x30; rows 0,1,4,5 drawn (GameView.drawShop);"
                                                  " the third opens the system menu, the fourth closes the menu",
              cells=dict(cell=(56, 30), items=[dict(shape="rect", colour=c, label=w) for c, w in (
                  ("blue", "EQUIP"), ("green", "ITEM"), ("grey", "ROW2"), ("grey", "ROW3"),
                  ("purple", "SYS"), ("maroon", "CLOSE"))])),
    133: dict(size=(216, 24), shape="frame9", colour="navy", border="sky", use="outer panel nine-slice (GameView.drawTiledFrame)"),
    134: dict(size=(216, 24), shape="frame9", colour="dark", border="gold",
              use="inner panel / help window nine-slice (GameView.drawTiledFrame, DialogBox style 2)"),
    137: dict(size=(40, 14), shape="rect", colour="plum", use="progress bar pieces (GameView.drawProgress)"),
    138: dict(size=(160, 6), shape="rect", colour="dark", use="unit bar frame (GameView.drawBattle)"),
    139: dict(size=(158, 4), shape="rect", colour="lime", use="unit bar fill"),
    140: dict(size=(216, 24), shape="frame9", colour="navy", border="white", use="message box / banner nine-slice"),
    142: dict(size=(480, 320), shape="rect", colour="slate", label="TITLE", label_at=(40, 140),
              use="title background (GameView.drawMenu)"),
    144: dict(size=(440, 296), shape="rect", colour="slate", label="SETTINGS", label_at=(16, 16),
              labels=[("MUSIC", (16, 100)), ("ON", (159, 100)), ("OFF", (303, 100)), ("VOLUME", (16, 208))],
              use="settings panel, centred (GameView.drawVolumeMenu)"),
    145: dict(size=(100, 40), shape="outline", colour="yellow", border="yellow",
              use="music on/off marker over the panel at x+116 or x+264, y+85"),
    146: button(100, 44, "maroon", "BACK", use="settings cancel (right, GameView.drawVolumeMenu)"),
    147: button(100, 44, PRESSED, "BACK", use="settings cancel pressed"),
    148: button(100, 44, "green", "OK", use="settings save (left, GameView.drawVolumeMenu)"),
    149: button(100, 44, PRESSED, "OK", use="settings save pressed"),
    150: dict(size=(24, 24), shape="ellipse", colour="white", use="volume knob at x+74..305, y+203"),
    155: dict(size=(60, 60), shape="rect", colour="steel", use="save slot box, number drawn over it (GameView.drawFrame)"),
    159: dict(size=(180, 32), shape="rect", colour="navy", label="BONUS", label_at=(8, 9),
              use="mini-game counter frame, digits at +140 (GameView.drawPuzzle)"),
    160: dict(size=(64, 28), shape="rect", colour="purple", label="PUZZLE", use="mini-game title (GameView.drawPuzzle)"),
    161: dict(size=(50, 30), shape="rect", colour="teal", label="MINI", use="mini-game result word"),
    162: dict(size=(50, 30), shape="rect", colour="maroon", label="LOST", use="mini-game result word"),
    163: dict(size=(50, 30), shape="rect", colour="green", label="WON", use="mini-game result word"),
    164: dict(size=(50, 30), shape="rect", colour="olive", label="TRY", use="mini-game result word"),
    165: dict(size=(50, 30), shape="rect", colour="brown", label="AGAIN", use="mini-game result word"),
    166: dict(size=(50, 30), shape="rect", colour="blue", label="NEXT", use="mini-game result word"),
    167: dict(size=(48, 48), shape="outline", colour="yellow", border="yellow", use="mini-game cursor (GameView.drawPuzzle)"),
    168: dict(size=(52, 52), shape="outline", colour="white", border="white", use="mini-game cursor, blink"),
    169: strip((12, 18), DIGITS15, use="12x18 digits (GameView.drawDigits; '/' = 13, ':' = 14)"),
    170: strip((12, 18), DIGITS15, colour="yellow", use="12x18 digits, style 1"),
    171: strip((18, 20), DIGITS15, colour="lime", use="18x20 digits, style 2"),
    172: strip((28, 28), DIGITS15, colour="ice", use="28x28 digits, style 3"),
    173: dict(size=(22, 22), shape="rect", colour="navy", label="LV", use="level badge, digits drawn 24-30 px to its right (GameView.drawShop)"),
    174: dict(size=(60, 22), shape="rect", colour="gold", label="MAX", use="level badge at cap"),
    175: dict(size=(22, 48), shape="ellipse", colour="yellow", box=(2, 27, 18, 18),
              use="message advance cursor, piece (0,24,22,24) (DialogBox.java:351)"),
    176: dict(size=(240, 26), colour="tan", use="info icon strip, frames 24x26 (GameView.drawInfoPanel)",
              cells=dict(cell=(24, 26), items=[dict(shape="rect", colour=c, label=str(i)) for i, c in enumerate(
                  ("tan", "gold", "orange", "rust", "pink", "violet", "sky", "cyan", "lime", "olive"))])),
    178: dict(size=(260, 64), shape="rect", colour="dark", use="info panel (GameView.drawInfoPanel)"),
    179: dict(size=(48, 16), shape="rect", colour="gold", use="gauge pieces, player (GameView.drawGauge)"),
    180: dict(size=(48, 16), shape="rect", colour="blue", use="gauge pieces, other (MP: its cyan fill shows)"),
    181: dict(size=(84, 14), shape="rect", colour="violet", use="exp bar (GameView.drawInfoPanel)"),
    184: dict(size=(210, 42), shape="rect", colour="steel", use="list row (GameView.drawShop)"),
    185: dict(size=(210, 42), shape="rect", colour="olive", label="E", label_at=(136, 8), use="list row, equipped"),
    186: dict(size=(44, 44), shape="rect", colour="slate", use="mini-game cell (GameView.drawPuzzle)"),
    187: dict(size=(360, 208), shape="rect", colour="navy", label="INTRO1", use="title animation (GameView.update, GameView.drawScene2)"),
    188: dict(size=(360, 208), shape="rect", colour="plum", label="INTRO2", use="title animation"),
    189: dict(size=(360, 208), shape="rect", colour="forest", label="INTRO3", use="title animation"),
    198: button(160, 48, "blue", "NEW", use="title button row 0 at 298,23 (GameView.drawMenu)"),
    199: button(160, 48, "green", "LOAD", use="title button row 1"),
    200: button(160, 48, "purple", "SET", use="title button row 2"),
    201: button(160, 48, "rust", "MORE", use="title button row 3"),
    208: button(160, 48, PRESSED, "NEW", use="title button row 0 selected (GameView.drawMenu)"),
    209: button(160, 48, PRESSED, "LOAD", use="title button row 1 selected"),
    210: button(160, 48, PRESSED, "SET", use="title button row 2 selected"),
    211: button(160, 48, PRESSED, "MORE", use="title button row 3 selected"),
    228: dict(size=(480, 320), shape="rect", colour="black", use="logo fade overlay (GameView.drawFade)"),
    # ---- image3.bin (ids 256-383): nothing drawn from it yet; written as an empty archive ----
}
IMAGE_ARCHIVES = {"image1.bin": range(0, 128), "image2.bin": range(128, 256),
                  "image12.bin": range(128, 256), "image3.bin": range(256, 384)}

# pak/<slot>.chr UI sprite sets (SpriteCache.drawSprite(slot, action, x, y)): every action draws one
# picture with its top-left at (x, y); actions not listed draw the set's default square. 255 actions,
# so that no action id the menus use runs past the table.
def word(w, h, colour, text):
    return dict(size=(w, h), shape="rect", colour=colour, label=text)


CHR_SETS = {
    2: dict(default=word(20, 20, "cyan", "2"), actions={
        0: dict(size=(40, 40), shape="ellipse", colour="yellow", use="puzzle lamp (drawOverlay2)"),
        4: word(60, 24, "tan", "HERO"),                                  # status and slot panels
        6: word(80, 24, "navy", "LV"), 7: word(80, 24, "red", "HP"), 8: word(80, 24, "blue", "MP"),
        9: word(80, 24, "rust", "ATK"), 10: word(80, 24, "steel", "DEF"), 11: word(110, 24, "gold", "GOLD"),
        12: word(100, 24, "violet", "EXP"),                               # status page rows (drawShop)
        13: word(136, 30, "green", "EQUIP?"), 14: word(136, 30, "teal", "USE?"),   # item prompt titles
        17: word(100, 24, "olive", "UPGRADE"), 18: word(40, 20, "olive", "PTS"),   # save point upgrade
        19: word(160, 30, "gold", "LEVEL UP?"),
        21: word(120, 30, "steel", "SWORD"), 22: word(120, 30, "red", "POTION"),
        23: word(120, 30, "brown", "SHIELD")}),                          # upgrade titles: icon + 20
    3: dict(default=word(20, 20, "orange", "3"), actions={               # item icons (itemData col 2)
        1: word(110, 30, "steel", "SWORD"), 2: word(110, 30, "red", "POTION"),
        3: word(110, 30, "brown", "SHIELD"), 4: word(110, 30, "gold", "RING"), 19: word(30, 20, "gold", "NEW")}),
    4: dict(default=word(20, 20, "pink", "4"), actions={
        6: word(100, 30, "green", "RESUME"), 7: word(100, 30, "blue", "HELP"),
        8: word(100, 30, "maroon", "TITLE"),                              # pause menu rows
        9: word(54, 28, "green", "SAVE"), 10: word(54, 28, "blue", "LOAD"),   # slot screen title, save point row 0
        40: word(50, 20, "slate", "TIME"),
        **{41 + i: word(50, 20, "navy", "LV%d" % i) for i in range(5)},   # limitValues[level]
        47: word(140, 30, "green", "SAVE HERE?"), 48: word(140, 30, "blue", "LOAD THIS?"),
        59: word(54, 28, "olive", "UP"), 60: word(54, 28, "maroon", "LEAVE")}),   # save point rows 1, 2
}

# ---- game content: stages, actors, items, talks -------------------------------------------------
# Everything a new game meets, in one place; the tables below (MISC, MAPS, SPAWNS, TALKS, ACT,
# CHR_SETS, MESSAGES) are filled from it.
#
#   new game -> stage 0 (prologue: talk 1 fades the screen in; pictures 187-189)
#            -> stage 1 "Meadow" (settingBytes[15]): player (x 9 cells, right of the on-screen pad),
#               villager Mia, a block with vines (64 px high: too high to jump, so the player
#               climbs it) and behind it a slime that drops a coin (money, spent at the save point).
#               talk 2 (opening): Mia gives a Sword (equipped at once), a Shield (to equip in the
#               menu), 2 Potions (to use in the menu) and a Ring (worn at once: a worn charm is what
#               picks up drops) unless flag 1 says so already, asks to beat the slime, and ends.
#               talk 4 (Mia's own talk): starts when the player attacks next to her (walking onto
#               her does not); save point (op 32: save, upgrade with money, leave), puzzle (op 83,
#               board 0; the player is frozen meanwhile, ops 63/64), warp to stage 2 (op 31).
#            -> stage 2 "Castle": player and a second slime. talk 3 (opening): clears flag 0,
#               waits for it (set when the slime falls), then the ending (op 39: credits, title).
#   The game (parseRecords) sets each actor's talk id from the word before its maps.dat spawn
#   record (SPAWNS "talk").

STAGE_NAMES = ["Prologue", "Meadow", "Castle"]          # message list 3, indexed by stage row col 1
STAGES = {   # stage id -> misc.dat @0 row: name index (col 1; 0 = no banner), maps (cols 5/6), talk (col 9)
    0: dict(name=0, map=1, back=0, talk=1),
    1: dict(name=1, map=1, back=0, talk=2),
    2: dict(name=2, map=2, back=0, talk=3),
}
FIRST_STAGE = 1                                        # settingBytes[15]

# Actor types (misc.dat @4 rows): col 0 hp, 1 mp, 2 atk, 3 def, 6 jump height (px), 7 walk step
# (x 16 px), 8/9 jump speed x/y (x 2 px), 10 patrol reach (cells), 13 AI wait (ticks), 23 AI script
# (ai.dat), 18 fixed drop (1-based money variant), 19 drop count, 24 gold, 25 exp, 27 draw layer. The
# slime's AI wait stays at 1: handleKey counts the same timer down, so a longer wait would stop its lunge.
# A fallen foe rolls its drops on the HP/MP drop tables (empty here), so each one is its fixed drop:
# a coin (act.bin animation 103, sequence 18 + variant; effectData row 6 + variant) that adds its
# amount to the money, the pool the save point's upgrade spends.
# The hero's MP covers one use of the worn Ring with SUB (key 7, cost 64); a level-up fills it again.
TYPES = {
    1: dict(name="hero", hp=60, mp=64, atk=10, dfn=2, jump=48, step=1, jx=2, jy=4),
    2: dict(name="slime", hp=30, atk=8, step=1, reach=3, wait=1, ai=1, gold=15, exp=25, drop=1, drops=1),
    3: dict(name="villager", hp=50),
}
MONEY_DROPS = [30]                                     # effectData rows 6-8: amount of each money variant
AI = {   # ai.dat scripts (GameView.updateSprite)
    # slime: lunge (action 0 -> sequence 6/7) at a player within 48 px on either side, 30 % of the
    # tries (op 41: w, h, chance, delay, -, action); otherwise patrol, turning at walls and edges (op 21)
    1: [41, 0, 3, 30, 0, 0, 0, 21],
}

# Spawn records (maps.dat list = stage id). x, y in 16-px cells, y at the feet (floor top = cell 16).
# attr (bytes 13-14): 1 player, 2 foe (hit by the player), 4 person (not hit; 0x2004 can be talked to),
# 0x20 sets flag <delay> when it falls. anim = act.bin animation; face 0 left / 1 right; combo = byte 7 (player: combo length).
# talk = the word before the record: the talk id that attacking (talking to) the actor starts.
# The player's delay byte keeps its lifeCounter above 0, so the AI pass (updateSprite) never runs on it:
# a running talk leaves its start offset in the player's scriptId, which the AI pass would use as an
# ai.dat index.
SPAWNS = {
    0: [dict(id=1, type=1, x=3, y=16, face=1, combo=1, anim=1, delay=1, attr=0x0001)],
    1: [dict(id=1, type=1, x=9, y=16, face=1, combo=1, anim=1, delay=1, attr=0x0001),
        dict(id=2, type=3, x=13, y=16, face=0, anim=3, attr=0x2004, talk=4),
        dict(id=3, type=2, x=24, y=16, face=0, anim=2, attr=0x0022)],
    2: [dict(id=1, type=1, x=9, y=16, face=1, combo=1, anim=1, delay=1, attr=0x0001),
        dict(id=3, type=2, x=20, y=16, face=0, anim=2, attr=0x0022)],
}

# Items (misc.dat @10 rows): flags (1 weapon, 2 armour, 8 accessory, 16 charm, 4 usable), icon
# (pak/3.chr action), col 3 (equipment: starting level / usable: effect 1 = heal HP %), col 4
# (equipment: level cap of the save point's upgrade / usable: amount), col 5 (sitem_lv.dat level id).
# Ids follow the menus: 1-10 weapons (hint list 11), 11-20 armour (list 12), 31-40 charms (list 14),
# 41-50 usable (list 15). Usable items are given one row per piece: the item list sets the count
# field of the row under the cursor to 1. A worn charm is what picks up drops (checkHits).
ITEMS = {
    1: dict(name="Sword", use="Sword", flags=1, icon=1, c3=1, c4=3, level=1,
            hint="A plain iron sword."),
    11: dict(name="Shield", use="Shield", flags=2, icon=3, c3=1, c4=3, level=2,
             hint="A light wooden shield."),
    31: dict(name="Ring", use="Ring", flags=16, icon=4, c3=1, c4=0, level=3,
             hint="Draws coins. SUB: 64 MP."),
    41: dict(name="Potion", use="HP restored.", flags=4, icon=2, c3=1, c4=50, level=0,
             hint="Heals half of your HP."),
}
ITEM_LEVELS = {   # sitem_lv.dat level id -> records (threshold, v1..v4); findLevelData hands back
    # the first record whose threshold >= the item's level: [threshold, v1, v2, v3, v4]. Weapon and
    # armour: v1 = attack or defence bonus, v2 = upgrade points to the next level, v3 = combo length.
    # Charm: v1 = speed and v3 = reach (px) of the pickups flying to the player; v3 is also the MP
    # cost and v4 the power of using it with SUB (key 7) in play: power p is the hero's attack bonus
    # hitBoxes row 22 + p and the effects 30 + 2(p - 1) and 13 + 2(p - 1) of act.bin animation 102.
    1: [(1, 12, 20, 1, 0), (2, 16, 40, 1, 0), (99, 20, 0, 1, 0)],
    2: [(1, 4, 20, 0, 0), (2, 6, 40, 0, 0), (99, 8, 0, 0, 0)],
    3: [(99, 2, 0, 64, 1)],
}
LEVEL_UP = [(min(9999, 20 * n * (n - 1) // 2), 10, 2, 2, 1) for n in range(64)]   # @12: exp, +hp, +mp, +atk, +def

MINI = dict(rows=[(0, 3, 3, 3)],                       # board 0: 3 rows x 3 columns, 3 moves
            puzzles=[[(0, 1, 0, 0, 0), (1, 1, 1, 0, 0), (0, 1, 0, 0, 0)]])   # one record per column

# Talk scripts (talks.dat). Ops: see TALK_OPS below; ("label", name) marks a jump target.
# A stage with an opening talk starts dark (state 18 leaves the fade-in to the talk): its talk
# begins with fade_in, wait_fade.
TALKS = {
    1: [("fade_in",), ("wait_fade",), ("end",)],
    2: [("fade_in",), ("wait_fade",),
        ("if_set", 1, "met"), ("set_flag", 1),          # flag 1: the gifts were given (a loaded game skips them)
        ("msg", 30), ("give", 1, 1), ("equip", 1), ("give", 41, 1), ("give", 41, 1), ("give", 11, 1),
        ("give", 31, 1), ("equip", 31), ("msg", 31),
        ("label", "met"), ("msg", 32)],
    4: [("msg", 33), ("save_point",), ("msg", 34),
        # the player (actor 1) is frozen while the board is up: its keys do not walk, attack or open the menu
        ("freeze", 1), ("puzzle", 0, "lost"), ("unfreeze", 1), ("msg", 35), ("goto", "go"),
        ("label", "lost"), ("unfreeze", 1), ("msg", 36),
        ("label", "go"), ("msg", 37), ("warp", 2)],
    3: [("fade_in",), ("wait_fade",), ("clear_flag", 0), ("msg", 38),
        ("label", "wait2"), ("yield",), ("if_clear", 0, "wait2"),
        ("msg", 39), ("ending",)],
}
TALK_TEXT = {
    30: "Mia: Hello! Take this sword.",
    31: "You got a Sword, a Shield, 2 Potions and a Ring.",
    32: "Mia: Beat the slime. Attack next to me to talk.",
    33: "Mia: You may save here.",
    34: "Mia: Now try my puzzle.",
    35: "Mia: You solved it!",
    36: "Mia: Too bad. Maybe next time.",
    37: "Mia: The gate is open. Go!",
    38: "The castle. One more slime!",
    39: "You win! Thank you for playing.",
}

# ---- actor art: pak/<slot>.chr poses (one picture each, drawn with its feet at the actor's point) ----
# Actors are drawn through act.bin opcode 11 (sprite set <slot>, action 0; its two bytes are the frame
# size): each pose below is one sprite set whose single part puts the picture's anchor (ax = body
# centre, bottom edge) on the actor's position.
# Facing: an eye on the side the actor looks to (sequences: even = left, odd = right).
def figure(body, head="tan", face=1, w=24, h=40, dy=0, extra=(), eye="black", legs=None, ox=0):
    """A standing figure: head (ellipse) over a body (rect); eye on the facing side; ox shifts it right."""
    hx = (w - 16) // 2 + ox
    parts = [dict(shape="ellipse", colour=head, box=(hx, dy, 16, 14)),
             dict(shape="rect", colour=body, box=(hx - 2, dy + 13, 20, h - dy - 13 - (6 if legs else 0)))]
    if legs:
        parts += [dict(shape="rect", colour=legs[0], box=(hx + legs[1], h - 6, 6, 6)),
                  dict(shape="rect", colour=legs[0], box=(hx + legs[2], h - 6, 6, 6))]
    parts.append(dict(shape="rect", colour=eye, box=(hx + (10 if face else 2), dy + 4, 4, 4)))
    return list(parts) + list(extra)


def pose(w, h, parts, ax=None, ay=None, label=None):
    """ax, ay: the picture's point that goes on the actor's position (default: bottom centre)."""
    return dict(sheet=dict(size=(w, h), parts=parts, label=label),
                ax=w // 2 if ax is None else ax, ay=h if ay is None else ay)


def hero(face, body="blue", **kw):
    return figure(body, face=face, **kw)


def slime(face, colour="green", w=32, h=22):
    return [dict(shape="ellipse", colour=colour, box=(0, 0, w, h)),
            dict(shape="rect", colour="black", box=((w - 10) if face else 6, h // 3, 4, 4))]


POSES = {   # name -> (slot, pose)
    "hero_stand_L": (10, pose(24, 40, hero(0))),
    "hero_stand_R": (11, pose(24, 40, hero(1))),
    "hero_step_L": (12, pose(24, 40, hero(0, legs=("navy", -2, 10)))),
    "hero_step_R": (13, pose(24, 40, hero(1, legs=("navy", -2, 10)))),
    "hero_attack_L": (14, pose(44, 40, [dict(shape="rect", colour="steel", box=(0, 18, 22, 5))]
                                      + figure("blue", face=0, ox=20), ax=32)),
    "hero_attack_R": (15, pose(44, 40, figure("blue", face=1, w=24)
                                      + [dict(shape="rect", colour="steel", box=(22, 18, 22, 5))], ax=12)),
    "hero_hurt": (16, pose(24, 40, hero(1, body="pink", eye="red"))),
    "hero_down": (17, pose(40, 14, [dict(shape="rect", colour="grey", box=(0, 4, 40, 10)),
                                    dict(shape="ellipse", colour="tan", box=(28, 0, 12, 12))])),
    "hero_jump_L": (18, pose(24, 40, hero(0, body="sky"))),
    "hero_jump_R": (19, pose(24, 40, hero(1, body="sky"))),
    "hero_crouch_L": (20, pose(24, 28, hero(0, h=28))),
    "hero_crouch_R": (21, pose(24, 28, hero(1, h=28))),
    "hero_use": (22, pose(24, 40, hero(1, body="gold"))),
    "slime_stand_L": (23, pose(32, 22, slime(0))),
    "slime_stand_R": (24, pose(32, 22, slime(1))),
    "slime_step_L": (25, pose(36, 18, slime(0, w=36, h=18))),
    "slime_step_R": (26, pose(36, 18, slime(1, w=36, h=18))),
    "slime_hurt": (27, pose(32, 22, slime(0, colour="orange"))),
    "slime_down": (28, pose(36, 8, [dict(shape="ellipse", colour="forest", box=(0, 0, 36, 8))])),
    "mia_L": (29, pose(24, 40, figure("purple", head="pink", face=0))),
    "mia_R": (30, pose(24, 40, figure("purple", head="pink", face=1))),
    # hit sparks are placed half the target's frame height above its feet: centred there
    "spark_1": (31, pose(16, 16, [dict(shape="ellipse", colour="yellow", box=(0, 0, 16, 16))], ay=8)),
    "spark_2": (32, pose(24, 24, [dict(shape="outline", colour="orange", border="orange", box=(0, 0, 24, 24))],
                         ay=12)),
    "dust": (33, pose(16, 6, [dict(shape="ellipse", colour="grey", box=(0, 0, 16, 6))])),
    "level_up": (34, pose(40, 20, [dict(shape="rect", colour="gold", box=(0, 0, 40, 20))], ay=60, label="UP")),
    "coin": (37, pose(12, 12, [dict(shape="ellipse", colour="gold", box=(0, 0, 12, 12))], label="K")),
    # SUB: the worn charm's power, a column of light (drawn again every 32 px up to the screen top) and its foot
    "charm_beam": (38, pose(24, 32, [dict(shape="rect", colour="violet", box=(0, 0, 24, 32))])),
    "charm_glow": (39, pose(40, 12, [dict(shape="ellipse", colour="white", box=(0, 0, 40, 12))], ay=6)),
    "blank": (36, pose(1, 1, [])),          # draws nothing: ends an effect without an image id that fails to load
    "cursor": (35, pose(16, 16, [dict(shape="ellipse", colour="yellow", box=(0, 0, 16, 16))], ax=0, ay=0,
                        label=">")),
}

# act.bin animations: anim id -> {"default": ops, seq: ops}. Ops: ("box", l, t, r, b) body box,
# ("area", l, t, r, b) attack box (both in px relative to the feet, even numbers), ("chr", pose name,
# w, h) with the frame size w x h (the walls, ceilings and hit sparks use it; the helpers below take it
# from the body box), ("delay", ticks), ("tick",) end of this tick's frame, ("end",) hold and mark
# finished, ("loop",), ("move", dx, dy) an effect's step (px, even numbers).
HERO_BOX, CROUCH_BOX = ("box", -10, -36, 10, 0), ("box", -10, -26, 10, 0)
SLIME_BOX = ("box", -14, -20, 14, 0)


def chr_op(name, box):
    """The pose with the body box's width and height as its frame size (none without a box)."""
    return ("chr", name, box[3] - box[1], box[4] - box[2]) if box else ("chr", name)


def still(name, box=None):
    return ([box] if box else []) + [chr_op(name, box), ("end",)]


def timed(name, ticks, box=None, extra=()):
    return ([box] if box else []) + [chr_op(name, box)] + list(extra) + [("delay", ticks), ("tick",), ("end",)]


def walk(a, b, box):
    return [box, chr_op(a, box), ("delay", 2), ("tick",), chr_op(b, box), ("tick",), ("loop",)]


def sweep(name, side, box=None):
    """A charm effect (state 60): put 96 px left ("L", even tick) or right ("R") of the hero, it moves
    16 px a tick across him to the other side; box = its hit box."""
    step = 16 if side == "L" else -16
    return ([box] if box else []) + [("chr", name), ("tick",)] + [("move", step, 0), ("tick",)] * 12 + [
        ("chr", "blank"), ("end",)]


def pair(make):
    """Sequences base (facing left) and base + 1 (facing right)."""
    return {0: make("L"), 1: make("R")}


def seqs(base, make):
    return {base + k: v for k, v in pair(make).items()}


ACT_ANIMS = {
    1: {"default": still("hero_stand_R", HERO_BOX),                    # the player
        **seqs(0, lambda f: still("hero_stand_" + f, HERO_BOX)),
        **seqs(2, lambda f: walk("hero_stand_" + f, "hero_step_" + f, HERO_BOX)),
        **seqs(4, lambda f: still("hero_jump_" + f, HERO_BOX)),               # climb
        **seqs(8, lambda f: timed("hero_hurt", 4, HERO_BOX)),
        **seqs(10, lambda f: timed("hero_down", 8)),
        18: timed("hero_attack_L", 3, HERO_BOX, [("area", -44, -34, -4, -4)]),  # = COMBO_SEQUENCES
        19: timed("hero_attack_R", 3, HERO_BOX, [("area", 4, -34, 44, -4)]),
        **seqs(22, lambda f: timed("hero_use", 24, HERO_BOX)),   # SUB: held while the charm's power sweeps
        **seqs(24, lambda f: still("hero_crouch_" + f, CROUCH_BOX)),
        **seqs(30, lambda f: still("hero_jump_" + f, HERO_BOX)),
        **seqs(32, lambda f: still("hero_jump_" + f, HERO_BOX)),
        **seqs(34, lambda f: still("hero_stand_" + f, HERO_BOX)),              # turn
        **seqs(36, lambda f: still("hero_jump_" + f, HERO_BOX))},             # fall
    2: {"default": still("slime_stand_L", SLIME_BOX),                  # the slime
        **seqs(0, lambda f: still("slime_stand_" + f, SLIME_BOX)),
        **seqs(2, lambda f: walk("slime_stand_" + f, "slime_step_" + f, SLIME_BOX)),
        6: timed("slime_step_L", 3, SLIME_BOX, [("area", -34, -16, -8, 0)]),   # lunge (AI op 41)
        7: timed("slime_step_R", 3, SLIME_BOX, [("area", 8, -16, 34, 0)]),
        **seqs(8, lambda f: timed("slime_hurt", 3, SLIME_BOX)),
        **seqs(10, lambda f: timed("slime_down", 6))},
    3: {"default": still("mia_L", HERO_BOX), **seqs(0, lambda f: still("mia_" + f, HERO_BOX))},   # Mia
    100: {"default": still("cursor")},                                 # menu cursor (drawCursor)
    102: {"default": [("end",)],                                       # effects
          0: [("chr", "spark_1"), ("delay", 1), ("tick",), ("chr", "spark_2"), ("tick",),
              ("chr", "blank"), ("end",)],                               # hit spark
          10: [("chr", "dust"), ("delay", 2), ("tick",), ("chr", "blank"), ("end",)],   # jump dust
          41: [("chr", "level_up"), ("delay", 12), ("tick",), ("chr", "blank"), ("end",)],
          **seqs(30, lambda f: sweep("charm_glow", f)),                   # SUB, charm power 1: glow
          **seqs(13, lambda f: sweep("charm_beam", f, ("box", -12, -96, 12, 0)))},   # and the column that hits
    103: {"default": [("end",)],                                       # pickups (effectData rows)
          18: still("coin", ("box", -6, -12, 6, 0)),                    # money: lying, then flying
          21: still("coin", ("box", -6, -12, 6, 0))},                   # to the player (checkHits)
}

# Maps: rows of tile letters; each letter = (tile sheet cell + 1, collision nibble of the top and the
# bottom half of the tile: 1 solid, 2 stand-on-top, 4 can be climbed). Entities: (object type, x, y) in px.
TILE_KINDS = {".": (1, 0, 0), "#": (2, 1, 1), "=": (3, 1, 1), "-": (4, 2, 0), "|": (5, 5, 5), " ": (0, 0, 0)}
MAPS = {
    1: dict(sheet=1, objects=1, rows=["=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=---....||....=",
                                      "=.......||....=",
                                      "###############",
                                      "==============="],
            entities=[(1, 176, 256)]),
    2: dict(sheet=2, objects=1, rows=["===============",
                                      "=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=.............=",
                                      "=.......---...=",
                                      "=.............=",
                                      "###############",
                                      "==============="],
            entities=[(2, 240, 256)]),
}
TILE_SHEETS = {   # <n>.pak: 32x32 cells in a row (cell 0 = tile value 1)
    1: [dict(shape="rect", colour="sky"),
        dict(shape="rect", colour="brown", parts=[dict(shape="rect", colour="green", box=(0, 0, 32, 8))]),
        dict(shape="rect", colour="brown"),
        dict(shape="rect", colour="sky", parts=[dict(shape="rect", colour="grey", box=(0, 0, 32, 10))]),
        dict(shape="rect", colour="olive", parts=[dict(shape="rect", colour="lime", box=(0, 0, 32, 6))])],
    2: [dict(shape="rect", colour="navy"),
        dict(shape="rect", colour="slate", parts=[dict(shape="rect", colour="steel", box=(0, 0, 32, 8))]),
        dict(shape="rect", colour="slate"),
        dict(shape="rect", colour="navy", parts=[dict(shape="rect", colour="plum", box=(0, 0, 32, 10))])],
}
OBJECTS = {   # pak/<n>.obj: type -> (picture, x, y of its top-left relative to the entity point)
    1: {1: (dict(size=(32, 64), parts=[dict(shape="rect", colour="brown", box=(12, 32, 8, 32)),
                                       dict(shape="ellipse", colour="forest", box=(0, 0, 32, 40))]), -16, -64),
        2: (dict(size=(48, 64), parts=[dict(shape="rect", colour="maroon", box=(0, 0, 48, 64)),
                                       dict(shape="rect", colour="gold", box=(20, 28, 8, 8))]), -24, -64)},
}

# ---- messages: id -> text. Lists are joined with "%Q" and must be full (GameDataLoader.java:445-690).
ITEM_NAMES = ("Sword Axe Spear Bow Staff Dagger Club Whip Lance Hammer "
              "Potion Ether Elixir Herb Tonic Bread Apple Water Salve Remedy "
              "Helm Cap Hood Mail Robe Vest Shield Buckler Boots Gloves "
              "Ring Charm Amulet Gem Key Map Scroll Book Orb Bell "
              "Coin Feather Stone Bone Horn Fang Claw Shell Leaf Seed "
              "Rope Lamp Torch Flute Mirror Crown Flag Mask Cape Belt").split()
NOTE_TOPICS = ["Weapon", "Potion", "Armor", "Charm", "Skill", "Magic", "Ally", "Foe", "Place", "Tip"]
HELP_PAGES = [   # message 5: lines split at "%Q"; the help screen shows 240/fontHeight = 12 lines a page
    ["Help page 1", "Left and right: walk.", "Up: jump.", "Down: crouch.", "ATK: swing the sword.",
     "MENU: open the menu.", "The menu has four tabs.", "EQUIP: wear a sword.", "ITEM: drink a potion.",
     "SYS: help and title.", "Touch a row twice.", "More on next page."],
    ["Help page 2", "Slimes hop at you.", "Hit them with ATK.", "They drop gold.", "They give EXP.",
     "EXP raises your level.", "HP is your life.", "A potion heals HP.", "A shield adds DEF.",
     "A sword adds ATK.", "Mia will help you.", "More on next page."],
    ["Help page 3", "Mia lets you save.", "There are 3 slots.", "LOAD picks a slot.", "SET changes sound.",
     "Music can be off.", "Slide the volume.", "Mia has a puzzle.", "Turn all lamps on.", "Fewer moves win.",
     "Have fun!", "End of help."],
]


def qlist(items):
    return "".join(s + "%Q" for s in items)


MESSAGES = {i: "Message %d." % i for i in range(256)}       # every id 0..255 resolves
ITEM_NAME_LIST = ["-"] + ITEM_NAMES[:59]
ITEM_USE_LIST = ["-"] + ["%s used." % n for n in ITEM_NAMES[:59]]
for _id, _item in ITEMS.items():
    ITEM_NAME_LIST[_id] = _item["name"]
    ITEM_USE_LIST[_id] = _item["use"]
MESSAGES.update({
    0: "Hello.", 1: "Welcome.",
    2: "Thank you for playing!%QA small demo of the game.%QThe End",   # credits text (message2)
    3: qlist(STAGE_NAMES),                                  # stage names, sized by count (banner)
    4: "Saved.",
    5: "%Q".join(line for page in HELP_PAGES for line in page),
    6: qlist(ITEM_NAME_LIST),                               # 60: item names, index = item id
    7: qlist(ITEM_USE_LIST),                                # 60: text shown when an item is used
    8: "Game over.", 9: "Stage clear!", 10: "Level up!",
    21: qlist("Hint %d" % (i + 1) for i in range(10)),      # 10
})
for _n, _topic in enumerate(NOTE_TOPICS):                   # 11..20: 11 entries each (menu hints)
    MESSAGES[11 + _n] = qlist("%s note %d" % (_topic, i) for i in range(11))
MESSAGES[11] = qlist([ITEMS[1]["hint"]] * 11)               # hints of item 1 (weapon), by its level
MESSAGES[12] = qlist([ITEMS[11]["hint"]] * 11)              # hints of item 11 (armour), by its level
MESSAGES[14] = qlist([ITEMS[31]["hint"]] * 11)              # hints of item 31 (charm)
MESSAGES[15] = qlist([ITEMS[41]["hint"]] * 11)              # hints of items 41-50, index = id % 40
MESSAGES.update(TALK_TEXT)
LIST_SIZES = {6: 60, 7: 60, 21: 10, **{i: 11 for i in range(11, 21)}}   # checked before writing

# ---- misc.dat: 17 header shorts in order; None = the never-read slot at byte 6.
# Tagged tables: fmt = struct format of the data after the tag; rows = count; default row; rows by index.
def _stage_row(st):
    return [0, st["name"], 0, 0, 0, st["map"], st["back"], 0, 0, st["talk"]]


def _type_row(t):
    row = [0] * 28
    for col, key in ((0, "hp"), (1, "mp"), (2, "atk"), (3, "dfn"), (6, "jump"), (7, "step"), (8, "jx"),
                     (9, "jy"), (10, "reach"), (13, "wait"), (18, "drop"), (19, "drops"), (23, "ai"),
                     (24, "gold"), (25, "exp"), (27, "layer")):
        row[col] = t.get(key, 0)
    return row


def _item_row(it):
    return [it["flags"], 0, it["icon"], it["c3"], it["c4"], it["level"]]


SETTINGS = {9: 1, 15: FIRST_STAGE, 16: -1, 20: 2, 21: 0, 22: 8, 23: 10, 27: 8}   # settingBytes by index (9: logo intro)
COMBO_SEQUENCES = [18] * 10                              # baseValues: attack sequence of each combo step

MISC = [
    dict(name="stages", tag=1, fmt="<5b2h3b", rows=64, default=[0] * 10,                 # @0
         set={i: _stage_row(st) for i, st in STAGES.items()}),
    dict(name="hitBoxes", tag=5, fmt="<10h", rows=64, default=[0] * 10,                  # @2
         set={23: [10] + [0] * 9}),          # col 0 of row 22 + p: attack bonus of charm power p (SUB)
    dict(name="types", tag=10, fmt="<28h", rows=64,                                       # @4
         default=[100, 0, 0, 0, 0, 0, 0, 1] + [0] * 20, set={i: _type_row(t) for i, t in TYPES.items()}),
    None,                                                                                 # @6 unused
    dict(name="settingBytes", block="<28b", values=[SETTINGS.get(i, 0) for i in range(28)]),   # @8
    dict(name="items", tag=40, fmt="<6h", rows=64, default=[0] * 6,                      # @10
         set={i: _item_row(it) for i, it in ITEMS.items()}),
    dict(name="level-up table", tag=50, fmt="<5h", rows=64, default=[0] * 5,             # @12
         set=dict(enumerate(LEVEL_UP))),
    dict(name="limitValues", block="<5h", values=[41, 42, 43, 44, 45]),                   # @14: pak/4.chr action by level
    dict(name="paramTable", tag=70, fmt="<10h", rows=64, default=[0] * 10),              # @16
    dict(name="paletteColors", tag=75, fmt="<3h", rows=64, default=[0] * 3),             # @18
    dict(name="offsetPairs", tag=76, fmt="<2b", rows=64, default=[0] * 2),               # @20
    dict(name="objectData", tag=80, fmt="<9b", rows=64, default=[0] * 9),                # @22
    dict(name="eventData (hp drops)", tag=90, fmt="<6b", rows=64, default=[0] * 6),      # @24
    dict(name="triggerData (mp drops)", tag=90, fmt="<6b", rows=64, default=[0] * 6),    # @26
    dict(name="growthTable", block="<36h", values=[0] * 36),                              # @28
    dict(name="effectData", tag=110, fmt="<4h", rows=64, default=[0] * 4,                # @30
         set={6 + v: [103, 18 + v, amount, 0] for v, amount in enumerate(MONEY_DROPS)}),
    dict(name="baseValues", block="<10h", values=COMBO_SEQUENCES),                        # @32
]

SHOPS = [[] for _ in range(10)]            # shop n: list of (item, param) pairs, at most 19
COLOR_SETS = [None] * 20                   # None = set stays null; else list of ((r,g,b), (r,g,b))
AI_SCRIPTS = [AI.get(i, []) for i in range(71)]   # ai.dat: lists of s16 ops (at most 199), 0x7FFF appended

# act.bin: 256 animations x 128 sequences; animations not in ACT_ANIMS run DEFAULT_SCRIPT ("finished").
ACT = dict(anims=256, sequences=128, default=[("end",)], anims_table=ACT_ANIMS)

# =============================================================================================
# WRITERS
# =============================================================================================

FONT = {  # 3x5 pixel font
    "A": "010101111101101", "B": "110101110101110", "C": "011100100100011", "D": "110101101101110",
    "E": "111100110100111", "F": "111100110100100", "G": "011100101101011", "H": "101101111101101",
    "I": "111010010010111", "J": "001001001101010", "K": "101101110101101", "L": "100100100100111",
    "M": "101111111101101", "N": "110101101101101", "O": "010101101101010", "P": "110101110100100",
    "Q": "010101101110011", "R": "110101110101101", "S": "011100010001110", "T": "111010010010010",
    "U": "101101101101111", "V": "101101101101010", "W": "101101111111101", "X": "101101010101101",
    "Y": "101101010010010", "Z": "111001010100111", "0": "111101101101111", "1": "010110010010111",
    "2": "110001010100111", "3": "110001010001110", "4": "101101111001001", "5": "111100110001110",
    "6": "011100111101111", "7": "111001010010010", "8": "111101111101111", "9": "111101111001110",
    "+": "000010111010000", "-": "000000111000000", "/": "001001010100100", ":": "000010000010000",
    "<": "001010100010001", ">": "100010001010100", "!": "010010010000010", "?": "110001010000010",
    ".": "000000000000010", "%": "101001010100101", " ": "000000000000000",
}


def s16(v):
    return struct.pack("<h", v)


# ---- PNG (indexed colour, PLTE + tRNS; SpriteCache.decodeImage needs the PLTE chunk) ----
def png(width, height, rows, palette):
    """rows: list of bytearrays of palette indices; palette[0] is transparent."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(bytes(c) for c in palette))
            + chunk(b"tRNS", b"\x00")
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.palette = [(0, 0, 0)]
        self.px = [bytearray(w) for _ in range(h)]

    def ink(self, colour):
        rgb = COLOURS[colour] if isinstance(colour, str) else tuple(colour)
        if rgb not in self.palette[1:]:      # index 0 is the transparent entry
            self.palette.append(rgb)
        return self.palette.index(rgb, 1)

    def shape(self, kind, box, colour, border=None, thick=3):
        x0, y0, bw, bh = box
        c, b = self.ink(colour), self.ink(border or colour)
        for y in range(y0, y0 + bh):
            for x in range(x0, x0 + bw):
                if kind == "ellipse":
                    dx, dy = (x + 0.5 - x0 - bw / 2) / (bw / 2), (y + 0.5 - y0 - bh / 2) / (bh / 2)
                    if dx * dx + dy * dy > 1:
                        continue
                    self.px[y][x] = c
                elif kind == "outline":
                    edge = min(x - x0, y - y0, x0 + bw - 1 - x, y0 + bh - 1 - y) < thick
                    if edge:
                        self.px[y][x] = b
                else:
                    self.px[y][x] = c

    def frame9(self, fill, border, cell=24, thick=3):
        """Nine 24x24 cells TL,T,TR,L,C,R,BL,B,BR; together they make a bordered box."""
        for k in range(9):
            r, col = divmod(k, 3)
            self.shape("rect", (k * cell, 0, cell, cell), fill)
            b = self.ink(border)
            for y in range(cell):
                for x in range(cell):
                    if ((r == 0 and y < thick) or (r == 2 and y >= cell - thick)
                            or (col == 0 and x < thick) or (col == 2 and x >= cell - thick)):
                        self.px[y][k * cell + x] = b

    def text(self, word, x, y, colour, scale, edge=None, clip=None):
        word = word.upper()
        mask = set()
        for i, ch in enumerate(word):
            bits = FONT[ch]
            for gy in range(5):
                for gx in range(3):
                    if bits[gy * 3 + gx] == "1":
                        for sy in range(scale):
                            for sx in range(scale):
                                mask.add((x + (i * 4 + gx) * scale + sx, y + gy * scale + sy))
        cx0, cy0, cw, ch_ = clip or (0, 0, self.w, self.h)
        inside = lambda p: cx0 <= p[0] < cx0 + cw and cy0 <= p[1] < cy0 + ch_
        if edge:
            e = self.ink(edge)
            for (px, py) in mask:
                for dx in (-1, 0, 1):
                    for dy in (-1, 0, 1):
                        q = (px + dx, py + dy)
                        if q not in mask and inside(q):
                            self.px[q[1]][q[0]] = e
        c = self.ink(colour)
        for p in mask:
            if not inside(p):
                raise ValueError("text %r does not fit" % word)
            self.px[p[1]][p[0]] = c

    def png(self):
        return png(self.w, self.h, self.px, self.palette)


def text_colour(colour):
    r, g, b = COLOURS[colour]
    return "black" if 0.3 * r + 0.59 * g + 0.11 * b > 140 else "white"


def fit_scale(word, w, h, margin=2):
    for s in (4, 3, 2, 1):
        if (len(word) * 4 - 1) * s <= w - 2 * margin and 5 * s <= h - 2 * margin:
            return s
    if (len(word) * 4 - 1) <= w and 5 <= h:
        return 1
    raise ValueError("label %r does not fit in %dx%d" % (word, w, h))


def draw_item(cv, spec, box):
    """One shape in box (x, y, w, h) with its optional centred label."""
    x, y, w, h = box
    kind = spec.get("shape", "rect")
    sub = spec.get("box")
    shape_box = (x + sub[0], y + sub[1], sub[2], sub[3]) if sub else box
    if kind == "frame9":
        cv.frame9(spec["colour"], spec["border"])
    else:
        cv.shape(kind, shape_box, spec["colour"], spec.get("border"))
    tc = text_colour(spec["colour"])
    if spec.get("label"):
        word = spec["label"]
        if spec.get("label_at"):
            s = spec.get("label_scale") or fit_scale(word, w - spec["label_at"][0], h - spec["label_at"][1], 0)
            cv.text(word, x + spec["label_at"][0], y + spec["label_at"][1], tc, min(s, 4))
        else:
            inner = 0.72 if kind == "ellipse" else 1.0     # keep words inside a round shape
            s = fit_scale(word, int(w * inner), int(h * inner))
            tw, th = (len(word) * 4 - 1) * s, 5 * s
            cv.text(word, x + (w - tw) // 2, y + (h - th) // 2, tc, s)
    for word, (lx, ly) in spec.get("labels", []):
        cv.text(word, x + lx, y + ly, tc, 2)


def draw_image(spec):
    w, h = spec["size"]
    cv = Canvas(w, h)
    if "glyphs" in spec:
        g = spec["glyphs"]
        cw, ch = g["cell"]
        gw = g["step"] or cw
        per_row = g["per_row"] or len(g["chars"])
        s = max(1, min((gw - 2) // 3, (ch - 1) // 5))
        edge = GLYPH_EDGE if gw >= 3 * s + 2 and ch >= 5 * s + 2 else None
        for i, c in enumerate(g["chars"]):
            bx, by = g["x0"] + (i % per_row) * cw, (i // per_row) * ch
            cv.text(c, bx + (gw - 3 * s) // 2, by + (ch - 5 * s) // 2, spec["colour"], s, edge,
                    clip=(bx, by, cw, ch))
    elif "parts" in spec:
        for part in spec["parts"]:
            cv.shape(part.get("shape", "rect"), part["box"], part["colour"], part.get("border"))
        if spec.get("label"):
            word, sc = spec["label"], fit_scale(spec["label"], w, h)
            cv.text(word, (w - (len(word) * 4 - 1) * sc) // 2, (h - 5 * sc) // 2, "black", sc)
    elif "cells" in spec:
        cw, ch = spec["cells"]["cell"]
        per_row = w // cw
        for i, item in enumerate(spec["cells"]["items"]):
            draw_item(cv, item, ((i % per_row) * cw, (i // per_row) * ch, cw, ch))
    else:
        draw_item(cv, spec, (0, 0, w, h))
    return cv.png()


# ---- image archives image<n>.bin (SpriteCache.java:527-592): u32 N, N x u32 offsets, data ----
def archive(entries, n=129):
    """entries: {index: bytes}; index < n - 1. Missing entries get length 0."""
    offs, data = [], b""
    for i in range(n):
        offs.append(len(data))
        if i in entries:
            data += entries[i]
    return struct.pack("<I", n) + b"".join(struct.pack("<I", o) for o in offs) + data


# ---- LZSS all-literal packer for TouchInput.decompressLzss (maps): FF + up to 8 bytes ----
def lzss_literal(data):
    out = bytearray()
    for i in range(0, len(data), 8):
        out += b"\xff" + data[i:i + 8]
    return bytes(out)


# ---- pak/<slot>.chr (SpriteCache.java:292-409) ----
def chr_file(rects, actions, sheet_png):
    """rects: [(x, y, w, h)] (rect 0 is never used); actions: [[(part, dx, dy), ...], ...]."""
    out = bytearray(10) + bytes([len(rects)])
    for r in rects:
        out += struct.pack("<4h", *r)
    out += bytes([len(actions)])
    for parts in actions:
        out += bytes([len(parts)])
        for p in parts:
            out += struct.pack("<3h", *p)
    return bytes(out) + struct.pack("<H", len(sheet_png)) + sheet_png


# ---- msg<k>.bin (DialogBox.java:33-86): s16 count, count x s16 offsets, modified-UTF-8 text ----
def msg_bank(texts):
    blobs = []
    for t in texts:
        assert all(ord(c) <= 0xFFFF and c not in "\n\r\t\b" for c in t), t
        blobs.append(t.encode("utf-8"))
    offs, pos = [], 0
    for b in blobs:
        offs.append(pos)
        pos += len(b)
    offs.append(pos)
    assert pos <= 32767
    return s16(len(offs)) + b"".join(s16(o) for o in offs) + b"".join(blobs)


# ---- misc.dat (GameDataLoader.java:104-416) ----
def misc_section(sec):
    if sec is None:
        return b""
    if "block" in sec:
        return b"\x00\x00" + struct.pack(sec["block"], *sec["values"])
    out = bytearray(b"\x00\x00" + bytes([sec["rows"]]) + b"\x00")
    for i in range(sec["rows"]):
        out += s16(sec["tag"]) + struct.pack(sec["fmt"], *sec.get("set", {}).get(i, sec["default"]))
    return bytes(out)


def misc_dat(sections):
    body, offs = b"", []
    for sec in sections:
        blob = misc_section(sec)
        offs.append(2 * len(sections) + len(body) if blob else 2 * len(sections))
        body += blob
    data = b"".join(s16(o) for o in offs) + body
    assert len(data) <= 32767
    return data


def offset_lists(lists, table_words, encode, end=b"\xff\x7f"):
    """Generic 's16 offset table + lists ending in 0x7FFF' file (shops, ai, color, maps, talks)."""
    head = 2 * table_words
    body, offs = b"", []
    for item in lists:
        offs.append(head + len(body))
        body += encode(item) + end
    return b"".join(s16(o) for o in offs) + body


def shops_dat(shops):
    return offset_lists(shops, 10, lambda s: b"".join(s16(1) + struct.pack("<bb", *p) for p in s))


def ai_dat(scripts):
    return offset_lists(scripts, 71, lambda s: b"".join(s16(op) for op in s))


def color_dat(sets):
    def enc(s):
        if s is None:
            return b""          # the 0x7FFF end word right at the offset: the set stays null
        return (s16(0) + bytes([len(s), 0])
                + b"".join(s16(10) + bytes(a) + bytes(b) for a, b in s))
    return offset_lists(sets, 20, enc)


def mini_dat(mini):
    n = len(mini["puzzles"])
    head = 4 + 2 * n
    rows = s16(0) + bytes([len(mini["rows"])]) + b"".join(s16(1) + struct.pack("<4b", *r) for r in mini["rows"])
    extra = s16(0)
    body, offs = rows + extra, []
    for p in mini["puzzles"]:
        offs.append(head + len(body))
        body += b"".join(s16(1) + bytes(r) for r in p) + b"\xff\x7f"
    return s16(head) + s16(head + len(rows)) + b"".join(s16(o) for o in offs) + body


# ---- act.bin (ScriptRunner.java:38-337) ----
def _half(*px):
    assert all(v % 2 == 0 for v in px), px
    return struct.pack("<4b", *(v // 2 for v in px))


OPS = {  # op name -> (opcode, operand packer)
    "frame": (3, lambda img, x=0, y=0: struct.pack("<hBB", img, x, y)),    # 6 bytes
    "delay": (5, lambda n: struct.pack("<b", n)),                            # 3 bytes
    "move": (6, lambda x, y: struct.pack("<2h", x // 2, y // 2)),           # 6 bytes: effect step (px) / 2
    "box": (7, _half),                                                       # 6 bytes: body box / 2
    "area": (8, _half),                                                      # 6 bytes: attack box / 2
    "chr": (11, lambda pose, w=0, h=0: struct.pack("<bBB", POSES[pose][0], w, h)),    # 5 bytes: set, frame size
    "end": (113, lambda: b""),                                               # 2 bytes: hold, finished
    "loop": (119, lambda: b""),                                              # 2 bytes
    "tick": (127, lambda: b""),                                              # 2 bytes
}


def script(ops):
    out = b""
    for op in ops:
        code, pack = OPS[op[0]]
        out += bytes([code, 0]) + pack(*op[1:])
    return out


def act_bin(act):
    """s16 N, N x s16 level-1 offsets (from the header end), per animation a table of s16 sequence
    offsets (from the table start), then the scripts (ScriptRunner.interpret)."""
    n, nseq = act["anims"], act["sequences"]
    scripts, index = [], {}

    def script_at(ops):
        blob = script(ops)
        if blob not in index:
            index[blob] = len(scripts)
            scripts.append(blob)
        return index[blob]

    default = script_at(act["default"])
    tables = [[default] * nseq]                       # table 0 is shared by every plain animation
    l1 = [0] * n
    for a, seqs in sorted(act["anims_table"].items()):
        l1[a] = len(tables) * 2 * nseq
        row = [script_at(seqs["default"])] * nseq
        for s_, ops in seqs.items():
            if s_ != "default":
                row[s_] = script_at(ops)
        tables.append(row)
    tables_len = len(tables) * 2 * nseq
    starts, pos = [], tables_len
    for blob in scripts:
        starts.append(pos)
        pos += len(blob)
    body = b"".join(b"".join(s16(starts[k] - t * 2 * nseq) for k in row) for t, row in enumerate(tables))
    data = s16(n) + b"".join(s16(o) for o in l1) + body + b"".join(scripts)
    assert len(data) <= 32767, len(data)
    return data


# ---- talks.dat (InputMapper.playDialogue / runScript): s16 start[talk id], then the scripts ----
TALK_OPS = {   # name -> (opcode, operand layout); "L" = 4-byte absolute offset of a label
    "goto": (1, "L"), "if_set": (2, "BL"), "if_clear": (3, "BL"), "set_flag": (4, "B"), "clear_flag": (5, "B"),
    "msg": (10, "BBB"),          # byte 2: 1 = flag 512; byte 3: message id; byte 4: window kind
    "yield": (0, ""),            # no such opcode: the interpreter steps over it and waits a frame
    "fade_in": (22, ""), "wait_fade": (24, ""), "warp": (31, "BB"), "save_point": (32, ""),
    "freeze": (63, "B"), "unfreeze": (64, "B"),   # actor id (0 = all): no player input, no pause
    "ending": (39, ""), "give": (81, "BB"), "equip": (82, "B"), "puzzle": (83, "BL"), "end": (0x7FFF, ""),
}


def talks_dat(talks, count=8):
    def assemble(base):
        out, labels, fixups = bytearray(), {}, []
        for tid in sorted(talks):
            starts[tid] = base + len(out)
            for op in talks[tid]:
                if op[0] == "label":
                    labels[op[1]] = base + len(out)
                    continue
                code, layout = TALK_OPS[op[0]]
                args = list(op[1:])
                if op[0] == "msg":
                    args = [0, args[0], 0]
                elif op[0] == "warp":
                    args = [args[0], 0]
                out += s16(code)
                for kind, a in zip(layout, args):
                    if kind == "B":
                        out.append(a & 0xFF)
                    else:
                        fixups.append((len(out), a))
                        out += b"\0\0\0\0"
            if talks[tid][-1][0] not in ("end", "goto", "warp", "ending"):
                out += s16(0x7FFF)
        for at, name in fixups:
            out[at:at + 4] = struct.pack("<i", labels[name])
        return bytes(out)

    starts = {}
    end_at = 2 * count
    body = assemble(2 * count + 2)
    head = b"".join(s16(starts.get(t, end_at)) for t in range(count))
    return head + s16(0x7FFF) + body


# ---- maps.dat (parseRecords): s16 offset[stage], lists of [s16 talk id][16-byte record], 0x7FFF ----
def spawn_record(r):
    return (struct.pack("<bbhhbbbBbBb", r["id"], r["type"], r["x"], r["y"], r.get("face", 0), r.get("combo", 0),
                        r["anim"], r.get("delay", 0), r.get("level", 0), r.get("power", 0), r.get("group", 0))
            + struct.pack("<HB", r["attr"], r.get("flags", 0)))


def maps_dat(spawns, count=8):
    lists = [spawns.get(i, []) for i in range(count)]
    return offset_lists(lists, count, lambda recs: b"".join(s16(r.get("talk", 0)) + spawn_record(r) for r in recs))


# ---- map/<id>.map (TileMap.loadMap) ----
def map_file(m):
    rows = m["rows"]
    h, w = len(rows), len(rows[0])
    tiles = bytes(TILE_KINDS[c][0] for row in rows for c in row)
    coll = bytearray()
    for row in rows:
        for half in (1, 2):                               # top, then bottom half of each tile row
            for c in row:
                coll += bytes([TILE_KINDS[c][half]] * 2)
    head = bytes([0, m["sheet"], 0, m["objects"], w, h, 16]) + bytes(9)
    out = head
    for data in (tiles, bytes(coll)):
        packed = lzss_literal(data)
        out += struct.pack("<HH", len(data), len(packed)) + packed
    out += s16(len(m["entities"]))
    for t, x, y in m["entities"]:
        out += struct.pack("<Hh4xhh", 0, t, x // 2, y // 2)
    return out


def tile_sheet(cells):
    cv = Canvas(32 * len(cells), 32)
    for i, c in enumerate(cells):
        cv.shape(c["shape"], (32 * i, 0, 32, 32), c["colour"])
        for part in c.get("parts", []):
            x, y, bw, bh = part["box"]
            cv.shape(part["shape"], (32 * i + x, y, bw, bh), part["colour"])
    picture = cv.png()
    return struct.pack("<HH", len(picture), 0) + picture


def obj_file(types):
    table, body = [0x7FFF] * 256, b""
    for t, (spec, dx, dy) in sorted(types.items()):
        picture = draw_image(spec)
        table[t] = len(body)
        body += struct.pack("<Hhh", len(picture), dx // 2, dy // 2) + picture
    return b"".join(struct.pack("<H", o) for o in table) + body


# ---- sitem_lv.dat (findLevelData): s16 offset[level id], 12-byte records [10][threshold][4 values], 0 ----
def sitem_lv(levels, count=128):
    body, offs = b"", {}
    end = 2 * count
    body = s16(0)                                          # the empty list every other id points to
    for lid, recs in sorted(levels.items()):
        offs[lid] = 2 * count + len(body)
        body += b"".join(s16(10) + b"".join(s16(v) for v in r) for r in recs) + s16(0)
    return b"".join(s16(offs.get(i, end)) for i in range(count)) + body


# =============================================================================================
def main():
    def write(name, data):
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)

    # messages: check the split lists are full before writing
    for mid, size in LIST_SIZES.items():
        parts = MESSAGES[mid].split("%Q")
        assert len(parts) - 1 >= size and all(parts[:size]), mid
    write("msg1.bin", msg_bank([MESSAGES[i] for i in range(128)]))
    write("msg2.bin", msg_bank([MESSAGES[i] for i in range(128, 256)]))

    write("misc.dat", misc_dat(MISC))
    write("ai.dat", ai_dat(AI_SCRIPTS))
    write("shops.dat", shops_dat(SHOPS))
    write("color.dat", color_dat(COLOR_SETS))
    write("mini.dat", mini_dat(MINI))
    write("sitem_lv.dat", sitem_lv(ITEM_LEVELS))
    write("act.bin", act_bin(ACT))
    write("talks.dat", talks_dat(TALKS))
    write("maps.dat", maps_dat(SPAWNS))
    for mid, m in MAPS.items():
        write("map/%d.map" % mid, map_file(m))
    for sid, cells in TILE_SHEETS.items():
        write("%d.pak" % sid, tile_sheet(cells))
    for oid, types in OBJECTS.items():
        write("pak/%d.obj" % oid, obj_file(types))

    pngs = {i: draw_image(spec) for i, spec in IMAGES.items()}
    for name, ids in IMAGE_ARCHIVES.items():
        write(name, archive({i & 127: pngs[i] for i in ids if i in pngs}))

    for slot, cs in CHR_SETS.items():
        pics = [cs["default"]] + [cs["actions"][a] for a in sorted(cs["actions"])]
        width = sum(pc["size"][0] for pc in pics)
        height = max(pc["size"][1] for pc in pics)
        sheet, rects, x = Canvas(width, height), [(0, 0, 0, 0)], 0
        for pc in pics:
            w, h = pc["size"]
            sub = Canvas(w, h)
            draw_item(sub, pc, (0, 0, w, h))
            for yy in range(h):
                for xx in range(w):
                    if sub.px[yy][xx]:
                        sheet.px[yy][x + xx] = sheet.ink(sub.palette[sub.px[yy][xx]])
            rects.append((x, 0, w, h))
            x += w
        order = sorted(cs["actions"])
        actions = [[(order.index(a) + 2 if a in cs["actions"] else 1, 0, 0)] for a in range(255)]
        write("pak/%d.chr" % slot, chr_file(rects, actions, sheet.png()))
    for slot, p in POSES.values():
        w, h = p["sheet"]["size"]
        parts = [(1, -p["ax"], -p["ay"])] if p["sheet"]["parts"] else []
        write("pak/%d.chr" % slot, chr_file([(0, 0, 0, 0), (0, 0, w, h)], [parts], draw_image(p["sheet"])))


if __name__ == "__main__":
    main()
