#!/usr/bin/env python3
"""Stand-in for the home router that HuaweiRouterApi talks to, a device these machines lack.

It serves, on 127.0.0.1, the four calls of the router's HTTP XML API that the app makes, for
user admin with one password and a fixed list of devices:
    python3 stubs/router.py PORT PASSWORD MAC,IP,HOSTNAME,INTERFACE ...
It prints one line once it listens, then "MAC ACCESS" for each block (0) or allow (1) it accepts.
Each line on its input ends every session, as the router's idle timeout does, and is answered
with "sessions ended".
"""
import base64
import hashlib
import http.server
import re
import secrets
import sys
import threading

port, password = int(sys.argv[1]), sys.argv[2]
devices = [device.split(",") for device in sys.argv[3:]]
tokens = {}  # SessionID -> the token that it must send
logged_in = set()
ERROR = "<error><code>125002</code><message></message></error>"
HOST = ("<Host><MacAddress>%s</MacAddress><IpAddress>%s</IpAddress><HostName>%s</HostName>"
        "<InterfaceType>%s</InterfaceType></Host>")


def encoded(data):
    """The SHA-256 of data in hex, in Base64: the form of both digests of a login."""
    return base64.b64encode(hashlib.sha256(data).hexdigest().encode())


def digest(token):
    """The Password of a login with password_type 4: over user, encoded password, then token."""
    return encoded(b"admin" + encoded(password.encode()) + token.encode()).decode()


def new_session():
    """A fresh SessionID with the token that it must send."""
    session, token = secrets.token_hex(16), secrets.token_hex(16)
    tokens[session] = token
    return session, token


def field(xml, name):
    match = re.search("<%s>(.*?)</%s>" % (name, name), xml)
    return match.group(1) if match else None


class Router(http.server.BaseHTTPRequestHandler):
    def answer(self, body, headers=()):
        data = ('<?xml version="1.0" encoding="UTF-8"?>' + body).encode()
        self.send_response(200)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        match = re.search(r"SessionID=([^;]*)", self.headers.get("Cookie", ""))
        return match.group(1) if match else None

    def do_GET(self):
        if self.path == "/api/webserver/SesTokInfo":
            self.answer("<response><SesInfo>SessionID=%s</SesInfo><TokInfo>%s</TokInfo></response>"
                        % new_session())
        elif self.path == "/api/lan/HostInfo" and self.session() in logged_in:
            hosts = "".join(HOST % tuple(device) for device in devices)
            self.answer("<response><Hosts>%s</Hosts></response>" % hosts)
        else:
            self.answer(ERROR)

    def do_POST(self):
        xml = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        session = self.session()
        if session not in tokens or self.headers.get("__RequestVerificationToken") != tokens[session]:
            self.answer(ERROR)
        elif (self.path == "/api/user/login" and field(xml, "Username") == "admin"
                and field(xml, "password_type") == "4" and field(xml, "Password") == digest(tokens[session])):
            del tokens[session]
            session, token = new_session()
            logged_in.add(session)
            self.answer("<response>OK</response>", [("__RequestVerificationToken", token),
                                                    ("Set-Cookie", "SessionID=%s; path=/" % session)])
        elif self.path == "/api/ntwk/access_auth" and session in logged_in:
            print(field(xml, "mac"), field(xml, "access"), flush=True)
            self.answer("<response>OK</response>")
        else:
            self.answer(ERROR)


server = http.server.HTTPServer(("127.0.0.1", port), Router)
print("listening on 127.0.0.1:%d" % port, flush=True)
threading.Thread(target=server.serve_forever).start()
for line in sys.stdin:
    logged_in.clear()
    print("sessions ended", flush=True)
