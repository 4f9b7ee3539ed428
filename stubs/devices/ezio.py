#!/usr/bin/env python3
# Stand-in for the Ezio digital/analog input board (hardware): opens a pseudo-terminal, links it
# to the path given (default /tmp/ezio) and answers zenvano.EzioDevice with fixed readings:
# "R" gets the digital byte, "r<pin>" that pin's bit, "A<pin>" the analog pin's byte.
import os, sys

from serialpty import open_pty, received

DIGITAL = 0xA5
ANALOG = [10, 20, 30, 40, 50, 60, 70, 80]


master, slave = open_pty(sys.argv[1] if len(sys.argv) > 1 else '/tmp/ezio')
commands = received(master)
try:
    for c in commands:
        if c == ord('R'):
            os.write(master, bytes([DIGITAL]))
        elif c == ord('r'):
            os.write(master, bytes([(DIGITAL >> (next(commands) - ord('0'))) & 1]))
        elif c == ord('A'):
            os.write(master, bytes([ANALOG[next(commands) - ord('0')]]))
except KeyboardInterrupt:
    pass
