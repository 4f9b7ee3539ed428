#!/usr/bin/env python3
# Stand-in for the Polhemus Isotrak II tracker (hardware): opens a pseudo-terminal, links it to the
# path given (default /tmp/isotrak) and answers zenvano.Isotrak2 with two receivers at fixed poses:
# "l<CR>" gets the 7-byte receiver list, "P" one 47-byte record per receiver (header, x y z in cm,
# azimuth elevation roll in degrees, 7 characters each, CR LF); other commands get no answer.
import os, sys

from serialpty import open_pty, received

RECEIVERS = [((10.0, 20.0, -5.0), (90.0, 0.0, 0.0)),
             ((12.5, -3.25, 30.0), (0.0, 45.0, 0.0))]


master, slave = open_pty(sys.argv[1] if len(sys.argv) > 1 else '/tmp/isotrak')
commands = received(master)
try:
    for c in commands:
        if chr(c) in 'OHRl':
            line = chr(c)
            while not line.endswith('\r'):
                line += chr(next(commands))
            if line == 'l\r':
                os.write(master, b'21l' + b'1' * len(RECEIVERS) + b'0' * (4 - len(RECEIVERS)))
        elif c == ord('P'):
            for n, (position, angles) in enumerate(RECEIVERS):
                fields = ''.join('%7.2f' % v for v in position + angles)
                os.write(master, ('0%d ' % (n + 1) + fields + '\r\n').encode())
except KeyboardInterrupt:
    pass
