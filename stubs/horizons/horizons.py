#!/usr/bin/env python3
"""Stand-in for JPL Horizons, answering from the bodies in bodies.txt beside this file:
  - the HTTP look-up GET /horizons_batch.cgi?batch=1&COMMAND='<name>' lists the matching bodies
    (ID#, Name, Designation, IAU/aliases/other columns under a line of dashes);
  - the telnet interface: at "Horizons> " a major body ID, or DES=<SPK-ID or designation>; for an
    asteroid (DES=...;CAP; for a comet), then the elements dialog (E, e, center @sun, eclip,
    start, stop, step, y) gives the osculating elements at each step between $$SOE and $$EOE.
Host and ports are apt.horizons.host, .port (HTTP) and .telnet.port of APTServer.properties.
  stubs/horizons/horizons.py start   starts it in the background (if not running)
  stubs/horizons/horizons.py stop    stops it
  stubs/horizons/horizons.py serve   runs it in the foreground
"""
import datetime
import http.server
import math
import os
import re
import socket
import socketserver
import subprocess
import sys
import threading
import time
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
PROPERTIES = os.path.join(HERE, "../../004_apt/src/main/resources/APTServer.properties")
GAUSS = math.degrees(0.01720209895)  # mean motion at 1 au, degrees a day
ELEMENTS = ("EPOCH", "A", "EC", "IN", "OM", "W", "MA")


def settings():
    values = {}
    with open(PROPERTIES) as f:
        for line in f:
            key, sep, value = line.partition("=")
            if sep and not key.startswith("#"):
                values[key.strip()] = value.strip()
    return values["apt.horizons.host"], int(values["apt.horizons.port"]), int(values["apt.horizons.telnet.port"])


def bodies():
    result = []
    with open(os.path.join(HERE, "bodies.txt")) as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                spk, name, desig, aliases, kind, elements = (s.strip() for s in line.split("|"))
                result.append(dict(spk=spk, name=name, desig=desig, aliases=aliases, kind=kind,
                                   **dict(zip(ELEMENTS, map(float, elements.split())))))
    return result


def lookup(query):
    q = query.strip().strip("'").strip().lower()
    return [b for b in bodies() if q and (q == b["spk"] or q in b["name"].lower()
                                          or q == b["desig"].lower() or q in b["aliases"].lower())]


class Lookup(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        command = urllib.parse.parse_qs(url.query).get("COMMAND", [""])[0]
        if url.path != "/horizons_batch.cgi" or not command:
            self.send_error(404)
            return
        found = lookup(command)
        if found:
            lines = [" Bodies matching string \"%s\":" % command.strip("'"), "",
                     "  ID#      Name                               Designation  IAU/aliases/other",
                     "  -------  ---------------------------------- -----------  -------------------"]
            lines += ["  %-7s  %-34s %-11s  %s" % (b["spk"], b["name"], b["desig"], b["aliases"]) for b in found]
            lines += ["", "   Number of matches = %3d. Use ID# to make unique selection." % len(found)]
        else:
            lines = [" No matches found."]
        body = ("\n".join(lines) + "\n").encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def julian(text):
    moment = datetime.datetime.strptime(text.strip(), "%Y-%b-%d %H:%M")
    return 2451545.0 + (moment - datetime.datetime(2000, 1, 1, 12)).total_seconds() / 86400


def record(b, jd):
    n = GAUSS / b["A"] ** 1.5
    ma = (b["MA"] + n * (jd - b["EPOCH"])) % 360
    return ("%.9f = JD TDB\n EC= %.15E QR= %.15E IN= %.15E\n OM= %.15E W = %.15E Tp=  %.9f\n"
            " N = %.15E MA= %.15E A = %.15E\n" % (jd, b["EC"], b["A"] * (1 - b["EC"]), b["IN"],
                                                  b["OM"], b["W"], jd - ma / n, n, ma, b["A"]))


class Telnet(socketserver.StreamRequestHandler):
    def say(self, text):
        self.wfile.write(text.replace("\n", "\r\n").encode())

    def ask(self, prompt):
        self.say(prompt)
        line = self.rfile.readline()
        if not line:
            raise EOFError()
        return line.decode().strip()

    def body(self, command):
        small = re.fullmatch(r"DES=([^;]+);(CAP;?)?", command, re.I)
        for b in bodies():
            if small and b["kind"] != "major" and small.group(1).lower() in (b["spk"], b["desig"].lower()):
                if b["kind"] == "comet" and not small.group(2):
                    raise ValueError("several apparitions of %s match; add CAP; for the closest" % b["name"])
                return b
            if not small and b["kind"] == "major" and command == b["spk"]:
                return b
        raise ValueError("No matches found.")

    def handle(self):
        self.say("\n JPL Horizons stand-in\n\n")
        try:
            while True:
                command = self.ask("Horizons> ")
                try:
                    self.elements(command)
                except ValueError as e:
                    self.say("\n %s\n\n" % e)
        except (EOFError, ConnectionError):
            pass

    def elements(self, command):
        b = self.body(command)
        self.say("\n Target body name: %s (%s)\n Elements at EPOCH= %.1f\n\n" % (b["name"], b["desig"] or b["spk"], b["EPOCH"]))
        if self.ask(" Select ... [E]phemeris, [F]tp, [M]ail, [R]edisplay, ?, <cr>: ").lower() != "e" \
                or self.ask(" Observe, Elements, Vectors  [o,e,v,?] : ").lower() != "e":
            raise ValueError("Only elements are served here.")
        if self.ask(" Coordinate center [ <id>,coord,geo  ] : ").lower() != "@sun":
            raise ValueError("Only the Sun (@sun) is served here as center.")
        if self.ask(" Reference plane [eclip, frame, body ] : ").lower() != "eclip":
            raise ValueError("Only the ecliptic (eclip) is served here.")
        start = julian(self.ask(" Starting TDB [>=   1600-Jan-01 00:00] : "))
        stop = julian(self.ask(" Ending   TDB [<=   2500-Jan-01 00:00] : "))
        step = re.fullmatch(r"(\d+)\s*d?", self.ask(" Output interval [ex: 10d, 3m, 1h, 1 ] : "))
        if not step or int(step.group(1)) == 0 or stop < start:
            raise ValueError("Cannot use these times; give the step in whole days.")
        self.ask(" Accept default output [ cr=(y), n, ?] : ")
        out = ["\n*******************************************************************************\n$$SOE\n"]
        jd = start
        while jd <= stop:
            out.append(record(b, jd))
            jd += int(step.group(1))
        self.say("".join(out) + "$$EOE\n*******************************************************************************\n\n")
        self.ask(" >>> Select... [A]gain, [N]ew-case, [F]tp, [K]ermit, [M]ail, [R]edisplay, ? : ")


def answers(host, port):
    try:
        socket.create_connection((host, port), 1).close()
        return True
    except OSError:
        return False


def main():
    host, http_port, telnet_port = settings()
    pid_file = os.path.join(HERE, "horizons.pid")
    command = sys.argv[1] if len(sys.argv) > 1 else ""
    if command == "serve":
        socketserver.ThreadingTCPServer.allow_reuse_address = True
        lookup_server = http.server.ThreadingHTTPServer((host, http_port), Lookup)
        telnet_server = socketserver.ThreadingTCPServer((host, telnet_port), Telnet)
        telnet_server.daemon_threads = True
        threading.Thread(target=lookup_server.serve_forever, daemon=True).start()
        print("Horizons stand-in on %s: HTTP %d, telnet %d" % (host, http_port, telnet_port), flush=True)
        telnet_server.serve_forever()
    elif command == "start":
        if not answers(host, telnet_port):
            with open(os.path.join(HERE, "horizons.log"), "a") as log:
                process = subprocess.Popen([sys.executable, os.path.abspath(__file__), "serve"], stdout=log,
                                           stderr=subprocess.STDOUT, start_new_session=True)
            with open(pid_file, "w") as f:
                f.write(str(process.pid))
            for _ in range(50):
                if answers(host, telnet_port):
                    break
                time.sleep(0.2)
        print("Horizons stand-in running on %s: HTTP %d, telnet %d" % (host, http_port, telnet_port))
    elif command == "stop":
        if os.path.exists(pid_file):
            with open(pid_file) as f:
                os.kill(int(f.read()), 15)
            os.remove(pid_file)
    else:
        print(__doc__)
        sys.exit(1)


main()
