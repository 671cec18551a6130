#!/usr/bin/env python3
"""Placeholder world data for the stand-in mirror (writes into stubs/mirror/resources/).

world.pkg  the map package (format: MapConfig's class comment) with one map, 50 x 30 tiles of
           32 px: ground, a wall border, a wall segment, a pond, and one exit entry
tiles.png  the tile sheet: ground (green), wall (grey), water (blue), one 32 x 32 square each
1.ctn      one animation for units: one frame showing unit.png, feet at the unit's position
unit.png   a solid 24 x 32 orange block

Run: python3 stubs/mirror/make_world_data.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")
TILE = 32
COLS, ROWS = 50, 30
GROUND, WALL, WATER = 0, 1, 2
EXIT_X, EXIT_Y, EXIT_TARGET = 1440, 160, 2


def png(w, h, pixel):
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def grid():
    g = [[GROUND] * COLS for _ in range(ROWS)]
    for x in range(COLS):
        g[0][x] = g[ROWS - 1][x] = WALL
    for y in range(ROWS):
        g[y][0] = g[y][COLS - 1] = WALL
    for y in range(5, 20):          # a wall segment to slide along and walk around
        g[y][20] = WALL
    for y in range(18, 24):         # a pond
        for x in range(30, 38):
            g[y][x] = WATER
    return g


def map_bytes():
    m = struct.pack(">b", 1) + utf("Field|1") + struct.pack(">hh", COLS * TILE, ROWS * TILE)
    # one entry: code value (target map), y, unused, x, name, flags
    m += struct.pack(">B", 1) + struct.pack(">hhhi", EXIT_TARGET, EXIT_Y, 0, EXIT_X)
    m += utf("Exit|2") + struct.pack(">hh", 0, 0)
    m += struct.pack(">bb", 4, 0)    # marker, brush 0: one palette byte per tile
    m += b"".join(bytes(row) for row in grid())
    m += struct.pack(">bbh", 2, 0, 0) * 3    # three empty decoration layers
    return m


def package():
    p = struct.pack(">ihhhh", 1, TILE, TILE, TILE, TILE) + utf("tiles.png")
    # palette: tile index, flags (bit 0 blocks, bits 1-5 minimap colour)
    pal = [(0, 1 << 1), (1, 1 | 2 << 1), (2, 1 | 3 << 1)]
    p += struct.pack(">h", len(pal)) + b"".join(struct.pack(">BB", *e) for e in pal)
    p += struct.pack(">B", 0) + utf("1.ctn") + struct.pack(">h", 0)
    m = map_bytes()
    return p + struct.pack(">Bi", 1, len(m)) + m


def animation():
    slot = (-12 & 255) << 8 | (-32 & 255)          # image 0, sprite 0, no transform
    a = struct.pack(">HBi", 0x4000 | 1, 1, slot)      # version 1, one frame of one slot
    a += struct.pack(">BBi", 1, 1, 1)                 # one animation: frame 0 for one tick
    return a + struct.pack(">B", 1) + utf("unit.png")


COLOURS = [(60, 170, 60), (128, 128, 128), (40, 90, 220)]
files = {
    "world.pkg": package(),
    "tiles.png": png(TILE * 3, TILE, lambda x, y: COLOURS[x // TILE]),
    "1.ctn": animation(),
    "unit.png": png(24, 32, lambda x, y: (240, 140, 20)),
}
for name, data in files.items():
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print(name, len(data))
