#!/usr/bin/env python3
"""Writes the placeholder art and sound and the level 0 data into src/main/resources.

Resource (type, index) is the file <type>/<index>: type 1 image (indexed PNG), 2 and 9 sound
(WAV), 5 data (map and entity files, big-endian shorts as DataInputStream reads them), 6 palette
(a whole PLTE chunk). Run from the project's top: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(type_, index, data):
    os.makedirs(os.path.join(OUT, str(type_)), exist_ok=True)
    with open(os.path.join(OUT, str(type_), str(index)), "wb") as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w, h, rgb):
    """A plain one-colour image: 1-bit indexed, one palette entry."""
    rows = b"".join(b"\0" + bytes((w + 7) // 8) for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb.to_bytes(3, "big")) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def images(first, count, w, h, rgb):
    for i in range(count):
        put(1, first + i, png(w, h, rgb))


# Art: each kind its own colour; a palette (type 6) gives another colour.
images(26, 46, 34, 40, 0xe0e0e0)   # player
images(72, 2, 20, 20, 0xd03030)    # drone
images(74, 2, 8, 8, 0xffff40)      # spark
images(76, 1, 16, 16, 0x909090)    # camera
images(77, 3, 6, 6, 0xff80ff)      # homing shot (camera type 1)
images(80, 2, 6, 6, 0xff4040)      # shot (camera type 0)
images(82, 1, 61, 61, 0x802080)    # spawner
images(83, 1, 48, 12, 0x40c0c0)    # platform
images(84, 2, 24, 12, 0x40ff40)    # spring
images(86, 1, 24, 24, 0xc08000)    # door band
images(87, 2, 6, 12, 0xffd000)     # door handles
images(89, 4, 16, 16, 0xffffff)    # pickup
images(93, 1, 24, 24, 0x00ff80)    # exit
images(94, 25, 16, 16, 0xff8000)   # switches of modes 0-4
images(119, 5, 24, 24, 0xffa040)   # explosion
images(124, 3, 6, 6, 0xffffa0)     # particle
images(127, 1, 12, 12, 0x40ff40)   # life icon
tiles = {0: 0x202020, 1: 0x806040, 2: 0xa08050, 3: 0xa08050, 4: 0x304870, 5: 0x385080, 6: 0x405890, 7: 0x60a060, 8: 0xa0a040}
for t in range(66):
    put(1, 265 + t, png(24, 24, tiles.get(t, 0x505050)))
images(331, 36, 16, 16, 0x8080ff)  # HUD picture of episode 0 level 0
palettes = {1: 0x40ff40, 2: 0xffff00, 3: 0xff6000, 4: 0xff00c0, 5: 0x600000, 6: 0xffffff, 7: 0xff0000,
            8: 0x2080ff, 9: 0x80ff80, 10: 0x80c0ff, 11: 0xff80c0, 12: 0xffc060, 13: 0xc080ff,
            14: 0x00c060, 15: 0x00a040, 16: 0x008020, 24: 0x404080}
for p, rgb in palettes.items():
    put(6, p, chunk(b"PLTE", rgb.to_bytes(3, "big")))

# Sound: silent 8-bit mono WAVs.
samples = b"\x80" * 800
wav = (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
       + b"data" + struct.pack("<I", len(samples)) + samples)
for type_, index in [(2, 1)] + [(2, i) for i in range(3, 13)] + [(9, 1)]:
    put(type_, index, wav)

# Map 6: layer 3 holds the collision tiles (1 a block, 2 a slope rising left, 3 one rising
# right); layers 0-2 the background, hidden until a switch reveals it. Cells are 24 px.
ROWS, COLS = 20, 80
flags = [0] * 66
flags[1], flags[2], flags[3] = 15, 13, 14
layer3 = [[0] * COLS for _ in range(ROWS)]


def fill(r0, r1, c0, c1, tile=1):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            layer3[r][c] = tile


fill(0, 19, 0, 0)        # left wall, high enough to wall-jump
fill(0, 19, 79, 79)      # right wall
fill(16, 19, 1, 78)      # ground
fill(16, 19, 28, 31, 0)  # a pit down to the bottom edge
fill(12, 15, 11, 11)     # a barrier that the first switch clears
fill(11, 14, 14, 16)     # a low ceiling: crouch through row 15
fill(15, 15, 19, 19, 3)  # a hill: a slope up, the top, a slope down
fill(15, 15, 20, 21)
fill(15, 15, 22, 22, 2)
fill(15, 15, 25, 26)     # a step
fill(10, 10, 35, 53)     # the ledge and the corridor's ceiling
fill(0, 9, 47, 47)       # the wall between the ledge and the right part
fill(4, 15, 73, 78)      # the tower with the exit
fill(16, 16, 71, 72, 0)  # the lift's place in the ground
layer0 = [[4 + (r // 2 + c // 2) % 3 for c in range(COLS)] for r in range(ROWS)]
layer1 = [[7 if (r * 7 + c * 3) % 11 == 0 else 0 for c in range(COLS)] for r in range(ROWS)]
layer2 = [[8 if (r * 5 + c) % 17 == 0 else 0 for c in range(COLS)] for r in range(ROWS)]


def rle(layer):
    """Runs: a run length (7 bits, then 7 more) in bytes with the top bit set, then the tile."""
    cells = [t for row in layer for t in row]
    out, i = bytearray(), 0
    while i < len(cells):
        n = 1
        while i + n < len(cells) and cells[i + n] == cells[i] and n < 16383:
            n += 1
        if n > 1:
            out.append(0x80 | (n & 0x7f))
            if n >> 7:
                out.append(0x80 | (n >> 7))
        out.append(cells[i])
        i += n
    return bytes(out)


put(5, 6, struct.pack(">iiii", 4, COLS, ROWS, len(flags)) + struct.pack(">%dh" % len(flags), *flags)
    + b"".join(rle(layer) for layer in (layer0, layer1, layer2, layer3)))


# Entity files. Positions are given in pixels and stored in 16-unit cells (24 px per 16 units).
def u(px):
    return round(px * 16 / 24)


def shorts(*values):
    return struct.pack(">%dh" % len(values), *values)


def entities(stage_limit, kinds):
    """kinds: one list of records (bytes) per kind bit 1 << i."""
    return shorts(stage_limit, len(kinds), *[len(k) for k in kinds]) + b"".join(b"".join(k) for k in kinds)


def path(loop, points):
    """points: (centre x, centre y, travel ms to the next point, wait ms)."""
    return shorts(loop, len(points)) + b"".join(shorts(u(x), u(y), travel, wait) for x, y, travel, wait in points)


def switch(x, y, mode, group, order, ms, link, row, col, cols, rows_):
    # x, y: the centre; the block (row, col, cols, rows) is cleared and revealed.
    return struct.pack(">hhhhhHhhhhhh", u(x), u(y), mode, group, order, ms, link, 0, row, col, cols, rows_)


ground = 384  # top of the ground, row 16
stage0 = [
    # 1: the player, its feet on the ground near the left wall, facing right
    [shorts(u(72 + 6), u(ground - 40 + 20), 0)],
    # 2: platforms: ping-pong over the pit, a loop, a hidden one woken by key 7, the lift to the
    # tower that waits to be stepped on
    [shorts(0, 0) + path(0, [(684, ground + 6, 1500, 500), (756, ground + 6, 1500, 500)]),
     shorts(0, 0) + path(1, [(1380, 330, 1500, 300), (1500, 330, 1500, 300), (1440, 250, 1500, 300)]),
     shorts(0, 7) + path(0, [(1560, 250, 2000, 500), (1680, 250, 2000, 500)]),
     shorts(1, 0) + path(0, [(1728, ground + 6, 3000, 0), (1728, 102, 3000, 2000)])],
    # 4: a drone patrolling the corridor above head height
    [shorts(1, 0, 0) + path(0, [(948, 292, 2500, 400), (1068, 292, 2500, 400)])],
    # 8: a spawner on the ground
    [shorts(0) + path(0, [(1524, ground - 22, 1000, 0)])],
    # 16: cameras: x, y of the lens, type, turn speed, start and end angle, range, wait, shots
    [shorts(u(912), u(264), 0, 40, 260, 290, u(120), 500, 3),
     shorts(u(984), u(96), 1, 40, 250, 290, u(150), 500, 3),
     shorts(u(1332), u(168), 2, 40, 250, 290, u(216), 500, 0)],
    # 32: a spring below the ledge's left end
    [shorts(u(804), u(ground - 6), 0)],
    # 64: doors: x, y of the top left, side, height, key; keyed by key 5, and an open one
    [shorts(u(1104 + 12), u(264 + 12), 0, u(120), 5),
     shorts(u(1224 + 12), u(264 + 12), 0, u(120), 0)],
    # 128: switches: mode 0 opening the barrier; modes 1 (ordered), 3 (hold, wakes the hidden
    # platform), 2 (timed), 4 (ordered and timed); a mode-0 switch linked to the keyed door
    [switch(228, ground - 8, 0, 0, 0, 0, 0, 12, 11, 1, 4),
     switch(900, 232, 1, 1, 0, 0, 0, 5, 35, 4, 5),
     switch(972, 232, 1, 1, 1, 0, 0, 5, 39, 4, 5),
     switch(1044, 232, 1, 1, 2, 0, 0, 5, 43, 4, 5),
     switch(1092, 232, 0, 0, 0, 0, 5, 11, 35, 11, 5),
     switch(1188, ground - 8, 3, 0, 0, 1500, 7, 11, 47, 7, 5),
     switch(1380, ground - 8, 2, 2, 0, 4000, 0, 0, 54, 9, 16),
     switch(1452, ground - 8, 2, 2, 1, 4000, 0, 0, 63, 9, 16),
     switch(1572, ground - 8, 4, 3, 0, 6000, 0, 0, 20, 15, 10),
     switch(1620, ground - 8, 4, 3, 1, 6000, 0, 0, 1, 19, 10),
     switch(1668, ground - 8, 4, 3, 2, 6000, 0, 0, 35, 19, 5)],
    # 256: a pickup with message 1
    [shorts(u(156), u(ground - 8), 1)],
    # 512: the exit on the tower
    [shorts(u(1860), u(96 - 12))],
]
put(5, 15, entities(3, stage0))
# Stages 1 and 2: the player carries over from the tower; switches name cells of the 9x4 HUD.
hud = [(0, 0, 3, 4), (0, 3, 3, 4), (0, 6, 3, 4)]
put(5, 16, entities(3, [[]] * 7 + [[switch(x, 88, 0, 0, 0, 0, 0, *cells) for x, cells in zip((1764, 1794, 1824), hud)]]))
put(5, 17, entities(3, [[]] * 7 + [[switch(x, ground - 8, 0, 0, 0, 0, 0, *cells) for x, cells in zip((1440, 1536, 1632), hud)]]))
