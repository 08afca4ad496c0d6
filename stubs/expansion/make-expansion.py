#!/usr/bin/env python3
"""Makes the sample APK expansion file main.1.com.jalreza.de.full.obb: a zip with STORED
(uncompressed) entries, as Google Play would deliver it, holding the media of the sample
questions in src/main/sql/data.sql.

  gfx/large/<name>.png|.jpg           picture of a question with ZIMAGE set
  gfx/large/<name>_anfang.jpg|_ende   first and last frame of a film question
  WVGA/<name>.mp4                     film of a question with ZISVIDEO 1

<name> is the catalog number with "." and "-" turned into "_". Placeholder art: one solid shape
per picture, in colours that tell them apart. Needs python3 and ffmpeg (for the H.264 films and
the JPEG files). After a change, put the printed size into BuildInfo.mainFileSize.
"""
import os
import struct
import subprocess
import tempfile
import zipfile
import zlib

W, H = 400, 240
VERSION = 1
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                   "main.%d.com.jalreza.de.full.obb" % VERSION)


def canvas(bg):
    return [[bg] * W for _ in range(H)]


def rect(img, x0, y0, x1, y1, col):
    for y in range(max(0, y0), min(H, y1)):
        for x in range(max(0, x0), min(W, x1)):
            img[y][x] = col


def circle(img, cx, cy, r, col):
    for y in range(max(0, cy - r), min(H, cy + r + 1)):
        for x in range(max(0, cx - r), min(W, cx + r + 1)):
            if (x - cx) ** 2 + (y - cy) ** 2 <= r * r:
                img[y][x] = col


def triangle(img, cx, top, size, col):
    for y in range(top, min(H, top + size)):
        half = (y - top) * 0.58
        for x in range(int(cx - half), int(cx + half) + 1):
            img[y][x] = col


def raw(img):
    return b"".join(bytes(c for px in row for c in px) for row in img)


def png(img):
    data = b"".join(b"\x00" + bytes(c for px in row for c in px) for row in img)

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(data, 9)) + chunk(b"IEND", b""))


def ffmpeg(args, stdin=None):
    subprocess.run(["ffmpeg", "-loglevel", "error", "-y"] + args, input=stdin, check=True)


def jpg(img, tmp):
    src = os.path.join(tmp, "in.png")
    dst = os.path.join(tmp, "out.jpg")
    with open(src, "wb") as f:
        f.write(png(img))
    ffmpeg(["-i", src, "-fflags", "+bitexact", "-flags", "+bitexact", "-q:v", "4", dst])
    with open(dst, "rb") as f:
        return f.read()


def film(frames, tmp):
    dst = os.path.join(tmp, "out.mp4")
    ffmpeg(["-f", "rawvideo", "-pix_fmt", "rgb24", "-s", "%dx%d" % (W, H), "-r", "10", "-i", "-",
            "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-threads", "1",
            "-map_metadata", "-1", "-fflags", "+bitexact", "-flags", "+bitexact",
            "-movflags", "+faststart", dst], stdin=b"".join(raw(f) for f in frames))
    with open(dst, "rb") as f:
        return f.read()


def moving(bg, draw, steps=20):
    frames = []
    for i in range(steps):
        img = canvas(bg)
        draw(img, i / (steps - 1))
        frames.append(img)
    return frames


def main():
    entries = []
    with tempfile.TemporaryDirectory() as tmp:
        # 1.3.01-006 crossing: dark grey cross
        img = canvas((255, 255, 255))
        rect(img, 170, 0, 230, H, (80, 80, 80))
        rect(img, 0, 90, W, 150, (80, 80, 80))
        entries.append(("gfx/large/1_3_01_006.png", png(img)))
        # 1.4.40-007 warning sign: red triangle
        img = canvas((255, 255, 255))
        triangle(img, W // 2, 30, 180, (220, 20, 30))
        entries.append(("gfx/large/1_4_40_007.png", png(img)))
        # 2.5.01-103 high beam lamp: blue circle
        img = canvas((255, 255, 255))
        circle(img, W // 2, H // 2, 80, (20, 60, 220))
        entries.append(("gfx/large/2_5_01_103.jpg", jpg(img, tmp)))
        # films: 1.1.07-002 yellow square (cyclist) on grey road, 2.1.07-101 red ball on green
        for name, bg, draw in (
                ("1_1_07_002", (150, 150, 150),
                 lambda im, t: rect(im, int(300 - 120 * t), 100, int(340 - 120 * t), 140, (250, 210, 0))),
                ("2_1_07_101", (120, 200, 120),
                 lambda im, t: circle(im, int(40 + 240 * t), 150, 22, (230, 30, 30)))):
            frames = moving(bg, draw)
            entries.append(("gfx/large/%s_anfang.jpg" % name, jpg(frames[0], tmp)))
            entries.append(("gfx/large/%s_ende.jpg" % name, jpg(frames[-1], tmp)))
            entries.append(("WVGA/%s.mp4" % name, film(frames, tmp)))

    if os.path.exists(OUT):
        os.remove(OUT)
    with zipfile.ZipFile(OUT, "w", zipfile.ZIP_STORED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, date_time=(2017, 10, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_STORED
            info.external_attr = 0o644 << 16
            z.writestr(info, data)
    print(os.path.basename(OUT), os.path.getsize(OUT))


if __name__ == "__main__":
    main()
