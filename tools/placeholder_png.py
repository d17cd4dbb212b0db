#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid colour, optionally a filled circle on transparency.
Usage: placeholder_png.py OUT.png RRGGBB [WIDTH HEIGHT] [circle]"""
import struct, sys, zlib

def png(path, rgb, w=48, h=48, circle=False):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            inside = not circle or (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (min(w, h) / 2) ** 2
            row += bytes([r, g, b, 255 if inside else 0])
        rows.append(bytes(row))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))

if __name__ == '__main__':
    a = sys.argv[1:]
    circle = 'circle' in a
    a = [x for x in a if x != 'circle']
    png(a[0], a[1], *(int(v) for v in a[2:4]), circle=circle)
