#!/usr/bin/env python3
"""Stand-in for the MaxGo store server, for this machine only: the wp-json/appstore/v1/ API that AppRepo
calls and the files (APKs, icons) that its links name, which Downloader fetches.

Usage: store_server.py CATALOGUE_DIR PORT      (loopback only; PORT 0 picks a free port)

CATALOGUE_DIR/catalogue.json is a list of apps in the fields the API answers with, plus "devices" (the
device keys that get the app). An app's "icon" and each link's "file" name files in CATALOGUE_DIR; the
server turns them into links on its own address. The catalogue is read again on every request.
"""
import json
import os
import re
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API = "/wp-json/appstore/v1/"
FOLDER = sys.argv[1] if len(sys.argv) > 1 else "."


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        path = urllib.parse.unquote(url.path)
        if path.startswith("/files/"):
            return self.send_file(os.path.join(FOLDER, os.path.basename(path)))
        device = urllib.parse.parse_qs(url.query).get("device", [""])[0]
        with open(os.path.join(FOLDER, "catalogue.json")) as f:
            apps = [self.published(app) for app in json.load(f) if device in app["devices"]]
        if path == API + "apps":
            return self.send_json(apps)
        found = [app for app in apps if API + "apps/" + app["package"] == path]
        if found:
            return self.send_json(found[0])
        self.send_error(404)

    def published(self, app):
        files = "http://%s/files/" % self.headers["Host"]
        app = {key: value for key, value in app.items() if key != "devices"}
        app["icon"] = files + app.get("icon", "")
        app["links"] = [dict(link, link=files + link["file"]) if "file" in link else link
                        for link in app.get("links", [])]
        return app

    def send_json(self, value):
        body = json.dumps(value).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            data = f.read()
        start = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if start and int(start.group(1)) >= len(data):
            self.send_response(416)
            self.send_header("Content-Range", "bytes */%d" % len(data))
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        if start:
            start = int(start.group(1))
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))
        else:
            start = 0
            self.send_response(200)
        self.send_header("Content-Length", str(len(data) - start))
        self.end_headers()
        self.wfile.write(data[start:])


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
    print("store stand-in serving http://127.0.0.1:%d%s" % (server.server_port, API), flush=True)
    server.serve_forever()
