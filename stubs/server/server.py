# A small working replacement of the app's backend server, for local runs and tests.
# Run as: python3 stubs/server/server.py [port]   (default port 8765, host 127.0.0.1)
# Protocol: POST /<MethodName> with a form-encoded body (lists as key[1], key[2], ...); every
# request after registration carries device_id, which identifies "me". Answers are JSON.
# State lives in memory, seeded from data.json next to this file. Python 3.11 stdlib only.
import json, os, re, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    SEED = json.load(f)

LOCK = threading.RLock()
USERS = {u["user_id"]: dict(u, devices=[dict(u["device"])], gcm_token="") for u in SEED["users"]}
DEVICES = {u["device"]["device_id"]: uid for uid, u in USERS.items()}
TEXTS = dict(SEED["texts"])
MESSAGES = [dict(m, id=i + 1, delivered=False) for i, m in enumerate(SEED["messages"])]
CATEGORIES = [dict(c, apps=[dict(a) for a in c["apps"]]) for c in SEED["market_categories"]]
COMMENTS = [dict(c, time=0) for c in SEED["comments"]]
PLTEXTS = [dict(t) for t in SEED["pltexts"]]
REPORTS, PUSHES, PHOTO_POS = [], {}, {}
SIZES = {"1": 128, "2": 192, "3": 256, "4": 384, "5": 512}


def nz(v):
    """Empty or missing values read as "0", as the app expects."""
    return "0" if v in (None, "") else str(v)


def next_id(keys, start):
    return str(max([int(k) for k in keys if str(k).isdigit()] + [start]) + 1)


def img_size(name):
    h = zlib.crc32(name.encode())
    return 96 + h % 97, 96 + (h >> 8) % 97


class Req:
    def __init__(self, handler, params):
        self.p, self.lists = {}, {}
        for k, v in params.items():
            m = re.fullmatch(r"(.+)\[(\d+)\]", k)
            if m:
                self.lists.setdefault(m.group(1), []).append((int(m.group(2)), v[-1]))
            else:
                self.p[k] = v[-1]
        self.lists = {k: [v for _, v in sorted(l)] for k, l in self.lists.items()}
        host = handler.headers.get("Host") or "%s:%d" % handler.server.server_address[:2]
        self.base = "http://" + host
        self.me = None
        for k in ("device_id", "sender_device_id"):
            if self.p.get(k) in DEVICES:
                self.me = USERS.get(DEVICES[self.p[k]])
                break
        if self.me is None and self.p.get("app_user_id") in USERS and "device_id" not in self.p:
            self.me = USERS[self.p["app_user_id"]]

    def get(self, *keys, default=""):
        for k in keys:
            if self.p.get(k) not in (None, ""):
                return self.p[k]
        return default

    def lst(self, *keys):
        for k in keys:
            if self.lists.get(k):
                return self.lists[k]
        return []

    def img(self, name, size=None):
        return "%s/images/%s.png%s" % (self.base, name, "?s=%d" % size if size else "")

    def my_id(self):
        return self.me["user_id"] if self.me else ""


# ---------- helpers over state ----------

def followers_of(uid):
    return [u for u in USERS.values() if uid in u.get("friends", [])]


def unread(sender, receiver):
    return [m for m in MESSAGES if m["sender"] == sender and m["receiver"] == receiver and not m["delivered"]]


def user_json(r, u, with_im=False):
    d = {"userid": u["user_id"], "username": u["user_name"], "gender": nz(u["gender"]), "age": nz(u["age"]),
         "country": nz(u["country"]), "city": nz(u["city"]), "country_iso3": nz(u.get("country_iso3")),
         "language": nz(u["language"]), "language_639_1": nz(u["language_639_1"]),
         "avatar": r.img(u["avatar"]) if u.get("avatar") else "", "photos": str(len(u["photos"])),
         "followers": str(len(followers_of(u["user_id"]))), "stream": nz(u["stream"]), "im": "0", "last_im": ""}
    if r.me:
        msgs = unread(u["user_id"], r.my_id())
        d["im"] = str(len(msgs))
        if msgs:
            d["last_im"] = msgs[-1]["text"]
    return d


def app_info(r, a, cat):
    return {"id": a["app_id"], "app_id": a["app_id"], "title": a["title"], "short": a["short"], "long": a["long"],
            "link_direct": "%s/files/%s.apk" % (r.base, a["app_id"]), "link_google": a["link_google"],
            "package": a["package"], "logo512x512": r.img(a["logo"], 512), "logo1024x500": r.img(a["logo"] + "_wide"),
            "vieved": str(a["vieved"]), "downloaded": str(a["downloaded"]),
            "category_id": cat["category_id"], "category_header": cat["header"]}


def find_app(app_id):
    for c in CATEGORIES:
        for a in c["apps"]:
            if a["app_id"] == app_id:
                return a, c
    return None, None


OK = {"error": 0}
ERR = {"error": 1}


# ---------- methods ----------

def m_registration(r):
    keys = [(k, r.get(k)) for k in ("device_serial", "imei", "mac_address")]
    user = dev = None
    for u in USERS.values():
        for d in u["devices"]:
            if any(v and v.lower() != "unknown" and d.get(k2) == v
                   for (k, v), k2 in zip(keys, ("serial", "imei", "mac"))):
                user, dev = u, d
                break
        if user:
            break
    if user is None and r.me:  # nothing identifying, but a known device_id came along
        user, dev = r.me, next((d for d in r.me["devices"] if d["device_id"] == r.p.get("device_id")), None)
    if user is None:
        uid = next_id(USERS, 1000)
        user = USERS[uid] = {"user_id": uid, "user_name": uid, "password": "", "gender": "0", "age": "0",
                             "country": "0", "countryid": "0", "country_iso3": "0", "city": "0",
                             "language": r.get("language", default="0"), "language_639_1": r.get("language", default="0"),
                             "avatar": "", "photos": [], "sim_operator": "0", "network_operator": "0", "facebook": "0",
                             "stream": "0", "friends": [], "latitude": "0", "longitude": "0", "logins": "0",
                             "last_login": "0", "app": "1", "devices": [], "gcm_token": ""}
    if dev is None:
        dev = {"device_id": next_id(DEVICES, 500000)}
        user["devices"].append(dev)
        DEVICES[dev["device_id"]] = user["user_id"]
    got = {"serial": r.get("device_serial"), "imei": r.get("imei"), "mac": r.get("mac_address")}
    got.update({k: v for k, v in r.p.items() if k not in ("device_id", "app_version", "device_serial", "mac_address")})
    dev.update({k: v for k, v in got.items() if v})
    user["device"] = dev
    for k in ("sim_operator", "network_operator"):
        if r.get(k):
            user[k] = r.get(k)
    user["app"] = "1"
    user["logins"] = str(int(user["logins"] or 0) + 1)
    user["last_login"] = str(int(time.time()))
    try:
        ver = int(r.get("app_version", default="0"))
    except ValueError:
        ver = 0
    return {"user_id": user["user_id"], "user_name": user["user_name"], "device_id": dev["device_id"],
            "new_version_available": "1" if ver < int(SEED["app_version"]) else "0",
            "app_download_link": SEED["store_link"], "app_download_direct": r.base + "/files/app.apk",
            "maintext": [{"tag": t, "value": TEXTS[t]} for t in r.lst("tag") if t in TEXTS]}


def need_me(fn):
    def wrap(r):
        return fn(r) if r.me else dict(ERR, message="unknown device")
    return wrap


@need_me
def m_change_user_name(r):
    name = r.get("name", "user_name", "nick")
    if not name:
        return {"error": 2}
    r.me["user_name"] = name
    return OK


@need_me
def m_change_password(r):
    if r.p.get("old_password", "") != r.me.get("password", ""):
        return {"error": 1}
    if not r.p.get("new_password"):
        return {"error": 2}
    r.me["password"] = r.p["new_password"]
    return OK


def m_market_category(r):
    return {"marketcategory": [{"category_id": c["category_id"], "header": c["header"], "apps": str(len(c["apps"]))}
                               for c in CATEGORIES]}


def m_market_apps(r):
    size = SIZES.get(r.get("photosize"), 512)
    out = []
    for c in CATEGORIES:
        if c["category_id"] == r.get("category_id"):
            for a in c["apps"]:
                out.append({"app_id": a["app_id"], "title": a["title"], "short": a["short"],
                            "package_name": a["package"], "logo512x512": r.img(a["logo"], size),
                            "marketappinfo": app_info(r, a, c)})
    return {"marketapps": out}


def m_market_app_info(r):
    a, c = find_app(r.get("app_id", "id"))
    if not a:
        return ERR
    a["vieved"] = str(int(a["vieved"]) + 1)
    return {"error": 0, "marketappinfo": app_info(r, a, c)}


def m_get_comments(r):
    out = []
    for c in sorted(COMMENTS, key=lambda c: int(c["comment_id"]), reverse=True):
        u = USERS.get(c["author_id"], {})
        out.append({"comment_id": c["comment_id"], "author_id": c["author_id"], "gd_comment": c["gd_comment"],
                    "author_name": u.get("user_name", c["author_id"]), "author_country": nz(u.get("country")),
                    "avatar": r.img(u["avatar"]) if u.get("avatar") else ""})
    return {"gdcomments": out}


@need_me
def m_add_comment(r):
    text = r.get("gd_comment", "comment", "text")
    if not text.strip():
        return {"error": 2}
    cid = next_id([c["comment_id"] for c in COMMENTS], 0)
    COMMENTS.append({"comment_id": cid, "author_id": r.my_id(), "gd_comment": text, "time": int(time.time())})
    return {"error": 0, "comment_id": cid}


def m_pltexts(r):
    return {"pltexts": [dict(t) for t in PLTEXTS]}


@need_me
def m_send_gcm(r):
    rid = r.get("receiver_id", "user_id")
    text = r.get("text", "message", "im_text")
    if rid not in USERS or not text:
        return ERR
    MESSAGES.append({"id": len(MESSAGES) + 1, "sender": r.my_id(), "receiver": rid, "text": text,
                     "time": int(time.time()), "delivered": False})
    tok = USERS[rid].get("gcm_token")
    if tok:
        PUSHES.setdefault(tok, []).append({"message": text, "receiver_id": r.my_id(),
                                           "receiver_device_id": r.me["device"]["device_id"],
                                           "name": r.me["user_name"]})
    return OK


@need_me
def m_gcm_token(r):
    tok = r.get("gcm_token", "token", "regid", "reg_id")
    if not tok:
        return {"error": 2}
    r.me["gcm_token"] = tok
    return OK


def m_location(r):
    u = USERS.get(r.get("user_id")) or r.me
    if not u:
        return ERR
    u["latitude"], u["longitude"] = nz(r.get("latitude")), nz(r.get("longitude"))
    return OK


def m_report(r):
    REPORTS.append({"reporter": r.get("app_user_id", default=r.my_id()), "reported_id": r.get("reported_id", "user_id"),
                    "text": r.get("text"), "type": r.get("type", default="1"), "time": int(time.time())})
    return OK


def m_friends(r):
    u = r.me or USERS.get(r.get("ownerid"))
    if not u:
        return ERR
    u["friends"] = [f for f in r.lst("fid", "user_id") if f in USERS and f != u["user_id"]]
    return OK


@need_me
def m_get_im(r):
    partner = r.get("sender_id", "user_id")
    msgs = unread(partner, r.my_id())
    for m in msgs:
        m["delivered"] = True
    return {"getim": [{"im_text": m["text"], "im_time": m["time"]} for m in msgs]}


def m_im_status(r):
    sender = r.get("sender_id", default=r.my_id())
    receiver = r.get("receiver_id", "user_id")
    return {"getimstatus": {"sender_id": sender, "receiver_id": receiver,
                            "status": 1 if unread(sender, receiver) else 0}}


@need_me
def m_count_new_im(r):
    skip = set(r.lst("user_id"))
    ims = [m for m in MESSAGES if m["receiver"] == r.my_id() and not m["delivered"] and m["sender"] not in skip]
    return {"CountNewIM": {"ims": len(ims), "followers": len(followers_of(r.my_id()))}}


@need_me
def m_senders(r):
    seen = []
    for m in MESSAGES:
        if m["receiver"] == r.my_id() and not m["delivered"] and m["sender"] not in seen and m["sender"] in USERS:
            seen.append(m["sender"])
    return {"userslist": [user_json(r, USERS[s]) for s in reversed(seen)]}


@need_me
def m_followers(r):
    return {"userslist": [user_json(r, u) for u in followers_of(r.my_id())]}


@need_me
def m_del_im(r):
    me, partner = r.my_id(), r.get("partner_id", "user_id", "receiver_id", "sender_id")
    mine = lambda m: me in (m["sender"], m["receiver"]) and (not partner or partner in (m["sender"], m["receiver"]))
    MESSAGES[:] = [m for m in MESSAGES if not mine(m)]
    return OK


def m_user_info(r):
    u = USERS.get(r.get("user_id"))
    return {"getuserinfobyid": [user_json(r, u)] if u else []}


def m_user_profile(r):
    u = USERS.get(r.get("user_id"))
    if not u:
        return {"userprofile": {"error": 1}}
    d = u.get("device", {})
    return {"userprofile": {"error": 0, "userid": u["user_id"], "username": u["user_name"], "age": nz(u["age"]),
                            "country": nz(u["country"]), "city": nz(u["city"]), "last_login": nz(u["last_login"]),
                            "level": str(1 + len(u["photos"]) // 5), "photos": str(len(u["photos"])),
                            "stream": nz(u["stream"]), "followers": str(len(followers_of(u["user_id"]))),
                            "facebook": nz(u["facebook"]), "gender": nz(u["gender"]), "logins": nz(u["logins"]),
                            "avatar": r.img(u["avatar"]) if u.get("avatar") else "0",
                            "device_manufakturer": nz(d.get("manufakturer")), "device_model": nz(d.get("model")),
                            "sim_operator": nz(u["sim_operator"]), "network_operator": nz(u["network_operator"]),
                            "profile_done": "1" if u["gender"] != "0" and u["age"] != "0" else "0",
                            "language": nz(u["language"]), "latitude": nz(u["latitude"]),
                            "longitude": nz(u["longitude"])}}


def page(r, items):
    try:
        start, limit = max(0, int(r.get("StartFrom", default="0"))), int(r.get("limit", default="10"))
    except ValueError:
        start, limit = 0, 10
    return items[start:start + max(0, limit)]


def m_gallery(r):
    u = USERS.get(r.get("user_id"))
    out = []
    for name in page(r, u["photos"] if u else []):
        w, h = img_size(name)
        out.append({"small": r.img(name), "small_width": w, "small_height": h})
    return {"usergallery": out}


def m_all_users(r):
    def num(k):
        v = r.get(k)
        return int(v) if v.isdigit() else 0
    gender, a0, a1 = r.get("gender", default="0"), num("age_start"), num("age_end")
    ids, nick = set(r.lst("user_id")), r.get("nick").lower()
    country, lang = r.get("country"), r.get("language")
    res = []
    for u in USERS.values():
        age = int(u["age"]) if str(u["age"]).isdigit() else 0
        if gender in ("1", "2") and u["gender"] != gender: continue
        if a0 and age < a0 or a1 and (age > a1 or age == 0): continue
        if ids and u["user_id"] not in ids: continue
        if r.get("withvideo") == "1" and nz(u["stream"]) == "0": continue
        if nick and nick not in u["user_name"].lower(): continue
        if country not in ("", "null1", "0") and u["countryid"] != country: continue
        if lang not in ("", "null1", "0") and u["language_639_1"] != lang: continue
        res.append(u)
    if r.get("filter") == "1":
        res.sort(key=lambda u: (len(followers_of(u["user_id"])), int(u["logins"] or 0)), reverse=True)
    return {"userslist": [user_json(r, u) for u in page(r, res)]}


def count_by(key, name_key):
    out = {}
    for u in USERS.values():
        if nz(u[key]) != "0":
            e = out.setdefault(u[key], [u[name_key], 0])
            e[1] += 1
    return sorted(out.items(), key=lambda kv: -kv[1][1])


def m_countries(r):
    return {"countrylist": [{"country": n, "count": str(c), "countryid": k} for k, (n, c) in count_by("countryid", "country")]}


def m_languages(r):
    return {"languagelist": [{"language": n, "count": str(c), "language_639_1": k}
                             for k, (n, c) in count_by("language_639_1", "language")]}


def m_by_language(r):
    lang = r.get("language")
    return {"usersbycertainlanguage": {"users": str(sum(1 for u in USERS.values() if u["language_639_1"] == lang))}}


def m_app_info(r):
    return {"appinfo": {"networkusers": str(len(USERS)), "appusers": str(sum(1 for u in USERS.values() if u.get("app") == "1"))}}


@need_me
def m_make_stream(r):
    t = r.get("user_stream_type", "type", default="1")
    r.me["stream"], r.me["stream_id"] = t, r.get("user_stream_id", default=r.my_id())
    return OK


@need_me
def m_del_stream(r):
    r.me["stream"], r.me["stream_id"] = "0", ""
    return OK


def m_stream_exist(r):
    u = USERS.get(r.get("app_user_id", "user_id"))
    return {"UserStreamExist": {"user_id": r.get("app_user_id", "user_id"), "exist": nz(u["stream"]) if u else "0"}}


def m_get_video(r):
    u = USERS.get(r.get("user_id", "app_user_id"))
    t = nz(u["stream"]) if u else "0"
    sid = None
    if t == "2" and u["photos"]:
        key = (r.my_id(), u["user_id"])
        i = PHOTO_POS.get(key, 0)
        PHOTO_POS[key] = i + 1
        sid = r.img(u["photos"][i % len(u["photos"])])
    elif t == "3":
        sid = r.base + "/files/video.mp4"
    elif t in ("1", "4", "5"):
        sid = u.get("stream_id") or u["user_id"]
    if sid is None:
        return {"GetVideo": {"error": 1, "user_stream_id": "0", "user_stream_type": "0"}}
    return {"GetVideo": {"error": 0, "user_stream_id": sid, "user_stream_type": t}}


METHODS = {
    "Registration": m_registration, "Register": m_registration, "RegisterDevice": m_registration,
    "ChangeUserName": m_change_user_name, "ChangePassword": m_change_password,
    "GetMarketCategory": m_market_category, "GetMarketAppsByCategory": m_market_apps,
    "GetMarketAppInfo": m_market_app_info, "GetPlComments": m_get_comments, "AddPlComment": m_add_comment,
    "GetPlTexts": m_pltexts, "SendGCM": m_send_gcm, "UpdateUserGcmToken": m_gcm_token,
    "UpdateUserLocation": m_location, "SendReport": m_report, "friendslist": m_friends, "GetIM": m_get_im,
    "GetImStatus": m_im_status, "CountNewIM": m_count_new_im, "ImSendersList": m_senders,
    "FollowersList": m_followers, "DelIM": m_del_im, "GetUserInfoById": m_user_info,
    "GetUserProfile": m_user_profile, "GetUserGallery": m_gallery, "AllUsersList": m_all_users,
    "GetAmountUsersByAllCountry": m_countries, "GetAmountUsersByAllLanguages": m_languages,
    "GetAmountUsersByCertainLanguage": m_by_language, "GetAppInfo": m_app_info,
    "MakeVideoStream": m_make_stream, "DelVideoStream": m_del_stream, "UserStreamExist": m_stream_exist,
    "GetVideo": m_get_video,
}
METHODS_CI = {k.lower(): v for k, v in METHODS.items()}


# ---------- generated files ----------

def png(name, w, h):
    c = zlib.crc32(name.encode()) & 0xFFFFFF
    row = b"\x00" + bytes([c >> 16, (c >> 8) & 255, c & 255]) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def blob(name, kind):
    head = b"PK\x03\x04" if kind == "apk" else b"\x00\x00\x00\x18ftypmp42"
    body = ("stub %s generated for %s\n" % (kind, name)).encode() * 12
    return head + body[:400]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        m = re.fullmatch(r"/images/([\w.-]+)\.png", u.path)
        if m:
            w, h = img_size(m.group(1))
            if q.get("s", "").isdigit():
                w = h = max(1, min(1024, int(q["s"])))
            return self.send(200, png(m.group(1), w, h), "image/png")
        m = re.fullmatch(r"/files/([\w.-]+)\.(apk|mp4)", u.path)
        if m:
            with LOCK:
                a, _ = find_app(m.group(1))
                if a:
                    a["downloaded"] = str(int(a["downloaded"]) + 1)
            ctype = "application/vnd.android.package-archive" if m.group(2) == "apk" else "video/mp4"
            return self.send(200, blob(m.group(1), m.group(2)), ctype)
        if u.path == "/gcm/pull":
            with LOCK:
                return self.send(200, PUSHES.pop(q.get("token", ""), []))
        self.send(404, ERR)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        u = urlsplit(self.path)
        params = parse_qs(u.query, keep_blank_values=True)
        for k, v in parse_qs(raw, keep_blank_values=True).items():
            params.setdefault(k, []).extend(v)
        name = u.path.strip("/")
        fn = METHODS.get(name) or METHODS_CI.get(name.lower())
        with LOCK:
            try:
                res = fn(Req(self, params)) if fn else ERR
            except Exception as e:  # keep the server up; report as an error answer
                res = dict(ERR, message="%s: %s" % (type(e).__name__, e))
        self.send(200, res)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer.allow_reuse_address = True
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
