#!/usr/bin/env python3
# Stand-in for the online archive's sync TAP endpoints that the search windows query
# (AlmaSearchFrame: /skynode/do/tap/alma/sync; ResultSearchFrame: /skynode/do/tap/moircs/sync
# and /skynode/do/tap/spcam/sync) and for the files their ACCESS_REF links point at (/files/NAME).
# Everything it answers is read from the FITS files in one folder; nothing is canned.
#
# Usage: python3 stubs/archive.py PORT DIR [HOST]      (HOST defaults to 127.0.0.1)
#   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar ...
# Rules: dataset id = FRAMEID up to the first '_'; centre = (CRVAL1, CRVAL2) in degrees;
# a file matches Region('Circle ra dec r') when the great-circle distance from its centre to
# (ra, dec) is at most r + half the diagonal (|CDELT1|*NAXIS1, |CDELT2|*NAXIS2).
# A query without dataset_id / Region is not filtered on it. Files whose INSTRUME contains
# MOIRCS (any case) are served by moircs, all other files by spcam; alma serves every file.
# The request line may contain raw spaces: the target is the text between the first space and
# the last " HTTP/". Both origin-form (/path?q) and absolute-form (http://host/path?q) work.
# A target with a raw space is taken as is; otherwise it is percent/plus-decoded first.
import math, os, re, shutil, socketserver, sys
from urllib.parse import quote, unquote, unquote_plus
from xml.sax.saxutils import escape

ALMA_FIELDS = ["ID", "DATASET_ID", "TITLE", "TELESCOPE", "DATA_ID", "NAXIS1", "NAXIS2", "NAXIS3",
               "NAXIS4", "SCALE1", "SCALE2", "SCALE3", "SCALE4", "FILE_SIZE", "ACCESS_REF"]
CUTOUT_FIELDS = ["ID", "DATA_ID", "TITLE", "INSTRUMENT", "BAND_NAME", "NAXIS1", "NAXIS2",
                 "SCALE1", "SCALE2", "FILE_SIZE", "ACCESS_REF"]


def read_header(path):
    """Primary header as {KEY: value}; strings unquoted, numbers left as text."""
    cards = {}
    with open(path, "rb") as f:
        while True:
            block = f.read(2880)
            if len(block) < 2880:
                return cards
            for i in range(0, 2880, 80):
                card = block[i:i + 80].decode("ascii", "replace")
                key = card[:8].strip()
                if key == "END":
                    return cards
                if card[8:10] != "= ":
                    continue
                value = card[10:].strip()
                if value.startswith("'"):
                    m = re.match(r"'((?:[^']|'')*)'", value)
                    value = m.group(1).replace("''", "'").rstrip() if m else value[1:]
                else:
                    value = value.split("/", 1)[0].strip()
                cards.setdefault(key, value)


def num(h, key, default=0.0):
    try:
        return float(h.get(key, default))
    except ValueError:
        return default


def describe(folder, name, base):
    path = os.path.join(folder, name)
    h = read_header(path)
    n = [int(num(h, "NAXIS%d" % k)) if "NAXIS%d" % k in h else 1 for k in (1, 2, 3, 4)]
    s = [h.get("CDELT%d" % k, h.get("CD%d_%d" % (k, k), "0")) for k in (1, 2, 3, 4)]
    half = math.hypot(abs(float(s[0] or 0)) * n[0], abs(float(s[1] or 0)) * n[1]) / 2
    data_id = name[:-5]
    return {"DATASET_ID": h.get("FRAMEID", "").split("_", 1)[0], "DATA_ID": data_id,
            "TITLE": h.get("OBJECT") or data_id, "TELESCOPE": h.get("TELESCOP", ""),
            "INSTRUMENT": h.get("INSTRUME", ""), "BAND_NAME": h.get("FILTER") or h.get("BANDNAME", ""),
            "NAXIS1": n[0], "NAXIS2": n[1], "NAXIS3": n[2], "NAXIS4": n[3],
            "SCALE1": s[0], "SCALE2": s[1], "SCALE3": s[2], "SCALE4": s[3],
            "FILE_SIZE": os.path.getsize(path), "ACCESS_REF": base + quote(name),
            "_ra": num(h, "CRVAL1"), "_dec": num(h, "CRVAL2"), "_half": half}


def separation(ra1, dec1, ra2, dec2):
    r = math.radians
    c = (math.sin(r(dec1)) * math.sin(r(dec2)) +
         math.cos(r(dec1)) * math.cos(r(dec2)) * math.cos(r(ra1 - ra2)))
    return math.degrees(math.acos(max(-1.0, min(1.0, c))))


def votable(fields, rows):
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<VOTABLE version="1.3" xmlns="http://www.ivoa.net/xml/VOTable/v1.3">',
           '<RESOURCE type="results"><TABLE>']
    for i, f in enumerate(fields, 1):
        out.append('<FIELD ID="c%d" name="%s" datatype="char" arraysize="*"/>' % (i, f))
    out.append("<DATA><TABLEDATA>")
    for i, row in enumerate(rows, 1):
        tds = [str(i)] + [str(row[f]) for f in fields[1:]]
        out.append("<TR>" + "".join("<TD>%s</TD>" % escape(t) for t in tds) + "</TR>")
    out.append("</TABLEDATA></DATA></TABLE></RESOURCE></VOTABLE>")
    return ("\n".join(out) + "\n").encode("utf-8")


def search(folder, base, table, query):
    ds = re.search(r"dataset_id\s*=\s*'((?:[^']|'')*)'", query, re.I)
    circle = re.search(r"Region\(\s*'Circle\s+(\S+)\s+(\S+)\s+([^\s']+)\s*'\s*\)", query, re.I)
    rows = []
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".fits") or not os.path.isfile(os.path.join(folder, name)):
            continue
        try:
            d = describe(folder, name, base)
        except (OSError, ValueError):
            continue
        if table != "alma" and ("MOIRCS" in d["INSTRUMENT"].upper()) != (table == "moircs"):
            continue
        if table == "alma" and ds and d["DATASET_ID"] != ds.group(1).replace("''", "'"):
            continue
        if circle:
            ra, dec, rad = (float(x) for x in circle.groups())
            if separation(ra, dec, d["_ra"], d["_dec"]) > rad + d["_half"]:
                continue
        rows.append(d)
    return votable(ALMA_FIELDS if table == "alma" else CUTOUT_FIELDS, rows)


class Handler(socketserver.StreamRequestHandler):
    timeout = 60

    def handle(self):
        line = self.rfile.readline(65537).decode("utf-8", "replace").rstrip("\r\n")
        sys.stderr.write(line + "\n")
        while self.rfile.readline(65537) not in (b"\r\n", b"\n", b""):
            pass
        method, _, rest = line.partition(" ")
        target = rest[:rest.rfind(" HTTP/")] if " HTTP/" in rest else rest
        if "://" in target:                      # absolute-form, as sent to a proxy
            target = "/" + target.split("://", 1)[1].partition("/")[2]
        path, _, qs = target.partition("?")
        qs = qs if " " in qs else unquote_plus(qs)
        m = re.fullmatch(r"/skynode/do/tap/(alma|moircs|spcam)/sync", path)
        if method == "GET" and m:
            return self.send(200, "text/xml; charset=utf-8", search(self.server.folder, self.server.base, m.group(1), qs))
        if method == "GET" and path.startswith("/files/"):
            name = unquote(path[7:])
            full = os.path.join(self.server.folder, name)
            if "/" not in name and name not in ("", ".", "..") and os.path.isfile(full):
                with open(full, "rb") as f:
                    self.send(200, "application/fits", b"", os.path.getsize(full))
                    return shutil.copyfileobj(f, self.wfile)
        self.send(404, "text/plain", b"not found\n")

    def send(self, code, ctype, body, length=None):
        head = "HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n" % (
            code, "OK" if code == 200 else "Not Found", ctype, len(body) if length is None else length)
        self.wfile.write(head.encode("ascii") + body)


def main():
    if len(sys.argv) < 3:
        sys.exit("usage: archive.py PORT DIR [HOST]")
    port, folder = int(sys.argv[1]), sys.argv[2]
    host = sys.argv[3] if len(sys.argv) > 3 else "127.0.0.1"
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer((host, port), Handler)
    server.folder = folder
    server.base = "http://%s:%d/files/" % ("127.0.0.1" if host in ("0.0.0.0", "") else host, port)
    sys.stderr.write("archive stand-in on %s:%d serving %s\n" % (host, port, folder))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
