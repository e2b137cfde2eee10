#!/usr/bin/env python3
"""Reads the files in ../resources back the way the Java code reads them and checks the
conditions that would throw in the game (see make_data.py). Prints OK or fails an assert."""

import os
import struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")


def rd(name):
    with open(os.path.join(RES, name), "rb") as f:
        return f.read()


def S(b, off, n): return list(struct.unpack(">%dh" % n, b[off:off + 2 * n]))
def I(b, off, n): return list(struct.unpack(">%di" % n, b[off:off + 4 * n]))


i = rd("i")
assert len(i) == 3098
sh = S(i, 104, 829)
it = I(i, 104 + 2 * 829, 334)

# keys: every entry 0..109 (MainCanvas.keyPressed)
assert all(0 <= k <= 109 for k in sh[0:30])
assert sh[21] not in sh[26:30], "title would close by itself"

# strings (GameEngine.loadStrings)
l = rd("l")
strings = [None] * 149
for g in range(4):
    pos = it[g]
    for k in range(sh[34 + g], sh[35 + g]):
        n = struct.unpack(">H", l[pos:pos + 2])[0]
        strings[k] = l[pos + 2:pos + 2 + n].decode("utf-8")
        pos += 2 + n
assert sh[38] < 149
for k in [0, 1, 2, 3, 4, 6, 7, 8, 9, 17, 24, 31, 32, 44, 45, 48, 50, 53, 54, 57, 58, 59, 61, 62,
          66, 67, 69, 70, 71, 76, 105, 117, 118, 119, 120, 121, 125, 126] + list(range(35, 44)) \
        + list(range(89, 92)) + list(range(93, 103)):
    assert strings[k] is not None, k
for s in strings:
    if s is None:
        continue
    for mark in ("\x19", "\x1c", "\x1b", "\x13"):
        p = s.find(mark)
        while p >= 0:
            assert ":" in s[p:], "markup without ':' in %r" % s
            p = s.find(mark, p + 1)

# menus and actions
def act(a): return sh[701 + 4 * a: 705 + 4 * a]
for m in range(12):
    off = sh[689 + m]
    kind = sh[629 + off] & 0x7FFF
    if kind in (0, 5):
        for k in range(sh[629 + off + 2]):
            a = sh[629 + off + 3 + k]
            if a == -1:
                continue
            assert 0 <= a < 32
            assert strings[act(a)[3]] is not None, (m, a)
            if act(a)[0] == 1:
                assert 0 <= act(a)[1] < 12
            if act(a)[0] in (4, 6):
                assert 0 <= act(a)[1] <= 4 and act(a)[1] != 2
    elif kind == 1 and sh[629 + off + 2] == 1:
        assert strings[sh[629 + off + 3]] is not None
main = sh[629 + sh[689]: 629 + sh[689] + 3 + sh[629 + sh[689] + 2]]
items = main[3:]
assert 1 in items and items.index(1) + 1 < len(items) and items[-1] == -1
for a in (9, 10):
    assert strings[act(a)[3]] is not None
assert 0 <= sh[754] <= 4 and 0 <= sh[774] <= 4 and 0 <= sh[778] <= 4

# images: simulate GameLogic2.loadFrame and GameUtils.findOrientedImage
pal = rd("p")
npal = pal[0]
m = pal[1]
slots = [None] * 297
widths = [0] * 297
for g in range(6):
    data = rd("g%d" % g)
    j, end, pos = sh[39 + g], sh[40 + g], 0
    assert j < 297
    while j < end:
        w, h = struct.unpack(">HH", data[pos:pos + 4]); pos += 4
        k = data[pos]; pos += 1
        assert k < npal
        px = data[pos:pos + w * h]; pos += w * h
        assert len(px) == w * h and max(px) < m
        assert 120 + 3 * m + (w + 1) * h <= 2004
        slots[j] = (w, h)
        n = data[pos] & 15; pos += 1
        codes = list(data[pos:pos + n]); pos += n
        for c in codes:
            widths[j] = c
            j += 1
            slots[j] = (w, h) if c in (2, 4, 5) else (h, w)
        if n:
            widths[j] = 15
        j += 1
    assert pos == len(data), g


def find(img, orient):
    idx = sh[img + 46]
    if orient:
        while widths[idx] != 15:
            v = widths[idx]
            idx += 1
            if v == orient:
                return idx
    return idx


for img in range(583):
    assert slots[find(img, 0)] is not None, img
for img, o in [(7, 2), (1, 4), (2, 4), (12, 4), (13, 4), (74, 4), (75, 4), (87, 3), (88, 3),
               (100, 4), (101, 4), (102, 4), (103, 4), (104, 4), (105, 4), (0, 4)]:
    idx = find(img, o)
    assert slots[idx] is not None and widths[idx - 1] == o, (img, o)

# b0 fixed tables
b0 = rd("b0")
assert len(b0) >= 18520
script = I(b0, 750, 288)
pos = 0
while pos < 288:
    sid = script[pos]; pos += 1
    assert 0 <= sid < 36
    e = script[pos]; pos += 1
    while e != -1:
        pos += 7
        e = script[pos]; pos += 1
assert pos == 288
rec = I(b0, 6652, 82)
p = 0
while p < 82:
    p += rec[p] + 1
assert p == 82
pool = S(b0, 6980, 138)
j = pool.index(2000) + 1
items_table = S(b0, 2266, 2193)
world = I(b0, 18440, 20)


def res(r):
    blk, off, ln = it[202 + 3 * r: 205 + 3 * r]
    data = rd("b%d" % blk)[off:off + ln]
    assert len(data) == ln and ln % 4 == 0 or r == world[0]
    return data


for w in range(5):
    assert len(res(world[4 * w])) >= 2160
    for s in range(10):
        sc = I(res(world[4 * w + 1] + s), 0, len(res(world[4 * w + 1] + s)) // 4)
        assert len(sc) >= 3 and sc[1] > 0 and sc[2] > 0
        assert 40960 in sc and sc[sc.index(40960) + 1] >= 1
        k = sc.index(8192) + 1
        avail = []
        while sc[k] != 12288:
            assert 0 <= sc[k] < 129
            avail.append(sc[k]); k += 1
        assert w != 1 or s == 0 or 35 in avail, "world 2 from level 2 has the pet (GameLogic3.hasPetSlots): item 35 must be available"; q = j
        while pool[q] < 2000:
            assert pool[q] in avail, "ordered item not available"
            q += 2
    bl = I(res(world[4 * w + 2]), 0, len(res(world[4 * w + 2])) // 4)
    assert len(bl) % 3 == 0 and len(bl) <= 18
    for t in range(0, len(bl), 3):
        kind, col, row = bl[t:t + 3]
        assert 0 <= col and col + (5 if kind < 2 else 9) <= 60 and row + (6 if kind == 4 else 5) <= 36
    assert len(res(world[4 * w + 3])) % 28 == 0
for kind in range(2000, 2007):
    assert kind in I(b0, 7256, 21)[0::3]
assert len(rd("b1")) >= 192 and len(rd("b2")) >= 36; b2 = I(rd("b2"), 0, 9)
assert b2[1] > b2[0] >= 0 and b2[2] > 0 and all(0 <= b2[k] and b2[k] + 5 <= (60, 36)[k % 2 == 0] for k in range(3, 9)), "pet delay range, stay, spots"; assert rd("i.png")[:8] == b"\x89PNG\r\n\x1a\n"
print("OK")
