#!/usr/bin/env python3
"""Writes every resource the game reads into ../resources (src/main/resources):

    /i  /l  /b0 /b1 /b2  /p  /g0 .. /g5  /i.png

Run from anywhere:  python3 src/main/resources-gen/make_data.py

All numbers are big-endian, as java.io.DataInputStream reads them. Every table has one
place below, in the order the file holds it; the byte layout is the one the code reads
(see the methods named in each section).

The content is the plainest that works: plain English strings, blank filled frames for the
art (one colour per kind of picture, with a black border), and 5 worlds x 10 levels that all
share one small restaurant.
"""

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")


def u8(v):  return struct.pack(">B", v & 0xFF)
def s16(v): return struct.pack(">h", v - 0x10000 if v > 0x7FFF else v)   # 0x8001 -> bit 15 set
def u16(v): return struct.pack(">H", v)
def s32(v): return struct.pack(">i", v)
def shorts(vals): return b"".join(s16(v) for v in vals)
def ints(vals):   return b"".join(s32(v) for v in vals)


def java_utf(s):
    """DataOutputStream.writeUTF: u16 length + modified UTF-8 (plain ASCII here)."""
    b = s.encode("utf-8")
    assert "\0" not in s
    return u16(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-6s %6d bytes" % (name, len(data)))


# =====================================================================================
# /l : the strings (GameEngine.loadStrings). 149 slots, String[149] in MainCanvas.
# Every string the code shows lives in group 0, which is loaded at start-up and never
# freed; groups 1, 2, 3 (title, menus, in-game) hold one spare string each, so that the
# loads and frees of those groups still find a real group. Index 148 is outside every group:
# shortTable[38] = 148 keeps a read of a fifth group (shortTable[38..39]) inside the array.
# Markup the text engine knows (GameCore.wrapText): "\n" new line; \x14 \x15 \x16 align
# left/right/centre; \x19N: an inline value box (only 300-302 and 307 have a size).
# =====================================================================================
NSTR = 149
STR = [""] * NSTR
S = {
    0: "Yes",            # soft-key labels while the Yes/No dialog is up (GameUtils.currentStatus/getMenuState)
    1: "No",
    2: "%1?",            # confirmation text, %1 = the item's label (GameUtils.tryStartLevel)
    3: "Select",         # left soft-key label in menus
    4: "Back",           # right soft-key label in sub-menus, help back button
    5: "OK",
    6: "Exit",           # right soft-key label at the main menu
    7: "Resume",         # right soft-key label at the pause menu
    8: "On",             # toggle rows
    9: "Off",
    10: "Play",
    11: "Options",
    12: "Help",
    13: "About",
    14: "Quit level",
    15: "Sound",
    16: "Tips",
    17: "Loading",       # loading box (MainCanvas.paint)
    18: "New game",
    19: "More games",
    20: "Progress",
    21: "Continue",
    22: "Start",
    24: "Continue",      # left soft key on the results (GameLogic2.drawCenteredItem)
    25: "World 1", 26: "World 2", 27: "World 3", 28: "World 4", 29: "World 5",
    31: "Take order",    # in-game choice popup (GameLogic2.updatePanel)
    32: "Serve",
    35: "Seat the customers who come in: move the cursor onto them with the arrows and press the left soft key.",
    36: "When they are seated, take their order at the table.",
    37: "Fetch what they ordered from the machine and bring it to their table.",
    38: "Happy customers pay more. Keep them from waiting too long.",
    39: "The hearts over a customer show how patient he still is.",
    40: "Reach the goal score before the day ends to open the next level.",
    41: "Reach the expert score to earn a medal.",
    42: "Press the right soft key to pause the game.",
    43: "Good luck!",
    44: "Help",          # help title (GameCore.buildHelpScreen)
    45: "%1",            # help page template for pages 1..8
    48: "Start",         # left soft key on the map while the level picker is focused (same place)
    50: "OK",            # dialog left button, one choice (GameLogic2.updatePanel)
    53: "Yes",           # dialog left button, two choices
    54: "No",            # dialog right button
    57: "$%1",           # money format
    58: ",",             # thousands separator
    59: "Walked out",    # floating labels (GameScreen.addFloatingText text ids)
    61: "Tip",
    62: "Special",
    66: "Good",
    67: "Perfect",
    69: "Streak",
    70: "Day %1",        # banner, %1 = level number (GameCore, around :1610)
    71: "Time is almost up!",
    72: "Restaurant\nA time-management game.\n\nSeat the customers, take their orders and serve them before they lose patience.\n\nReach the goal score of a day to open the next one, and the expert score to earn a medal.\n\nFive restaurants of ten days each.",  # about page (menu 3), longer than its box
    73: "End this level?",                              # menu 5 text (not reached by any item)
    76: "Version 1.0",   # appended to the about page (GameLogic3.loadMenu)
    89: "Easy", 90: "Normal", 91: "Hard",               # difficulty picker, item 18 label base
    105: "Level 10",     # width template of the map rows (GameUtils.showScreen screen 9)
    # results text (GameUtils.showScreen screen 10): %1..%4 come before a value, %5..%7
    # between the rows; \x19300: .. \x19302: are value boxes (GameLogic.getLevelParams sizes them).
    117: "Money:%1\x19300:%5Goal:%2\x19301:%6Expert:%3\x19302:",   # GameLogic3.drawTextBox draws 300..302 (none for 307)
    118: "Well done!",           # results title, goal reached
    119: "Not enough",           # results title, goal missed
    120: "Level %1 passed",      # results subtitle, %1 = level number
    121: "Level %1 not passed",
    125: "Goal reached!",        # popups (GameLogic3.addScore)
    126: "Expert score!",
    145: "title",                # spare string of group 1 (title)
    146: "menu",                 # spare string of group 2 (menus)
    147: "game",                 # spare string of group 3 (in-game)
}
for k in range(10):
    S[93 + k] = "Level %d" % (k + 1)                    # level picker, item 19 label base
for k, v in S.items():
    STR[k] = v

# shortTable[34..38]: first string of groups 0..3, and the end of group 3
STRING_GROUPS = [0, 145, 146, 147, 148]


def make_l():
    data = b""
    group_offsets = []
    for g in range(4):
        group_offsets.append(len(data))             # intTable[g]
        for i in range(STRING_GROUPS[g], STRING_GROUPS[g + 1]):
            data += java_utf(STR[i])
    return data, group_offsets


# =====================================================================================
# Art: one palette (/p), frames (/g0../g5), the image-id -> slot table (shortTable[46..628]).
# =====================================================================================
# /p (GameUtils.loadImageGroup): u8 count, then per palette u8 m and m-1 RGB565 shorts
# (entry 0 is left out: index 0 is transparent). Pixels must stay below m.
def rgb565(r, g, b):
    return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)

PALETTE = [None,                      # 0 transparent
           rgb565(255, 255, 255),     # 1 white
           rgb565(0, 0, 0),           # 2 black (borders)
           rgb565(220, 40, 40),       # 3 red
           rgb565(40, 180, 60),       # 4 green
           rgb565(50, 90, 220),       # 5 blue
           rgb565(240, 210, 40),      # 6 yellow
           rgb565(150, 150, 150),     # 7 grey
           rgb565(150, 90, 40),       # 8 brown
           rgb565(250, 140, 30),      # 9 orange
           rgb565(200, 80, 200)]      # 10 violet
WHITE, BLACK, RED, GREEN, BLUE, YELLOW, GREY, BROWN, ORANGE, VIOLET = range(1, 11)


def make_p():
    m = len(PALETTE)
    return u8(1) + u8(m) + b"".join(u16(c) for c in PALETTE[1:])   # read with readShort


# Images the code draws, by id: (width, height, colour, transform codes of the copies).
# A copy with code c is what a draw with orientation c gets (GameUtils.findOrientedImage):
# 2 = rotate 180, 4 = mirror x, 3 = a 90-degree turn. Ids not listed share DEFAULT.
DEFAULT = (8, 8, GREY, [1, 2, 3, 4, 5, 6, 7])   # copies for every orientation: any draw is safe
IMAGES = {
    1:   (9, 13, WHITE, [4]),     # picker arrow; the right arrow is drawn mirrored (GameLogic3.drawControl)
    2:   (9, 13, YELLOW, [4]),    # picker arrow, focused
    3:   (8, 8, YELLOW, []),      # map header icons (GameEngine, around :852/:860)
    5:   (8, 8, YELLOW, []),
    7:   (8, 5, WHITE, [2]),      # scroll arrow, down = rotated (GameScreen, GameLogic3.drawControl)
    9:   (5, 9, WHITE, []),       # slider knob
    10:  (9, 9, GREEN, []),       # toggle on (GameLogic3.drawListItem)
    11:  (9, 9, RED, []),         # toggle off
    12:  (8, 8, BLUE, [4]),       # icons drawn mirrored too (GameLogic.drawIcon)
    13:  (8, 8, BLUE, [4]),
    14:  (5, 9, GREEN, []),       # goal mark (GameLogic3.drawHud, drawTextBox)
    15:  (5, 9, WHITE, []),       # score mark
    16:  (5, 9, YELLOW, []),      # expert mark
    18:  (9, 9, YELLOW, []),      # cursor (GameScreen.drawBackground)
    45:  (7, 9, WHITE, []),       # level plate under the digit of a machine (GameEngine.drawObjects)
    61:  (5, 5, YELLOW, []),      # menu row marker
    62:  (15, 15, BLUE, []),      # menu button, bottom-right corner
    63:  (9, 9, WHITE, []),       # HUD clock (GameLogic3.drawHud)
    64:  (3, 7, GREEN, []),       # HUD score bar piece
    65:  (3, 7, GREEN, []),       # HUD score bar end
    66:  (7, 7, YELLOW, []),
    67:  (7, 7, YELLOW, []),
    69:  (7, 7, ORANGE, []),
    72:  (9, 9, VIOLET, []),      # bonus spot
    74:  (5, 9, WHITE, [4]),      # side arrows (GameLogic, around :1839-1855)
    75:  (5, 9, WHITE, [4]),
    77:  (7, 7, RED, []),         # mood: leaving
    78:  (7, 7, GREEN, []),       # mood: happy
    79:  (7, 7, RED, []),         # order bubble moods 0..3 (GameScreen.drawUnit)
    80:  (7, 7, ORANGE, []),
    81:  (7, 7, YELLOW, []),
    82:  (7, 7, GREEN, []),
    84:  (5, 5, WHITE, []),
    85:  (9, 9, VIOLET, []),      # waiting spot
    86:  (5, 5, WHITE, []),       # order pointer
    87:  (7, 5, WHITE, [3]),      # panel arrows, one drawn turned (GameLogic, around :1897-1907)
    88:  (7, 5, WHITE, [3]),
    # unit frames named by the unit animation table (b0@750) and laid out by b0@0
    100: (12, 18, BLUE, [4]),     # player body (drawn mirrored when walking left)
    101: (10, 9, WHITE, [4]),     # player head
    102: (12, 18, ORANGE, [4]),   # customer body
    103: (10, 9, WHITE, [4]),     # customer head
    104: (12, 18, GREEN, [4]),    # other units body
    105: (10, 9, WHITE, [4]),     # other units head
    # machines and furniture named by the item table (b0@2266)
    110: (15, 15, BROWN, []),     # coffee machine
    111: (24, 9, BROWN, []),      # counter
    112: (9, 9, ORANGE, []),      # coffee cup (the dish)
    155: (9, 9, VIOLET, []), 156: (9, 9, VIOLET, []), 157: (9, 9, VIOLET, []),
    158: (9, 9, VIOLET, []), 159: (9, 9, VIOLET, []),          # special charges
    181: (15, 10, GREY, []), 182: (15, 10, GREY, []), 183: (15, 10, GREY, []),  # counter overlay
    190: (7, 7, ORANGE, []), 193: (7, 7, ORANGE, []),           # stock icons
    194: (6, 6, RED, []),
    207: (9, 9, RED, []), 209: (9, 9, YELLOW, []),
    440: (6, 6, RED, []), 441: (6, 6, RED, []), 442: (6, 6, RED, []),
    444: (6, 6, RED, []), 445: (6, 6, YELLOW, []),              # gauges
    475: (9, 9, GREEN, []), 476: (9, 9, RED, []),
}
for d in range(10):
    IMAGES[46 + d] = (5, 7, BLACK, [])     # digits 0..9 drawn over plate 45

N_IDS = 583          # shortTable[46..628]
N_SLOTS = 297        # MainCanvas.images / imageTransforms


def frame(w, h, colour, codes):
    """One frame of /g<n> (GameLogic2.loadFrame): u16 w, u16 h, u8 palette, w*h pixel bytes,
    s8 count of copies, s8 code per copy. A filled rectangle with a black border."""
    assert (w + 1) * h + 3 * len(PALETTE) <= 1884, "frame too big for the 2004-byte PNG buffer"
    px = bytearray()
    for y in range(h):
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            px.append(BLACK if (edge and w > 2 and h > 2) else colour)
    return u16(w) + u16(h) + u8(0) + bytes(px) + u8(len(codes)) + b"".join(u8(c) for c in codes)


def make_art():
    """Group 0 holds every picture (loaded at start-up, never freed); groups 1..5 hold one
    1x1 spare frame each so that their loads and frees find a real group."""
    g0 = b""
    slot = 0
    slot_of = {}
    for key in ["default"] + sorted(IMAGES):
        w, h, c, codes = DEFAULT if key == "default" else IMAGES[key]
        slot_of[key] = slot
        g0 += frame(w, h, c, codes)
        slot += 1 + len(codes)
    groups = [g0]
    starts = [0]
    for g in range(1, 6):
        starts.append(slot)
        groups.append(frame(1, 1, GREY, []))
        slot += 1
    starts.append(slot)                             # end of group 5
    assert slot <= N_SLOTS
    id_to_slot = [slot_of.get(i, slot_of["default"]) for i in range(N_IDS)]
    return groups, starts, id_to_slot


# =====================================================================================
# /i : 104 bytes + 829 shorts + 334 ints (MainCanvas.run).
# =====================================================================================
# Key codes are MIDP key codes + 50 (MainCanvas.keyPressed).
UP, DOWN, LEFT, RIGHT, FIRE = -1 + 50, -2 + 50, -3 + 50, -4 + 50, -5 + 50
SOFT_L, SOFT_R = -6 + 50, -7 + 50
def digit(n): return 48 + n + 50

KEYS = [0] * 34
KEYS[0:3] = [UP, digit(2), UP]            # 196608 up
KEYS[3:6] = [DOWN, digit(8), DOWN]        # 196611 down
KEYS[6:9] = [LEFT, digit(4), LEFT]        # 196614 left
KEYS[9:12] = [RIGHT, digit(6), RIGHT]     # 196617 right
KEYS[12:15] = [FIRE, digit(5), FIRE]      # 196620 activate the focused widget
KEYS[15:17] = [FIRE, digit(5)]            # 131087 in-level select; start from the level picker
KEYS[17:19] = [UP, digit(2)]              # 131089 scroll text up
KEYS[19:21] = [DOWN, digit(8)]            # 131091 scroll text down
# 196629 "OK" bound to every menu row and the left soft label. Entry [21] is also pressed
# by the code itself (title scene update, hide/show), so it is kept out of the title set
# [26..29]: the title then waits for a real key instead of closing at its first frame.
KEYS[21:24] = [digit(5), FIRE, SOFT_L]
KEYS[26:30] = [FIRE, SOFT_L, SOFT_R, digit(0)]  # 262170 leave the title

# Options bytes (RMS "ropt", 5 bytes): 0 tips, 1 sound, 2 "played" (code), 3 difficulty, 4 level.
OPT_TIPS, OPT_SOUND, OPT_DIFFICULTY, OPT_LEVEL = 0, 1, 3, 4

# Action (item) records, shortTable[701 + 4a]: kind, arg, visibility (2 = hidden), label.
# kinds: 0 plain button (handled by id in GameEngine.handleEvent), 1 open menu arg, 2 command,
# 3 game command, 4 on/off toggle of options[arg], 6 value picker of options[arg];
# for kinds 2/3 arg 1 = ask Yes/No first (GameUtils.tryStartLevel).
HIDDEN = [0, 0, 2, 5]
ACTIONS = [HIDDEN[:] for _ in range(32)]
ACTIONS[1] = [0, 0, 0, 10]                 # Play -> map (menu 9)
ACTIONS[2] = [4, OPT_SOUND, 0, 15]         # Sound on/off (only flips and saves its byte)
ACTIONS[3] = [1, 1, 0, 20]                 # Progress -> menu 1 (code hides it in a level)
ACTIONS[4] = [1, 4, 0, 12]                 # Help -> menu 4 (pager)
ACTIONS[5] = [2, 1, 0, 6]                  # Exit, asks first
ACTIONS[6] = [3, 0, 0, 7]                  # Resume (same call as the right soft key in the pause menu)
ACTIONS[7] = [3, 1, 0, 14]                 # Quit level, asks first
ACTIONS[8] = [2, 0, 0, 4]                  # Back
ACTIONS[9] = [2, 0, 0, 0]                  # Yes
ACTIONS[10] = [2, 0, 0, 1]                 # No
ACTIONS[11] = [0, 0, 0, 19]                # More games (code hides it without X-Mrg-GMG-URL)
ACTIONS[12] = [2, 1, 0, 18]                # New game (wipes progress), asks first
ACTIONS[13] = [4, OPT_TIPS, 0, 16]         # Tips on/off; shortTable[754] = its option byte
ACTIONS[14] = [1, 3, 0, 13]                # About -> menu 3
ACTIONS[16] = [1, 6, 0, 11]                # Options -> menu 6
ACTIONS[18] = [6, OPT_DIFFICULTY, 0, 89]   # Difficulty picker, labels 89..91
ACTIONS[19] = [6, OPT_LEVEL, 0, 93]        # Level picker, labels 93..102
ACTIONS[23] = [0, 0, 0, 21]                # Continue (results; any row returns to the map)
ACTIONS[24] = [0, 0, 0, 4]                 # Back on the map (code hides it)
ACTIONS[25] = [0, 0, 0, 22]                # Start on the map (code hides it; fire on the level picker starts)
for w in range(5):
    ACTIONS[26 + w] = [0, 0, 0, 25 + w]    # World 1..5 buttons
# Left out on purpose: 15 (play without the map), 17/21 (other map openers), 20 (a button with
# no defined purpose), 22 (opens scene 6000, which has no content). They stay hidden.

# Menu records, in the block at shortTable[629]: kind (bit 15 = handles its own keys), param,
# count, items... ; kind 1: msgtype 1 + string id. shortTable[689 + m] = offset of menu m.
MENUS = [
    ("main",     [0, 0, 6, 1, 16, 4, 14, 5, -1]),   # 0  main menu; code inserts 11 after 1 (spare -1)
    ("progress", [0, 0, 2, 12, 8]),                  # 1  full-screen list: New game (only outside a level), Back
    ("pause",    [0, 0, 4, 6, 16, 4, 7]),            # 2  pause: Resume, Options, Help, Quit level
    ("about",    [1, 0, 1, 72]),                     # 3  text page (+ string 76)
    ("empty",    [2, 0, 0]),                         # 4 help pager (built by code), 7, 8, 11 unused
    ("endlevel", [0x8001, 0, 1, 73]),                # 5  text page whose OK ends the level (no item opens it)
    ("options",  [0, 0, 5, 2, 13, 18, 3, 8]),        # 6  options: Sound, Tips, Difficulty (hidden in a level), Progress, Back
    ("map",      [0, 0, 7, 26, 27, 28, 29, 30, 19, 25]),  # 9 world buttons, level picker (showScreen's one secondaryItem; a type-13 row there draws the level name), Start
    ("results",  [0, 0, 0]),                         # 10 results: no rows (the soft keys leave it)
]
MENU_OF = {0: "main", 1: "progress", 2: "pause", 3: "about", 4: "empty", 5: "endlevel",
           6: "options", 7: "empty", 8: "empty", 9: "map", 10: "results", 11: "empty"}


def make_menu_block():
    block = []
    offset = {}
    for name, rec in MENUS:
        offset[name] = len(block)
        block += rec
    assert len(block) <= 60, len(block)
    block += [0] * (60 - len(block))
    return block, [offset[MENU_OF[m]] for m in range(12)]


# =====================================================================================
# /b0 : fixed-offset tables (GameLogic2.initScreen, GameEngine.loadModules/loadLevel).
# =====================================================================================
# -- b0@0, 365 shorts: 73 sprite layouts [id, dx, dy, frame w, frame h] (GameEngine.layoutSprite).
#    The unit frames get a box of their own size; the rest are inert keys (32767).
def make_layouts():
    recs = []
    for i in [45] + list(range(46, 56)) + list(range(100, 106)):
        w, h = IMAGES[i][0], IMAGES[i][1]
        recs.append([i, 0, 0, w, h])
    while len(recs) < 73:
        recs.append([32767, 0, 0, 0, 0])
    return shorts(sum(recs, []))


# -- b0@750, 288 ints: unit animation tables (GameLogic2.initScreen indexes them; read by
#    GameScreen.drawUnit). Blocks "unit kind, entries..., -1"; an entry is 8 ints
#    [animation, body frame, body count, head frame, head count, head dx, head dy, carry frame].
#    The parse must end exactly at int 288 and kinds must be 0..35. Unit kinds (field 2 set
#    in GameEngine.spawnUnit): 0 player, 2 customer, 15 partner, 20..24 helper per world,
#    27 pet, 29 other. An animation missing from a block falls back to ints [0..7] of the
#    table, so the first entry's head dx is -1 (a fallback then carries nothing).
def make_unit_anims():
    data = []
    def block(kind, body, head, anims):
        data.append(kind)
        for n, a in enumerate(anims):
            dx = -1 if not data[:-1] and n == 0 else 0
            data.extend([a, body, 1, head, 1, dx, 0, -1])
        data.append(-1)
    walk = [0, 2, 3, 4, 74]
    block(0, 100, 101, walk)
    block(2, 102, 103, walk)
    for kind in [15, 20, 21, 22, 23, 24, 29]:
        block(kind, 104, 105, [0, 2])
    block(27, 104, 105, [0, 2, 74])         # the pet walks sideways with 74 (GameScreen.drawUnit)
    used = {0, 2, 15, 20, 21, 22, 23, 24, 27, 29}
    rest = [k for k in range(36) if k not in used]
    i = 0
    while len(data) < 288:                  # other kinds: empty blocks "kind, -1"
        data.extend([rest[i % len(rest)], -1])
        i += 1
    assert len(data) == 288
    return ints(data)


# -- b0@1902, 182 shorts: per animation (loop limit, duration ms) (GameScreen.drawUnit).
def make_anim_times():
    return shorts([0, 400] * 91)


# -- b0@2266, 129 rows x 17 shorts: machines / items (row number = type id).
#    [0] type, [1] frame if [9]==5, [2] value, [3] frame, [4],[5] tile x,y (-1 = none),
#    [6],[7] use point, [8] saved index, [9] category, [10] stage, [11] limit,
#    [12],[13] hit box px (scaled by 181/512 at load), [14] 0 (set by the level), [15] param,
#    [16] draw-row offset.
ITEM_COFFEE = 1          # the machine and the dish customers order
ITEM_COUNTER = 28        # row 28 fields 4,5 are read by name (GameLogic2, around :1546)
def make_items():
    rows = []
    for t in range(129):
        r = [t, 0, 0, 0, -1, -1, 0, 0, t, 6, -1, 0, 0, 0, 0, 0, 0]   # category 6 = skipped
        rows.append(r)
    rows[ITEM_COFFEE] = [ITEM_COFFEE, 110, 10, 110, 34, 2, 2, 5, ITEM_COFFEE, 0, 0, 1, 42, 42, 0, 0, 5]
    rows[ITEM_COUNTER] = [ITEM_COUNTER, 111, 0, 111, 4, 8, 4, 3, ITEM_COUNTER, 1, -1, 0, 68, 25, 0, 0, 3]
    return shorts(sum(rows, []))


# -- b0@6652, 82 ints: recipes [length, recipe id, ingredients (length-2)..., result]
#    (GameLogic3.prepareOrder, GameLogic around :1932). Walked by "pos += length + 1", so
#    the last entry is a filler that ends exactly at int 82.
def make_recipes():
    data = [3, 0, ITEM_COFFEE, ITEM_COFFEE]           # recipe 0: coffee -> coffee
    rest = 82 - len(data)
    filler = [rest - 1, -1] + [0] * (rest - 3) + [-1]
    data += filler
    assert len(data) == 82
    return ints(data)


# -- b0@6980, 138 shorts: what customers order, "2000, (item, weight)..., 2000"
#    (GameCore.spawnRandomItems; the items must be available in the level).
def make_order_pool():
    data = [2000, ITEM_COFFEE, 10, 2000]
    return shorts(data + [0] * (138 - len(data)))


# -- b0@7256, 21 ints = 7 customer kinds [kind, hearts, patience ms] (GameLogic2.getScaledValue,
#    GameCore.lookupValue). Customer kinds must be 2000..2006 (GameEngine.spawnUnit).
def make_customer_kinds():
    data = []
    for k in range(7):
        data += [2000 + k, 3, 15000]
    return ints(data)

ITEM_PET = 35            # what world 2's pet leaves; GameLogic.initScene makes the pet only when it is available
# -- Level resources, after the fixed tables (from b0@7340). Each is one (block, offset,
#    length) triplet of intTable[202..333]; all 5 worlds use the same restaurant; world 2 has scripts of its own: from its level 2 (GameLogic3.hasPetSlots) they make the pet's item available.
def level_script(level, world=0):
    singles, pairs, fours = 1 + level // 2, level // 3, level // 4    # parties of 1, 2 and 4 (level 1: one customer)
    goal, expert = 30 * (singles + pairs + fours), 50 * (singles + pairs + fours)   # a party pays 30..60 at the register
    assert goal > 0 and expert > goal
    return [
        62208, goal, expert, 0, 0,            # header: [1],[2] = goal, expert (GameEngine.loadLevel, GameUtils.loadMarkers)
        4096, 18, 17,                         # cursor start (tile): the table for two
        53248, 11, 9, 1, 33, 0, 33,          # spawn x,y (helpers), customer door x,y, exit x,y beside it (GameUtils.getExitPosition)
        40960, 1, 2000, 16384, 2, 1, 28672, 2, 1,  # customer kinds: 2000; cash register: portal and the spot collectAt checks
        45056, 0, 0, singles, pairs, fours, 20480, 10, 2, 16, 2, 22, 2,  # parties of 1/2/4; 3 pay lines (player starts at line 0 + (1,7))
        36864, 3,                             # order queue size
        8192, ITEM_COFFEE, *([ITEM_PET] if world == 1 and level > 0 else []), 12288,  # available machines/items; ends the script
    ]

TABLES = [1, 4, 16,   2, 14, 16,   4, 27, 16]       # stations: kind = seats (1, 2 or 4), col, row


# =====================================================================================
def main():
    os.makedirs(OUT, exist_ok=True)

    # ---------------- /l
    l_data, l_offsets = make_l()
    write("l", l_data)

    # ---------------- /p, /g0../g5
    write("p", make_p())
    groups, starts, id_to_slot = make_art()
    for g, data in enumerate(groups):
        write("g%d" % g, data)

    # ---------------- /b0
    b0 = bytearray(7340)
    def put(off, data, length):
        assert len(data) == length, (off, len(data), length)
        b0[off:off + length] = data
    put(0, make_layouts(), 730)
    put(750, make_unit_anims(), 1152)
    put(1902, make_anim_times(), 364)
    put(2266, make_items(), 4386)
    put(6652, make_recipes(), 328)
    put(6980, make_order_pool(), 276)
    put(7256, make_customer_kinds(), 84)

    resources = []                       # (block, offset, length) per resource r

    def add(data):
        resources.append((0, len(b0), len(data)))
        b0.extend(data)
        return len(resources) - 1

    r_tiles = add(bytes(60 * 36))        # tile map 60x36, all walkable (tables are marked by code)
    r_first_script = len(resources)
    for world, level in [(w, l) for w in (0, 1) for l in range(10)]:   # world 1's scripts, then world 2's
        add(ints(level_script(level, world)))
    r_tables = add(ints(TABLES))
    r_objects = add(b"")                 # no extra solid objects
    assert len(b0) <= 18440
    b0.extend(bytes(18440 - len(b0)))
    # b0@18440: per world [tile map r, first level script r, building list r, object list r]
    b0.extend(ints(sum(([r_tiles, r_first_script + (10 if w == 1 else 0), r_tables, r_objects] for w in range(5)), [])))
    assert len(b0) == 18520
    write("b0", bytes(b0))

    # ---------------- /b1 (9 pairs (message code, text) of GameCore.showTutorialMessage, all 0: no message; then 30 ints of tip offsets)
    write("b1", bytes(192))
    # ---------------- /b2 (9 ints, read only where the pet is: GameEngine.loadLevel): [0],[1] the pet's delay range in ms ([1] > [0], GameLogic.randomInRange), [2] how long what it leaves stays, ms (bonusTarget), [3..8] its 3 spots x,y in tiles (GameLogic3.getPetSlotPosition)
    write("b2", ints([4000, 9000, 15000, 6, 26, 18, 26, 30, 26]))

    # ---------------- /i
    menu_block, menu_offsets = make_menu_block()
    sh = []
    sh += KEYS                                   # [0..33]
    sh += STRING_GROUPS                          # [34..38]
    sh += starts                                 # [39..45]
    sh += id_to_slot                             # [46..628]
    sh += menu_block                             # [629..688]
    sh += menu_offsets                           # [689..700]
    sh += sum(ACTIONS, [])                       # [701..828]
    assert len(sh) == 829, len(sh)
    assert sh[754] == OPT_TIPS and sh[774] == OPT_DIFFICULTY and sh[778] == OPT_LEVEL

    it = [0] * 334
    it[0:4] = l_offsets                          # byte offset of each string group in /l
    assert len(resources) <= 44
    for r, (blk, off, ln) in enumerate(resources):
        it[202 + 3 * r: 205 + 3 * r] = [blk, off, ln]
    i_data = bytes(104) + shorts(sh) + ints(it)
    assert len(i_data) == 3098
    write("i", i_data)

    # ---------------- /i.png (MIDlet icon, never opened by the code)
    write("i.png", png_icon(16, 16))


def png_icon(w, h):
    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body))
    raw = b""
    for y in range(h):
        row = b""
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            row += bytes([0, 0, 0]) if edge else bytes([250, 140, 30])
        raw += b"\0" + row
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    main()
