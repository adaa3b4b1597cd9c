#!/usr/bin/env python3
# Airtable stand-in, written for this project (not Airtable): an in-memory server for the calls that
# AirtableClient makes. Usage: airtable_stub.py DATA.json TOKEN [PORT [PAGE_SIZE]]; prints its port.
import base64, datetime, json, re, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

data = json.load(open(sys.argv[1], encoding="utf-8"))
page_size = int(sys.argv[4]) if len(sys.argv) > 4 else 100
files = {name: base64.b64decode(b64) for name, b64 in data["files"].items()}
instant = lambda iso: datetime.datetime.fromisoformat(iso.replace("Z", "+00:00"))


def modified(record, fields):
    now = datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="milliseconds")
    record["fields"].update(fields, **{"DATE MODIFICATION": now.replace("+00:00", "Z")})
    return record


def kept(record, formula):  # IS_AFTER({FIELD}, 'iso'), the only formula the app sends
    if not formula:
        return True
    field, bound = re.fullmatch(r"IS_AFTER\(\{(.+)\}, '(.+)'\)", formula).groups()
    return field in record["fields"] and instant(record["fields"][field]) > instant(bound)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(body if isinstance(body, bytes) else json.dumps(body).encode())

    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p] + [""] * 4
        if parts[0] == "files" and parts[1] in files:
            return self.send(200, files[parts[1]])
        if self.headers.get("Authorization") != "Bearer " + sys.argv[2]:
            return self.send(401, {"error": "AUTHENTICATION_REQUIRED"})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if parts[1:4] == ["meta", "bases", data["base"]]:
            return self.send(200, {"tables": [{"id": t["id"], "name": t["name"], "fields": t.get("fields", [])} for t in data["tables"]]})
        upload = parts[4] == "uploadAttachment"  # /v0/{base}/{record}/{field}/uploadAttachment
        tables = [t for t in data["tables"] if upload or parts[2] in (t["id"], t["name"])]
        record_id = parts[2 if upload else 3]
        record = next((r for t in tables for r in t["records"] if r["id"] == record_id), None)
        if parts[1] != data["base"] or not tables or record_id and not record:
            return self.send(404, {"error": {"type": "NOT_FOUND", "message": f"{record_id or parts[2]} introuvable"}})
        if upload:
            name = uuid.uuid4().hex + body["filename"]
            files[name] = base64.b64decode(body["file"])
            modified(record, {parts[3]: record["fields"].get(parts[3], []) + [{"filename": name, "url": files_url + name}]})
        elif self.command == "POST":
            tables[0]["records"].append(modified({"id": "rec" + uuid.uuid4().hex[:14], "fields": {}}, body["fields"]))
            record = tables[0]["records"][-1]
        elif self.command == "PATCH":
            modified(record, body["fields"])
        if record:
            return self.send(200, record)
        query = parse_qs(url.query)
        found = [r for r in tables[0]["records"] if kept(r, query.get("filterByFormula", [""])[0])]
        start = int(query.get("offset", ["0"])[0])
        page = {"records": found[start:start + page_size]}
        if start + page_size < len(found):
            page["offset"] = str(start + page_size)
        self.send(200, page)

    do_POST = do_PATCH = do_GET


server = ThreadingHTTPServer(("localhost", int(sys.argv[3]) if len(sys.argv) > 3 else 0), Handler)
files_url = f"http://localhost:{server.server_address[1]}/files/"
for a in (a for t in data["tables"] for r in t["records"] for v in r["fields"].values() if isinstance(v, list) for a in v):
    if isinstance(a, dict):  # an attachment
        a["url"] = files_url + a["filename"]
print(server.server_address[1], flush=True)
server.serve_forever()
