#!/usr/bin/env python3
"""Writes X3's binary placeholder resources under src/main/resources: flat-colour PNGs,
silent sounds and the sprite tables. Run from the repository root: python3 tools/gen_data.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb=0x808080, rects=()):
    """A w x h RGB image of one colour; rects = ((x, y, w, h, rgb), ...) painted on top."""
    px = [[rgb] * w for _ in range(h)]
    for rx, ry, rw, rh, c in rects:
        for y in range(ry, min(ry + rh, h)):
            for x in range(rx, min(rx + rw, w)):
                px[y][x] = c
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', c)[1:] for c in row) for row in px)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(path, ms=100):
    """Silent 8 kHz 8-bit mono PCM."""
    n = 8 * ms
    write(path, b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
          + b'data' + struct.pack('<I', n) + b'\x80' * n)


def mid(path, ticks=384):
    """Silent one-track MIDI: tempo, then end of track after ticks (96 per beat, 120 bpm)."""
    t = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0x80 | ticks >> 7, ticks & 0x7f]) + b'\xff\x2f\0'
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t)


# ui.png pieces (x, y, w, h), in ui.dat order: 0 key-hint marker, 1 HUD portrait frame, 2..11 icons of items 0..9
# (items 0..3 are also MainMenu's help icons).
UI = [(0, 7, 17, 17), (0, 25, 30, 25), (48, 7, 13, 18), (61, 7, 13, 13), (74, 7, 13, 13), (87, 7, 10, 10)] \
    + [(30 + 12 * k, 25, 12, 12) for k in range(6)]
COLOURS = (0xE04040, 0x40C040, 0x4060E0, 0xE0C020, 0xC040C0, 0x20C0C0)


def main():
    png('/image/logo/mf0', 240, 320, 0x000000)
    png('/image/logo/mf1', 160, 40, 0x202060, ((0, 0, 40, 35, 0xC00000),))
    png('/image/logo/marvel.png', 160, 80, 0xC00000, ((10, 10, 140, 60, 0xFFFFFF),))
    png('/image/logo/logo_fox.png', 120, 60, 0x303080, ((10, 10, 100, 40, 0xE0E0E0),))
    png('/image/logo/activision.png', 160, 40, 0x202020, ((10, 10, 140, 20, 0x4060E0),))
    png('/image/menu_ui/title.png', 240, 60, 0x102040, ((20, 10, 200, 40, 0xC02020),))
    png('/image/menu_ui/maintitle.png', 240, 200, 0x102040, ((40, 40, 160, 100, 0xC02020),))
    png('/image/menu_ui/X_image.png', 10, 9, 0xFFFFFF, ((2, 2, 6, 5, 0xC02020),))
    png('/image/menu_ui/logo.png', 60, 11, 0xC02020, ((2, 2, 56, 7, 0xFFFFFF),))
    # row 0: the 14 key-hint glyph cells (7x7) that BattleScreen.addEffect draws at x = 7 * k
    png('/image/ui/ui.png', 112, 50, 0x000000,
        [(7 * k, 0, 7, 7, COLOURS[k % 6]) for k in range(14)]
        + [(x, y, w, h, COLOURS[i % 6]) for i, (x, y, w, h) in enumerate(UI)] + [(3, 28, 24, 19, 0x000000)])
    write('/imginfo/ui.dat', bytes([0, len(UI)] + [v for r in UI for v in r]))
    png('/image/ui/gauge.png', 25, 7, 0x808080, ((7, 2, 17, 3, 0x000000),))
    png('/image/ui/gauge_2.png', 25, 7, 0x4060E0, ((7, 2, 17, 3, 0x000000),))
    # act-clear.png: "ACT" 0..29, numerals 1..3 at 29/38/51, spare 64..76, "CLEAR" 76..126
    png('/image/ui/act-clear.png', 126, 11, 0x000000,
        [(x, 0, w - 1, 11, c) for x, w, c in ((0, 29, 0xE04040), (29, 9, 0x40C040), (38, 13, 0xE0C020),
                                               (51, 13, 0x20C0C0), (64, 12, 0x808080), (76, 50, 0x4060E0))])
    for name in ('M1_Title', 'M2_Start', 'M3_End', 'M4_prologue'):
        mid('/snd/%s.mid' % name)
    for name in ('E1_Item', 'E2_Attack', 'E3_Skill', 'E5_Push', 'Gun', 'night', 'ice'):
        wav('/snd/%s.wav' % name)


if __name__ == '__main__':
    main()
