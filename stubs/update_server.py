#!/usr/bin/env python3
# Stand-in for the update server, which cannot be had here. It serves one folder: version.json
# describes the update.apk lying there (versionCode and versionName from the file version.txt
# beside it, "<code> <name>"; size and sha256 computed from the APK), and /update.apk is the APK.
# Usage: python3 stubs/update_server.py FOLDER [PORT]   (port 8765 by default, localhost only)
import hashlib, http.server, json, os, sys

folder = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765

class Handler(http.server.BaseHTTPRequestHandler):
    def reply(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        apk = os.path.join(folder, "update.apk")
        if self.path == "/update.apk" and os.path.isfile(apk):
            with open(apk, "rb") as f:
                return self.reply(200, f.read(), "application/vnd.android.package-archive")
        if self.path == "/version.json":
            try:
                with open(os.path.join(folder, "version.txt")) as f:
                    code, _, name = f.read().strip().partition(" ")
                with open(apk, "rb") as f:
                    data = f.read()
            except OSError:
                return self.reply(404, b"no update", "text/plain")
            info = {"versionCode": int(code), "versionName": name or code, "size": len(data),
                    "sha256": hashlib.sha256(data).hexdigest()}
            return self.reply(200, json.dumps(info).encode(), "application/json")
        self.reply(404, b"not found", "text/plain")

    def log_message(self, *args):
        pass

http.server.ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
