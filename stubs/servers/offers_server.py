# Stand-in for the offers server that com.solnodor.eureka.EurekaCore calls (serverUrl in
# src/main/resources/eureka.properties). Answers from offers.json: offers by tab type, location,
# keyword and page; Valpak redemption codes; keeps the last user data posted.
# Run: python3 stubs/servers/offers_server.py [port]   (default 8765)
import hashlib
import json
import math
import os
import re
import signal
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
DAY_MS = 24 * 60 * 60 * 1000
DEFAULT_RADIUS = 20.0

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'offers.json')) as f:
    DATA = json.load(f)
ZIPS = DATA['zips']
OFFERS = DATA['offers']

user_data = {}


def miles(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 3958.8 * 2 * math.asin(math.sqrt(a))


def location(p):
    """(lat, lon, radius) from lat/lon or zip, None when no known place was given."""
    radius = float(p.get('radius') or DEFAULT_RADIUS)
    if p.get('lat') and p.get('lon'):
        return float(p['lat']), float(p['lon']), radius
    if p.get('zip') in ZIPS:
        lat, lon = ZIPS[p['zip']]
        return lat, lon, radius
    return None


def near(offer, loc):
    return loc is not None and any(
        a.get('latitude') is not None and a.get('longitude') is not None
        and miles(loc[0], loc[1], a['latitude'], a['longitude']) <= loc[2]
        for a in offer['offerAddresses'])


def grouped(offers):
    # offers of one group next to each other, groups in order of first appearance
    order = {}
    for o in offers:
        order.setdefault(o['offerGroupId'], len(order))
    return sorted(offers, key=lambda o: order[o['offerGroupId']])


def page(offers, p):
    first = int(p.get('first') or 0)
    count = int(p['max']) if 'max' in p else len(offers)
    return [answer(o) for o in offers[first:first + count]]


def answer(offer):
    now = int(time.time() * 1000)
    o = {k: v for k, v in offer.items() if k not in ('type', 'beginDays', 'endDays')}
    o['beginTs'] = now + int(offer['beginDays'] * DAY_MS)
    o['endTs'] = now + int(offer['endDays'] * DAY_MS)
    return o


def redemption_code(offer_id, address_id):
    digest = hashlib.sha256(('%s:%s' % (offer_id, address_id)).encode('utf-8')).hexdigest()
    return 'VP%010d' % (int(digest, 16) % 10 ** 10)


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
        p = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip('/')
        try:
            if path == '/offers':
                return self.offers(p)
            if path == '/offers/search':
                return self.search(p)
            m = re.fullmatch(r'/offers/(\d+)/redemption', path)
            if m:
                return self.redemption(int(m.group(1)), p.get('addressId'))
            if path == '/userdata':
                return self.send_json(200, user_data)
        except ValueError as e:
            return self.send_json(400, {'error': 'bad parameter: %s' % e})
        self.send_json(404, {'error': 'not found'})

    def offers(self, p):
        kind = p.get('type')
        hits = [o for o in OFFERS if kind in o['type']]
        if kind == 'local':
            loc = location(p)
            hits = [o for o in hits if near(o, loc)]
        self.send_json(200, {'offers': page(grouped(hits), p)})

    def search(self, p):
        words = p.get('q', '').lower().split()
        placed = 'zip' in p or 'lat' in p
        loc = location(p)

        def matches(o):
            text = ' '.join((o['title'], o['description'], o['vendor'])).lower()
            if not all(w in text for w in words):
                return False
            # with a place given, offers that are only local must be near it
            return not placed or o['type'] != ['local'] or near(o, loc)
        self.send_json(200, {'offers': page([o for o in OFFERS if matches(o)], p)})

    def redemption(self, offer_id, address_id):
        offer = next((o for o in OFFERS if o['id'] == offer_id), None)
        if offer is None:
            return self.send_json(404, {'error': 'no offer %d' % offer_id})
        if offer['contentProvider']['provider'] != 'VALPAK':
            return self.send_json(400, {'error': 'offer %d is not a Valpak offer' % offer_id})
        if not any(a.get('addressId') == address_id for a in offer['offerAddresses']):
            return self.send_json(404, {'error': 'offer %d has no address %s' % (offer_id, address_id)})
        self.send_json(200, {'redemptionCode': redemption_code(offer_id, address_id)})

    def do_POST(self):
        global user_data
        if urlsplit(self.path).path.rstrip('/') != '/userdata':
            return self.send_json(404, {'error': 'not found'})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            return self.send_json(400, {'error': 'body is not JSON'})
        user_data = body
        # empty body on purpose: SendUserDataCallback takes the empty-body parse error as success
        self.send_response(200)
        self.send_header('Content-Length', '0')
        self.end_headers()


def main():
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    server = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    sys.stderr.write('offers server on http://127.0.0.1:%d/\n' % PORT)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
