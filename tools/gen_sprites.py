#!/usr/bin/env python3
"""Writes the unit sprite data SpriteLoader reads (/sprite/NAME.cif, /imginfo/NAME_ch.dat, NAME_eff.dat,
effect_all.dat) and their flat-colour sheets (/image/NAME_ch0.png, NAME_eff0.png, effect_all0.png), one colour
per piece. Run from the repository root: python3 tools/gen_sprites.py"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gen_data import png, write  # noqa: E402

NAMES = ['wol', 'night', 'ice', 'cyc', 'mag', 'storm', 'rog', 'xav', 'mys', 'ctz', 'mar', 'ami', 'sen', 'death',
         'pyro', 'sam', 'jason_right', 'jason_body', 'jason_left']
COLOURS = [0xE0C020, 0x3040C0, 0xA0E0FF, 0x2050A0, 0xA02040, 0xF0F0F0, 0x20A040, 0x606080, 0x2060F0, 0xC08040,
           0x806040, 0x40C0A0, 0x8030A0, 0x303030, 0xE06020, 0x909090, 0x705050]
# the damage an enemy's attack does (its attack frame's extra[1])
LEVELS = [5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 4, 4, 6, 8, 5, 5, 8]


def shade(c, f):
    return sum(min(255, int(((c >> s) & 255) * f)) << s for s in (16, 8, 0))


def sheet(path, sizes, colours):
    """Lays the rectangles out left to right (wrapping at 120 px) on one image; returns [x, y, w, h] per rectangle."""
    rects, x, y, rowh = [], 0, 0, 0
    for w, h in sizes:
        if x + w > 120:
            x, y, rowh = 0, y + rowh + 1, 0
        rects.append([x, y, w, h])
        x, rowh = x + w + 1, max(rowh, h)
    width = max(r[0] + r[2] for r in rects)
    png(path, width, max(r[1] + r[3] for r in rects), 0xFF00FF,
        [tuple(r) + (c,) for r, c in zip(rects, colours)])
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
    """The standing figure, feet on the anchor; group 0 faces down-left (head front), group 1 up-left (head back)."""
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


def main():
    effect = sheet('/image/effect_all0.png', [(10, 10), (8, 4), (16, 4)], [0xFFFFFF, 0xC0C0C0, 0x202020])
    dat('/imginfo/effect_all.dat', 60, effect)
    for u, name in enumerate(NAMES):
        if u < 17:
            c = COLOURS[u]
            if u < 16:
                ch = sheet('/image/%s_ch0.png' % name, [(10, 8), (14, 7), (14, 14), (8, 8), (8, 8), (8, 4), (14, 14)],
                           [shade(c, .5), shade(c, .5), c, 0xF0C090, 0x402010, shade(c, 1.4), 0xFF4040])
                fx = [(14, 5), (22, 7), (22, 30), (24, 4)]
                fxc = [0xFFFFA0, 0xFFE040, shade(c, 1.6), 0xC0F0FF]
            else:
                ch = sheet('/image/%s_ch0.png' % name, [(24, 16), (28, 20), (48, 56), (20, 14), (20, 16), (12, 36)],
                           [c, shade(c, 1.4), c, 0xFF2020, 0xF0C090, shade(c, .6)])
                fx, fxc = [(32, 8)], [0xFFFFFF]
            dat('/imginfo/%s_ch.dat' % name, 120, ch)
            if u < 5 or u > 9:
                if u == 2:  # Hero.paintShadow draws Iceman's slide trail with rectangle 28
                    fx, fxc = fx + [fx[0]] * 24 + [(14, 28)], fxc + [fxc[0]] * 24 + [0x6080C0]
                dat('/imginfo/%s_eff.dat' % name, 120, sheet('/image/%s_eff0.png' % name, fx, fxc))
        if u < 16:
            cif('/sprite/%s.cif' % name, 2, unit_anims(u))
        else:
            cif('/sprite/%s.cif' % name, 1, boss_anims(u))


if __name__ == '__main__':
    main()
