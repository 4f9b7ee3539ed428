# Shared by the device stand-ins: a pseudo-terminal linked to a path, and the bytes sent to it.
import os, pty, tty


def open_pty(link):
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.islink(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print(link, '->', os.ttyname(slave), flush=True)
    return master, slave


def received(fd):
    while True:
        yield from os.read(fd, 256)
