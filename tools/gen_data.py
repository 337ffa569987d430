#!/usr/bin/env python3
"""Writes X3's binary placeholder resources under src/main/resources: flat-colour PNGs,
silent sounds, the tilesets, and the unit sprite tables (/sprite/NAME.cif, /imginfo/*.dat). Run from the repository root: python3 tools/gen_data.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(path, w, h, *rgbs):
    """A w x h RGB image of one colour, or of one flat colour per equal strip (a tileset's 16x8 cells)."""
    raw = (b'\0' + b''.join(struct.pack('>I', c)[1:] * (w // len(rgbs)) for c in rgbs)) * h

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


# ui.png pieces (x, y, w, h), in ui.dat order
UI = [(0, 7, 17, 17), (0, 25, 30, 25), (48, 7, 13, 18), (61, 7, 13, 13), (74, 7, 13, 13), (87, 7, 10, 10)] \
    + [(30 + 12 * k, 25, 12, 12) for k in range(6)]


def main():
    png('/image/logo/mf0', 240, 320, 0x000000)
    png('/image/logo/mf1', 160, 40, 0x202060)
    png('/image/logo/marvel.png', 160, 80, 0xC00000)
    png('/image/logo/logo_fox.png', 120, 60, 0x303080)
    png('/image/logo/activision.png', 160, 40, 0x202020)
    png('/image/menu_ui/title.png', 240, 60, 0x102040)
    png('/image/menu_ui/maintitle.png', 240, 200, 0x102040)
    png('/image/menu_ui/X_image.png', 10, 9, 0xFFFFFF)
    png('/image/menu_ui/logo.png', 60, 11, 0xC02020)
    png('/image/ui/ui.png', 112, 50, 0x40C040)
    write('/imginfo/ui.dat', bytes([0, len(UI)] + [v for r in UI for v in r]))
    png('/image/ui/gauge.png', 25, 7, 0x808080)
    png('/image/ui/gauge_2.png', 25, 7, 0x4060E0)
    png('/image/ui/act-clear.png', 126, 11, 0xE0C020)
    for name in ('M1_Title', 'M2_Start', 'M3_End', 'M4_prologue'):
        mid('/snd/%s.mid' % name)
    for name in ('E1_Item', 'E2_Attack', 'E3_Skill', 'E5_Push', 'Gun', 'night', 'ice'):
        wav('/snd/%s.wav' % name)

    sprites()
    tiles()

NAMES = ['wol', 'night', 'ice', 'cyc', 'mag', 'storm', 'rog', 'xav', 'mys', 'ctz', 'mar', 'ami', 'sen', 'death',
         'pyro', 'sam', 'jason_right', 'jason_body', 'jason_left']
UNIT_COLOURS = [0xE0C020, 0x3040C0, 0xA0E0FF, 0x2050A0, 0xA02040, 0xF0F0F0, 0x20A040, 0x606080, 0x2060F0, 0xC08040,
           0x806040, 0x40C0A0, 0x8030A0, 0x303030, 0xE06020, 0x909090, 0x705050]
# the damage an enemy's attack does (its attack frame's extra[1])
LEVELS = [5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 4, 4, 6, 8, 5, 5, 8]


def sheet(path, sizes, rgb):
    """Lays the rectangles out left to right (wrapping at 120 px) on one image; returns [x, y, w, h] per rectangle."""
    rects, x, y, rowh = [], 0, 0, 0
    for w, h in sizes:
        if x + w > 120:
            x, y, rowh = 0, y + rowh + 1, 0
        rects.append([x, y, w, h])
        x, rowh = x + w + 1, max(rowh, h)
    width = max(r[0] + r[2] for r in rects)
    png(path, width, max(r[1] + r[3] for r in rects), rgb)
    return rects


def dat(path, width, rects):
    write(path, bytes([width, len(rects)]) + bytes(v for r in rects for v in r))


def b(v):
    return v & 255


def cif(path, groups, anims):
    """anims: [[(data, [pieces of group 0], [pieces of group 1]) per frame] per animation]; a piece is (px, py, hi, hf)."""
    out = [len(anims), groups]
    for frames in anims:
        out.append(len(frames))
        for data, *gs in frames:
            out += [len(data)] + [b(v) for v in data]
            for pieces in gs[:groups]:
                out += [0, len(pieces)] + [b(v) for p in pieces for v in p]
    write(path, bytes(out))


SHADOW, SPARK = (-8, -2, 0, 2), (-5, -30, 0, 0)


def fig(g, legs=0, body=2, dy=0, pre=(), post=()):
    """The pieces of one frame of group g (0 facing down-left, 1 up-left)."""
    return [SHADOW] + list(pre) + [(-5, -8, 2, legs), (-7, -22 + dy, 2, body), (-4, -30 + dy, 2, 3 + g)] + list(post)


def arm(g):
    return (-15, -16 - 4 * g, 2, 5)


def eff(g, hf, px=-28):
    return (px, -14 - 12 * g, 1, hf)


def unit_anims(u):
    """Fifteen animations, one per Hero state 0..14 (Hero.mapAction maps the states from 20 up onto them)."""
    hero, fx = u < 5, u < 5 or u > 9
    hit = lambda reach, dmg, cost=(): (reach, dmg, 0) + cost if hero else (0, LEVELS[u], 0)

    def F(make, data=()):
        return (data, make(0), make(1))

    def strike(slash, reach, dmg, shot=False):  # a skill (shot) also costs stamina (extra[3])
        piece = (lambda g: [arm(g), eff(g, 3, -40)]) if shot else (lambda g: [arm(g), eff(g, slash)])
        return [F(lambda g: fig(g, post=[arm(g)])),
                F(lambda g: fig(g, post=piece(g) if fx else [arm(g)]), hit(reach, dmg, (10,) if shot else ())),
                F(lambda g: fig(g, post=[arm(g)])), F(lambda g: fig(g))]
    aura = lambda g: [eff(g, 2, -11)] if fx else []
    hurt = lambda spark: (lambda g: fig(g, body=6, post=[SPARK] if spark else []))
    return [
        [F(lambda g: fig(g)), F(lambda g: fig(g, dy=1))],                                            # 0 stand
        [F(lambda g: fig(g, legs=1)), F(lambda g: fig(g, dy=1)), F(lambda g: fig(g, legs=1)), F(lambda g: fig(g))],
        [F(hurt(1)), F(hurt(0)), F(hurt(1)), F(hurt(0))],                                            # 2 hurt, die, fall
        strike(0, 1, 5),                                                                             # 3 attack
        [F(lambda g: fig(g, post=[arm(g)])), F(lambda g: fig(g, legs=1, post=[arm(g)]))],           # 4 push
        [F(lambda g: fig(g, post=[arm(g)])), F(lambda g: fig(g, legs=1, post=[arm(g)]))],           # 5 pull
        [F(lambda g: fig(g, pre=aura(g))), F(lambda g: fig(g, dy=1, pre=aura(g)))],                  # 6 charge
        [F(lambda g: fig(g, legs=1))],                                                               # 7 jump
        [F(lambda g: fig(g, legs=1, pre=aura(g)), hit(1, 5)), F(lambda g: fig(g, legs=1))],          # 8 dash
        strike(1, 1, 6),                                                                             # 9 second blow
        strike(1, 1, 8),                                                                             # 10 third blow
        [F(lambda g: fig(g, pre=aura(g)), (0, 0, 0, 10)), F(lambda g: fig(g, pre=aura(g)))],          # 11 skill start
        strike(1, 4, 8, True),                                                                       # 12 skill
        [F(lambda g: fig(g, legs=1))],                                                               # 13 fall
        strike(1, 8, 10, True),                                                                      # 14 strong skill
    ]


def boss_anims(u):
    """jason_right (16) and jason_left (18) are hands that strike; jason_body (17) shows its weak spot in state 2."""
    if u == 17:
        still = [((), [(-24, -56, 2, 2), (-10, -72, 2, 4), (-56, 0, 2, 5), (-58, 33, 2, 3)])]
        return [still, still, still + [((), [(-24, -55, 2, 2), (-10, -71, 2, 4), (-56, 0, 2, 5)])], still]
    hand = ((), [(-12, -16, 2, 0)])
    return [[hand], [hand], [hand],
            [((), [(-14, -18, 2, 1)]), ((0, LEVELS[16], 0), [(-14, -18, 2, 1), (-16, -4, 1, 0)]), hand]]


def sprites():
    """The unit sprite tables SpriteLoader reads, and one flat-colour sheet per unit and per effect set."""
    dat('/imginfo/effect_all.dat', 60, sheet('/image/effect_all0.png', [(10, 10), (8, 4), (16, 4)], 0x202020))
    for u, name in enumerate(NAMES):
        if u < 16:
            ch = [(10, 8), (14, 7), (14, 14), (8, 8), (8, 8), (8, 4), (14, 14)]
            fx = [(14, 5), (22, 7), (22, 30), (24, 4)]
        else:
            ch = [(24, 16), (28, 20), (48, 56), (20, 14), (20, 16), (12, 36)]
            fx = [(32, 8)]
        if u == 2:  # Hero.paintShadow draws Iceman's slide trail with rectangle 28
            fx = fx + [fx[0]] * 24 + [(14, 28)]
        if u < 17:
            dat('/imginfo/%s_ch.dat' % name, 120, sheet('/image/%s_ch0.png' % name, ch, UNIT_COLOURS[u]))
            if u < 5 or u > 9:
                dat('/imginfo/%s_eff.dat' % name, 120, sheet('/image/%s_eff0.png' % name, fx, 0xFFFFA0))
        if u < 16:
            cif('/sprite/%s.cif' % name, 2, unit_anims(u))
        else:
            cif('/sprite/%s.cif' % name, 1, boss_anims(u))


# per chapter: floor, floor (checker), wall, pit
TILE_COLOURS = ((0x707888, 0x646c7c, 0x4a3020, 0x080010), (0xb09a60, 0xa48e56, 0x5a4a3a, 0x100800),
                (0xa0c8e0, 0x94bcd4, 0x405060, 0x000818))


def tiles():
    """The tilesets /image/m_<chapter><k>.png, cut into floor, wall and pit cells of 16x8."""
    for ch, (floor, floor2, wall, pit) in enumerate(TILE_COLOURS):
        for k, f in enumerate((floor, floor2)):
            png('/image/m_%d%d.png' % (ch, k), 48, 8, f, wall, pit)


if __name__ == '__main__':
    main()
