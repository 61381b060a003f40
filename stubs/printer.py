#!/usr/bin/env python3
"""Stand-in for the label printer (a device), which is not here.

python3 stubs/printer.py DIR [--paper-out] [--paused] [--head-open] [--ribbon-out] [--head-hot]

Listens on 127.0.0.1:9100 and on a pseudo-terminal linked as DIR/lp0 (a USB printer for
LABELPRINTER_USB_DIR=DIR, or a serial port by that name); appends every byte it receives to
DIR/received; answers ~HS (ZPL host status), <SOH>A (DPL status flags) and ! U1 getvar "key"
from its flags and its own identity. It renders nothing.
"""
import argparse
import os
import re
import select
import socket
import tty

IDENTITY = {
    "device.friendly_name": "LABELPRINTER",
    "device.unique_id": "LP0000000001",
    "head.date": "2026-01-05",
    "device.board_date": "2026-01-12",
    "device.manufacture_date": "2026-02-02",
}
QUERY = re.compile(rb'~HS|\x01A|! U1 getvar "([^"]*)"')


def main():
    parser = argparse.ArgumentParser(description="label printer stand-in")
    parser.add_argument("dir")
    for flag in ("paper-out", "paused", "head-open", "ribbon-out", "head-hot"):
        parser.add_argument("--" + flag, action="store_true")
    args = parser.parse_args()

    def flag(on, yes=b"1", no=b"0"):
        return yes if on else no

    def answer(match):
        if match.group(0) == b"~HS":
            return (b"\x02030,%s,%s,0800,000,0,0,0,000,0,0,%s\x03\r\n"
                    % (flag(args.paper_out), flag(args.paused), flag(args.head_hot))
                    + b"\x02001,0,%s,%s,0,2,6,0,00000000,1,000\x03\r\n" % (flag(args.head_open), flag(args.ribbon_out))
                    + b"\x021234,0\x03\r\n")
        if match.group(0) == b"\x01A":
            yn = lambda on: flag(on, b"Y", b"N")
            return b"N" + yn(args.paper_out) + yn(args.ribbon_out) + b"NN" + yn(args.paused) + b"NN\r"
        return b'"%s"' % IDENTITY.get(match.group(1).decode(), "?").encode()

    os.makedirs(args.dir, exist_ok=True)
    received = open(os.path.join(args.dir, "received"), "ab", buffering=0)
    master, slave = os.openpty()
    tty.setraw(slave)  # bytes pass unchanged; the slave stays open so the link serves every open
    link = os.path.join(args.dir, "lp0")
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", 9100))
    server.listen()
    print("printer ready: 127.0.0.1:9100 and %s" % link, flush=True)

    pending = {master: b""}  # what each peer sent that may still start a query
    clients = {}
    while True:
        for ready in select.select([server, master, *clients], [], [])[0]:
            if ready is server:
                conn, _ = server.accept()
                clients[conn] = conn.fileno()
                pending[conn.fileno()] = b""
                continue
            fd = clients.get(ready, ready)
            data = os.read(fd, 65536)
            if not data:
                ready.close()
                del clients[ready], pending[fd]
                continue
            received.write(data)
            buf, end = pending[fd] + data, 0
            for match in QUERY.finditer(buf):
                os.write(fd, answer(match))
                end = match.end()
            pending[fd] = buf[end:][-256:]


if __name__ == "__main__":
    main()
