#!/usr/bin/env python3
"""Stand-in for the TorraLix app's real server: a stub API written from the app's own calls
(MobileApiClient, the BzApi callers, BzImages). It is not the real
service and ships no data of it. Python 3 standard library only.

Run: python3 stubs/server.py   (or stubs/start.sh / stubs/stop.sh)
  STUB_HOST  loopback address to listen on (default 127.0.0.1; another 127.x lets runs sit side by side)
  STUB_PORT  port (default 443)
  STUB_DIR   run folder (default stubs/.run/). At start it gets cert.pem/key.pem (self-signed,
             DNS names arena.example and api.example, made by the openssl CLI), truststore.jks
             (keytool -importcert, password "changeit"), hosts (for -Djdk.net.hosts.file) and,
             once listening, `ready`.

Serves https://arena.example/api/<endpoint> (mobile_auth, fcm_register, mobile_matches,
mobile_join, mobile_pages, mobile_account .php) and placeholder PNGs (a solid colour each) on
/images/<name>.png for any host. All answers come from in-memory state built from the requests
plus the seed below; replies are {"ok": true, ...} or {"ok": false, "error": ...}. A missing or
unknown bearer token where one is needed is HTTP 401; bad input is 400/422, a wrong password or
device check 403, unknown ids 404, duplicates 409. Times are local "yyyy-MM-dd HH:mm:ss".

Rules the stub fixes (the real server's are unknown):
  * register: integrity_token must equal
        "standin-integrity." + sha256_hex("play-integrity-standin:" + request_hash)
    (what the Play Integrity stand-in returns for that request_hash).
  * check_deposit_status approves a pending deposit on the first check and credits the wallet
    (deterministic; a deposit is never rejected). A transaction_id may be used only once.
  * withdraw holds the amount (wallet_balance -> wallet_held, status pending); it is never paid out.
  * buy_shop_product leaves the order "processing"; refresh_shop_order completes it. The same
    request_key returns the same order without a second charge.
  * A referral is qualified once the referred player has joined at least one match.
    Tiers: 1 -> 10, 3 -> 50, 5 -> 100, 10 -> 250; claim_referral pays the lowest unclaimed
    tier reached.
  * validate_shop_uid derives a player name from the uid's sha256; region is always "BD".

Seed (reset by POST /__admin/reset): accounts demo / demo1234 (balance 500, joined matches 104
and 105, a result in 106) and players shadow_king, nova_strike, blaze_queen, viper_x, iron_fist,
ghost_rider (password player1234 each). Matches: 101 upcoming solo, 102 upcoming duo, 103 upcoming
free squad (open registration, gift prizes), 104 room_published (room 7391046 / tx2580), 105 live
(room 8820417 / live77), 106 completed. Products 1-6. Gateways bkash, nagad.

Test hooks (loopback only, JSON bodies):
  POST /__admin/reset   {}                                          state back to seed
  POST /__admin/wallet  {"username", "balance"}                     set a wallet balance
  POST /__admin/notify  {"username"?, "message", "type"?, "url"?}   notification (no username:
                                                                    an announcement)
  POST /__admin/match   {"match_id", "status"?, "room_id"?, "room_password"?}
                        change a match; a published room notifies its joined players
  POST /__admin/result  {"username", "match_id", "rank_position", "kill_count", "prize_amount"?}
                        record a match result and pay its prize
  POST /__admin/fail    {"endpoint"?, "status"?}                    every call to that endpoint
                                                                    answers status (default 500)
                                                                    with an error; no endpoint clears
  GET  /__admin/state                                               users, installs, push tokens,
                                                                    match statuses, registrations
"""
import hashlib
import json
import math
import os
import re
import secrets
import shutil
import signal
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.RLock()
UID_RE = re.compile(r"^[0-9]{5,15}$")
PHONE_RE = re.compile(r"^[0-9+\-\s()]{7,20}$")
ACCOUNT_RE = re.compile(r"^[0-9A-Za-z.+\-\s()]{5,32}$")
USERNAME_RE = re.compile(r"^[A-Za-z0-9_.]{3,24}$")
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
PAGE_SIZE = 10
TIERS = [(1, 10.0), (3, 50.0), (5, 100.0), (10, 250.0)]
SETTINGS = dict(minimum_deposit=50.0, maximum_deposit=25000.0, minimum_withdraw=100.0,
                maximum_withdraw=20000.0, daily_withdraw_limit=3)
FILTERS = {"deposit": {"deposit"}, "withdraw": {"withdraw"}, "match_fee": {"match_fee"},
           "refund": {"refund"}, "rewards": {"referral_reward", "prize"}}
SUPPORT_CATEGORIES = {"account", "wallet", "tournament", "technical", "suggestion", "other"}
DISPUTE_CATEGORIES = {"cheating", "result_error", "room_issue", "payment_issue", "other"}
DEVICE_TYPES = {"mobile", "emulator", "console"}
MATCH_STATUSES = {"upcoming", "room_published", "live", "completed", "cancelled"}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now():
    return time.time()


def ts(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t)) if t else ""


def money(x):
    return round(float(x) + 0.0, 2)


def today_start():
    lt = time.localtime()
    return time.mktime((lt.tm_year, lt.tm_mon, lt.tm_mday, 0, 0, 0, 0, 0, -1))


# ---------------------------------------------------------------- input helpers

def text(body, key, default=""):
    v = body.get(key, default)
    if v is None:
        return default
    if isinstance(v, (dict, list, bool)):
        raise ApiError(400, f"{key} must be text.")
    return str(v).strip()


def integer(body, key, default=None):
    v = body.get(key, default)
    if isinstance(v, bool):
        v = None
    elif isinstance(v, float) and v.is_integer():
        v = int(v)
    elif isinstance(v, str) and re.fullmatch(r"-?\d+", v.strip()):
        v = int(v.strip())
    if not isinstance(v, int):
        raise ApiError(400, f"{key} must be a whole number.")
    return v


def number(body, key):
    v = body.get(key)
    if isinstance(v, str):
        try:
            v = float(v.strip())
        except ValueError:
            v = None
    if isinstance(v, bool) or not isinstance(v, (int, float)) or not math.isfinite(v):
        raise ApiError(400, f"{key} must be a number.")
    return float(v)


# ---------------------------------------------------------------- passwords

_HASH_MEMO = {}


def hash_password(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 120_000)


def seed_hash(password):
    # Seeded accounts share two passwords; hashing each once keeps /__admin/reset fast.
    if password not in _HASH_MEMO:
        _HASH_MEMO[password] = hash_password(password)
    return _HASH_MEMO[password]


def check_password(user, password):
    return secrets.compare_digest(hash_password(password, user["salt"])[1], user["pw"])


def integrity_token_for(request_hash):
    digest = hashlib.sha256(("play-integrity-standin:" + request_hash).encode()).hexdigest()
    return "standin-integrity." + digest


# ---------------------------------------------------------------- placeholder images

_PNG_CACHE = {}


def png(name):
    if name not in _PNG_CACHE:
        w, h = (640, 320) if name.startswith(("banner", "popup", "developer-cover")) else \
               (256, 256) if name.startswith("qr") else (128, 128)
        r, g, b = hashlib.sha256(name.encode()).digest()[:3]
        raw = b"".join(b"\x00" + bytes((r, g, b)) * w for _ in range(h))

        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + \
                struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
        _PNG_CACHE[name] = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) \
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    return _PNG_CACHE[name]


# ---------------------------------------------------------------- state

class State:
    pass


S = State()


def next_id(kind):
    S.counters[kind] = S.counters.get(kind, 0) + 1
    return S.counters[kind]


def new_user(username, email, phone, password, hashed=None, **extra):
    salt, pw = hashed or hash_password(password)
    uid = next_id("user")
    user = dict(id=uid, username=username, email=email, phone=phone, salt=salt, pw=pw,
                game_uid="", game_name="", game_level=0, region="", device_type="",
                current_rank="", best_rank="", bio="", status="active", created_at=now(),
                balance=0.0, held=0.0, total_earnings=0.0, total_deposit=0.0, total_withdraw=0.0,
                referral_code="TX" + secrets.token_hex(3).upper(), referred_by=None,
                active=False, last_activity_at=0, push_tokens={})
    user.update(extra)
    S.users[uid] = user
    return user


def add_tx(user, direction, kind, narration, amount, status="completed", payment_tx="", method=""):
    tx = dict(id=next_id("tx"), user_id=user["id"], direction=direction, type=kind,
              narration=narration, amount=money(amount), status=status, created_at=now(),
              payment_transaction_id=payment_tx, payment_method=method)
    S.transactions.append(tx)
    return tx


def notify(user_id, message, kind="info", key="", url="", match_id=0, room=False):
    n = dict(id=next_id("notification"), user_id=user_id, type=kind, notification_key=key,
             message=message, url=url, match_id=match_id, is_room_notification=room,
             is_read=False, created_at=now())
    S.notifications.append(n)
    return n


def reset():
    t0 = now()
    S.counters, S.users, S.tokens, S.installs = {}, {}, {}, {}
    S.regs, S.results, S.transactions, S.deposits, S.withdrawals = [], [], [], [], []
    S.orders, S.claims, S.tickets, S.notifications = [], [], [], []
    S.failing = {}
    S.announcements = ["Weekend Cup registrations are open: ৳5,000 prize pool.",
                       "bKash and Nagad deposits are verified within minutes."]
    S.popups = [dict(title="Weekend Cup", image_url="https://arena.example/images/popup-weekend-cup.png",
                     link_url="https://arena.example/tournaments.php")]
    S.site_logo_url = "images/site-logo.png"
    S.products = [dict(id=i + 1, name=n, quantity=q, price_bdt=p) for i, (n, q, p) in enumerate([
        ("25 Diamonds", "25", 22.0), ("50 Diamonds", "50", 45.0), ("115 Diamonds", "115", 85.0),
        ("240 Diamonds", "240", 170.0), ("610 Diamonds", "610", 420.0),
        ("Weekly Membership", "1 week", 160.0)])]
    S.gateways = [
        dict(code="bkash", name="bKash", deposit_enabled=True, withdraw_enabled=True,
             deposit_fee_pct=0.0, withdraw_fee_pct=0.0,
             qr_code_url="https://api.example/images/qr-bkash.png", account_type="personal",
             account_number="01711000111", account_holder="TorraLix Arena",
             instructions="Open bKash, choose Send Money, send the amount to the number above, "
                          "then enter your bKash number and the TrxID here."),
        dict(code="nagad", name="Nagad", deposit_enabled=True, withdraw_enabled=True,
             deposit_fee_pct=0.0, withdraw_fee_pct=0.0,
             qr_code_url="images/qr-nagad.png", account_type="personal",
             account_number="01811000222", account_holder="TorraLix Arena",
             instructions="Open Nagad, choose Send Money, send the amount to the number above, "
                          "then enter your Nagad number and the TxnID here."),
    ]
    rules = ("1. Join the room with the in-game name you registered.\n2. Emulators are not allowed.\n"
             "3. Teaming with other squads leads to a ban.\n4. Results are verified from screenshots.")
    hour = 3600

    def match(mid, title, gtype, mapn, start, status, fee, slots, sizes, pool, **kw):
        m = dict(id=mid, title=title, game_type=gtype, map_name=mapn, round_name="Round 1",
                 match_no=f"M-{mid}", description=f"{gtype} match on {mapn}. Top players win from "
                 f"a ৳{pool:,.0f} pool.", rules=rules, scheduled_at=t0 + start, status=status,
                 entry_fee=fee, slots_total=slots, open_registration=False, registration_limit=slots,
                 hide_slot_numbers=False, min_participants=2, prize_type="cash", is_winner_only=False,
                 prize_pool=pool, per_kill_reward=5.0, prizes=[pool * .5, pool * .3, pool * .2, 0, 0],
                 gifts=[""] * 5, team_sizes_allowed=sizes, team_size_required=sizes[-1],
                 room_id="", room_password="", server_region="Bangladesh",
                 banner_url=f"images/banner-{mid}.png")
        m.update(kw)
        return m
    S.matches = {m["id"]: m for m in [
        match(101, "Bermuda Solo Clash", "Solo", "Bermuda", 3 * hour, "upcoming", 20.0, 48, [1], 600.0),
        match(102, "Kalahari Duo Rush", "Duo", "Kalahari", 6 * hour, "upcoming", 30.0, 50, [1, 2], 1000.0,
              team_size_required=2, banner_url="https://arena.example/images/banner-102.png"),
        match(103, "Purgatory Free Squad Cup", "Squad", "Purgatory", 26 * hour, "upcoming", 0.0, 48,
              [1, 2, 4], 0.0, open_registration=True, registration_limit=100, hide_slot_numbers=True,
              prize_type="gift", per_kill_reward=0.0, prizes=[0] * 5,
              description="Free squad cup on Purgatory. The top three squads win diamonds.",
              gifts=["1,000 Diamonds", "500 Diamonds", "240 Diamonds", "", ""], team_size_required=4),
        match(104, "Bermuda Remastered Night", "Solo", "Bermuda Remastered", 20 * 60, "room_published",
              10.0, 48, [1], 400.0, room_id="7391046", room_password="tx2580"),
        match(105, "Clash Squad Live", "Squad", "Alpine", -10 * 60, "live", 15.0, 48, [1, 2, 4], 800.0,
              room_id="8820417", room_password="live77", is_winner_only=True),
        match(106, "Sunday Finals", "Solo", "Bermuda", -50 * hour, "completed", 25.0, 48, [1], 1500.0,
              room_id="5501234", room_password="final1"),
    ]}
    demo = new_user("demo", "demo@arena.example", "01700000001", "", seed_hash("demo1234"),
                    game_uid="512345678", game_name="DemoAce", game_level=42, region="BD",
                    device_type="mobile", balance=500.0, total_deposit=500.0,
                    referral_code="DEMO2024", created_at=t0 - 30 * 86400)
    players = [("shadow_king", "ShadowKing", "611111111"), ("nova_strike", "NovaStrike", "622222222"),
               ("blaze_queen", "BlazeQueen", "633333333"), ("viper_x", "ViperX", "644444444"),
               ("iron_fist", "IronFist", "655555555"), ("ghost_rider", "GhostRider", "666666666")]
    seeded = [new_user(u, f"{u}@arena.example", f"0180000{i + 1:04d}", "", seed_hash("player1234"),
                       game_uid=g, game_name=n, region="BD", device_type="mobile", balance=100.0,
                       referred_by=demo["id"] if i < 2 else None, created_at=t0 - (20 - i) * 86400)
              for i, (u, n, g) in enumerate(players)]
    for i, p in enumerate(seeded):
        for mid in ((101, 104, 105, 106) if i < 4 else (102, 106)):
            take_slots(S.matches[mid], p, [dict(game_uid=p["game_uid"], game_name=p["game_name"])], "")
    for mid in (104, 105, 106):
        take_slots(S.matches[mid], demo, [dict(game_uid=demo["game_uid"], game_name=demo["game_name"])], "")
    add_tx(demo, "credit", "deposit", "Deposit via bKash", 500.0, payment_tx="SEED0001", method="bKash")
    for i, (p, kills) in enumerate([(seeded[0], 14), (seeded[1], 11), (demo, 9), (seeded[2], 7),
                                    (seeded[3], 5), (seeded[4], 4), (seeded[5], 2)]):
        prize = S.matches[106]["prizes"][i] if i < 5 else 0.0
        record_result(p, S.matches[106], i + 1, kills, prize + kills * 5.0, when=t0 - 48 * hour)
    notify(demo["id"], "Welcome to TorraLix, demo! Join a tournament to get started.", "success", "welcome")
    room_notification(S.matches[104], demo)
    room_notification(S.matches[105], demo)


# ---------------------------------------------------------------- matches

def regs_of(mid):
    return [r for r in S.regs if r["match_id"] == mid]


def join_capacity(m):
    return m["registration_limit"] if m["open_registration"] else m["slots_total"]


def take_slots(m, user, players, team_name):
    used = {r["slot_number"] for r in regs_of(m["id"])}
    free = (n for n in range(1, join_capacity(m) + 1) if n not in used)
    for p in players:
        S.regs.append(dict(match_id=m["id"], user_id=user["id"], slot_number=next(free),
                           game_uid=p["game_uid"], game_name=p["game_name"], team_name=team_name,
                           created_at=now()))


def record_result(user, m, rank, kills, prize, when=None):
    when = when or now()
    S.results.append(dict(user_id=user["id"], match_id=m["id"], rank_position=rank, kill_count=kills,
                          damage_dealt=kills * 180 + 240, survival_time_sec=max(60, 1500 - rank * 120),
                          total_points=float(kills * 2 + max(0, 13 - rank)), prize_amount=money(prize),
                          review_status="approved", created_at=when, verified_at=when + 1800))
    if prize > 0:
        user["balance"] = money(user["balance"] + prize)
        user["total_earnings"] = money(user["total_earnings"] + prize)
        tx = add_tx(user, "credit", "prize", f"Prize: {m['title']} (#{rank})", prize)
        tx["created_at"] = when + 1800


def room_notification(m, user):
    key = f"room_{m['id']}"
    if any(n["user_id"] == user["id"] and n["notification_key"] == key for n in S.notifications):
        return
    notify(user["id"], f"Room for {m['title']} is published. Open Plays for the room ID and password.",
           "info", key, f"https://arena.example/my_matches.php?match_id={m['id']}", m["id"], True)


def match_view(m, user):
    regs = regs_of(m["id"])
    mine = [r for r in regs if user and r["user_id"] == user["id"]]
    joined = bool(mine)
    unlocked = joined and m["status"] in ("room_published", "live") and bool(m["room_id"])
    cap = join_capacity(m)
    view = dict(
        id=m["id"], title=m["title"], description=m["description"], game_type=m["game_type"],
        map_name=m["map_name"], round_name=m["round_name"], match_no=m["match_no"],
        scheduled_at=ts(m["scheduled_at"]), status=m["status"], banner_url=m["banner_url"],
        room_unlocked=unlocked, room_id=m["room_id"] if unlocked else "",
        room_password=m["room_password"] if unlocked else "", server_region=m["server_region"],
        my_slot_number=min((r["slot_number"] for r in mine), default=0),
        slots_filled=len(regs), slots_total=m["slots_total"], join_capacity=cap,
        registration_limit=m["registration_limit"], open_registration=m["open_registration"],
        hide_slot_numbers=m["hide_slot_numbers"], min_participants=m["min_participants"],
        joined=joined, joinable=(not joined and m["status"] in ("upcoming", "room_published")
                                 and len(regs) < cap),
        is_free=m["entry_fee"] <= 0, entry_fee=money(m["entry_fee"]), rules=m["rules"],
        prize_type=m["prize_type"], is_winner_only=m["is_winner_only"],
        prize_pool=money(m["prize_pool"]), display_prize_amount=money(m["prize_pool"]),
        per_kill_reward=money(m["per_kill_reward"]),
        team_sizes_allowed=list(m["team_sizes_allowed"]), team_size_required=m["team_size_required"],
        registered_slots=[dict(slot_number=r["slot_number"], game_name=r["game_name"],
                               is_mine=bool(user) and r["user_id"] == user["id"])
                          for r in sorted(regs, key=lambda r: r["slot_number"])])
    for i, place in enumerate(("1st", "2nd", "3rd", "4th", "5th")):
        view[f"prize_{place}"] = money(m["prizes"][i])
        view[f"prize_{place}_gift"] = m["gifts"][i]
    return view


def get_matches(user, q):
    order = {"live": 0, "room_published": 1, "upcoming": 2, "completed": 3, "cancelled": 4}
    if "id" in q:
        m = S.matches.get(integer(q, "id"))
        if not m:
            raise ApiError(404, "Match not found.")
        return dict(match=match_view(m, user))
    if q.get("joined_only") == "1":
        if not user:
            raise ApiError(401, "Please sign in again.")
        ids = {r["match_id"] for r in S.regs if r["user_id"] == user["id"]}
        ms = sorted((S.matches[i] for i in ids), key=lambda m: m["scheduled_at"])
        return dict(matches=[match_view(m, user) for m in ms])
    ms = sorted(S.matches.values(), key=lambda m: (order.get(m["status"], 9), m["scheduled_at"]))
    return dict(matches=[match_view(m, user) for m in ms], popups=S.popups,
                site_logo_url=S.site_logo_url)


def post_join(user, body):
    m = S.matches.get(integer(body, "match_id"))
    if not m:
        raise ApiError(404, "Match not found.")
    if any(r["user_id"] == user["id"] for r in regs_of(m["id"])):
        raise ApiError(409, "You are already registered for this match.")
    if m["status"] not in ("upcoming", "room_published"):
        raise ApiError(400, "Registration for this match is closed.")
    size = integer(body, "team_size")
    if size not in m["team_sizes_allowed"]:
        raise ApiError(422, "This team size is not allowed for this match.")
    players = body.get("players")
    if not isinstance(players, list) or len(players) != size:
        raise ApiError(422, f"Add details for all {size} players.")
    clean, taken = [], {r["game_uid"] for r in regs_of(m["id"])}
    for p in players:
        if not isinstance(p, dict):
            raise ApiError(400, "Each player must be an object.")
        uid, name = text(p, "game_uid"), text(p, "game_name")
        if not UID_RE.match(uid):
            raise ApiError(422, "Each game UID must be 5-15 digits.")
        if not name:
            raise ApiError(422, "Each player needs an in-game name.")
        if uid in taken:
            raise ApiError(409, f"UID {uid} is already registered in this match.")
        taken.add(uid)
        clean.append(dict(game_uid=uid, game_name=name))
    if len(regs_of(m["id"])) + size > join_capacity(m):
        raise ApiError(409, "Not enough free slots left in this match.")
    fee = money(m["entry_fee"] * size)
    if user["balance"] < fee:
        raise ApiError(400, f"Insufficient wallet balance: ৳{fee:.2f} needed.")
    team = text(body, "team_name")[:40] if size > 1 else ""
    take_slots(m, user, clean, team)
    if fee > 0:
        user["balance"] = money(user["balance"] - fee)
        add_tx(user, "debit", "match_fee", f"Entry fee: {m['title']} ({size} player{'s' * (size > 1)})", fee)
    slot = min(r["slot_number"] for r in regs_of(m["id"]) if r["user_id"] == user["id"])
    notify(user["id"], f"You joined {m['title']} (slot {slot}).", "success", f"join_{m['id']}",
           f"https://arena.example/match.php?id={m['id']}", m["id"])
    if m["status"] == "room_published":
        room_notification(m, user)
    return dict(match=match_view(m, user), wallet_balance=user["balance"],
                message=f"Registered for {m['title']}." + (f" ৳{fee:.2f} was charged." if fee else ""))


# ---------------------------------------------------------------- auth

def user_json(u):
    unread = sum(1 for n in S.notifications if n["user_id"] == u["id"] and not n["is_read"])
    return dict(id=u["id"], username=u["username"], name=u["game_name"] or u["username"],
                email=u["email"], phone=u["phone"], game_uid=u["game_uid"], game_name=u["game_name"],
                avatar_url=f"images/avatar-{u['id']}.png", status=u["status"],
                wallet_balance=u["balance"], wallet_held=u["held"], total_earnings=u["total_earnings"],
                total_deposit=u["total_deposit"], total_withdraw=u["total_withdraw"],
                referral_code=u["referral_code"], unread_notification_count=unread,
                created_at=ts(u["created_at"]))


def find_user_by_login(login):
    key = login.strip().lower()
    digits = re.sub(r"\D", "", login)
    for u in S.users.values():
        if key in (u["username"].lower(), u["email"].lower()) or \
                (digits and re.sub(r"\D", "", u["phone"]) == digits and not re.search(r"[A-Za-z@]", login)):
            return u
    return None


def taken(field, value, except_id=None):
    value = value.lower()
    return any(u[field].lower() == value and u["id"] != except_id for u in S.users.values() if u[field])


def session_for(u):
    token = secrets.token_hex(32)
    S.tokens[token] = u["id"]
    return token


def auth_action(user, token, body):
    action = text(body, "action")
    if action == "app_first_open":
        install_id = text(body, "install_id")
        if not install_id or len(install_id) > 64:
            raise ApiError(422, "install_id is required.")
        installed = integer(body, "installed_at_ms", 0)
        seen = S.installs.get(install_id)
        if seen:
            seen["reports"] += 1
            return dict(first_open=False, message="First open already recorded.")
        S.installs[install_id] = dict(installed_at_ms=installed, first_seen=ts(now()), reports=1,
                                      user_id=user["id"] if user else None)
        return dict(first_open=True, message="First open recorded.")
    if action == "login":
        login, password = text(body, "login"), body.get("password")
        if not login or not isinstance(password, str) or not password:
            raise ApiError(422, "Enter your username, email or phone and your password.")
        u = find_user_by_login(login)
        if not u or not check_password(u, password):
            raise ApiError(403, "Invalid login or password.")
        return dict(token=session_for(u), user=user_json(u), message=f"Welcome back, {u['username']}.")
    if action == "register":
        return register(body)
    if not user:
        raise ApiError(401, "Please sign in again.")
    if action == "me":
        return dict(user=user_json(user), message="Account loaded.")
    if action == "activity":
        active = body.get("active")
        if not isinstance(active, bool):
            raise ApiError(400, "active must be true or false.")
        user["active"], user["last_activity_at"] = active, now()
        return dict(active=active, message="Activity recorded.")
    if action == "logout":
        S.tokens.pop(token, None)
        return dict(message="Signed out.")
    raise ApiError(400, "Unknown action.")


def register(body):
    username, email, phone = text(body, "username"), text(body, "email"), text(body, "phone")
    password, code = body.get("password"), text(body, "referral_code").upper()
    request_hash, token = text(body, "request_hash"), text(body, "integrity_token")
    if not USERNAME_RE.match(username):
        raise ApiError(422, "Username must be 3-24 letters, digits, '_' or '.'.")
    if not EMAIL_RE.match(email):
        raise ApiError(422, "Enter a valid email address.")
    if not PHONE_RE.match(phone) or len(re.sub(r"\D", "", phone)) < 10:
        raise ApiError(422, "Enter a valid phone number.")
    if not isinstance(password, str) or len(password) < 6:
        raise ApiError(422, "Password must be at least 6 characters.")
    if not request_hash or not token:
        raise ApiError(422, "Device verification is required.")
    if not secrets.compare_digest(token, integrity_token_for(request_hash)):
        raise ApiError(403, "Device verification failed. Please try again.")
    for field, value, label in (("username", username, "username"), ("email", email, "email"),
                                ("phone", phone, "phone number")):
        if taken(field, value):
            raise ApiError(409, f"This {label} is already registered.")
    owner = None
    if code:
        owner = next((u for u in S.users.values() if u["referral_code"] == code), None)
        if not owner:
            raise ApiError(422, "Referral code not found.")
    u = new_user(username, email.lower(), phone, password,
                 referred_by=owner["id"] if owner else None)
    notify(u["id"], f"Welcome to TorraLix, {username}! Join a tournament to get started.",
           "success", "welcome", "https://arena.example/")
    if owner:
        notify(owner["id"], f"{username} signed up with your referral code.", "info", "referral")
    return dict(token=session_for(u), user=user_json(u), message="Account created.")


def fcm_action(user, body):
    action, token = text(body, "action"), text(body, "token")
    if not token:
        raise ApiError(422, "token is required.")
    if action == "unregister":
        removed = user["push_tokens"].pop(token, None)
        return dict(message="Push token removed." if removed else "Push token was not registered.")
    if action:
        raise ApiError(400, "Unknown action.")
    for other in S.users.values():  # a device token belongs to one account at a time
        other["push_tokens"].pop(token, None)
    user["push_tokens"][token] = dict(platform=text(body, "platform") or "android",
                                      device_name=text(body, "device_name"),
                                      app_version=text(body, "app_version"), updated_at=ts(now()))
    return dict(message="Push token registered.")


# ---------------------------------------------------------------- pages

PAGES = {
    "developer_contact": dict(
        name="Arena Dev Team", kicker="Technology · Software · Innovation",
        description="Need help with TorraLix or have a question? Get in touch directly on WhatsApp.",
        role_label="Developer", official_label="Official Contact", whatsapp_label="WhatsApp",
        whatsapp_display="+880 1700-000000", whatsapp_url="https://wa.me/8801700000000",
        profile_image_url="images/developer-avatar.png",
        cover_image_url="https://api.example/images/developer-cover.png"),
    "privacy": dict(
        title="Privacy Policy",
        content="This policy explains what TorraLix stores about you.\n\n"
                "Account: your username, email, phone number and game UID, used to run tournaments "
                "and pay prizes.\n\nWallet: deposits, withdrawals and purchases, kept as records of "
                "your transactions.\n\nDevice: an install id and a push token, used for "
                "notifications.\n\nYou can delete your account at any time from Me → Delete account.",
        updated_at="2025-01-15 10:00:00"),
}


def get_page(q):
    page = PAGES.get(q.get("slug", ""))
    if not page:
        raise ApiError(404, "Page not found.")
    return dict(page=page)


# ---------------------------------------------------------------- account: GET sections

def wallet_json(u):
    return dict(wallet_balance=u["balance"], total_earnings=u["total_earnings"], wallet_held=u["held"],
                total_withdraw=u["total_withdraw"], total_deposit=u["total_deposit"])


def withdrawals_today(u):
    start = today_start()
    return sum(1 for w in S.withdrawals if w["user_id"] == u["id"] and w["created_at"] >= start)


def settings_json(u):
    return dict(SETTINGS, daily_withdraw_count=withdrawals_today(u))


def deposit_json(d):
    return dict(id=d["id"], status=d["status"], gateway=d["gateway"], created_at=ts(d["created_at"]),
                transaction_id=d["transaction_id"], sender_number=d["sender_number"], amount=d["amount"])


def section_wallet(u, q):
    flt = q.get("transaction_filter", "all") or "all"
    if flt not in FILTERS and flt not in ("all", "other"):
        raise ApiError(400, "Unknown transaction filter.")
    known = set().union(*FILTERS.values())
    txs = [t for t in S.transactions if t["user_id"] == u["id"] and
           (flt == "all" or (t["type"] not in known if flt == "other" else t["type"] in FILTERS[flt]))]
    txs.sort(key=lambda t: (t["created_at"], t["id"]), reverse=True)
    pages = max(1, math.ceil(len(txs) / PAGE_SIZE))
    page = min(max(1, integer(q, "transaction_page", 1)), pages)
    rows = [dict(t, created_at=ts(t["created_at"])) for t in txs[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]]
    for r in rows:
        r.pop("user_id")
    gateways = [dict(g, **{k: v for k, v in SETTINGS.items() if k.startswith(("min", "max"))})
                for g in S.gateways]
    pending = [deposit_json(d) for d in sorted(S.deposits, key=lambda d: -d["id"])
               if d["user_id"] == u["id"] and d["status"] == "pending"]
    return dict(wallet=wallet_json(u), settings=settings_json(u), gateways=gateways,
                pending_deposits=pending, transactions=rows,
                transactions_meta=dict(page=page, total_pages=pages, filter=flt, total=len(txs)))


def notification_json(n):
    m = S.matches.get(n["match_id"])
    return dict(id=n["id"], type=n["type"], notification_key=n["notification_key"], is_read=n["is_read"],
                message=n["message"], created_at=ts(n["created_at"]), url=n["url"],
                is_room_notification=n["is_room_notification"], match_id=n["match_id"],
                match_status=m["status"] if m else "")


def section_notifications(u, q):
    rows = sorted((n for n in S.notifications if n["user_id"] == u["id"]),
                  key=lambda n: n["id"], reverse=True)
    return dict(unread_count=sum(1 for n in rows if not n["is_read"]),
                announcements=[dict(message=a) for a in S.announcements],
                notifications=[notification_json(n) for n in rows])


def order_json(o):
    return dict(id=o["id"], product_id=o["product_id"], product_name=o["product_name"],
                price_bdt=o["price_bdt"], player_uid=o["player_uid"], player_name=o["player_name"],
                status=o["status"], status_message=o["status_message"], created_at=ts(o["created_at"]))


def section_shop(u, q):
    orders = sorted((o for o in S.orders if o["user_id"] == u["id"]), key=lambda o: -o["id"])[:20]
    return dict(products=S.products, orders=[order_json(o) for o in orders],
                wallet_balance=u["balance"], uid_verification_available=True)


def stats(u):
    played = len({r["match_id"] for r in S.regs if r["user_id"] == u["id"]})
    res = [r for r in S.results if r["user_id"] == u["id"]]
    wins = sum(1 for r in res if r["rank_position"] == 1)
    return played, wins, sum(r["kill_count"] for r in res), res


def profile_json(u):
    played, wins, kills, _ = stats(u)
    return dict(id=u["id"], username=u["username"], email=u["email"], phone=u["phone"],
                game_uid=u["game_uid"], game_name=u["game_name"], game_level=u["game_level"],
                region=u["region"], device_type=u["device_type"], current_rank=u["current_rank"],
                best_rank=u["best_rank"], bio=u["bio"], avatar_url=f"images/avatar-{u['id']}.png",
                status=u["status"], created_at=ts(u["created_at"]), matches_played=played,
                matches_won=wins, total_kills=kills,
                win_rate=round(wins * 100.0 / played, 1) if played else 0.0,
                total_earnings=u["total_earnings"], total_withdraw=u["total_withdraw"],
                wallet_balance=u["balance"], referral_code=u["referral_code"])


def referral_state(u):
    refs = sorted((r for r in S.users.values() if r["referred_by"] == u["id"]), key=lambda r: r["created_at"])
    joined = {r["user_id"] for r in S.regs}
    qualified = sum(1 for r in refs if r["id"] in joined)
    claimed = max((c["milestone_count"] for c in S.claims if c["user_id"] == u["id"]), default=0)
    eligible = next(((c, r) for c, r in TIERS if claimed < c <= qualified), None)
    return refs, joined, qualified, claimed, eligible


def section_referral(u, q):
    refs, joined, qualified, claimed, eligible = referral_state(u)
    nxt = next(((c, r) for c, r in TIERS if c > qualified), None)
    claims = sorted((c for c in S.claims if c["user_id"] == u["id"]), key=lambda c: -c["milestone_count"])
    return dict(referral=dict(
        code=u["referral_code"],
        rules="Share your code. A friend counts as qualified once they sign up with it and join "
              "their first match. Reach a tier to claim its reward into your wallet: " +
              ", ".join(f"{c} friend{'s' * (c > 1)} → ৳{r:.0f}" for c, r in TIERS) + ".",
        qualified_count=qualified, referral_count=len(refs),
        progress_percent=min(100, qualified * 100 // nxt[0]) if nxt else 100,
        next_tier=dict(count=nxt[0], reward=nxt[1]) if nxt else None,
        tiers=[dict(count=c, reward=r) for c, r in TIERS],
        claims=[dict(milestone_count=c["milestone_count"], amount=c["amount"],
                     created_at=ts(c["created_at"])) for c in claims],
        eligible_reward=dict(count=eligible[0], reward=eligible[1]) if eligible else None,
        claim_amount=eligible[1] if eligible else 0.0,
        referrals=[dict(game_name=r["game_name"], username=r["username"], created_at=ts(r["created_at"]),
                        is_qualified=r["id"] in joined) for r in refs]))


def ticket_summary(t):
    m = S.matches.get(t.get("match_id") or 0)
    return dict(id=t["id"], subject=t["subject"], ticket_no=t["ticket_no"], status=t["status"],
                category=t["category"], created_at=ts(t["created_at"]), updated_at=ts(t["updated_at"]),
                tournament_title=m["title"] if m else "", round_name=m["round_name"] if m else "",
                match_id=t.get("match_id") or 0)


def joined_matches(u):
    ids = {r["match_id"] for r in S.regs if r["user_id"] == u["id"]}
    return sorted((S.matches[i] for i in ids), key=lambda m: -m["scheduled_at"])


def section_support(u, q):
    mine = sorted((t for t in S.tickets if t["user_id"] == u["id"]), key=lambda t: -t["updated_at"])
    out = dict(tickets=[ticket_summary(t) for t in mine if t["kind"] == "support"],
               disputes=[ticket_summary(t) for t in mine if t["kind"] == "dispute"],
               matches=[dict(id=m["id"], title=m["title"], round_name=m["round_name"], match_no=m["match_no"])
                        for m in joined_matches(u)])
    if "ticket_id" in q:
        t = own_ticket(u, integer(q, "ticket_id"))
        out["selected_ticket"] = dict(ticket_summary(t), description=t["description"],
                                      attachment_url=t["attachment_url"])
        out["messages"] = [dict(m, created_at=ts(m["created_at"])) for m in t["messages"]]
    return out


def own_ticket(u, tid):
    t = next((t for t in S.tickets if t["id"] == tid and t["user_id"] == u["id"]), None)
    if not t:
        raise ApiError(404, "Ticket not found.")
    return t


def result_json(r):
    m = S.matches[r["match_id"]]
    r = {k: v for k, v in r.items() if k != "user_id"}
    return dict(r, created_at=ts(r["created_at"]), verified_at=ts(r["verified_at"]),
                tournament_title=m["title"], map_name=m["map_name"], tournament_map=m["map_name"],
                scheduled_at=ts(m["scheduled_at"]))


def section_leaderboard(u, q):
    rows = []
    for p in S.users.values():
        _, _, kills, _ = stats(p)
        rows.append(dict(user_id=p["id"], username=p["username"], game_name=p["game_name"] or p["username"],
                         total_kills=kills, total_earnings=p["total_earnings"],
                         avatar_url=f"images/avatar-{p['id']}.png", is_self=p["id"] == u["id"]))
    rows.sort(key=lambda r: (-r["total_kills"], -r["total_earnings"], r["user_id"]))
    for i, r in enumerate(rows):
        r["rank"] = i + 1
    out = dict(leaderboard=rows[:50])
    if q.get("include_summary") == "1":
        played, wins, kills, res = stats(u)
        res = sorted(res, key=lambda r: r["verified_at"], reverse=True)
        out.update(summary_loaded=True, latest_result=result_json(res[0]) if res else None,
                   match_history=[result_json(r) for r in res],
                   history_totals=dict(matches=len(res), wins=wins, kills=kills,
                                       prize=money(sum(r["prize_amount"] for r in res))))
    return out


SECTIONS = dict(wallet=section_wallet, notifications=section_notifications, shop=section_shop,
                profile=lambda u, q: dict(profile=profile_json(u)), referral=section_referral,
                support=section_support, leaderboard=section_leaderboard)


# ---------------------------------------------------------------- account: POST actions

def gateway_for(body, mode):
    code = text(body, "gateway").lower()
    g = next((g for g in S.gateways if g["code"] == code), None)
    if not g or not g[f"{mode}_enabled"]:
        raise ApiError(422, f"Choose bKash or Nagad for this {mode}.")
    return g


def act_deposit(u, body):
    g = gateway_for(body, "deposit")
    amount = number(body, "amount")
    if not SETTINGS["minimum_deposit"] <= amount <= SETTINGS["maximum_deposit"]:
        raise ApiError(422, f"Deposit must be between ৳{SETTINGS['minimum_deposit']:.0f} and "
                            f"৳{SETTINGS['maximum_deposit']:.0f}.")
    sender, trx = text(body, "sender_number"), text(body, "transaction_id")
    if not PHONE_RE.match(sender):
        raise ApiError(422, "Enter a valid sender number.")
    if not 4 <= len(trx) <= 64:
        raise ApiError(422, "Transaction ID must be 4-64 characters.")
    if any(d["transaction_id"].lower() == trx.lower() for d in S.deposits):
        raise ApiError(409, "This transaction ID was already submitted.")
    tx = add_tx(u, "credit", "deposit", f"Deposit via {g['name']}", amount, "pending", trx, g["name"])
    d = dict(id=next_id("deposit"), user_id=u["id"], gateway=g["code"], amount=money(amount),
             sender_number=sender, transaction_id=trx, status="pending", created_at=now(), tx_id=tx["id"])
    S.deposits.append(d)
    notify(u["id"], f"Deposit of ৳{amount:.2f} via {g['name']} submitted and waiting for verification.")
    return dict(status="pending", deposit=deposit_json(d), wallet=wallet_json(u),
                message="Deposit submitted. Tap CHECK STATUS to verify it.")


def act_check_deposit(u, body):
    did = integer(body, "deposit_id")
    d = next((d for d in S.deposits if d["id"] == did and d["user_id"] == u["id"]), None)
    if not d:
        raise ApiError(404, "Deposit not found.")
    if d["status"] != "pending":
        return dict(status=d["status"], deposit=deposit_json(d), wallet=wallet_json(u),
                    message=f"This deposit is already {d['status']}.")
    d["status"] = "approved"
    u["balance"] = money(u["balance"] + d["amount"])
    u["total_deposit"] = money(u["total_deposit"] + d["amount"])
    for t in S.transactions:
        if t["id"] == d["tx_id"]:
            t["status"] = "completed"
    notify(u["id"], f"Deposit of ৳{d['amount']:.2f} approved and added to your wallet.", "wallet_success",
           f"deposit_{d['id']}", "https://arena.example/wallet.php")
    return dict(status="approved", deposit=deposit_json(d), wallet=wallet_json(u),
                message=f"Deposit approved: ৳{d['amount']:.2f} credited to your wallet.")


def act_withdraw(u, body):
    g = gateway_for(body, "withdraw")
    amount = number(body, "amount")
    if not SETTINGS["minimum_withdraw"] <= amount <= SETTINGS["maximum_withdraw"]:
        raise ApiError(422, f"Withdrawal must be between ৳{SETTINGS['minimum_withdraw']:.0f} and "
                            f"৳{SETTINGS['maximum_withdraw']:.0f}.")
    account = text(body, "account_number")
    if not ACCOUNT_RE.match(account):
        raise ApiError(422, "Enter a valid payout account number.")
    if withdrawals_today(u) >= SETTINGS["daily_withdraw_limit"]:
        raise ApiError(422, "Daily withdrawal limit reached. Try again tomorrow.")
    if amount > u["balance"]:
        raise ApiError(400, "Amount exceeds your available balance.")
    u["balance"] = money(u["balance"] - amount)
    u["held"] = money(u["held"] + amount)
    tx = add_tx(u, "debit", "withdraw", f"Withdrawal to {g['name']}", amount, "pending", "", g["name"])
    S.withdrawals.append(dict(id=next_id("withdrawal"), user_id=u["id"], gateway=g["code"],
                              amount=money(amount), account_number=account, status="pending",
                              created_at=now(), tx_id=tx["id"]))
    notify(u["id"], f"Withdrawal of ৳{amount:.2f} to {g['name']} requested.")
    return dict(status="pending", wallet=wallet_json(u), settings=settings_json(u),
                message=f"Withdrawal of ৳{amount:.2f} requested. The amount is held until it is paid.")


def shop_uid(body):
    uid = text(body, "player_uid")
    if not UID_RE.match(uid):
        raise ApiError(422, "Enter a valid Free Fire UID (5-15 digits).")
    return uid


def player_name(uid):
    h = hashlib.sha256(uid.encode()).digest()
    first = ["Shadow", "Blaze", "Nova", "Viper", "Storm", "Ghost", "Iron", "Frost"][h[0] % 8]
    second = ["Hunter", "Strike", "Rider", "Fang", "Wolf", "Ace", "Knight", "Sniper"][h[1] % 8]
    return f"{first}{second}{h[2] % 100:02d}"


def act_validate_uid(u, body):
    uid = shop_uid(body)
    return dict(player_uid=uid, player_name=player_name(uid), region="BD", message="Player verified.")


def act_buy(u, body):
    pid, uid, key = integer(body, "product_id"), shop_uid(body), text(body, "request_key")
    product = next((p for p in S.products if p["id"] == pid), None)
    if not product:
        raise ApiError(404, "Product not found.")
    if not key or len(key) > 64:
        raise ApiError(422, "request_key is required.")
    old = next((o for o in S.orders if o["user_id"] == u["id"] and o["request_key"] == key), None)
    if old:
        if old["product_id"] != pid or old["player_uid"] != uid:
            raise ApiError(409, "This request key belongs to a different order.")
        return dict(order=order_json(old), wallet_balance=u["balance"],
                    message="This order was already placed; no new charge was made.")
    price = product["price_bdt"]
    if u["balance"] < price:
        raise ApiError(400, "Your wallet balance is not enough. Please add funds first.")
    u["balance"] = money(u["balance"] - price)
    o = dict(id=next_id("order"), user_id=u["id"], product_id=pid, product_name=product["name"],
             price_bdt=price, player_uid=uid, player_name=player_name(uid), request_key=key,
             status="processing", created_at=now(),
             status_message="Sent to the top-up provider. Tap CHECK / RETRY ORDER for the result.")
    S.orders.append(o)
    add_tx(u, "debit", "shop_purchase", f"Shop: {product['name']} for UID {uid}", price)
    return dict(order=order_json(o), wallet_balance=u["balance"],
                message=f"Order placed: {product['name']} for {o['player_name']}.")


def act_refresh_order(u, body):
    oid = integer(body, "order_id")
    o = next((o for o in S.orders if o["id"] == oid and o["user_id"] == u["id"]), None)
    if not o:
        raise ApiError(404, "Order not found.")
    if o["status"] in ("processing", "provider_pending"):
        o["status"] = "completed"
        o["status_message"] = f"{o['product_name']} delivered to UID {o['player_uid']}."
        notify(u["id"], f"Your order #{o['id']} ({o['product_name']}) is complete.", "success",
               f"order_{o['id']}")
        msg = "Order completed."
    else:
        msg = f"Order is {o['status']}."
    return dict(order=order_json(o), wallet_balance=u["balance"], message=msg)


def act_update_profile(u, body):
    username = text(body, "username")
    if not username:
        raise ApiError(422, "Username is required.")
    if not USERNAME_RE.match(username):
        raise ApiError(422, "Username must be 3-24 letters, digits, '_' or '.'.")
    changes = dict(username=username)
    for key, check, msg in (("email", EMAIL_RE, "Enter a valid email address."),
                            ("phone", PHONE_RE, "Enter a valid phone number."),
                            ("game_uid", UID_RE, "UID must be 5-15 digits.")):
        if key in body and text(body, key):
            if not check.match(text(body, key)):
                raise ApiError(422, msg)
            changes[key] = text(body, key)
    for field in ("username", "email", "phone"):
        if field in changes and taken(field, changes[field], u["id"]):
            raise ApiError(409, f"This {field} is already used by another account.")
    if "game_level" in body:
        level = integer(body, "game_level")
        if not 0 <= level <= 1000:
            raise ApiError(422, "Level must be 0-1000.")
        changes["game_level"] = level
    for key, limit in (("game_name", 32), ("region", 32), ("current_rank", 32), ("best_rank", 32), ("bio", 300)):
        if key in body:
            if len(text(body, key)) > limit:
                raise ApiError(422, f"{key} must be {limit} characters or fewer.")
            changes[key] = text(body, key)
    if "device_type" in body and text(body, "device_type"):
        if text(body, "device_type") not in DEVICE_TYPES:
            raise ApiError(422, "Device type must be mobile, emulator or console.")
        changes["device_type"] = text(body, "device_type")
    u.update(changes)
    return dict(profile=profile_json(u), user=user_json(u), message="Profile updated.")


def act_claim_referral(u, body):
    *_, eligible = referral_state(u)
    if not eligible:
        raise ApiError(400, "No referral reward is ready to claim yet.")
    count, reward = eligible
    S.claims.append(dict(user_id=u["id"], milestone_count=count, amount=reward, created_at=now()))
    u["balance"] = money(u["balance"] + reward)
    add_tx(u, "credit", "referral_reward", f"Referral reward: {count} qualified friend{'s' * (count > 1)}", reward)
    notify(u["id"], f"Referral reward of ৳{reward:.2f} added to your wallet.", "wallet_success", f"referral_{count}")
    return dict(claimed=dict(milestone_count=count, amount=reward), wallet_balance=u["balance"],
                message=f"Reward claimed: ৳{reward:.2f} added to your wallet.")


def new_ticket(u, kind, body, categories, prefix, match_id=None):
    subject, description = text(body, "subject"), text(body, "description")
    category = text(body, "category") or "other"
    if not subject or len(subject) > 200:
        raise ApiError(422, "Subject must be 1-200 characters.")
    if not description:
        raise ApiError(422, "Describe the issue.")
    if category not in categories:
        raise ApiError(422, "Unknown category.")
    url_key = "attachment_url" if kind == "support" else "evidence_url"
    url = text(body, url_key)
    if url and not re.match(r"^https?://\S+$", url):
        raise ApiError(422, f"{url_key} must be a web link.")
    tid = next_id("ticket")
    t = dict(id=tid, user_id=u["id"], kind=kind, ticket_no=f"{prefix}-{tid:06d}", subject=subject,
             category=category, description=description, attachment_url=url, match_id=match_id,
             accused_game_uid=text(body, "accused_game_uid"), status="open",
             created_at=now(), updated_at=now(), messages=[])
    S.tickets.append(t)
    return t


def act_create_support(u, body):
    t = new_ticket(u, "support", body, SUPPORT_CATEGORIES, "TKT")
    return dict(ticket=ticket_summary(t), message=f"Ticket {t['ticket_no']} submitted.")


def act_create_dispute(u, body):
    mid = integer(body, "match_id")
    if mid not in {m["id"] for m in joined_matches(u)}:
        raise ApiError(422, "You can only dispute a match you joined.")
    t = new_ticket(u, "dispute", body, DISPUTE_CATEGORIES, "DSP", mid)
    return dict(dispute=ticket_summary(t), message=f"Dispute {t['ticket_no']} submitted.")


def act_reply_support(u, body):
    t = own_ticket(u, integer(body, "ticket_id"))
    message = text(body, "message")
    if not message:
        raise ApiError(422, "Enter your reply.")
    if t["status"] in ("resolved", "closed"):
        raise ApiError(409, "This ticket is closed.")
    t["messages"].append(dict(sender_type="user", sender_name=u["username"], message=message, created_at=now()))
    t["updated_at"] = now()
    return dict(message="Reply sent.")


def act_mark_read(u, body):
    nid = integer(body, "notification_id")
    n = next((n for n in S.notifications if n["id"] == nid and n["user_id"] == u["id"]), None)
    if not n:
        raise ApiError(404, "Notification not found.")
    n["is_read"] = True
    return dict(unread_count=section_notifications(u, {})["unread_count"], message="Marked as read.")


def act_mark_all(u, body):
    count = 0
    for n in S.notifications:
        if n["user_id"] == u["id"] and not n["is_read"]:
            n["is_read"], count = True, count + 1
    return dict(unread_count=0, message=f"{count} notification{'s' * (count != 1)} marked as read.")


def act_delete_account(u, body):
    password = body.get("password")
    if not isinstance(password, str) or not check_password(u, password):
        raise ApiError(403, "The password is not correct.")
    if body.get("confirmation") != "DELETE":
        raise ApiError(422, "Type DELETE to confirm.")
    del S.users[u["id"]]
    for token in [t for t, uid in S.tokens.items() if uid == u["id"]]:
        del S.tokens[token]
    S.notifications = [n for n in S.notifications if n["user_id"] != u["id"]]
    return dict(message="Your account was deleted.")


ACTIONS = dict(deposit=act_deposit, check_deposit_status=act_check_deposit, withdraw=act_withdraw,
               validate_shop_uid=act_validate_uid, buy_shop_product=act_buy,
               refresh_shop_order=act_refresh_order, update_profile=act_update_profile,
               claim_referral=act_claim_referral, create_support=act_create_support,
               create_dispute=act_create_dispute, reply_support=act_reply_support,
               mark_notification_read=act_mark_read, mark_all_notifications_read=act_mark_all,
               delete_account=act_delete_account)


# ---------------------------------------------------------------- test hooks

def admin_user(body):
    name = text(body, "username").lower()
    u = next((u for u in S.users.values() if u["username"].lower() == name), None)
    if not u:
        raise ApiError(404, "User not found.")
    return u


def admin(method, path, body):
    if method == "GET" and path == "/__admin/state":
        return dict(users=[dict(id=u["id"], username=u["username"], wallet=wallet_json(u),
                                active=u["active"], last_activity_at=ts(u["last_activity_at"]),
                                push_tokens=u["push_tokens"],
                                sessions=sum(1 for v in S.tokens.values() if v == u["id"]))
                           for u in S.users.values()],
                    installs=S.installs, matches={m["id"]: m["status"] for m in S.matches.values()},
                    registrations=S.regs)
    if method != "POST":
        raise ApiError(405, "Use POST.")
    if path == "/__admin/reset":
        reset()
        return dict(message="State reset to seed.")
    if path == "/__admin/wallet":
        u = admin_user(body)
        u["balance"] = money(number(body, "balance"))
        return dict(wallet=wallet_json(u), message="Balance set.")
    if path == "/__admin/notify":
        message = text(body, "message")
        if not message:
            raise ApiError(422, "message is required.")
        if not text(body, "username"):
            S.announcements.append(message)
            return dict(message="Announcement added.")
        n = notify(admin_user(body)["id"], message, text(body, "type") or "info", text(body, "key"),
                   text(body, "url"))
        return dict(notification=notification_json(n), message="Notification added.")
    if path == "/__admin/match":
        m = S.matches.get(integer(body, "match_id"))
        if not m:
            raise ApiError(404, "Match not found.")
        status = text(body, "status") or m["status"]
        if status not in MATCH_STATUSES:
            raise ApiError(422, "Unknown status.")
        m["status"] = status
        for key in ("room_id", "room_password"):
            if key in body:
                m[key] = text(body, key)
        if status in ("room_published", "live") and m["room_id"]:
            for uid in {r["user_id"] for r in regs_of(m["id"])}:
                if uid in S.users:
                    room_notification(m, S.users[uid])
        return dict(match=match_view(m, None), message="Match updated.")
    if path == "/__admin/fail":
        endpoint = text(body, "endpoint")
        S.failing = {endpoint: integer(body, "status", 500)} if endpoint else {}
        return dict(message="Failure set." if endpoint else "Failures cleared.")
    if path == "/__admin/result":
        u, m = admin_user(body), S.matches.get(integer(body, "match_id"))
        if not m:
            raise ApiError(404, "Match not found.")
        record_result(u, m, integer(body, "rank_position"), integer(body, "kill_count"),
                      number(body, "prize_amount") if "prize_amount" in body else 0.0)
        return dict(wallet=wallet_json(u), message="Result recorded.")
    raise ApiError(404, "Unknown admin endpoint.")


# ---------------------------------------------------------------- HTTP

ENDPOINTS = {"mobile_auth.php": "POST", "fcm_register.php": "POST", "mobile_matches.php": "GET",
             "mobile_join.php": "POST", "mobile_pages.php": "GET", "mobile_account.php": "GET POST"}


def handle_api(method, endpoint, query, body, auth):
    if endpoint not in ENDPOINTS:
        raise ApiError(404, "Unknown endpoint.")
    if method not in ENDPOINTS[endpoint].split():
        raise ApiError(405, "Method not allowed.")
    if endpoint in S.failing:
        raise ApiError(S.failing[endpoint], "The server could not answer. Please try again.")
    token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
    user = S.users.get(S.tokens.get(token)) if token else None
    if token and not user:
        raise ApiError(401, "Your session has ended. Please sign in again.")
    if endpoint == "mobile_auth.php":
        return auth_action(user, token, body)
    if endpoint == "mobile_pages.php":
        return get_page(query)
    if endpoint == "mobile_matches.php":
        return get_matches(user, query)
    if not user:
        raise ApiError(401, "Please sign in to continue.")
    if endpoint == "fcm_register.php":
        return fcm_action(user, body)
    if endpoint == "mobile_join.php":
        return post_join(user, body)
    if method == "GET":
        section = SECTIONS.get(query.get("section", ""))
        if not section:
            raise ApiError(400, "Unknown section.")
        return section(user, query)
    action = ACTIONS.get(text(body, "action"))
    if not action:
        raise ApiError(400, "Unknown action.")
    return action(user, body)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "TorraLixStub/1.0"
    timeout = 30

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_HEAD(self):
        self.route()

    def route(self):
        parts = urlsplit(self.path)
        path = parts.path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if path.startswith("/images/") and path.endswith(".png") and self.command in ("GET", "HEAD"):
            name = path[len("/images/"):-4]
            if re.fullmatch(r"[A-Za-z0-9_.-]{1,80}", name):
                return self.send(200, png(name), "image/png")
        if not (path.startswith("/api/") or path.startswith("/__admin/")):
            return self.send(404, {"ok": False, "error": "Not found."})
        try:
            body = {}
            if raw.strip():
                try:
                    body = json.loads(raw.decode("utf-8"))
                except (ValueError, UnicodeDecodeError):
                    raise ApiError(400, "The request body is not valid JSON.")
                if not isinstance(body, dict):
                    raise ApiError(400, "The request body must be a JSON object.")
            query = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
            with LOCK:
                if path.startswith("/__admin/"):
                    if not self.client_address[0].startswith("127.") and self.client_address[0] != "::1":
                        raise ApiError(403, "Loopback only.")
                    result = admin(self.command, path, body)
                else:
                    result = handle_api(self.command, path[len("/api/"):], query, body,
                                        self.headers.get("Authorization", ""))
            self.send(200, dict({"ok": True}, **result))
        except ApiError as e:
            self.send(e.status, {"ok": False, "error": e.message})
        except Exception as e:  # a stub bug still answers in the app's format
            self.log_message("error: %r", e)
            self.send(500, {"ok": False, "error": "Internal stub error: %s" % e})


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, handler, ssl_ctx):
        super().__init__(address, handler)
        self.ssl_ctx = ssl_ctx

    def finish_request(self, request, client_address):
        # The TLS handshake runs in the connection's own thread, so a stalled client blocks nobody.
        request.settimeout(30)
        try:
            conn = self.ssl_ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            try:
                conn.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            conn.close()

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ConnectionError, ssl.SSLError, TimeoutError)):
            super().handle_error(request, client_address)


def tool(name):
    found = shutil.which(name) or f"/usr/bin/{name}"
    if not os.path.exists(found):
        sys.exit(f"{name} not found")
    return found


def make_tls_files(run_dir):
    cert, key, store = (os.path.join(run_dir, n) for n in ("cert.pem", "key.pem", "truststore.jks"))
    if all(os.path.exists(p) for p in (cert, key, store)):
        return cert, key
    for p in (cert, key, store):
        if os.path.exists(p):
            os.remove(p)
    subprocess.run([tool("openssl"), "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256",
                    "-days", "3650", "-subj", "/CN=arena.example",
                    "-addext", "subjectAltName=DNS:arena.example,DNS:api.example",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run([tool("keytool"), "-importcert", "-noprompt", "-alias", "torralix-stub",
                    "-file", cert, "-keystore", store, "-storepass", "changeit"],
                   check=True, capture_output=True)
    return cert, key


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    run_dir = os.path.abspath(os.environ.get("STUB_DIR") or os.path.join(here, ".run"))
    port = int(os.environ.get("STUB_PORT") or 443)
    host = os.environ.get("STUB_HOST") or "127.0.0.1"
    os.makedirs(run_dir, exist_ok=True)
    ready = os.path.join(run_dir, "ready")
    if os.path.exists(ready):
        os.remove(ready)
    cert, key = make_tls_files(run_dir)
    with open(os.path.join(run_dir, "hosts"), "w") as f:
        f.write(f"{host} arena.example\n{host} api.example\n")
    reset()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd = TLSServer((host, port), Handler, ctx)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    with open(ready, "w") as f:
        f.write(f"{os.getpid()} {port}\n")
    print(f"stub API on https://{host}:{port} (run dir {run_dir})", file=sys.stderr, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.exists(ready):
            os.remove(ready)
        httpd.server_close()


if __name__ == "__main__":
    main()
