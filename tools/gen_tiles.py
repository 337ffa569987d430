#!/usr/bin/env python3
"""Writes the tileset placeholders /image/m_<chapter>0.png and m_<chapter>1.png (chapters 0..2): a strip of three
16x8 cells (floor, wall, pit) in Board's cell order; image 1 is the floor's checker shade.
Run from the repository root: python3 tools/gen_tiles.py"""
from gen_data import png

# per chapter: floor, floor (checker), wall, wall top, pit
COLOURS = ((0x707888, 0x646c7c, 0x4a3020, 0x7a5a40, 0x080010),
           (0xb09a60, 0xa48e56, 0x5a4a3a, 0x8a7a6a, 0x100800),
           (0xa0c8e0, 0x94bcd4, 0x405060, 0x708090, 0x000818))

for ch, (floor, floor2, wall, top, pit) in enumerate(COLOURS):
    for k, f in enumerate((floor, floor2)):
        png('/image/m_%d%d.png' % (ch, k), 48, 8, f,
            ((16, 0, 16, 8, wall), (16, 0, 16, 2, top), (32, 0, 16, 8, pit), (32, 7, 16, 1, 0x600000)))
