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
  CHR_SETS    pak/<slot>.chr sprite sets: sheet image, number of actions, parts per action.
  MESSAGES    msg1.bin (ids 0-127) and msg2.bin (ids 128-255); lists joined with "%Q".
  MISC        misc.dat sections in header order: tagged tables (tag, struct fmt of a row after its tag,
              rows = count, default row, set = {row index: values}) or fixed blocks (block fmt, values).
  SHOPS, COLOR_SETS, MINI, AI_SCRIPTS, ACT   the other start-up files.

To extend (stage data, more animations): add entries to the tables and, for new files, a writer
built from the helpers (lzss_literal, archive, msg_bank, misc_section, act_bin, chr_file, png).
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


def strip(cell, chars, colour=GLYPH, x0=0, per_row=None, use=""):
    w = x0 + cell[0] * (per_row or len(chars))
    h = cell[1] * (1 if not per_row else (len(chars) + per_row - 1) // per_row)
    return dict(size=(w, h), glyphs=dict(cell=cell, chars=chars, x0=x0, per_row=per_row),
                colour=colour, use=use)


DIGITS15 = "0123456789K+-/:"     # digit strips: frames 0-9 digits, 10-14 suffix symbols (13 '/', 14 ':')

IMAGES = {
    # ---- image1.bin (ids 1-127) ----
    3: dict(size=(200, 80), shape="rect", colour="teal", label="LOGO", use="logo, centred (GV.16:468)"),
    6: dict(size=(420, 240), shape="rect", colour="purple", label="OPENING", use="opening picture at x 30 (GV.10:96)"),
    7: dict(size=(48, 48), shape="ellipse", colour="green", label="WAIT", use="loading mark, recoloured (GV.5:457)"),
    9: strip((4, 6), "0123456789", colour="yellow", use="4x6 digits (GV.10:202)"),
    11: strip((7, 7), "+-0123456789", use="7x7 digits from x 14, minus = frame 1 (GV.10:199)"),
    12: strip((7, 7), "+-0123456789", colour="cyan", use="7x7 digits, style 1"),
    13: strip((20, 20), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789  /+    :   ", per_row=12,
              use="ASCII font, 12 per row; '/'(40,60) '+'(60,60) ':'(160,60), other (220,60) blank (GV.2:128)"),
    18: dict(size=(160, 32), colour="black", use="transition, 5 frames of 32x32, growing squares (Effect.java:307)",
             cells=dict(cell=(32, 32), items=[dict(shape="rect", colour="black", box=((32 - s) // 2, (32 - s) // 2, s, s))
                                              for s in (6, 12, 19, 26, 32)])),
    20: dict(size=(480, 320), shape="rect", colour="forest", label="CONNECT", use="connect screen background (GV.14:197)"),
    23: button(80, 44, "rust", "BACK", use="connect button (GV.14:207)"),
    24: button(80, 44, PRESSED, "BACK", use="connect button pressed"),
    25: button(56, 32, "steel", "MENU", use="menu key (GV.14:913)"),
    26: button(56, 32, PRESSED, "MENU", use="menu key pressed"),
    27: dict(size=(44, 44), shape="ellipse", colour="ice", use="pad knob, neutral (GV.14:770)"),
    28: dict(size=(112, 112), shape="ellipse", colour="grey", use="pad base (GV.14:738)"),
    29: dict(size=(44, 44), shape="ellipse", colour="orange", use="pad knob pressed, straight"),
    30: dict(size=(44, 44), shape="ellipse", colour="pink", use="pad knob pressed, diagonal"),
    31: dict(size=(112, 112), shape="ellipse", colour="sky", box=(42, 4, 28, 28),
             use="pad highlight, straight: mark at the top, drawn rotated (GV.14:751)"),
    32: dict(size=(112, 112), shape="ellipse", colour="sky", box=(14, 14, 28, 28),
             use="pad highlight, diagonal: mark at top-left, drawn rotated"),
    33: button(60, 60, "violet", "SUB", shape="ellipse", use="sub-weapon button (GV.14:895)"),
    34: button(60, 60, PRESSED, "SUB", shape="ellipse", use="sub-weapon pressed"),
    35: button(60, 60, "red", "ATK", shape="ellipse", use="attack button (GV.14:851)"),
    36: button(60, 60, PRESSED, "ATK", shape="ellipse", use="attack pressed"),
    37: button(96, 44, "maroon", "NO", use="right dialog button / result mark (GV.7:117, GV.8:98)"),
    38: button(96, 44, PRESSED, "NO", use="right dialog button pressed"),
    39: button(60, 60, "olive", "SP", shape="ellipse", use="special button (GV.14:874)"),
    40: button(60, 60, PRESSED, "SP", shape="ellipse", use="special pressed"),
    41: button(96, 44, "blue", "OK", use="left dialog button and auto button (GV.7:110, GV.14:813)"),
    42: button(96, 44, PRESSED, "OK", use="left dialog button pressed"),
    43: button(60, 60, "rust", "ATK2", shape="ellipse", use="alternate attack (GV.14:833)"),
    44: button(60, 60, PRESSED, "ATK2", shape="ellipse", use="alternate attack pressed"),
    50: button(36, 24, "sky", "UP", shape="ellipse", use="list up arrow (GV.7:184)"),
    51: button(36, 24, PRESSED, "UP", shape="ellipse", use="list up arrow pressed"),
    52: button(36, 24, "sky", "DN", shape="ellipse", use="list down arrow"),
    53: button(36, 24, PRESSED, "DN", shape="ellipse", use="list down arrow pressed"),
    54: dict(size=(20, 15), shape="rect", colour="steel", use="list scroll track, tiled 8x (GV.7:179)"),
    55: button(24, 36, "sky", "<", shape="ellipse", use="left arrow (GV.11:231)"),
    56: button(24, 36, PRESSED, "<", shape="ellipse", use="left arrow pressed"),
    57: button(24, 36, "sky", ">", shape="ellipse", use="right arrow"),
    58: button(24, 36, PRESSED, ">", shape="ellipse", use="right arrow pressed"),
    60: button(120, 40, "green", "SAVE", use="system menu row 0 (GV.7:342)"),
    61: button(120, 40, "blue", "HELP", use="system menu row 1"),
    62: button(120, 40, "maroon", "TITLE", use="system menu row 2"),
    64: dict(size=(60, 80), shape="ellipse", colour="tan", label="HERO", use="status portrait (GV.7:383)"),
    # ---- image2.bin and image12.bin (ids 128-255) ----
    116: dict(size=(16, 16), shape="rect", colour="red", label="HP", use="boss bar start (GV.9:627)"),
    117: dict(size=(16, 16), shape="rect", colour="maroon", use="boss bar end cap"),
    118: dict(size=(16, 16), shape="rect", colour="rust", use="boss bar left piece"),
    119: dict(size=(16, 16), shape="rect", colour="pink", use="boss bar middle piece"),
    120: dict(size=(16, 16), shape="rect", colour="plum", use="boss bar right piece"),
    129: dict(size=(128, 88), shape="rect", colour="brown", use="ground strip at y 232 / menu back (GV.2:313, GV.7:129)"),
    130: dict(size=(22, 22), shape="ellipse", colour="orange", label="!", use="status icon (GV.8:188)"),
    131: dict(size=(78, 22), colour="lime", use="3 frames of 26x22 (GV.8:193, GV.11:364)",
              cells=dict(cell=(26, 22), items=[dict(shape="ellipse", colour=c, label=w)
                                               for c, w in (("lime", "1"), ("green", "2"), ("forest", "3"))])),
    132: dict(size=(56, 180), colour="navy", use="menu tabs, rows of 56x30; rows 0,1,4,5 drawn (GV.7:139)",
              cells=dict(cell=(56, 30), items=[dict(shape="rect", colour=c, label=w) for c, w in (
                  ("blue", "EQUIP"), ("green", "ITEM"), ("grey", "ROW2"), ("grey", "ROW3"),
                  ("purple", "OTHER"), ("maroon", "SYS"))])),
    133: dict(size=(216, 24), shape="frame9", colour="navy", border="sky", use="outer panel nine-slice (GV:661)"),
    134: dict(size=(216, 24), shape="frame9", colour="dark", border="gold",
              use="inner panel / help window nine-slice (GV:661, DialogBox style 2)"),
    137: dict(size=(40, 14), shape="rect", colour="plum", use="progress bar pieces (GV.2:327)"),
    138: dict(size=(160, 6), shape="rect", colour="dark", use="unit bar frame (GV.11:202)"),
    139: dict(size=(158, 4), shape="rect", colour="lime", use="unit bar fill"),
    140: dict(size=(216, 24), shape="frame9", colour="navy", border="white", use="message box / banner nine-slice"),
    142: dict(size=(480, 320), shape="rect", colour="slate", label="TITLE", label_at=(40, 140),
              use="title background (GV.15:170)"),
    144: dict(size=(440, 296), shape="rect", colour="slate", label="SETTINGS", label_at=(16, 16),
              labels=[("MUSIC", (16, 100)), ("ON", (159, 100)), ("OFF", (303, 100)), ("VOLUME", (16, 208))],
              use="settings panel, centred (GV.17:491)"),
    145: dict(size=(100, 40), shape="outline", colour="yellow", border="yellow",
              use="music on/off marker over the panel at x+116 or x+264, y+85"),
    146: button(100, 44, "maroon", "BACK", use="settings cancel (right, GV.17:523)"),
    147: button(100, 44, PRESSED, "BACK", use="settings cancel pressed"),
    148: button(100, 44, "green", "OK", use="settings save (left, GV.17:514)"),
    149: button(100, 44, PRESSED, "OK", use="settings save pressed"),
    150: dict(size=(24, 24), shape="ellipse", colour="white", use="volume knob at x+74..305, y+203"),
    155: dict(size=(60, 60), shape="rect", colour="steel", use="save slot box, number drawn over it (GV.14:468)"),
    159: dict(size=(180, 32), shape="rect", colour="navy", label="BONUS", label_at=(8, 9),
              use="mini-game counter frame, digits at +140 (GV.17:121)"),
    160: dict(size=(64, 28), shape="rect", colour="purple", label="PUZZLE", use="mini-game title (GV.17:118)"),
    161: dict(size=(50, 30), shape="rect", colour="teal", label="MINI", use="mini-game result word"),
    162: dict(size=(50, 30), shape="rect", colour="maroon", label="LOST", use="mini-game result word"),
    163: dict(size=(50, 30), shape="rect", colour="green", label="WON", use="mini-game result word"),
    164: dict(size=(50, 30), shape="rect", colour="olive", label="TRY", use="mini-game result word"),
    165: dict(size=(50, 30), shape="rect", colour="brown", label="AGAIN", use="mini-game result word"),
    166: dict(size=(50, 30), shape="rect", colour="blue", label="NEXT", use="mini-game result word"),
    167: dict(size=(48, 48), shape="outline", colour="yellow", border="yellow", use="mini-game cursor (GV.17:162)"),
    168: dict(size=(52, 52), shape="outline", colour="white", border="white", use="mini-game cursor, blink"),
    169: strip((12, 18), DIGITS15, use="12x18 digits (GV.2:186; '/' = 13, ':' = 14)"),
    170: strip((12, 18), DIGITS15, colour="yellow", use="12x18 digits, style 1"),
    171: strip((18, 20), DIGITS15, colour="lime", use="18x20 digits, style 2"),
    172: strip((28, 28), DIGITS15, colour="ice", use="28x28 digits, style 3"),
    173: dict(size=(60, 22), shape="rect", colour="navy", label="LV", label_at=(4, 6), use="level badge (GV.7:252)"),
    174: dict(size=(60, 22), shape="rect", colour="gold", label="MAX", use="level badge at cap"),
    175: dict(size=(22, 48), shape="ellipse", colour="yellow", box=(2, 27, 18, 18),
              use="message advance cursor, piece (0,24,22,24) (DialogBox.java:351)"),
    176: dict(size=(240, 26), colour="tan", use="info icon strip, frames 24x26 (GV.10:507)",
              cells=dict(cell=(24, 26), items=[dict(shape="rect", colour=c, label=str(i)) for i, c in enumerate(
                  ("tan", "gold", "orange", "rust", "pink", "violet", "sky", "cyan", "lime", "olive"))])),
    178: dict(size=(260, 64), shape="rect", colour="dark", use="info panel (GV.10:465)"),
    179: dict(size=(48, 16), shape="rect", colour="gold", use="gauge pieces, player (GV.2:74)"),
    180: dict(size=(48, 16), shape="rect", colour="sky", use="gauge pieces, other"),
    181: dict(size=(84, 14), shape="rect", colour="violet", use="exp bar (GV.10:492)"),
    184: dict(size=(210, 42), shape="rect", colour="steel", use="list row (GV.7:228)"),
    185: dict(size=(210, 42), shape="rect", colour="olive", label="E", label_at=(196, 14), use="list row, equipped"),
    186: dict(size=(44, 44), shape="rect", colour="slate", use="mini-game cell (GV.17:130)"),
    187: dict(size=(360, 208), shape="rect", colour="navy", label="INTRO1", use="title animation (GV.12:273, GV.15:131)"),
    188: dict(size=(360, 208), shape="rect", colour="plum", label="INTRO2", use="title animation"),
    189: dict(size=(360, 208), shape="rect", colour="forest", label="INTRO3", use="title animation"),
    198: button(160, 48, "blue", "NEW", use="title button row 0 at 298,23 (GV.15:178)"),
    199: button(160, 48, "green", "LOAD", use="title button row 1"),
    200: button(160, 48, "purple", "SET", use="title button row 2"),
    201: button(160, 48, "rust", "MORE", use="title button row 3"),
    208: button(160, 48, PRESSED, "NEW", use="title button row 0 selected (GV.15:174)"),
    209: button(160, 48, PRESSED, "LOAD", use="title button row 1 selected"),
    210: button(160, 48, PRESSED, "SET", use="title button row 2 selected"),
    211: button(160, 48, PRESSED, "MORE", use="title button row 3 selected"),
    228: dict(size=(480, 320), shape="rect", colour="black", use="logo fade overlay (GV.16:488)"),
    # ---- image3.bin (ids 256-383): nothing drawn from it yet; written as an empty archive ----
}
IMAGE_ARCHIVES = {"image1.bin": range(0, 128), "image2.bin": range(128, 256),
                  "image12.bin": range(128, 256), "image3.bin": range(256, 384)}

# pak/<slot>.chr: every action draws the sheet's rect 1 at (0, 0), so the UI icons they stand for show.
CHR_SETS = {
    2: dict(sheet=dict(size=(20, 20), shape="rect", colour="cyan", label="2"), actions=255, part_in_every_action=True),
    3: dict(sheet=dict(size=(20, 20), shape="rect", colour="orange", label="3"), actions=255, part_in_every_action=True),
    4: dict(sheet=dict(size=(20, 20), shape="rect", colour="pink", label="4"), actions=255, part_in_every_action=True),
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
    ["Help page 1", "Move with the pad.", "Push up to climb.", "Push down to crouch.", "ATK swings the sword.",
     "SP uses a skill.", "SUB throws the item.", "MENU opens the menu.", "Touch a word to pick.",
     "Touch OK to agree.", "Touch NO to go back.", "More on next page."],
    ["Help page 2", "Beat foes for gold.", "Gold buys items.", "Items heal you.", "Equip a new sword.",
     "Equip new armor.", "Level up for power.", "HP is your life.", "MP is for skills.", "Talk to people.",
     "Find the keys.", "More on next page."],
    ["Help page 3", "Save in the menu.", "There are 3 slots.", "LOAD picks a slot.", "SET changes sound.",
     "Music can be off.", "Slide the volume.", "Play the puzzle.", "Turn all tiles off.", "Fewer moves win.",
     "Have fun!", "End of help."],
]


def qlist(items):
    return "".join(s + "%Q" for s in items)


MESSAGES = {i: "Message %d." % i for i in range(256)}       # every id 0..255 resolves
MESSAGES.update({
    0: "Hello.", 1: "Welcome.", 2: "Ready.",
    3: qlist(["Hero", "Knight", "Mage", "Archer", "Thief", "Monk", "Guard", "King"]),      # sized by count
    4: "Saved.",
    5: "%Q".join(line for page in HELP_PAGES for line in page),
    6: qlist("Stage %d" % (i + 1) for i in range(60)),      # 60: area names (stage banner)
    7: qlist(ITEM_NAMES),                                    # 60: item names
    8: "Game over.", 9: "Stage clear!", 10: "Level up!",
    21: qlist("Hint %d" % (i + 1) for i in range(10)),      # 10
})
for _n, _topic in enumerate(NOTE_TOPICS):                   # 11..20: 11 entries each
    MESSAGES[11 + _n] = qlist("%s note %d" % (_topic, i) for i in range(11))
LIST_SIZES = {6: 60, 7: 60, 21: 10, **{i: 11 for i in range(11, 21)}}   # checked before writing

# ---- misc.dat: 17 header shorts in order; None = the never-read slot at byte 6.
# Tagged tables: fmt = struct format of the data after the tag; rows = count; default row; rows by index.
MISC = [
    dict(name="stage/unit", tag=1, fmt="<5b2h3b", rows=64, default=[0] * 10, set={}),   # @0; row 0 all zero
    dict(name="hitBoxes", tag=5, fmt="<10h", rows=64, default=[0] * 10),                 # @2
    dict(name="type table", tag=10, fmt="<28h", rows=64,                                  # @4: hp 100, step 1
         default=[100, 0, 0, 0, 0, 0, 0, 1] + [0] * 20),
    None,                                                                                 # @6 unused
    dict(name="settingBytes", block="<28b", values=[10 if i == 23 else 0 for i in range(28)]),  # @8
    dict(name="itemData", tag=40, fmt="<6h", rows=64, default=[0] * 6),                  # @10
    dict(name="skillData", tag=50, fmt="<5h", rows=64, default=[0] * 5),                 # @12
    dict(name="limitValues", block="<5h", values=[0] * 5),                                # @14
    dict(name="paramTable", tag=70, fmt="<10h", rows=64, default=[0] * 10),              # @16
    dict(name="paletteColors", tag=75, fmt="<3h", rows=64, default=[0] * 3),             # @18
    dict(name="offsetPairs", tag=76, fmt="<2b", rows=64, default=[0] * 2),               # @20
    dict(name="objectData", tag=80, fmt="<9b", rows=64, default=[0] * 9),                # @22
    dict(name="eventData (hp drops)", tag=90, fmt="<6b", rows=64, default=[0] * 6),      # @24
    dict(name="triggerData (mp drops)", tag=90, fmt="<6b", rows=64, default=[0] * 6),    # @26
    dict(name="growthTable", block="<36h", values=[0] * 36),                              # @28
    dict(name="effectData", tag=110, fmt="<4h", rows=64, default=[0] * 4),               # @30
    dict(name="baseValues", block="<10h", values=[0] * 10),                               # @32
]

SHOPS = [[] for _ in range(10)]            # shop n: list of (item, param) pairs, at most 19
COLOR_SETS = [None] * 20                   # None = set stays null; else list of ((r,g,b), (r,g,b))
MINI = dict(rows=[], puzzles=[])           # mini.dat: rows of 4 s8; puzzles: lists of 5-byte rows
AI_SCRIPTS = [[] for _ in range(71)]       # ai.dat: lists of s16 ops (at most 199), 0x7FFF appended
SITEM_LV = bytes(256)                      # all level ids -> marker 0 -> no change

# act.bin: N animations x 128 sequences; every script not listed is DEFAULT_SCRIPT ("finished").
ACT = dict(anims=256, sequences=128, default=[("end",)], scripts={})   # scripts: {(anim, seq): [ops]}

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
        per_row = g["per_row"] or len(g["chars"])
        s = max(1, min((cw - 1) // 3, (ch - 1) // 5))
        edge = GLYPH_EDGE if cw >= 3 * s + 2 and ch >= 5 * s + 2 else None
        for i, c in enumerate(g["chars"]):
            bx, by = g["x0"] + (i % per_row) * cw, (i // per_row) * ch
            cv.text(c, bx + (cw - 3 * s) // 2, by + (ch - 5 * s) // 2, spec["colour"], s, edge,
                    clip=(bx, by, cw, ch))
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
OPS = {  # op name -> (opcode, operand packer)
    "frame": (3, lambda img, x=0, y=0: struct.pack("<hBB", img, x, y)),    # 6 bytes
    "delay": (5, lambda n: struct.pack("<b", n)),                            # 3 bytes
    "chr": (11, lambda slot, x=0, y=0: struct.pack("<bBB", slot, x, y)),    # 5 bytes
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
    n, nseq = act["anims"], act["sequences"]
    scripts, index = [], {}

    def script_at(ops):
        blob = script(ops)
        if blob not in index:
            index[blob] = len(scripts)
            scripts.append(blob)
        return index[blob]

    default = script_at(act["default"])
    custom = sorted({a for a, _ in act["scripts"]})
    tables = [[default] * nseq]                       # table 0 is shared by every plain animation
    l1 = [0] * n
    for a in custom:
        l1[a] = len(tables) * 2 * nseq
        row = [default] * nseq
        for (aa, s), ops in act["scripts"].items():
            if aa == a:
                row[s] = script_at(ops)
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
    write("sitem_lv.dat", SITEM_LV)
    write("act.bin", act_bin(ACT))

    pngs = {i: draw_image(spec) for i, spec in IMAGES.items()}
    for name, ids in IMAGE_ARCHIVES.items():
        write(name, archive({i & 127: pngs[i] for i in ids if i in pngs}))

    for slot, cs in CHR_SETS.items():
        w, h = cs["sheet"]["size"]
        parts = [(1, 0, 0)] if cs["part_in_every_action"] else []
        write("pak/%d.chr" % slot, chr_file([(0, 0, 0, 0), (0, 0, w, h)], [parts] * cs["actions"],
                                            draw_image(cs["sheet"])))


if __name__ == "__main__":
    main()
