#!/usr/bin/env python3
"""
Luups API stub: a small stand-in for the project's API server, for local runs and tests.

It serves every endpoint the app's APIClient calls (under /v1, see the route table at the end)
from its own in-memory state: projects and customers, deliveries with upload URLs on this host
that take the PUT bytes, finalize checking each file arrived with its declared size, feeds with
gates that really lock (password, link token, sign-in), likes, comments (offset cursor, newest
first), consents, profiles, bearer sessions and "my feeds" built from what an e-mail delivered.
Media URLs point back at this server and carry a signature that only an unlocked feed hands out.
Python 3 standard library only; binds 127.0.0.1.

Sign-in stand-in: POST /v1/auth/code makes a random 6-digit code and, instead of mailing it,
prints "LUUPS STUB CODE <email> <code>" and appends "<email> <code>" to the --codes file.

Run:  python3 stubs/api_stub.py [--port N (0 = free port)] [--seed FILE.json] [--codes FILE]
The first stdout line is "LUUPS STUB LISTENING http://127.0.0.1:<port>".

Test endpoints:
  POST /__stub/reset   body = seed JSON; replaces the whole state ({} = empty)
  GET  /__stub/state   the whole state as JSON (uploaded bytes as size + sha256)
  GET  /__stub/codes?email=a@b.c   -> {"code": "123456"} (last code issued, or null)
  POST /__stub/fail    {"method": "PUT", "path_contains": "/uploads/", "status": 403, "times": 1,
                        "body": "optional raw body"}: the next matching requests get that answer.

Seed format (JSON; every key optional, snake_case; times "yyyy-MM-dd HH:mm:ss" UTC):
  {"customers": [{"id": "c_alp", "name": "Alpine", "support_email": "help@alpine.test",
                  "logo_color": "#204080", "terms": {"text": "...", "version": "2", "updated": "2024-03-01"}}],
   "projects": [{"unique_id": "alpsummit1", "slug": "alpine-summit", "customer": "c_alp",
                 "title": "Summit", "description": "...", "status": "active",
                 "accepting": true, "lock_reason": null,
                 "settings": {<ProjectInfo.settings keys: max_files, max_upload_mb, require_name, tags, ...>},
                 "terms": {<overrides the customer's terms>},
                 "feed": {"mode": "open|participate|closed|off", "gate": null|"password"|"link"|"login",
                          "password": "pw", "link_token": "Tok3nAbc", "downloads": "off|selected|all",
                          "engagement": true, "page_size": 10},
                 "pins": [{"id": "pin1", "type": "image", "color": "#ffcc00", "width": 40, "height": 30}],
                 "posts": [{"id": "d_1", "author": "Ana", "sender_email": "ana@x.test", "caption": "Hi",
                            "tags": [], "pinned": false, "received_at": "2024-06-01 10:00:00",
                            "captured_at": "2024-06-01 09:00:00",
                            "media": [{"file_id": "f_1", "type": "image", "name": "IMG_1.png",
                                       "color": "#ff8800", "width": 64, "height": 48,
                                       "captured_at": "...", "place": "...", "city": "...", "country": "...",
                                       "downloadable": true, "likes": 2,
                                       "comments": [{"name": "Bo", "body": "Nice", "created_at": "..."}]}]}]}],
   "users": [{"email": "ana@x.test", "name": "Ana", "phone": "+3511234"}],
   "sessions": {"bearer-token": "ana@x.test"},
   "options": {"upload_url_ttl": 900, "code_ttl": 600, "comment_page_size": 20}}
Image media bytes are solid-colour PNGs the stub makes itself; video media get generated filler
bytes (not playable) and a PNG poster. Posts with a sender_email count as that e-mail's deliveries.
"""
import argparse, base64, hashlib, hmac, json, os, re, secrets, struct, sys, tempfile, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

LOCK = threading.RLock()
SECRET = secrets.token_bytes(16)
BASE = ""          # http://127.0.0.1:<port>, set once bound
CODES_FILE = ""
S = {}             # the whole state, built by load_seed


class ApiError(Exception):
    """A non-2xx answer in the ServerErrorBody shape."""
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def now_str():
    return datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def new_id(prefix):
    return prefix + secrets.token_hex(6)


def sign(text):
    return hmac.new(SECRET, text.encode(), hashlib.sha256).hexdigest()[:24]


def log(line):
    print(line, flush=True)


# ── media bytes ────────────────────────────────────────────────────────────

def png(w, h, rgb):
    """A w×h PNG of one colour, made with zlib."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def colour(spec, salt):
    """'#rrggbb' to a tuple; without one, a colour derived from salt."""
    if isinstance(spec, str) and re.fullmatch(r"#?[0-9a-fA-F]{6}", spec):
        return tuple(bytes.fromhex(spec.lstrip("#")))
    return tuple(hashlib.sha256(salt.encode()).digest()[:3])


def png_size(data):
    if data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) >= 24:
        return struct.unpack(">II", data[16:24])
    return None, None


def put_blob(fid, data, mime, name=None):
    S["blobs"][fid] = {"data": data, "type": mime, "name": name}


# ── seed / state ───────────────────────────────────────────────────────────

def load_seed(seed):
    """Builds a fresh state from a seed object (format in the top comment)."""
    global S
    S = {"customers": {}, "projects": {}, "files": {}, "blobs": {}, "deliveries": {}, "likes": {},
         "comments": {}, "users": {}, "sessions": dict(seed.get("sessions") or {}), "feed_tokens": {},
         "codes": {}, "last_codes": {}, "consents": {}, "feedback": [], "faults": [],
         "options": {"upload_url_ttl": 900, "code_ttl": 600, "comment_page_size": 20, **(seed.get("options") or {})}}
    for c in seed.get("customers") or []:
        c = dict(c)
        S["customers"][c["id"]] = c
        if c.get("logo_color"):
            put_blob("logo_" + c["id"], png(32, 32, colour(c["logo_color"], c["id"])), "image/png")
    for u in seed.get("users") or []:
        S["users"][u["email"].lower()] = {"email": u["email"], "name": u.get("name"), "phone": u.get("phone"), "avatar": None}
    for p in seed.get("projects") or []:
        p = {"status": "active", "accepting": True, "settings": {}, "feed": {}, **p}
        p["feed"] = {"mode": "off", "gate": None, "downloads": "off", "engagement": True, "page_size": 10, **p["feed"]}
        p["pins"] = [dict(x) for x in p.get("pins") or []]
        for pin in p["pins"]:
            seed_media(pin, pin["id"])
        posts = []
        for post in p.get("posts") or []:
            post = {"type": "post", "tags": [], "author": "Anonymous", "received_at": now_str(), **post}
            media = []
            for m in post.get("media") or []:
                m = dict(m)
                fid = m["file_id"]
                seed_media(m, fid)
                S["files"][fid] = {"file_id": fid, "project": p["unique_id"], "type": m.get("type", "image"),
                                   "name": m.get("name"), **{k: m.get(k) for k in (
                                       "width", "height", "captured_at", "place", "city", "country", "downloadable")}}
                for _ in range(int(m.get("likes") or 0)):
                    S["likes"].setdefault("file:" + fid, []).append("seed-" + secrets.token_hex(4))
                for cm in m.get("comments") or []:
                    S["comments"].setdefault("file:" + fid, []).append(
                        {"id": new_id("cm_"), "name": cm.get("name"), "body": cm["body"],
                         "created_at": cm.get("created_at") or now_str()})
                media.append(fid)
            post["media"] = media
            posts.append(post)
        p["posts"] = posts
        S["projects"][p["unique_id"]] = p


def seed_media(m, fid):
    """Makes the bytes of one seeded media or pin: a PNG, or filler bytes plus a PNG poster for video."""
    w, h = int(m.get("width") or 64), int(m.get("height") or 48)
    m["width"], m["height"] = w, h
    img = png(w, h, colour(m.get("color"), fid))
    if m.get("type") == "video":
        filler = hashlib.sha256(fid.encode()).digest() * (int(m.get("size") or 2048) // 32 + 1)
        put_blob(fid, filler[:int(m.get("size") or 2048)], "video/mp4", m.get("name"))
        put_blob(fid + "_poster", img, "image/png")
    else:
        put_blob(fid, img, "image/png", m.get("name"))


def dump_state():
    """The state as JSON-able data, bytes replaced by size and sha256."""
    out = {k: v for k, v in S.items() if k != "blobs"}
    out["blobs"] = {fid: {"size": len(b["data"]), "sha256": hashlib.sha256(b["data"]).hexdigest(), "type": b["type"]}
                    for fid, b in S["blobs"].items()}
    return out


# ── lookups and views ──────────────────────────────────────────────────────

def project_by_ref(ref):
    ref = (ref or "").strip().lower()
    for p in S["projects"].values():
        if ref in (p["unique_id"].lower(), str(p.get("slug", "")).lower()):
            return p
    raise ApiError(404, "not_found", "No project found for code %s." % ref)


def customer_of(p):
    return S["customers"].get(p.get("customer")) or {"id": p.get("customer") or "unknown"}


def terms_of(p):
    return p.get("terms") or customer_of(p).get("terms")


def media_url(fid, suffix=""):
    return "%s/media/%s%s?sig=%s" % (BASE, quote(fid), suffix, sign("media:" + fid))


def logo_url(c):
    return media_url("logo_" + c["id"]) if ("logo_" + c["id"]) in S["blobs"] else None


def settings_of(p):
    s = {"max_files": 20, "max_upload_mb": 200, "require_files": True, "accept_filter": "both", "tags": [],
         "require_name": False, "require_email": False, "require_phone": False, **p["settings"]}
    s["feed_mode"], s["feed_downloads"] = p["feed"]["mode"], p["feed"]["downloads"]
    return s


def project_info(p):
    c = customer_of(p)
    return {"is_accepting": bool(p["accepting"]), "lock_reason": p.get("lock_reason"),
            "project": {k: p.get(k) for k in ("unique_id", "slug", "title", "description", "status")},
            "customer": {"unique_id": c["id"], "name": c.get("name"), "logo": logo_url(c),
                         "support_email": c.get("support_email")},
            "settings": settings_of(p), "terms": terms_of(p)}


def session_email(bearer, required=False):
    """The e-mail a bearer token signs in, None without one; a sent but unknown token is 401 when required."""
    email = S["sessions"].get(bearer) if bearer else None
    if required and not email:
        raise ApiError(401, "unauthorized", "Please sign in again.")
    return email


def user(email):
    return S["users"].setdefault(email.lower(), {"email": email, "name": None, "phone": None, "avatar": None})


def profile_view(u):
    return {"email": u["email"], "name": u.get("name"), "phone": u.get("phone"),
            "avatar": media_url(u["avatar"]) if u.get("avatar") else None}


def is_contributor(p, email):
    return bool(email) and any((x.get("sender_email") or "").lower() == email.lower() for x in p["posts"])


def feed_access(p, token, email):
    """(unlocked, gate) for a viewer; mode off is 404. The link token opens password and link gates;
    participate: only signed-in e-mails that delivered to the project see it."""
    f = p["feed"]
    if f["mode"] == "off":
        raise ApiError(404, "feed_off", "This project has no feed.")
    if f["mode"] == "closed":
        return False, f.get("gate")
    if f["mode"] == "participate":
        return is_contributor(p, email), "login"
    gate = f.get("gate")
    linked = bool(token) and token == f.get("link_token")
    ok = {None: True,
          "password": linked or S["feed_tokens"].get(token) == p["unique_id"],
          "link": linked or S["feed_tokens"].get(token) == p["unique_id"],
          "login": bool(email)}.get(gate, False)
    return ok, gate


def require_access(p, token, email):
    if not feed_access(p, token, email)[0]:
        raise ApiError(403, "feed_locked", "This feed is locked.")


def liker_count(key, visitor):
    likers = S["likes"].get(key, [])
    return len(likers), bool(visitor) and visitor in likers


def comment_view(c):
    return {"id": c["id"], "name": c.get("name"), "body": c["body"], "created_at": c["created_at"]}


def media_view(p, fid, visitor):
    m = S["files"][fid]
    blob = S["blobs"].get(fid) or {"data": b""}
    likes, liked = liker_count("file:" + fid, visitor)
    comments = S["comments"].get("file:" + fid, [])
    video = m["type"] == "video"
    poster = media_url(fid, "/poster") if fid + "_poster" in S["blobs"] else None
    mode = p["feed"]["downloads"]
    downloadable = mode == "all" or (mode == "selected" and bool(m.get("downloadable")))
    return {"file_id": fid, "type": m["type"], "width": m.get("width"), "height": m.get("height"),
            "thumb": poster if video else media_url(fid), "src": media_url(fid), "poster": poster,
            "has_hls": False, "captured_at": m.get("captured_at"), "place": m.get("place"), "city": m.get("city"),
            "country": m.get("country"), "likes": likes, "comments": len(comments), "liked": liked,
            "comments_preview": [comment_view(c) for c in comments[::-1][:3]], "downloadable": downloadable,
            "download_src": media_url(fid) + "&download=1" if downloadable else None,
            "original_name": m.get("name"), "file_size": len(blob["data"])}


def item_view(p, post, visitor):
    media = [media_view(p, fid, visitor) for fid in post["media"]]
    return {"id": post["id"], "type": post["type"], "pinned": bool(post.get("pinned")), "author": post["author"],
            "caption": post.get("caption"), "tags": post.get("tags") or [], "received_at": post.get("received_at"),
            "captured_at": post.get("captured_at"), "media": media, "likes": sum(m["likes"] for m in media),
            "comments": sum(m["comments"] for m in media), "liked": any(m["liked"] for m in media)}


def sort_key(post, sort):
    first = S["files"].get(post["media"][0], {}) if post["media"] else {}
    if sort == "received":
        return post.get("received_at") or ""
    return post.get("captured_at") or first.get("captured_at") or post.get("received_at") or ""


# ── API handlers: (request) -> JSON-able ───────────────────────────────────

def h_project(r, ref):
    return project_info(project_by_ref(ref))


def h_auth_code(r):
    email = str(r.body.get("email") or "").strip()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+", email):
        raise ApiError(400, "invalid_email", "Please enter a valid e-mail address.")
    code = "%06d" % secrets.randbelow(1000000)
    S["codes"][email.lower()] = {"code": code, "expires": time.time() + S["options"]["code_ttl"]}
    S["last_codes"][email.lower()] = code
    log("LUUPS STUB CODE %s %s" % (email, code))
    with open(CODES_FILE, "a", encoding="utf-8") as f:
        f.write("%s %s\n" % (email, code))
    return {"sent": True}


def h_auth_verify(r):
    email = str(r.body.get("email") or "").strip()
    entry = S["codes"].get(email.lower())
    if not entry or entry["expires"] < time.time() or not hmac.compare_digest(entry["code"], str(r.body.get("code") or "")):
        raise ApiError(401, "invalid_code", "Wrong or expired code.")
    del S["codes"][email.lower()]
    token = secrets.token_urlsafe(24)
    S["sessions"][token] = user(email)["email"]
    return {"token": token, "email": S["sessions"][token]}


def h_profile(r):
    return profile_view(user(session_email(r.bearer, True)))


def h_profile_update(r):
    u = user(session_email(r.bearer, True))
    for k in ("name", "phone"):
        if r.body.get(k) is not None:
            u[k] = r.body[k]
    if r.body.get("avatar_base64"):
        try:
            data = base64.b64decode(r.body["avatar_base64"], validate=True)
        except ValueError:
            raise ApiError(400, "invalid_request", "The photo could not be read.")
        u["avatar"] = "avatar_" + hashlib.sha256(data).hexdigest()[:16]
        put_blob(u["avatar"], data, "image/png" if data[:4] == b"\x89PNG" else "image/jpeg")
    return profile_view(u)


def my_posts(p, email):
    return [x for x in p["posts"] if (x.get("sender_email") or "").lower() == email.lower()]


def h_my_feeds(r):
    email = session_email(r.bearer, True)
    feeds = []
    for p in S["projects"].values():
        mine = sorted(my_posts(p, email), key=lambda x: x.get("received_at") or "")
        if not mine:
            continue
        c = customer_of(p)
        last = mine[-1]
        feeds.append({"id": p["unique_id"], "slug": p.get("slug") or p["unique_id"],
                      "title": p.get("title") or p.get("slug") or p["unique_id"],
                      "customer": {"name": c.get("name"), "logo": logo_url(c)}, "deliveries": len(mine),
                      "last_delivery_at": last.get("received_at"),
                      "thumb": media_view(p, last["media"][0], None)["thumb"] if last["media"] else None,
                      "mode": p["feed"]["mode"], "gate": feed_access(p, None, email)[1] if p["feed"]["mode"] != "off" else None})
    feeds.sort(key=lambda e: e["last_delivery_at"] or "", reverse=True)
    return {"email": email, "feeds": feeds}


def h_my_feed_media(r, slug):
    email = session_email(r.bearer, True)
    p = project_by_ref(slug)
    c = customer_of(p)
    media = [media_view(p, fid, r.visitor) for x in my_posts(p, email) for fid in x["media"]]
    return {"project": {"id": p["unique_id"], "slug": p.get("slug") or p["unique_id"],
                        "title": p.get("title") or p.get("slug") or p["unique_id"]},
            "customer": {"name": c.get("name"), "logo": logo_url(c)}, "media": media}


def consent_view(c):
    cust = S["customers"].get(c["customer_id"]) or {}
    current = (cust.get("terms") or {}).get("version")
    return {**c, "customer_name": cust.get("name"), "current": c.get("terms_version") == current}


def h_consents(r):
    email = session_email(r.bearer, True)
    mine = sorted(S["consents"].get(email.lower(), {}).values(), key=lambda c: c["accepted_at"])
    latest = mine[-1]["customer_id"] if mine else None
    version = ((S["customers"].get(latest) or {}).get("terms") or {}).get("version") if latest else None
    return {"email": email, "current_terms_version": version, "consents": [consent_view(c) for c in mine]}


def h_consent_record(r):
    email = session_email(r.bearer, True)
    cid = r.body.get("customer_id")
    if cid not in S["customers"]:
        raise ApiError(404, "not_found", "Unknown customer.")
    c = {"customer_id": cid, "terms_version": (S["customers"][cid].get("terms") or {}).get("version"),
         "accepted_at": now_str()}
    S["consents"].setdefault(email.lower(), {})[cid] = c
    return consent_view(c)


def h_consent_revoke(r):
    email = session_email(r.bearer, True)
    S["consents"].get(email.lower(), {}).pop(r.body.get("customer_id"), None)
    return {"ok": True}


def h_feedback(r):
    message = str(r.body.get("message") or "").strip()
    if not message:
        raise ApiError(400, "invalid_request", "Please write a message.")
    S["feedback"].append({"message": message, "email": r.body.get("email"), "at": now_str()})
    return {"ok": True}


def h_feed(r, ref):
    p = project_by_ref(ref)
    email = session_email(r.bearer)
    unlocked, gate = feed_access(p, r.token, email)
    f, c, s = p["feed"], customer_of(p), settings_of(p)
    page = {"mode": f["mode"], "unlocked": unlocked, "gate": None if unlocked else gate,
            "can_upload": bool(p["accepting"]) and f["mode"] in ("open", "participate"),
            "downloads": f["downloads"], "engagement": bool(f["engagement"]),
            "project": {k: p.get(k) for k in ("unique_id", "slug", "title", "description")},
            "customer": {"name": c.get("name"), "logo": logo_url(c), "support": c.get("support_email")},
            "theme": {k: s.get(k) for k in ("text_color", "accent_color", "bg_color", "background_image", "custom_font")},
            "pins": [], "items": [], "visitor_id": r.visitor, "next_cursor": None}
    if email:
        page["viewer"] = {"email": email, "name": user(email).get("name")}
    if not unlocked:
        return page
    for pin in p["pins"]:
        likes, liked = liker_count("pin:" + pin["id"], r.visitor)
        video = pin.get("type") == "video"
        page["pins"].append({"id": pin["id"], "type": pin.get("type", "image"), "aspect": "%d:%d" % (pin["width"], pin["height"]),
                             "src": media_url(pin["id"]), "has_hls": False, "likes": likes,
                             "comments": len(S["comments"].get("pin:" + pin["id"], [])), "liked": liked,
                             **({"duration": pin.get("duration")} if video else {})})
    sort = r.q("sort") or "captured"
    posts = sorted(p["posts"], key=lambda x: (sort_key(x, sort), x["id"]), reverse=True)
    posts = [x for x in posts if x.get("pinned")] + [x for x in posts if not x.get("pinned")]
    start, size = int(r.q("cursor") or 0), int(f["page_size"])
    page["items"] = [item_view(p, x, r.visitor) for x in posts[start:start + size]]
    page["next_cursor"] = start + size if start + size < len(posts) else None
    return page


def h_feed_auth(r, ref):
    p = project_by_ref(ref)
    if p["feed"]["mode"] == "off":
        raise ApiError(404, "feed_off", "This project has no feed.")
    if not p["feed"].get("password") or not hmac.compare_digest(str(p["feed"]["password"]), str(r.body.get("password") or "")):
        raise ApiError(403, "invalid_password", "Wrong password.")
    token = secrets.token_hex(16)
    S["feed_tokens"][token] = p["unique_id"]
    return {"access_token": token}


def engagement_target(r, p, ttype, tid):
    """Checks access and engagement for a like or comment and returns its key, e.g. 'file:f_1'."""
    token = r.body.get("k") or r.token
    email = session_email(r.bearer, required=bool(r.bearer) and r.command == "POST")
    require_access(p, token, email)
    if r.command == "POST" and not p["feed"]["engagement"]:
        raise ApiError(403, "engagement_off", "Likes and comments are turned off for this feed.")
    known = (ttype == "file" and S["files"].get(tid, {}).get("project") == p["unique_id"]) or \
            (ttype == "pin" and any(x["id"] == tid for x in p["pins"]))
    if not known:
        raise ApiError(404, "not_found", "Nothing to react to here.")
    return "%s:%s" % (ttype, tid), email


def h_like(r, ref):
    p = project_by_ref(ref)
    key, _ = engagement_target(r, p, r.body.get("target_type"), r.body.get("target_id"))
    visitor = r.body.get("visitor_id") or r.visitor
    if not visitor:
        raise ApiError(400, "invalid_request", "A visitor id is required.")
    likers = S["likes"].setdefault(key, [])
    likers.remove(visitor) if visitor in likers else likers.append(visitor)
    likes, liked = liker_count(key, visitor)
    return {"liked": liked, "likes": likes, "visitor_id": visitor}


def h_comments(r, ref):
    p = project_by_ref(ref)
    key, _ = engagement_target(r, p, r.q("target_type"), r.q("target_id"))
    newest = S["comments"].get(key, [])[::-1]
    start, size = int(r.q("cursor") or 0), int(S["options"]["comment_page_size"])
    return {"comments": [comment_view(c) for c in newest[start:start + size]],
            "next_cursor": start + size if start + size < len(newest) else None}


def h_comment(r, ref):
    p = project_by_ref(ref)
    key, email = engagement_target(r, p, r.body.get("target_type"), r.body.get("target_id"))
    body = str(r.body.get("body") or "").strip()
    if not body:
        raise ApiError(400, "invalid_request", "Write a comment first.")
    name = (r.body.get("name") or "").strip() or (user(email).get("name") if email else None)
    c = {"id": new_id("cm_"), "name": name, "body": body, "created_at": now_str(), "email": email,
         "visitor_id": r.body.get("visitor_id") or r.visitor}
    S["comments"].setdefault(key, []).append(c)
    return {"comment": comment_view(c), "comments": len(S["comments"][key]), "visitor_id": c["visitor_id"]}


def upload_url(d, fid):
    exp = int(time.time() + S["options"]["upload_url_ttl"])
    return "%s/uploads/%s/%s?exp=%d&sig=%s" % (BASE, d["id"], fid, exp, sign("%s/%s/%d" % (d["id"], fid, exp)))


def h_create_delivery(r):
    b = r.body
    p = project_by_ref(b.get("project_id"))
    if not p["accepting"]:
        raise ApiError(403, "project_locked", p.get("lock_reason") or "This project is not accepting uploads.")
    s, files = settings_of(p), b.get("files") or []
    for field, label in (("name", "Your name"), ("email", "Your e-mail"), ("phone", "Your phone number")):
        if s["require_" + field] and not str(b.get("sender_" + field) or "").strip():
            raise ApiError(400, "missing_field", "%s is required." % label)
    if terms_of(p) and not b.get("terms_accepted"):
        raise ApiError(400, "terms_required", "Please accept the terms.")
    if s["require_files"] and not files:
        raise ApiError(400, "invalid_request", "Add at least one file.")
    if len(files) > s["max_files"]:
        raise ApiError(400, "too_many_files", "At most %d files per delivery." % s["max_files"])
    for f in files:
        kind = str(f.get("type") or "").split("/")[0]
        if int(f.get("size") or 0) > s["max_upload_mb"] * 1024 * 1024:
            raise ApiError(413, "file_too_large", "%s is larger than %d MB." % (f.get("name"), s["max_upload_mb"]))
        if kind not in {"images": ["image"], "videos": ["video"]}.get(s["accept_filter"], ["image", "video"]):
            raise ApiError(400, "file_type_not_allowed", "%s is not an accepted file type." % f.get("name"))
    d = {"id": new_id("d_"), "project": p["unique_id"], "finalize_token": secrets.token_hex(16),
         "status": "open", "created_at": now_str(), "finalized_at": None,
         "form": {k: b.get(k) for k in ("sender_name", "sender_email", "sender_phone", "message", "tags", "terms_accepted")},
         "files": [{"file_id": new_id("f_"), "name": f.get("name"), "size": int(f.get("size") or 0),
                    "type": f.get("type") or "application/octet-stream", "received": None} for f in files]}
    S["deliveries"][d["id"]] = d
    return {"delivery_id": d["id"], "finalize_token": d["finalize_token"],
            "files": [{"file_id": f["file_id"], "original_name": f["name"], "content_type": f["type"],
                       "upload_url": upload_url(d, f["file_id"])} for f in d["files"]]}


def delivery_for(r, did):
    d = S["deliveries"].get(did)
    if not d:
        raise ApiError(404, "not_found", "Unknown delivery.")
    if not hmac.compare_digest(d["finalize_token"], str(r.body.get("finalize_token") or "")):
        raise ApiError(403, "invalid_token", "This delivery's token does not match.")
    return d


def h_refresh_urls(r, did):
    d = delivery_for(r, did)
    wanted = r.body.get("file_ids") or [f["file_id"] for f in d["files"]]
    return {"delivery_id": d["id"], "files": [{"file_id": f["file_id"], "content_type": f["type"],
                                               "upload_url": upload_url(d, f["file_id"])}
                                              for f in d["files"] if f["file_id"] in wanted]}


def h_finalize(r, did):
    d = delivery_for(r, did)
    missing = [f["name"] for f in d["files"] if f["received"] is None]
    if missing:
        raise ApiError(409, "upload_incomplete", "Not every file has arrived yet: %s." % ", ".join(missing))
    good = [f for f in d["files"] if f["received"] == f["size"]]
    known = {f["file_id"] for f in d["files"]}
    rejected = [f["file_id"] for f in d["files"] if f not in good] + [x for x in r.body.get("file_ids") or [] if x not in known]
    if not rejected and d["status"] != "complete":
        publish(d)
    return {"complete": not rejected, "file_count": len(good), "rejected": rejected}


def publish(d):
    """Marks a delivery complete and shows its files as one post of the project's feed."""
    d["status"], d["finalized_at"] = "complete", now_str()
    form, p = d["form"], S["projects"][d["project"]]
    for f in d["files"]:
        w, h = png_size(S["blobs"][f["file_id"]]["data"])
        S["files"][f["file_id"]] = {"file_id": f["file_id"], "project": p["unique_id"], "name": f["name"],
                                    "type": "video" if f["type"].startswith("video/") else "image",
                                    "width": w, "height": h, "downloadable": True}
    p["posts"].append({"id": d["id"], "type": "post", "author": form.get("sender_name") or "Anonymous",
                       "sender_email": form.get("sender_email"), "caption": form.get("message"),
                       "tags": form.get("tags") or [], "received_at": d["finalized_at"],
                       "media": [f["file_id"] for f in d["files"]]})


# ── byte endpoints ─────────────────────────────────────────────────────────

def h_upload_put(r, did, fid):
    d = S["deliveries"].get(did)
    f = next((x for x in (d or {}).get("files", []) if x["file_id"] == fid), None)
    exp = r.q("exp") or "0"
    if not f or not hmac.compare_digest(sign("%s/%s/%s" % (did, fid, exp)), r.q("sig") or "") or int(exp) < time.time():
        raise ApiError(403, "url_expired", "This upload URL is invalid or has expired.")
    if d["status"] == "complete":
        raise ApiError(409, "delivery_closed", "This delivery is already finalized.")
    limit = settings_of(S["projects"][d["project"]])["max_upload_mb"] * 1024 * 1024
    if len(r.raw) > limit:
        raise ApiError(413, "file_too_large", "The file is too large.")
    put_blob(fid, r.raw, r.headers.get("Content-Type") or f["type"], f["name"])
    f["received"] = len(r.raw)
    return {"ok": True}


def h_media(r, fid, poster=None):
    blob_id = fid + ("_poster" if poster else "")
    blob = S["blobs"].get(blob_id)
    if not blob or not hmac.compare_digest(sign("media:" + fid), r.q("sig") or ""):
        raise ApiError(404 if not blob else 403, "not_found" if not blob else "forbidden", "No such media.")
    headers = {"Content-Type": blob["type"]}
    if r.q("download"):
        headers["Content-Disposition"] = 'attachment; filename="%s"' % (blob.get("name") or fid).replace('"', "")
    return Raw(200, blob["data"], headers)


# ── test endpoints ─────────────────────────────────────────────────────────

def h_reset(r):
    load_seed(r.body if isinstance(r.body, dict) else {})
    return {"ok": True}


def h_state(r):
    return dump_state()


def h_codes(r):
    return {"code": S["last_codes"].get((r.q("email") or "").lower())}


def h_fail(r):
    rule = {"method": str(r.body.get("method") or "").upper(), "path_contains": r.body.get("path_contains") or "",
            "status": int(r.body.get("status") or 500), "times": int(r.body.get("times") or 1), "body": r.body.get("body")}
    S["faults"].append(rule)
    return {"ok": True, "faults": len(S["faults"])}


ROUTES = [
    ("GET", r"/v1/projects/([^/]+)", h_project),
    ("POST", r"/v1/auth/code", h_auth_code),
    ("POST", r"/v1/auth/verify", h_auth_verify),
    ("GET", r"/v1/me/profile", h_profile),
    ("PUT", r"/v1/me/profile", h_profile_update),
    ("GET", r"/v1/me/feeds", h_my_feeds),
    ("GET", r"/v1/me/feeds/([^/]+)/media", h_my_feed_media),
    ("GET", r"/v1/me/consents", h_consents),
    ("POST", r"/v1/me/consents", h_consent_record),
    ("POST", r"/v1/me/consents/revoke", h_consent_revoke),
    ("POST", r"/v1/feedback", h_feedback),
    ("GET", r"/v1/feeds/([^/]+)", h_feed),
    ("POST", r"/v1/feeds/([^/]+)/auth", h_feed_auth),
    ("POST", r"/v1/feeds/([^/]+)/likes", h_like),
    ("GET", r"/v1/feeds/([^/]+)/comments", h_comments),
    ("POST", r"/v1/feeds/([^/]+)/comments", h_comment),
    ("POST", r"/v1/deliveries", h_create_delivery),
    ("POST", r"/v1/deliveries/([^/]+)/upload-urls", h_refresh_urls),
    ("POST", r"/v1/deliveries/([^/]+)/finalize", h_finalize),
    ("PUT", r"/uploads/([^/]+)/([^/]+)", h_upload_put),
    ("GET", r"/media/([^/]+?)(/poster)?", h_media),
    ("POST", r"/__stub/reset", h_reset),
    ("GET", r"/__stub/state", h_state),
    ("GET", r"/__stub/codes", h_codes),
    ("POST", r"/__stub/fail", h_fail),
]


class Raw:
    """A non-JSON answer: status, bytes and headers."""
    def __init__(self, status, data, headers):
        self.status, self.data, self.headers = status, data, headers


class Handler(BaseHTTPRequestHandler):
    """Reads the whole request, applies any injected fault, then runs the route under the state lock."""
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    def q(self, name):
        return (self.query.get(name) or [None])[0]

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def handle_any(self):
        url = urlsplit(self.path)
        self.query, path = parse_qs(url.query), url.path
        self.raw = self.read_body()
        auth = self.headers.get("Authorization") or ""
        self.bearer = auth[7:].strip() if auth.startswith("Bearer ") else None
        self.token = self.headers.get("X-Feed-Access-Token")
        self.visitor = self.headers.get("X-Visitor-Id")
        with LOCK:
            try:
                answer = self.fault(path) or self.route(path)
            except ApiError as e:
                answer = e
            except Exception as e:  # a stub bug shows as a 500 in the error shape, and in the log
                log("LUUPS STUB ERROR %r" % e)
                answer = ApiError(500, "server_error", "Stub error: %s" % e)
        if isinstance(answer, ApiError):
            answer = Raw(answer.status, json.dumps({"error": answer.code, "message": answer.message,
                                                    "status": answer.status}).encode(), {})
        elif not isinstance(answer, Raw):
            answer = Raw(200, json.dumps(answer).encode(), {})
        self.send_response(answer.status)
        headers = {"Content-Type": "application/json; charset=utf-8", **answer.headers}
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(answer.data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(answer.data)

    def fault(self, path):
        for rule in S["faults"]:
            if rule["times"] > 0 and rule["method"] in ("", self.command) and rule["path_contains"] in path:
                rule["times"] -= 1
                S["faults"] = [x for x in S["faults"] if x["times"] > 0]
                if rule["body"] is None:
                    return ApiError(rule["status"], "injected", "Injected failure (%d)." % rule["status"])
                return Raw(rule["status"], rule["body"].encode(), {})
        return None

    def route(self, path):
        for method, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and method == self.command:
                if self.raw and fn is not h_upload_put:
                    try:
                        self.body = json.loads(self.raw)
                    except ValueError:
                        raise ApiError(400, "invalid_request", "The request body is not JSON.")
                else:
                    self.body = {}
                if not isinstance(self.body, dict):
                    raise ApiError(400, "invalid_request", "The request body must be a JSON object.")
                return fn(self, *[unquote(g) if g else g for g in m.groups()])
        raise ApiError(404, "not_found", "No route for %s %s." % (self.command, path))

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = handle_any


def main():
    global BASE, CODES_FILE
    ap = argparse.ArgumentParser(description="Luups API stub (local stand-in for the project's API server)")
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--seed")
    ap.add_argument("--codes", default=os.path.join(tempfile.gettempdir(), "luups-stub-codes.txt"))
    args = ap.parse_args()
    CODES_FILE = args.codes
    seed = {}
    if args.seed:
        with open(args.seed, encoding="utf-8") as f:
            seed = json.load(f)
    load_seed(seed)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    BASE = "http://127.0.0.1:%d" % server.server_address[1]
    log("LUUPS STUB LISTENING " + BASE)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
