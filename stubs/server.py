#!/usr/bin/env python3
"""Stand-in for the app's music server, which cannot be had here.

Serves the API the app calls (app info, home, lists, search, an album's, artist's or genre's
tracks, streams and uploads) from data/catalog.json, checks the api key, and filters and pages
for real. Usage: python3 stubs/server.py PORT [API_KEY]  (loopback only; API_KEY defaults to
demo-key).
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
HOME_SIZE = 10
TYPES = {6: "genres", 7: "artists", 8: "albums"}

with open(os.path.join(HERE, "data", "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)


def ranked(items, source):
    """Source 1 is trending (most viewed first), 2 is newest (latest created first)."""
    key = "created_date" if source == 2 else "views"
    return sorted(items, key=lambda item: item.get(key) or 0, reverse=True)


def tracks(media_type):
    return [t for t in CATALOG["tracks"] if t["type"] == media_type]


def home():
    return {
        "genres": CATALOG["genres"][:HOME_SIZE],
        "trending_albums": ranked(CATALOG["albums"], 1)[:HOME_SIZE],
        "newest_albums": ranked(CATALOG["albums"], 2)[:HOME_SIZE],
        "trending_songs": ranked(tracks("music"), 1)[:HOME_SIZE],
        "newest_songs": ranked(tracks("music"), 2)[:HOME_SIZE],
        "trending_artists": ranked(CATALOG["artists"], 1)[:HOME_SIZE],
        "trending_radios": ranked(tracks("live"), 1)[:HOME_SIZE],
    }


def matches(track, query):
    text = " ".join(str(track.get(k) or "") for k in ("name", "artist", "album", "tags"))
    return query.lower() in text.lower()


def by_id(kind, value):
    return next((e for e in CATALOG[kind] if str(e["id"]) == value), None)


def list_items(q):
    kind = TYPES.get(int(q.get("type", "9")))
    source = int(q.get("source", "1"))
    if kind:
        items = CATALOG[kind]
    else:
        items = [t for t in tracks(q.get("media_type", "music")) if matches(t, q.get("q", ""))]
    return ranked(items, source)


def tracks_of(q):
    if "album_id" in q:
        return [t for t in CATALOG["tracks"] if str(t.get("album_id")) == q["album_id"]]
    name_key, kind, field = ("artist_id", "artists", "artist") if "artist_id" in q else ("genre_id", "genres", "tags")
    entity = by_id(kind, q.get(name_key, ""))
    return [t for t in CATALOG["tracks"] if entity and t.get(field) == entity["name"]]


class Handler(BaseHTTPRequestHandler):
    api_key = "demo-key"

    def send(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, folder, name):
        path = os.path.normpath(os.path.join(HERE, folder, name))
        if not path.startswith(os.path.join(HERE, folder)) or not os.path.isfile(path):
            return self.send(404, {"status": 404, "msg": "not found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), "application/octet-stream")

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.strip("/")
        if path.startswith("uploads/"):
            return self.send_file("uploads", path[len("uploads/"):])
        if q.get("api_key") != self.api_key:
            return self.send(401, {"status": 401, "msg": "invalid api key"})
        if path == "api/stream":
            return self.send_file("media", q.get("uri", ""))
        routes = {
            "api/app_info": lambda: [CATALOG["app"]],
            "api/home": lambda: [home()],
            "api/list": lambda: list_items(q),
            "api/tracks": lambda: tracks_of(q),
        }
        if path not in routes:
            return self.send(404, {"status": 404, "msg": "no such call"})
        try:
            items = routes[path]()
            offset, limit = int(q.get("offset", "0")), int(q.get("limit", "50"))
        except ValueError as e:
            return self.send(400, {"status": 400, "msg": str(e)})
        self.send(200, {"status": 200, "msg": "ok", "datas": items[offset:offset + limit]})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) > 2:
        Handler.api_key = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
