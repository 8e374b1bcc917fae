#!/usr/bin/env python3
"""Stand-in for the remote audio host and the live Shoutcast (v1) server
that the app's track list points at (http://127.0.0.1:8000/remote_tone.wav
and http://127.0.0.1:8000/stream). A test helper only; not part of the app.

  /<name>   files of the media folder (GET/HEAD, Content-Type + Content-Length)
  /stream   endless real-time WAV stream looping the folder's stream*.wav files
  /7.html   classic Shoutcast v1 stats from the server's live state:
            CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE

Python 3 standard library only.
"""
import argparse, mimetypes, os, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

CHUNK_SECONDS = 0.1  # pacing interval of the live stream


def read_wav(path):
    """Return (fmt chunk body, PCM data, title) of a RIFF/WAVE file."""
    with open(path, "rb") as f:
        raw = f.read()
    if raw[:4] != b"RIFF" or raw[8:12] != b"WAVE":
        raise ValueError(f"{path}: not a WAV file")
    fmt = data = None
    title = os.path.splitext(os.path.basename(path))[0]
    pos = 12
    while pos + 8 <= len(raw):
        cid, size = raw[pos:pos + 4], struct.unpack("<I", raw[pos + 4:pos + 8])[0]
        body = raw[pos + 8:pos + 8 + size]
        if cid == b"fmt ":
            fmt = body
        elif cid == b"data":
            data = body
        elif cid == b"LIST" and body[:4] == b"INFO":
            p = 4
            while p + 8 <= len(body):
                sid, ssize = body[p:p + 4], struct.unpack("<I", body[p + 4:p + 8])[0]
                if sid == b"INAM":
                    name = body[p + 8:p + 8 + ssize].split(b"\0")[0].decode("latin-1").strip()
                    title = name or title
                p += 8 + ssize + (ssize & 1)
        pos += 8 + size + (size & 1)
    if fmt is None or data is None:
        raise ValueError(f"{path}: missing fmt or data chunk")
    return fmt, data, title


class Station:
    """The looping playlist on a global clock, plus listener statistics."""

    def __init__(self, folder, bitrate, max_listeners):
        self.bitrate, self.max_listeners = bitrate, max_listeners
        self.tracks, parts, self.fmt = [], [], None  # tracks: (start offset, title)
        offset = 0
        for name in sorted(os.listdir(folder)):
            if not (name.startswith("stream") and name.lower().endswith(".wav")):
                continue
            fmt, data, title = read_wav(os.path.join(folder, name))
            if self.fmt is None:
                self.fmt = fmt
            elif fmt != self.fmt:
                print(f"stubs/server.py: skipping {name} (format differs from first stream file)")
                continue
            self.tracks.append((offset, title))
            parts.append(data)
            offset += len(data)
        if not self.tracks or offset == 0:
            raise SystemExit(f"stubs/server.py: no stream*.wav with audio in {folder}")
        self.loop = b"".join(parts)
        self.byte_rate = struct.unpack("<I", self.fmt[8:12])[0]
        self.block = max(1, struct.unpack("<H", self.fmt[12:14])[0])
        self.start = time.monotonic()
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.unique = set()

    def position(self):
        """Absolute byte position of the live stream now (block aligned)."""
        pos = int((time.monotonic() - self.start) * self.byte_rate)
        return pos - pos % self.block

    def title(self):
        pos = self.position() % len(self.loop)
        return [t for start, t in self.tracks if start <= pos][-1]

    def read(self, a, b):
        """Bytes between absolute positions a and b, wrapping round the loop."""
        out, n = bytearray(), len(self.loop)
        while a < b:
            i = a % n
            piece = self.loop[i:i + (b - a)]
            out += piece
            a += len(piece)
        return bytes(out)

    def header(self):
        """WAV header for an endless stream (sizes set to the maximum)."""
        fmt = b"fmt " + struct.pack("<I", len(self.fmt)) + self.fmt
        return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVE" + fmt
                + b"data" + struct.pack("<I", 0xFFFFFFFF - 4 - len(fmt) - 8))

    def join(self, addr):
        with self.lock:
            if self.current >= self.max_listeners:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.unique.add(addr)
            return True

    def leave(self):
        with self.lock:
            self.current -= 1

    def stats(self):
        with self.lock:
            return (f"{self.current},1,{self.peak},{self.max_listeners},"
                    f"{len(self.unique)},{self.bitrate},{self.title()}")


class Handler(BaseHTTPRequestHandler):
    server_version = "StubShoutcast/1.0"

    def log_message(self, fmt, *args):  # one short line per request
        print(f"  {self.client_address[0]} {fmt % args}", flush=True)

    def do_HEAD(self):
        self.do_GET(body=False)

    def do_GET(self, body=True):
        path = unquote(urlsplit(self.path).path)
        if path == "/stream":
            return self.stream(body)
        if path == "/7.html":
            text = f"<html><body>{self.server.station.stats()}</body></html>"
            return self.reply(200, "text/html", text.encode("latin-1", "replace"), body)
        name = path.lstrip("/")
        full = os.path.join(self.server.folder, name)
        if not name or "/" in name or "\\" in name or name.startswith(".") or not os.path.isfile(full):
            return self.reply(404, "text/plain", b"not found\n", body)
        ctype = "audio/wav" if name.lower().endswith(".wav") else (
            mimetypes.guess_type(name)[0] or "application/octet-stream")
        with open(full, "rb") as f:
            self.reply(200, ctype, f.read(), body)

    def reply(self, code, ctype, data, body=True):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body:
            self.wfile.write(data)

    def stream(self, body):
        st = self.server.station
        if body and not st.join(self.client_address[0]):
            return self.reply(503, "text/plain", b"server full\n")
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", "Stub Shoutcast loop")
            self.send_header("icy-br", str(st.bitrate))
            self.send_header("icy-pub", "0")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            if not body:
                return
            self.wfile.write(st.header())
            sent = st.position()
            while True:
                time.sleep(CHUNK_SECONDS)
                now = st.position()
                self.wfile.write(st.read(sent, now))
                self.wfile.flush()
                sent = now
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError, TimeoutError):
            pass  # listener went away
        finally:
            if body:
                st.leave()
            self.close_connection = True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8000)
    ap.add_argument("--dir", default=os.path.join(here, "media"))
    ap.add_argument("--bitrate", type=int, default=64, help="kbps reported as icy-br")
    ap.add_argument("--max-listeners", type=int, default=32)
    args = ap.parse_args()
    folder = os.path.abspath(args.dir)
    station = Station(folder, args.bitrate, args.max_listeners)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.folder, server.station = folder, station
    print(f"stubs/server.py: serving {server.folder} on http://{args.host}:{args.port}/ "
          "(stream at /stream, stats at /7.html)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
