# Stand-in for the privacy server that com.galvilor.privacy.SolnodorPrivacyManager calls
# (serverUrl in src/main/resources/SolnodorPrivacy.properties). Keeps opt-in decisions in memory;
# privacy.json lists target ids that are always "Ineligible".
# Run: python3 stubs/servers/privacy_server.py [port]   (default 8766)
import json
import os
import signal
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'privacy.json')
OWNERS = ('Sprint', 'Boost', 'Virgin')
VALUES = {'PERMIT': 'Permit', 'DENY': 'Deny'}

decisions = {}  # (target id, applicationId, permissionType) -> "Permit" | "Deny"


def ineligible_ids():
    with open(DATA) as f:
        return json.load(f).get('ineligible', [])


def key(p, agoop):
    # targetId is kept as received (Base64 with its trailing newline); agoop may send androidId only
    tid = p.get('targetId') or (p.get('androidId') if agoop else None)
    if not tid or not p.get('applicationId') or not p.get('permissionType'):
        return None
    return tid, p['applicationId'], p['permissionType']


def split_path(path):
    if path.startswith('/agoop/'):
        return True, path[len('/agoop'):]
    return False, path


class Handler(BaseHTTPRequestHandler):

    def send_json(self, code, obj):
        data = json.dumps(obj).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        agoop, path = split_path(url.path)
        if path not in ('/v1/permission', '/v1/tos'):
            return self.send_json(404, {'error': 'not found'})
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        k = key(p, agoop)
        if k is None:
            return self.send_json(400, {'error': 'targetId, applicationId and permissionType are required'})
        if path == '/v1/tos':
            return self.send_json(200, {'tos': 'http://localhost:%d/tos/%s/%s.html' % (
                PORT, quote(k[1], safe=''), quote(k[2], safe=''))})
        # agoop requests skip the carrier check in the SDK, so the owner is checked only here
        if (not agoop and p.get('targetIdOwner') not in OWNERS) or k[0].strip() in ineligible_ids():
            return self.send_json(200, {'decision': 'Ineligible'})
        self.send_json(200, {'decision': decisions.get(k, 'Deny')})

    def do_POST(self):
        agoop, path = split_path(urlsplit(self.path).path)
        if path != '/v1/permission':
            return self.send_json(404, {'error': 'not found'})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
            value = VALUES[body['newValue']]
            k = key(body, agoop)
        except (ValueError, KeyError, TypeError, AttributeError):
            k = None
        if k is None:
            return self.send_json(400, {'error': 'bad permission body'})
        decisions[k] = value
        self.send_json(201, {'decision': value})


def main():
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    sys.stderr.write('privacy server on http://127.0.0.1:%d/\n' % PORT)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
