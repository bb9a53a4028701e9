#!/usr/bin/env python3
"""Stand-in for the script server that AxmIo posts to (the real one can't be had here).
Checks the user against its users table, then runs the posted query with its parameters on a
SQLite database built from script_server.sql. Usage: python3 stubs/script_server.py PORT"""
import json
import os
import sqlite3
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

db = sqlite3.connect(":memory:")
db.row_factory = sqlite3.Row
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "script_server.sql")) as f:
    db.executescript(f.read())


def error(msg, status):
    return {"result": [{"error": {"msg": msg, "status": status}}]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body).items()}
        user = db.execute("SELECT 1 FROM users WHERE username = ? AND password = ?",
                          (form.get("username"), form.get("password"))).fetchone()
        if user is None:
            answer = error("Invalid user name or password", "401")
        else:
            try:
                query = json.loads(form.get("query", ""))
                rows = db.execute(query["sql"], query.get("params", [])).fetchall()
                answer = {"result": [{"result": {"row": [dict(row) for row in rows]}}]}
            except (ValueError, KeyError, TypeError, sqlite3.Error) as e:
                answer = error(str(e), "400")
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
