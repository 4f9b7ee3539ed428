#!/usr/bin/env python3
# Stand-in for the Microscribe digitizing arm (hardware): opens a pseudo-terminal, links it to the
# path given (default /tmp/microscribe) and answers zenvano.MicroscribeDevice: the IMMC/BEGIN
# handshake, the id strings (format "Format DH0.5"), the 24-byte GET_MAXES packet, a 36-byte
# parameter block (alpha, a, d of six joints), and the six-encoder report with a fixed arm pose.
import os, struct, sys

from serialpty import open_pty, received

STRINGS = {0xC8: 'Arm stand-in', 0xC9: '1', 0xCA: 'stand-in', 0xCB: '0001',
           0xCC: 'fixed pose', 0xCD: 'Format DH0.5', 0xCE: '1.0'}
ENCODER_MAX = 0x3FFF
ALPHA = [0, -90, 0, -90, 90, -90]        # degrees
A = [0.0, 0.0, 10.0, 0.0, 0.0, 0.0]      # inches
D = [8.0, 0.0, 0.0, 10.0, 0.0, 5.0]      # inches
JOINTS = [30, 45, 300, 10, 20, 0]        # degrees


def maxes():
    # supported buttons, timer max, 8 analog maxes and their low bits, 6 encoder maxes
    return bytes([0x03, 0xFF, 0xFF] + [0x7F] * 8 + [0x7F]) + struct.pack('>6H', *[ENCODER_MAX] * 6)


def params():
    block = struct.pack('>18h', *([round(a / 180 * 32768) for a in ALPHA]
                                  + [round(v * 1000) for v in A + D]))
    return bytes([len(block)]) + block


def report():
    # button byte, then each encoder as two 7-bit bytes
    counts = [round(j / 360 * (ENCODER_MAX + 1)) for j in JOINTS]
    return bytes([0x83, 0x00] + [b for c in counts for b in (c >> 7, c & 0x7F)])


master, slave = open_pty(sys.argv[1] if len(sys.argv) > 1 else '/tmp/microscribe')
commands = received(master)
try:
    for c in commands:
        if c == ord('I'):
            [next(commands) for _ in 'MMC']
            os.write(master, b'IMMC')
        elif c == ord('B'):
            [next(commands) for _ in 'EGIN']
            os.write(master, b'MSCR')
        elif c in STRINGS:
            os.write(master, bytes([c]) + STRINGS[c].encode() + b'\0')
        elif c == 0xC6:
            os.write(master, bytes([c]) + maxes())
        elif c == 0xC0:
            os.write(master, bytes([c]) + params())
        elif c == 0x03:
            os.write(master, report())
except KeyboardInterrupt:
    pass
