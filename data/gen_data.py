#!/usr/bin/env python3
"""Writes the data files the game reads into src/main/resources (run: python3 data/gen_data.py).

/math.raw, the five language files (from data/strings.tsv), /menu.raw, /levels.desc, and blank
placeholder art: images (PNG), models (.mbac), textures (.bmp) and music (.mid). Layouts follow the
loaders: GameMain.loadMathTables and setLanguage, MenuController.loadMenuData, Level.loadLevels.
All numbers are big-endian (DataInputStream).
"""
import math
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- math.raw
def math_raw():
    # arcCos: arccos of (i-1024)/1024, 4096 = one turn; sin/cos: first-quadrant sine * 4096;
    # sqrt: 16 * sqrt(i), so sqrt(v) is the integer square root of v.
    acos = [round(math.acos((i - 1024) / 1024) * 2048 / math.pi) for i in range(2049)]
    sine = [round(4096 * math.sin(k * math.pi / 2048)) for k in range(1025)]
    root = [min(255, round(16 * math.sqrt(i))) for i in range(256)]
    return (struct.pack(">h%dh" % len(acos), len(acos), *acos)
            + struct.pack(">h%dh" % len(sine), len(sine), *sine)
            + struct.pack(">h", len(root)) + bytes(root))


# ---------------------------------------------------------------- strings
LANGUAGES = ["/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw"]
# TextRenderer.charTable (glyphs) plus its control characters U+0082, U+200B, U+00A0, U+00AD.
FONT = set(" !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
           "¡£©ª«º»¿ÀÁÂÄÇÈÉÊËÌÍÎÏÑÒÓÔÖÙÚÛÜßàáâäçèéêëìíîïñòóôöùúûü“„€*"
           "\u0082\u200b\u00a0\u00ad\\")
COURSES = 30
NAME_ID, TITLE_ID = 304, 334          # course k: name 304+k, description 334+k
STRING_COUNT = TITLE_ID + COURSES


def load_strings():
    table = [["-"] * 5 for _ in range(STRING_COUNT)]
    env = {}
    with open(os.path.join(ROOT, "strings.tsv"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            key, *texts = line.split("\t")
            if len(texts) == 1:
                texts = texts * 5
            assert len(texts) == 5, key
            texts = [t.replace("~", "\u00a0") for t in texts]
            if key.startswith("env"):
                env[int(key[3:])] = texts
            else:
                table[int(key)] = texts
    for k in range(COURSES):
        table[TITLE_ID + k] = [n + "\\n\\n" + e
                               for n, e in zip(table[NAME_ID + k], env[section_of(k)])]
    for i, row in enumerate(table):
        markers = sorted(set(m for m in range(10) if "%%%d" % m in row[0]))
        for text in row:
            bad = set(text) - FONT
            assert not bad, (i, text, bad)
            assert text and not text.endswith("\\"), (i, text)
            assert sorted(set(m for m in range(10) if "%%%d" % m in text)) == markers, (i, text)
            assert all(1 <= m <= 4 for m in markers), (i, text)
    return table


def language_raw(table, lang):
    data = struct.pack(">i", len(table))
    for row in table:
        utf = row[lang].encode("utf-8")  # modified UTF-8 equals UTF-8 here: no NUL, no astral chars
        data += struct.pack(">H", len(utf)) + utf
    return data


# ---------------------------------------------------------------- levels.desc
# Courses by section (menu items 47-53, 58-64, 69-75, 80-88); the first of each starts open.
SECTIONS = [range(0, 7), range(7, 14), range(14, 21), range(21, 30)]
DEMO = 30                              # Level.tierFor(4): the demo race behind the menus


def section_of(course):
    return [i for i, s in enumerate(SECTIONS) if course in s][0]


def actions():
    """The action table and each course's slots: kind 1 opens a course, kind 0 unlocks a car."""
    table, slots = [], {k: [] for k in range(COURSES)}

    def add(course, kind, target):
        slots[course].append(len(table))
        table.append((kind, target))
    for s in SECTIONS:                 # each regular course opens the next one (5 per section)
        for k in list(s)[:4]:
            add(k, 1, k + 1)
    add(25, 1, 29)                     # the last regular course opens the final one
    for course, car in [(4, 0), (11, 1), (18, 2), (25, 3), (6, 5), (28, 6)]:
        add(course, 0, car)            # car 4 (the buggy) is unlocked from the start
    return table, slots


def level(weather, object_seed, type_id, name, title, slots, status, final_flag,
          race=(0, 0, 0), thresholds=(0, 0, 0), time_limit=0):
    slots = (slots + [-1] * 4)[:4]
    return struct.pack(">bbibbbibbbbbhhiiibbbbbbbhbbbbbb",
                       -1, 64, 2603,           # generated terrain: 64x64 grid, 64 hills, seed
                       weather, -1, -1, object_seed,  # surface and objects generated too
                       -1, type_id, *race,     # no track file: the race mode builds it
                       name, title, *thresholds, *slots, status,
                       0, 0, time_limit, 0, 0, 0, 0, 0, final_flag)


# RaceRules reads laps, opponents (0-3) and nodeCount (nodes of the generated track) and the time
# limit in seconds (0: none). Types by place in the section: 0 race against three cars (medal by
# place), 7 time trial alone with a time limit (thresholds: gold, silver, bronze times in ms, about
# 1.05 s a node and lap for gold), 8 checkpoint hunt (thresholds: nitro markers taken, one between
# every fourth node; a car holds 4 charges and starts with 1, so more than 3 takes nitro used).
def race_of(course):
    n, sec = course - SECTIONS[section_of(course)][0], section_of(course)
    nodes = 20 + 4 * sec
    if n % 3 == 1:
        gold = 2100 * nodes
        return 7, (2, 0, nodes), (gold, gold * 23 // 20, gold * 27 // 20), gold * 2 // 1000
    if n % 3 == 2:
        return 8, (2, 3, nodes), (nodes // 4, (nodes // 4 + 4) // 2, 3), 0
    return 0, (2, 3, nodes), (0, 0, 0), 0


def levels_desc():
    table, slots = actions()
    data = bytes(4)                    # four empty name tables: no heightmap/map/object/track files
    data += struct.pack(">i", COURSES + 1)
    for k in range(COURSES):
        sec = section_of(k)
        type_id, race, thresholds, limit = race_of(k)
        data += level(sec, 100 + k, type_id, NAME_ID + k, TITLE_ID + k, slots[k],
                      1 if k == SECTIONS[sec][0] else 0, sec, race, thresholds, limit)
    data += level(0, 130, 4, 2, 2, [], 0, -1, (1, 3, 16))
    data += struct.pack(">i", len(table))
    for kind, target in table:
        data += struct.pack(">bb", kind, target)
    return data


# ---------------------------------------------------------------- menu.raw
# Screen id: (title string, list mode (2 = text page), remember (1 = the screens opened from here
# store it, so their back action 3 returns here), RSK back action (0 none, 1 go to the back screen,
# 3 return to the stored screen), back screen, item ids top to bottom). Soft-key labels are -1 so
# the OK/back icons are drawn.
SCREENS = {
    0: (276, 2, 0, 1, 9, [0]),                          # about
    1: (52, 2, 0, 0, 0, [1]),                           # result hint / unlock text
    8: (283, 0, 0, 3, 0, [27, 28, 30, 29, 31, 26]),     # language
    9: (261, 0, 1, 0, 0, [45, 40, 39, 42, 41, 43, 9]),  # main menu
    10: (284, 0, 0, 1, 16, [12, 13]),                   # reset progress? no / yes
    11: (263, 2, 1, 3, 0, [133]),                       # course info
    12: (268, 0, 1, 3, 0, list(range(47, 57))),         # sections
    13: (269, 0, 1, 3, 0, list(range(58, 68))),
    14: (270, 0, 1, 3, 0, list(range(69, 79))),
    15: (271, 0, 1, 3, 0, list(range(80, 90))),
    16: (274, 0, 1, 3, 0, [99, 94, 96, 100, 97, 98]),   # options
    17: (262, 0, 1, 3, 0, [106, 105, 102, 101, 7]),     # pause
    18: (273, 0, 1, 1, 9, [108, 109, 110, 111]),        # career: section choice
    19: (52, 0, 0, 0, 0, [114, 115, 116, 117, 113, 112]),  # results
    20: (265, 2, 0, 0, 0, [128]),                       # notice: progress not saved
    21: (275, 0, 0, 1, 9, [11]),                        # more games
    22: (264, 0, 0, 3, 0, [160, 161, 162, 163, 164, 165, 166, 167]),  # vehicle choice
    23: (266, 0, 1, 1, 9, [138, 140, 139, 141, 142]),   # operator hubs: SPR, NXT, IPC, CNG
    24: (266, 0, 1, 1, 9, [90, 92, 91, 93]),
    25: (266, 0, 1, 1, 9, [24, 25, 38]),
    26: (266, 0, 1, 1, 9, [2, 4, 3, 5]),
    27: (267, 0, 1, 0, 0, [169, 129, 168]),             # community start
    28: (295, 0, 0, 3, 0, [32, 33, 34, 35, 36, 37]),    # rankings
    29: (297, 0, 1, 3, 0, list(range(118, 128))),       # buy credits
    30: (298, 0, 0, 3, 0, [131, 132]),                  # name and number entry
    31: (2, 2, 0, 0, 0, [14]),                          # dialog (filled by MenuController.openDialog)
    32: (293, 0, 0, 0, 0, [23, 22]),                    # submit score?
    34: (3, 0, 0, 0, 0, [137, 136]),                    # sound on? (title set by code)
}

# Item id: (label string, action (0 none, 1 go to screen, 2 text field, 3 back), argument).
# Labels 3-13 are filled in by the code; label 2 hides a row.
ITEMS = {
    0: (65, 0, 0), 1: (10, 0, 0), 14: (3, 0, 0), 128: (303, 1, 9), 133: (3, 1, 22),
    2: (295, 0, 0), 4: (296, 0, 0), 3: (297, 1, 29), 5: (298, 1, 30),
    24: (295, 0, 0), 25: (297, 1, 29), 38: (298, 1, 30),
    90: (295, 0, 0), 92: (296, 0, 0), 91: (297, 1, 29), 93: (298, 1, 30),
    138: (295, 0, 0), 140: (296, 0, 0), 139: (297, 1, 29), 141: (298, 1, 30), 142: (302, 0, 0),
    7: (290, 0, 0), 9: (277, 0, 0), 11: (294, 0, 0),
    12: (286, 1, 16), 13: (285, 1, 16),
    22: (292, 1, 12), 23: (293, 0, 0),
    26: (23, 3, 0), 27: (278, 0, 0), 28: (279, 0, 0), 29: (281, 0, 0), 30: (280, 0, 0),
    31: (282, 0, 0),
    37: (173, 3, 0), 39: (2, 1, 23),
    40: (273, 1, 18), 41: (274, 1, 16), 42: (275, 1, 21), 43: (276, 1, 0), 45: (272, 0, 0),
    94: (6, 0, 0), 96: (5, 0, 0), 99: (3, 0, 0), 100: (4, 0, 0), 97: (283, 1, 8),
    98: (284, 1, 10),
    101: (289, 0, 0), 102: (274, 1, 16), 105: (288, 0, 0), 106: (287, 0, 0),
    108: (268, 1, 12), 109: (269, 1, 13), 110: (270, 1, 14), 111: (271, 1, 15),
    112: (291, 1, 9), 129: (300, 1, 30), 131: (298, 2, 0), 132: (299, 2, 0),
    136: (25, 0, 0), 137: (24, 0, 0), 167: (23, 3, 0), 168: (301, 0, 0), 169: (3, 0, 0),
}
ITEMS.update({118 + j: (3 + j, 0, 0) for j in range(10)})
ITEMS.update({160 + c: (14 + c, 0, 0) for c in range(7)})
# Rows the cursor never stops on: id -> (label, enabled). Rankings 32-36, results 113-117.
SHOWN = {32: (2, 1), 33: (2, 1), 34: (2, 1), 35: (2, 1), 36: (2, 1), 113: (2, 0),
         114: (3, 0), 115: (4, 0), 116: (5, 0), 117: (6, 0)}
COURSE_ITEMS = {}                      # item id -> course (level) index
for sec, first in enumerate([47, 58, 69, 80]):
    for n, course in enumerate(SECTIONS[sec]):
        COURSE_ITEMS[first + n] = course


def item_record(i):
    # [2] id, [3..4] label, [5] focusable, [6] enabled, [7] hidden, [8] level/text handle,
    # [9] action, [10] argument
    focus, enabled, hidden, ref = 1, 1, 0, -1
    if i in COURSE_ITEMS:
        course = COURSE_ITEMS[i]
        label, action, arg, ref = NAME_ID + course, 1, 11, course
        enabled = 1 if course in [s[0] for s in SECTIONS] else 0
    elif i in ITEMS:
        label, action, arg = ITEMS[i]
        enabled = 0 if i in range(161, 167) else 1   # car slots: only the first car is open
    elif i in SHOWN:
        (label, enabled), action, arg, focus = SHOWN[i], 0, 0, 0
    else:                              # unused row, or a spare course row
        label, action, arg, focus, enabled, hidden = 2, 0, 0, 0, 0, 1
        if any(s <= i <= e for s, e in [(54, 56), (65, 67), (76, 78), (89, 89)]):
            ref, action, arg = DEMO, 1, 11   # refreshItemGroup reads a level for every row
    body = struct.pack(">BhbbbbbB", i & 0xFF, label, focus, enabled, hidden, ref, action, arg)
    return bytes([len(body)]) + body


def menu_raw():
    data = bytes([len(SCREENS)])
    for sid, (title, mode, remember, back, back_to, items) in sorted(SCREENS.items()):
        body = struct.pack(">bbbbbBh", mode, remember, -1, -1, back, back_to, title) + bytes(items)
        data += bytes([len(body) + 1, sid]) + body
    for i in range(170):
        data += item_record(i)
    return data


# ---------------------------------------------------------------- placeholder art
IMAGES = {  # path: (width, height); all fully transparent
    "/gui/arrow_up.png": (9, 5), "/gui/arrow_down.png": (9, 5),
    "/win/medal_gold.png": (14, 14), "/win/medal_silver.png": (14, 14),
    "/win/medal_bronze.png": (14, 14),
    "/gui/icon_ok.png": (14, 14), "/gui/icon_cancel.png": (14, 14), "/gui/icon_back.png": (14, 14),
    "/ai/hoshi_01.png": (14, 14), "/ai/hoshi_02.png": (14, 14), "/ai/hoshi_03.png": (14, 14),
    "/ai/hoshi_04.png": (14, 14),
    "/ai/num_01.png": (8, 8), "/ai/num_02.png": (8, 8), "/ai/num_03.png": (8, 8),
    "/ai/num_04.png": (8, 8),
    "/hud/hud2.png": (240, 36),        # HudRenderer.layouts[2]: at least 191 (and 165+4*(7+1)) wide
    "/hud/auto_acc.png": (16, 8),
    "/gui/font_0.png": (176, 99), "/gui/font_2.png": (176, 99),  # 16 x 9 glyph cells of 11x11
    "/gui/font_1.png": (176, 99),
    "/iplay.png": (128, 64), "/xendex.png": (128, 64), "/splash.png": (128, 64),
    "/mudland_bg.png": (240, 64), "/desert_bg.png": (240, 64), "/winter_bg.png": (240, 64),
    "/lava_bg.png": (240, 64),
    "/gui/icon_pause.png": (12, 12), "/gui/icon_quest.png": (12, 12),
    "/hud/3.png": (32, 32), "/hud/2.png": (32, 32), "/hud/1.png": (32, 32),
    "/hud/nitro_glow.png": (24, 8),
}
IMAGES.update({"/hud/num_%d.png" % d: (7, 9) for d in range(10)})  # all digits the same width
MODELS = ["objWheelLeft", "objWheelRight", "objTree", "objTrunk", "objRock", "objTreeSnow",
          "objCactus", "objRockSnow", "objTrunkSnow", "TEMP_objArrow", "objGate", "bodyBaja",
          "bodyMuscle", "bodyGenerico", "bodyJeep", "bodySuv", "bodyMonsterjack", "bodyPickup"]
TEXTURES = ["master2", "terrain"]     # 256x256, 8-bit indexed
MUSIC = ["/menu.mid", "/start.mid", "/finish.mid", "/cp.mid"]


def png(w, h):
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b"".join(b"\0" + bytes(4 * w) for _ in range(h))       # RGBA, alpha 0
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def bmp(w, h):
    palette = b"\x80\x80\x80\0\0\0\0\0"                          # two grey/black entries
    offset = 14 + 40 + len(palette)
    return (b"BM" + struct.pack("<IHHI", offset + w * h, 0, 0, offset)
            + struct.pack("<IiiHHIIiiII", 40, w, h, 1, 8, 0, w * h, 2835, 2835, 2, 2)
            + palette + bytes(w * h))


def silent_midi():
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\0"   # tempo, then end after 1 beat
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    write("/math.raw", math_raw())
    table = load_strings()
    for lang, path in enumerate(LANGUAGES):
        write(path, language_raw(table, lang))
    write("/menu.raw", menu_raw())
    write("/levels.desc", levels_desc())
    for path, (w, h) in IMAGES.items():
        write(path, png(w, h))
    for name in MODELS:
        write("/3d/%s.mbac" % name, b"MB")  # the Micro3D stand-in only reads the bytes
    for name in TEXTURES:
        write("/3d/%s.bmp" % name, bmp(256, 256))
    for path in MUSIC:
        write(path, silent_midi())


if __name__ == "__main__":
    main()
