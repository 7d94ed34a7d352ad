# Stand-in for the league server (which can't be had here): a small working
# replacement for tests and local runs of the app.
#
# Python 3.11 standard library only. All answers are computed from in-memory state seeded
# from seed.json; nothing is written back to disk.
#
#   python3 stubs/league_server.py [--port 8443] [--exit-on-eof]
#
# Prints "LISTENING <port>" once ready, then serves HTTPS; request logs go to stderr.
import argparse
import datetime
import hmac
import html
import json
import os
import re
import secrets
import ssl
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ID_RE = re.compile(r"[1-9][0-9]{0,18}")
DATE_RE = re.compile(r"[0-9]{4}-[0-9]{2}-[0-9]{2}")
EMAIL_RE = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")
INT_RE = re.compile(r"[0-9]{1,4}")
MAX_IMAGE = 6291456
MAX_BODY = MAX_IMAGE + 1024 * 1024
CAPTAIN_ROLES = ("captain", "co_captain")
STATUS_LABELS = {"awaiting": "Wartet auf Bestätigung", "confirmed": "Bestätigt", "disputed": "Beanstandet"}
MSG_AUTH = "Bitte melde dich erneut an."
MSG_CAPTAIN = "Nur Captains können das Team verwalten."
MSG_NO_TEAM = "Dein Zugang ist keinem Team zugeordnet."
MSG_NO_SEASON = "Diese Saison gibt es nicht."
MSG_NO_ST = "Dieses Saisonteam gibt es nicht."
MSG_NO_MEMBER = "Dieses Teammitglied gibt es nicht."
MSG_NOTICE = "Bitte lies die aktuellen Hinweise."

SKIN = {"hell": "#f3d2b3", "mittel": "#d19a6a", "dunkel": "#8d5524"}
SHIRT = {"lila": "#8e5cc4", "gelb": "#f2c94c", "gruen": "#3fa34d"}
HAIR = {"kurz": "M18 27a14 14 0 0 1 28 0c-7-6-21-6-28 0z",
        "lang": "M17 41V27a15 15 0 0 1 30 0v14h-5V29c-6-5-14-5-20 0v12z",
        "glatze": ""}

LOCK = threading.Lock()
DB = None  # League, set in main()


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


# ---------------------------------------------------------------- state

class League:
    def __init__(self, seed):
        self.name = seed["league"]["name"]
        self.notice = dict(seed["notice"])
        self.avatar_options = [dict(o) for o in seed["avatar_options"]]
        self.seasons = {s["id"]: dict(s) for s in seed["seasons"]}
        self.teams = {t["id"]: dict(t) for t in seed["teams"]}
        self.profiles = {p["id"]: dict(p, avatar=dict(p.get("avatar") or {})) for p in seed["profiles"]}
        self.accounts = {a["email"].strip().lower(): dict(a) for a in seed["accounts"]}
        self.season_teams = {}
        for st in seed["season_teams"]:
            self.season_teams[st["id"]] = dict(st, members=[dict(m) for m in st["members"]])
        self.pairings = {p["id"]: dict(p) for p in seed["pairings"]}
        self.images = {}    # id -> bytes
        self.tokens = {}    # token -> account email
        self.floor = {"image": 900, "member": 3000, "profile": 200, "season_team": 30}
        self.fixtures = {}
        for f in seed["fixtures"]:
            games = [{"a": [self.player_from_member(m) for m in g["a"]],
                      "b": [self.player_from_member(m) for m in g["b"]],
                      "a_goals": int(g["a_goals"]), "b_goals": int(g["b_goals"])} for g in f["games"]]
            self.fixtures[f["id"]] = dict(f, games=games)

    # ids
    def new_id(self, kind):
        pools = {"profile": self.profiles, "season_team": self.season_teams, "fixture": self.fixtures,
                 "image": self.images, "member": [m["id"] for st in self.season_teams.values() for m in st["members"]]}
        n = max([int(i) for i in pools[kind]] + [self.floor.get(kind, 0)]) + 1
        self.floor[kind] = n
        return str(n)

    # seasons
    def current_season_id(self):
        active = [s for s in self.seasons if self.seasons[s]["status"] == "active"]
        pool = active or list(self.seasons)
        return min(pool, key=int) if active else max(pool, key=int)

    def season_key(self, season_id):
        return (season_id != self.current_season_id(), -int(season_id))

    def listed_seasons(self):
        """Seasons that have season teams, current first."""
        ids = {st["season"] for st in self.season_teams.values()}
        return [self.seasons[s] for s in sorted(ids, key=self.season_key)]

    # season teams and members
    def sts_of_season(self, season_id):
        return sorted((st for st in self.season_teams.values() if st["season"] == season_id), key=lambda st: int(st["id"]))

    def team_sts(self, team_id):
        sts = [st for st in self.season_teams.values() if st["team"] == team_id]
        return sorted(sts, key=lambda st: self.season_key(st["season"]))

    def st_of(self, team_id, season_id):
        return next((st for st in self.team_sts(team_id) if st["season"] == season_id), None)

    def home_st(self, team_id):
        sts = self.team_sts(team_id)
        return sts[0] if sts else None

    def find_member(self, member_id):
        for st in self.season_teams.values():
            for m in st["members"]:
                if m["id"] == member_id:
                    return st, m
        return None, None

    def member_name(self, m):
        return self.profiles[m["profile"]]["name"]

    def player_from_member(self, member_id):
        _, m = self.find_member(member_id)
        return {"name": self.member_name(m), "member": m["id"], "profile": m["profile"]}

    def team_of_profile(self, profile_id):
        for st in sorted(self.season_teams.values(), key=lambda st: (self.season_key(st["season"]), int(st["id"]))):
            if any(m["profile"] == profile_id for m in st["members"]):
                return st["team"]
        return None

    def is_captain(self, profile_id, team_id):
        home = self.home_st(team_id) if team_id else None
        return bool(home) and any(m["profile"] == profile_id and m["role"] in CAPTAIN_ROLES for m in home["members"])

    # fixtures
    def player_name(self, p):
        prof = self.profiles.get(p.get("profile") or "")
        return prof["name"] if prof else p["name"]

    def team_of_st(self, st_id):
        return self.season_teams[st_id]["team"] if st_id in self.season_teams else None

    def can_decide(self, f, team_id):
        return (f["status"] == "awaiting" and team_id is not None
                and team_id in (self.team_of_st(f["a"]), self.team_of_st(f["b"]))
                and team_id != self.team_of_st(f["submitted_by"]))

    def open_pairings(self):
        used = {f.get("pairing_id") for f in self.fixtures.values()}
        return [p for p in sorted(self.pairings.values(), key=lambda p: int(p["id"])) if p["id"] not in used]

    def confirmed(self, season_id):
        return [f for f in sorted(self.fixtures.values(), key=lambda f: (f["played_on"], int(f["id"])))
                if f["season_id"] == season_id and f["status"] == "confirmed"]

    # statistics
    def table(self, season_id):
        rows = {st["id"]: dict(played=0, wins=0, draws=0, losses=0, points=0, doubles_won=0,
                               doubles_lost=0, goals=0, against=0) for st in self.sts_of_season(season_id)}
        for f in self.confirmed(season_id):
            won_a = sum(g["a_goals"] > g["b_goals"] for g in f["games"])
            won_b = len(f["games"]) - won_a
            goals_a = sum(g["a_goals"] for g in f["games"])
            goals_b = sum(g["b_goals"] for g in f["games"])
            for st_id, dw, dl, gf, ga in ((f["a"], won_a, won_b, goals_a, goals_b), (f["b"], won_b, won_a, goals_b, goals_a)):
                r = rows.get(st_id)
                if r is None:
                    continue
                r["played"] += 1
                r["doubles_won"] += dw
                r["doubles_lost"] += dl
                r["goals"] += gf
                r["against"] += ga
                outcome = "wins" if dw > dl else "losses" if dw < dl else "draws"
                r[outcome] += 1
                r["points"] += {"wins": 3, "draws": 1, "losses": 0}[outcome]
        return rows

    def player_stats(self, season_id):
        """Per profile id: games, wins, losses, goals, against, doubles; plus whether unnamed players played."""
        stats, unmatched = {}, False
        for f in self.confirmed(season_id):
            for g in f["games"]:
                for side, other in (("a", "b"), ("b", "a")):
                    won = g[side + "_goals"] > g[other + "_goals"]
                    for p in g[side]:
                        pid = p.get("profile") or ""
                        if pid not in self.profiles:
                            unmatched = True
                            continue
                        s = stats.setdefault(pid, dict(games=0, wins=0, losses=0, goals=0, against=0, doubles=[]))
                        s["games"] += 1
                        s["wins" if won else "losses"] += 1
                        s["goals"] += g[side + "_goals"]
                        s["against"] += g[other + "_goals"]
                        s["doubles"].append((f, g, side))
        return stats, unmatched


# ---------------------------------------------------------------- helpers

def avatar_choices(profile=None):
    chosen = (profile or {}).get("avatar") or {}
    out = {}
    for opt in DB.avatar_options:
        value = chosen.get(opt["key"])
        out[opt["key"]] = value if value in opt["options"] else opt["options"][0]
    return out


def avatar_svg(choices, ids=False):
    skin = SKIN.get(choices.get("skin"), "#d8b094")
    shirt = SHIRT.get(choices.get("shirt"), "#777777")
    hair = HAIR.get(choices.get("hair"), "")
    i = (lambda name: f' id="avatar-{name}"') if ids else (lambda name: "")
    hair_el = f'<path{i("hair")} d="{hair}" fill="#3b2a1a"/>' if hair or ids else ""
    return ('<svg xmlns="http://www.w3.org/2000/svg" width="64" height="64" viewBox="0 0 64 64">'
            f'<rect{i("shirt")} x="12" y="44" width="40" height="20" rx="8" fill="{shirt}"/>'
            f'<circle{i("face")} cx="32" cy="28" r="14" fill="{skin}"/>{hair_el}</svg>')


def profile_svg(profile_id):
    return avatar_svg(avatar_choices(DB.profiles.get(profile_id)))


def season_list(seasons):
    return [{"id": s["id"], "name": s["name"]} for s in seasons]


def team_seasons(team_id):
    return [DB.seasons[st["season"]] for st in DB.team_sts(team_id)] if team_id else []


def text(body, key, limit=None):
    value = body.get(key)
    value = value.strip() if isinstance(value, str) else ""
    return value if limit is None or len(value) <= limit else None


def id_param(value):
    value = value if isinstance(value, str) else str(value) if isinstance(value, int) and not isinstance(value, bool) else ""
    return value if ID_RE.fullmatch(value) else ""


def esc(value):
    return html.escape(str(value), quote=True)


class Request:
    def __init__(self, method, path, query, headers, body, server_port):
        self.method, self.path, self.query, self.headers, self.body = method, path, query, headers, body
        self.server_port = server_port
        auth = headers.get("Authorization", "")
        token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        email = DB.tokens.get(token) if token else None
        self.account = DB.accounts.get(email) if email else None
        self.profile_id = self.account["profile"] if self.account else None
        self.team = DB.team_of_profile(self.profile_id) if self.profile_id else None

    def need_auth(self):
        if not self.account:
            raise ApiError(401, MSG_AUTH)
        return self.account

    def need_team(self):
        self.need_auth()
        if not self.team:
            raise ApiError(403, MSG_NO_TEAM)
        return self.team

    def captain(self):
        return bool(self.team) and DB.is_captain(self.profile_id, self.team)

    def need_captain(self):
        self.need_team()
        if not self.captain():
            raise ApiError(403, MSG_CAPTAIN)

    def json(self):
        try:
            data = json.loads(self.body.decode("utf-8") or "{}")
        except (UnicodeDecodeError, ValueError):
            raise ApiError(400, "Die Anfrage ist ungültig.")
        if not isinstance(data, dict):
            raise ApiError(400, "Die Anfrage ist ungültig.")
        return data

    def own_st(self, st_id):
        """A season team of the account's team, else 404."""
        st = DB.season_teams.get(id_param(st_id))
        if not st or st["team"] != self.team:
            raise ApiError(404, MSG_NO_ST)
        return st

    def own_member(self, member_id):
        st, m = DB.find_member(id_param(member_id))
        if not m or st["team"] != self.team:
            raise ApiError(404, MSG_NO_MEMBER)
        return st, m


def check_notice(body):
    if body.get("notice_version") != DB.notice["version"]:
        raise ApiError(409, MSG_NOTICE)
    if body.get("read_notice") is not True:
        raise ApiError(422, "Bitte bestätige, dass du die Hinweise gelesen hast.")


# ---------------------------------------------------------------- API: login, context, write

def api_login(req):
    body = req.json()
    email = text(body, "email").lower()
    password = body.get("password") if isinstance(body.get("password"), str) else ""
    account = DB.accounts.get(email)
    if not account or not hmac.compare_digest(account["password"].encode(), password.encode()):
        raise ApiError(401, "E-Mail-Adresse oder Passwort ist falsch.")
    token = secrets.token_urlsafe(32)
    DB.tokens[token] = email
    return {"token": token}


def fixture_json(f, team_id):
    return {
        "id": f["id"], "season_id": f["season_id"],
        "a_name": DB.season_teams[f["a"]]["name"], "b_name": DB.season_teams[f["b"]]["name"],
        "played_on": f["played_on"], "status": f["status"], "status_label": STATUS_LABELS[f["status"]],
        "games": [{"a1": DB.player_name(g["a"][0]), "a2": DB.player_name(g["a"][1]),
                   "b1": DB.player_name(g["b"][0]), "b2": DB.player_name(g["b"][1]),
                   "a_goals": g["a_goals"], "b_goals": g["b_goals"]} for g in f["games"]],
        "can_decide": DB.can_decide(f, team_id),
    }


def team_fixtures(team_id):
    own = {st["id"] for st in DB.team_sts(team_id)}
    found = [f for f in DB.fixtures.values() if f["a"] in own or f["b"] in own]
    return sorted(found, key=lambda f: (f["played_on"], int(f["id"])), reverse=True)


def api_context(req):
    team = req.need_team()
    home = DB.home_st(team)
    identity = {"team_name": home["name"], "role": "captain" if req.captain() else "player",
                "season_team_id": home["id"]}
    if home.get("banner_id"):
        identity["banner_id"] = home["banner_id"]
    if DB.teams[team].get("group_link"):
        identity["group_link"] = DB.teams[team]["group_link"]
    seasons = []
    for st in DB.team_sts(team):
        s = DB.seasons[st["season"]]
        seasons.append({
            "id": s["id"], "own_id": st["id"], "name": s["name"], "games_per_fixture": s["games_per_fixture"],
            "goals_to_win": s["goals_to_win"], "max_player_appearances": s["max_player_appearances"],
            "opponents": [{"id": o["id"], "name": o["name"]} for o in DB.sts_of_season(s["id"]) if o["id"] != st["id"]],
            "players": [{"id": m["id"], "season_team_id": st["id"], "name": DB.member_name(m)} for m in st["members"]],
        })
    own = {st["id"] for st in DB.team_sts(team)}
    pairings = []
    for p in DB.open_pairings():
        if p["home"] in own or p["away"] in own:
            pairings.append({"pairing_id": p["id"], "competition_id": p["competition_id"], "season_id": p["season_id"],
                             "opponent_id": p["away"] if p["home"] in own else p["home"],
                             "label": f'{DB.season_teams[p["home"]]["name"]} – {DB.season_teams[p["away"]]["name"]}'})
    return {"identity": identity, "seasons": seasons,
            "fixtures": [fixture_json(f, team) for f in team_fixtures(team)], "pairings": pairings}


def api_pending(req):
    req.need_auth()
    ids = [f["id"] for f in team_fixtures(req.team)] if req.team else []
    return {"pending_ids": [i for i in ids if DB.can_decide(DB.fixtures[i], req.team)]}


def goal_value(value):
    if isinstance(value, int) and not isinstance(value, bool):
        return value if value >= 0 else None
    if isinstance(value, str) and INT_RE.fullmatch(value.strip()):
        return int(value.strip())
    return None


def submit(req, body):
    team = req.need_team()
    request_id = text(body, "request_id")[:200]
    if request_id:
        for f in DB.fixtures.values():
            if f.get("request_id") == request_id and DB.team_of_st(f["submitted_by"]) == team:
                return {"fixture_id": f["id"]}
    season = DB.seasons.get(id_param(body.get("season_id")))
    own = DB.st_of(team, season["id"]) if season else None
    if not own or season["status"] == "completed":
        raise ApiError(422, "Für diese Saison kann dein Team keine Ergebnisse melden.")
    opponent = DB.season_teams.get(id_param(body.get("opponent_id")))
    if not opponent or opponent["season"] != season["id"] or opponent["id"] == own["id"]:
        raise ApiError(422, "Bitte ein gegnerisches Team dieser Saison wählen.")
    played_on = text(body, "played_on")
    try:
        if not DATE_RE.fullmatch(played_on):
            raise ValueError
        datetime.date.fromisoformat(played_on)
    except ValueError:
        raise ApiError(422, "Bitte ein gültiges Spieldatum im Format JJJJ-MM-TT angeben.")
    pairing = None
    if body.get("pairing_id") not in (None, ""):
        pairing = DB.pairings.get(id_param(body.get("pairing_id")))
        if (not pairing or pairing not in DB.open_pairings() or pairing["season_id"] != season["id"]
                or {pairing["home"], pairing["away"]} != {own["id"], opponent["id"]}
                or str(body.get("competition_id", "")) != pairing["competition_id"]):
            raise ApiError(422, "Diese Paarung ist nicht offen.")
        own_home = pairing["home"] == own["id"]
    elif body.get("home_side") in ("own", "opponent"):
        own_home = body["home_side"] == "own"
    else:
        raise ApiError(422, "Bitte angeben, welches Team Heimrecht hatte.")
    games = body.get("games")
    limit = season["games_per_fixture"]
    if not isinstance(games, list) or not 1 <= len(games) <= limit:
        raise ApiError(422, f"Bitte 1 bis {limit} Doppel eintragen.")
    roster = {m["id"]: m for m in own["members"]}
    opp_profiles = {DB.member_name(m).casefold(): m for m in opponent["members"]}
    win = season["goals_to_win"]
    counts, shown, stored = {}, {}, []
    for n, g in enumerate(games, 1):
        if not isinstance(g, dict):
            raise ApiError(422, f"Doppel {n}: Die Angaben sind unvollständig.")
        own_ids = [id_param(g.get("own1")), id_param(g.get("own2"))]
        if not all(i in roster for i in own_ids) or own_ids[0] == own_ids[1]:
            raise ApiError(422, f"Doppel {n}: Bitte zwei verschiedene Spieler aus deinem Kader wählen.")
        opp_names = [text(g, "opp1", 60), text(g, "opp2", 60)]
        if not all(opp_names):
            raise ApiError(422, f"Doppel {n}: Bitte beide gegnerischen Spieler eintragen (höchstens 60 Zeichen).")
        own_goals, opp_goals = goal_value(g.get("own_goals")), goal_value(g.get("opp_goals"))
        if own_goals is None or opp_goals is None:
            raise ApiError(422, f"Doppel {n}: Bitte gültige Torzahlen eintragen.")
        if sorted((own_goals, opp_goals))[1] != win or own_goals == opp_goals:
            raise ApiError(422, f"Doppel {n}: Eine Seite muss genau {win} Tore erreichen.")
        own_players = [DB.player_from_member(i) for i in own_ids]
        opp_players = []
        for name in opp_names:
            m = opp_profiles.get(name.casefold())
            opp_players.append({"name": name, "member": m["id"] if m else "", "profile": m["profile"] if m else ""})
        for p in own_players:
            counts[("own", p["member"])] = counts.get(("own", p["member"]), 0) + 1
        for name in opp_names:
            counts[("opp", name.casefold())] = counts.get(("opp", name.casefold()), 0) + 1
            shown.setdefault(name.casefold(), name)
        stored.append((own_players, opp_players, own_goals, opp_goals))
    most = season["max_player_appearances"]
    for (side, key), count in counts.items():
        if count > most:
            name = DB.member_name(roster[key]) if side == "own" else shown[key]
            raise ApiError(422, f"{name} darf höchstens {most} Doppel pro Partie spielen.")
    fixture_games = []
    for own_players, opp_players, own_goals, opp_goals in stored:
        if own_home:
            fixture_games.append({"a": own_players, "b": opp_players, "a_goals": own_goals, "b_goals": opp_goals})
        else:
            fixture_games.append({"a": opp_players, "b": own_players, "a_goals": opp_goals, "b_goals": own_goals})
    fid = DB.new_id("fixture")
    DB.fixtures[fid] = {
        "id": fid, "season_id": season["id"], "a": own["id"] if own_home else opponent["id"],
        "b": opponent["id"] if own_home else own["id"], "played_on": played_on, "status": "awaiting",
        "submitted_by": own["id"], "request_id": request_id, "pairing_id": pairing["id"] if pairing else "",
        "reason": "", "games": fixture_games,
    }
    return {"fixture_id": fid}


def decide(req, body):
    req.need_auth()
    f = DB.fixtures.get(id_param(body.get("fixture_id")))
    if not f or not DB.can_decide(f, req.team):
        raise ApiError(403, "Diese Partie kann von deinem Team nicht bestätigt werden.")
    decision = body.get("decision")
    if decision not in ("confirm", "dispute"):
        raise ApiError(422, "Bitte das Ergebnis bestätigen oder beanstanden.")
    reason = text(body, "reason")
    if decision == "dispute" and not reason:
        raise ApiError(422, "Bitte einen Grund für die Beanstandung angeben.")
    f["status"] = "confirmed" if decision == "confirm" else "disputed"
    f["reason"] = reason[:1000] if decision == "dispute" else ""
    return {"saved": True}


def api_write(req):
    req.need_auth()
    body = req.json()
    action = body.get("action")
    if action == "submit":
        return submit(req, body)
    if action == "decide":
        return decide(req, body)
    raise ApiError(400, "Unbekannte Aktion.")


# ---------------------------------------------------------------- API: standings, players

def season_from_query(value):
    listed = DB.listed_seasons()
    if value in (None, ""):
        return listed[0] if listed else None
    season = next((s for s in listed if s["id"] == value), None)
    if not season:
        raise ApiError(404, MSG_NO_SEASON)
    return season


def api_standings(req):
    season = season_from_query(req.query.get("season_id"))
    seasons = season_list(DB.listed_seasons())
    if not season:
        return {"seasons": seasons, "season_id": None, "table": []}
    rows = DB.table(season["id"])
    table = []
    for st in DB.sts_of_season(season["id"]):
        captains = sorted((m for m in st["members"] if m["role"] in CAPTAIN_ROLES), key=lambda m: m["role"] != "captain")
        shown = []
        for m in captains:
            prof = DB.profiles[m["profile"]]
            visible = prof["visibility"] == "public" or (prof["visibility"] == "league" and req.account)
            shown.append({"profile_id": prof["id"] if visible else "", "name": prof["name"] if visible else "Anonym",
                          "avatar_svg": profile_svg(prof["id"])})
        table.append(dict({"id": st["id"], "name": st["name"], "logo_id": st.get("logo_id") or ""},
                          **rows[st["id"]], captains=shown))
    table.sort(key=lambda r: (-r["points"], -(r["doubles_won"] - r["doubles_lost"]),
                              -(r["goals"] - r["against"]), r["name"].casefold()))
    return {"seasons": seasons, "season_id": season["id"], "table": table}


def notice_json():
    return {"version": DB.notice["version"], "privacy": DB.notice["privacy"], "rules": DB.notice["rules"]}


def player_profile(req):
    prof = DB.profiles[req.profile_id]
    return {"id": prof["id"], "name": prof["name"], "visibility": prof["visibility"],
            "setup_complete": bool(prof["setup_complete"]), "history_shared": bool(prof["history_shared"]),
            "can_transfer": not req.captain(), "notice": notice_json()}


def st_summary(st):
    return {"id": st["id"], "season": DB.seasons[st["season"]]["name"]}


def view_team(req):
    req.need_captain()
    if req.query.get("season_team_id"):
        st = req.own_st(req.query["season_team_id"])
    else:
        st = DB.home_st(req.team)
    season = DB.seasons[st["season"]]
    registered = {s["season"] for s in DB.team_sts(req.team)}
    members = [{"id": m["id"], "name": DB.member_name(m), "category": m["category"],
                "can_grant": 0 if m["role"] == "captain" else 1, "invitation_open": int(bool(m["invitation_open"])),
                "role": m["role"]} for m in st["members"]]
    available = [{"id": s["id"], "name": s["name"], "label": f'{s["name"]} (Anmeldung offen)'}
                 for s in sorted(DB.seasons.values(), key=lambda s: int(s["id"]))
                 if s["status"] == "registration_open" and s["id"] not in registered]
    return {
        "team": {"id": st["id"], "team_name": st["name"], "season": season["name"], "season_status": season["status"],
                 "venue_publication": st["venue_publication"], "public_venue": st["public_venue"]},
        "teams": [st_summary(t) for t in DB.team_sts(req.team)],
        "members": members, "notice": notice_json(),
        "images": {"logo": st.get("logo_id"), "banner": st.get("banner_id")},
        "available_seasons": available,
        "captain_ack_required": DB.profiles[req.profile_id].get("captain_notice") != DB.notice["version"],
    }


def view_stats(req):
    req.need_auth()
    season = season_from_query(req.query.get("season_id"))
    seasons = season_list(DB.listed_seasons())
    if not season:
        return {"seasons": seasons, "season_id": None, "stats": {"own": None, "players": [], "has_anonymous": False}}
    stats, anonymous = DB.player_stats(season["id"])

    def entry(pid, s, link):
        prof = DB.profiles[pid]
        return {"name": prof["name"], "profile_id": pid if link else "", "avatar_svg": profile_svg(pid),
                "games": s["games"], "wins": s["wins"], "losses": s["losses"], "goals": s["goals"], "against": s["against"]}

    own = entry(req.profile_id, stats[req.profile_id], True) if req.profile_id in stats else None
    players = []
    for pid, s in stats.items():
        if pid == req.profile_id:
            continue
        prof = DB.profiles[pid]
        if prof["visibility"] in ("league", "public") and prof["setup_complete"]:
            players.append(entry(pid, s, prof["history_shared"]))
        else:
            anonymous = True
    players.sort(key=lambda p: (-p["wins"], -p["games"], p["name"].casefold()))
    return {"seasons": seasons, "season_id": season["id"],
            "stats": {"own": own, "players": players, "has_anonymous": anonymous}}


def api_players_get(req):
    req.need_auth()
    view = req.query.get("view", "")
    seasons = season_list(team_seasons(req.team))
    if view == "team":
        return view_team(req)
    if view == "stats":
        return view_stats(req)
    if view == "player":
        return {"role": "player", "has_web_account": bool(req.account.get("has_web_account")),
                "seasons": seasons, "profile": player_profile(req)}
    if view:
        raise ApiError(400, "Unbekannte Ansicht.")
    if req.captain():
        home = DB.home_st(req.team)
        return {"role": "captain",
                "members": [{"id": m["id"], "name": DB.member_name(m), "category": m["category"]} for m in home["members"]],
                "season_teams": [st_summary(t) for t in DB.team_sts(req.team)], "seasons": seasons}
    return {"role": "player", "profile": player_profile(req), "seasons": seasons}


# ---------------------------------------------------------------- API: player/team writes

def act_update(req, body):
    check_notice(body)
    name = text(body, "name", 60)
    if not name:
        raise ApiError(422, "Bitte einen Spielernamen mit höchstens 60 Zeichen eingeben.")
    visibility = body.get("visibility")
    if visibility not in ("private", "league", "public"):
        raise ApiError(422, "Bitte eine gültige Sichtbarkeit wählen.")
    prof = DB.profiles[req.profile_id]
    prof.update(name=name, visibility=visibility, setup_complete=True, notice_version=body["notice_version"],
                history_shared=body.get("history_shared") is True and visibility != "private")


def act_captain_ack(req, body):
    req.need_captain()
    check_notice(body)
    DB.profiles[req.profile_id]["captain_notice"] = body["notice_version"]


def act_rename_team(req, body):
    req.need_captain()
    st = req.own_st(body.get("season_team_id"))
    name = text(body, "name", 120)
    if not name:
        raise ApiError(422, "Bitte einen Teamnamen mit höchstens 120 Zeichen eingeben.")
    st["name"] = name


def valid_category(body):
    if body.get("category") not in ("normal", "pro"):
        raise ApiError(422, "Bitte eine gültige Einstufung wählen.")
    return body["category"]


def act_member_category(req, body):
    req.need_captain()
    _, m = req.own_member(body.get("member_id"))
    m["category"] = valid_category(body)


def act_home_venue(req, body):
    req.need_captain()
    st = req.own_st(body.get("season_team_id"))
    publication = body.get("venue_publication")
    if publication not in ("hidden", "alias", "public"):
        raise ApiError(422, "Bitte eine gültige Anzeige des Heimspielorts wählen.")
    venue = text(body, "public_venue", 255)
    if venue is None or (publication != "hidden" and not venue):
        raise ApiError(422, "Bitte den Heimspielort angeben (höchstens 255 Zeichen).")
    st["venue_publication"], st["public_venue"] = publication, venue if publication != "hidden" else ""


def valid_email(body):
    email = text(body, "email", 254)
    if not email or not EMAIL_RE.fullmatch(email):
        raise ApiError(422, "Bitte eine gültige E-Mail-Adresse eingeben.")
    return email


def need_informed(body):
    if body.get("informed") is not True:
        raise ApiError(422, "Bitte bestätige, dass die Person informiert ist.")


def act_add_member(req, body):
    req.need_captain()
    st = req.own_st(body.get("season_team_id"))
    name = text(body, "name", 60)
    if not name:
        raise ApiError(422, "Bitte einen Namen mit höchstens 60 Zeichen eingeben.")
    category = valid_category(body)
    need_informed(body)
    if body.get("notice_version") != DB.notice["version"]:
        raise ApiError(409, MSG_NOTICE)
    invite = body.get("email") not in (None, "")
    if invite:
        valid_email(body)
    pid = DB.new_id("profile")
    DB.profiles[pid] = {"id": pid, "name": name, "visibility": "private", "history_shared": False,
                        "setup_complete": False, "avatar": {}, "notice_version": "", "captain_notice": ""}
    st["members"].append({"id": DB.new_id("member"), "profile": pid, "category": category, "role": "player",
                          "invitation_open": 1 if invite else 0})


def act_invite_member(req, body):
    req.need_captain()
    _, m = req.own_member(body.get("member_id"))
    valid_email(body)
    need_informed(body)
    m["invitation_open"] = 1


def act_register_team(req, body):
    req.need_captain()
    season = DB.seasons.get(id_param(body.get("season_id")))
    if not season or season["status"] != "registration_open":
        raise ApiError(422, "Für diese Saison ist keine Anmeldung möglich.")
    if DB.st_of(req.team, season["id"]):
        raise ApiError(409, "Dein Team ist für diese Saison schon angemeldet.")
    name = text(body, "name", 120)
    if not name:
        raise ApiError(422, "Bitte einen Teamnamen mit höchstens 120 Zeichen eingeben.")
    source = req.own_st(body["copy_id"]) if body.get("copy_id") not in (None, "") else None
    if source:
        members = [dict(m, id=None) for m in source["members"]]
    else:
        members = [{"id": None, "profile": req.profile_id, "category": "normal", "role": "captain", "invitation_open": 0}]
    st_id = DB.new_id("season_team")
    home = DB.home_st(req.team)
    DB.season_teams[st_id] = {"id": st_id, "team": req.team, "season": season["id"], "name": name,
                              "venue_publication": home["venue_publication"], "public_venue": home["public_venue"],
                              "logo_id": None, "banner_id": None, "members": []}
    for m in members:
        m["id"] = DB.new_id("member")
        DB.season_teams[st_id]["members"].append(m)


def act_remove_member(req, body):
    req.need_captain()
    st, m = req.own_member(body.get("member_id"))
    if m["role"] in CAPTAIN_ROLES:
        raise ApiError(409, "Captains können nicht entfernt werden.")
    st["members"].remove(m)


def act_grant_captain(req, body):
    req.need_captain()
    _, m = req.own_member(body.get("member_id"))
    if body.get("role") not in CAPTAIN_ROLES:
        raise ApiError(422, "Bitte eine gültige Rolle wählen.")
    m["role"] = body["role"]


def act_remove_team_image(req, body):
    req.need_captain()
    st = req.own_st(body.get("season_team_id"))
    image_id = id_param(body.get("image_id"))
    for key in ("logo_id", "banner_id"):
        if image_id and st.get(key) == image_id:
            st[key] = None
            if not any(image_id in (t.get("logo_id"), t.get("banner_id")) for t in DB.season_teams.values()):
                DB.images.pop(image_id, None)
            return
    raise ApiError(404, "Dieses Bild gibt es nicht.")


def act_delete_profile(req, body):
    if body.get("confirm") is not True:
        raise ApiError(422, "Bitte bestätige das Löschen.")
    password = body.get("password") if isinstance(body.get("password"), str) else ""
    if not hmac.compare_digest(req.account["password"].encode(), password.encode()):
        raise ApiError(403, "Das Passwort ist falsch.")
    email = req.account["email"].strip().lower()
    del DB.accounts[email]
    for token in [t for t, e in DB.tokens.items() if e == email]:
        del DB.tokens[token]
    prof = DB.profiles[req.profile_id]
    prof.update(visibility="private", history_shared=False)


def act_transfer_link(req, body):
    if req.captain():
        raise ApiError(403, "Captains können keinen Teamwechsel-Link erstellen.")
    host = req.headers.get("Host") or f"127.0.0.1:{req.server_port}"
    return {"link": f"https://{host}/teamwechsel.php#{secrets.token_urlsafe(32)}"}


PLAYER_ACTIONS = {
    "update": act_update, "captain_ack": act_captain_ack, "rename_team": act_rename_team,
    "member_category": act_member_category, "home_venue": act_home_venue, "add_member": act_add_member,
    "invite_member": act_invite_member, "register_team": act_register_team, "remove_member": act_remove_member,
    "grant_captain": act_grant_captain, "remove_team_image": act_remove_team_image,
    "delete_profile": act_delete_profile, "transfer_link": act_transfer_link,
}


def api_players_post(req):
    req.need_auth()
    body = req.json()
    action = PLAYER_ACTIONS.get(body.get("action"))
    if not action:
        raise ApiError(400, "Unbekannte Aktion.")
    return action(req, body) or {"saved": True}


# ---------------------------------------------------------------- API: avatar, team image

def api_avatar_get(req):
    prof = DB.profiles.get(req.profile_id) if req.profile_id else None
    choices = avatar_choices(prof)
    selects = []
    for opt in DB.avatar_options:
        options = "".join(f'<option value="{esc(v)}"{" selected" if v == choices[opt["key"]] else ""}>{esc(v)}</option>'
                          for v in opt["options"])
        selects.append(f'<label>{esc(opt["label"])} <select data-avatar-select="{esc(opt["key"])}">{options}</select></label>')
    script = ("const C=%s;function draw(){const v={};document.querySelectorAll('[data-avatar-select]')"
              ".forEach(s=>v[s.dataset.avatarSelect]=s.value);"
              "document.getElementById('avatar-face').setAttribute('fill',C.skin[v.skin]||'#d8b094');"
              "document.getElementById('avatar-shirt').setAttribute('fill',C.shirt[v.shirt]||'#777777');"
              "document.getElementById('avatar-hair').setAttribute('d',C.hair[v.hair]||'');}"
              "document.querySelectorAll('[data-avatar-select]').forEach(s=>s.addEventListener('change',draw));"
              % json.dumps({"skin": SKIN, "shirt": SHIRT, "hair": HAIR}))
    page = ('<!doctype html><html lang="de"><head><meta charset="utf-8">'
            '<meta name="viewport" content="width=device-width, initial-scale=1"><title>Kicker-Avatar</title>'
            '<style>body{font-family:sans-serif;background:#1c1526;color:#fbf8fd;margin:12px}'
            'label{display:block;margin:8px 0}select{font-size:16px}</style></head><body>'
            f'<div class="preview">{avatar_svg(choices, ids=True)}</div>{"".join(selects)}'
            f'<script>{script}</script></body></html>')
    return {"html": page, "can_save": prof is not None}


def api_avatar_post(req):
    req.need_auth()
    prof = DB.profiles.get(req.profile_id)
    avatar = req.json().get("avatar")
    known = {o["key"]: o["options"] for o in DB.avatar_options}
    if (not prof or not isinstance(avatar, dict) or not avatar
            or any(k not in known or v not in known[k] for k, v in avatar.items())):
        raise ApiError(422, "Bitte eine gültige Avatar-Auswahl treffen.")
    prof["avatar"] = dict(avatar_choices(prof), **avatar)
    return {"saved": True}


def parse_multipart(content_type, body):
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not content_type.lower().startswith("multipart/form-data") or not match:
        raise ApiError(400, "Die Anfrage ist ungültig.")
    fields = {}
    for part in body.split(b"--" + match.group(1).encode("latin-1"))[1:]:
        if part.startswith(b"--"):
            break
        head, sep, data = part[2:].partition(b"\r\n\r\n") if part.startswith(b"\r\n") else part.partition(b"\r\n\r\n")
        name = re.search(rb'(?:^|[;\s])name="([^"]*)"', head)
        if sep and name:
            fields[name.group(1).decode("utf-8", "replace")] = data[:-2] if data.endswith(b"\r\n") else data
    return fields


def api_team_image(req):
    req.need_auth()
    fields = parse_multipart(req.headers.get("Content-Type", ""), req.body)
    req.need_captain()
    st = req.own_st(fields.get("season_team_id", b"").decode("utf-8", "replace").strip())
    kind = fields.get("kind", b"").decode("utf-8", "replace").strip()
    if kind not in ("logo", "banner"):
        raise ApiError(422, "Bitte Logo oder Banner wählen.")
    if fields.get("rights", b"").strip() != b"teamgrafik-1":
        raise ApiError(422, "Bitte bestätige die Bildrechte.")
    image = fields.get("image", b"")
    if not 1 <= len(image) <= MAX_IMAGE:
        raise ApiError(422, "Das Bild muss zwischen 1 Byte und 6 MB groß sein.")
    image_id = DB.new_id("image")
    DB.images[image_id] = bytes(image)
    st[kind + "_id"] = image_id
    return {"saved": True}


# ---------------------------------------------------------------- pages

def page(title, body, status=200):
    doc = ('<!doctype html><html lang="de"><head><meta charset="utf-8">'
           '<meta name="viewport" content="width=device-width, initial-scale=1">'
           f'<title>{esc(title)} – {esc(DB.name)}</title>'
           '<style>body{font-family:sans-serif;background:#0d0912;color:#fbf8fd;margin:16px}'
           'a{color:#c7a9ef}table{border-collapse:collapse}td,th{padding:4px 8px;text-align:left}'
           '.muted{color:#d4cbdd}</style></head><body>'
           f'<p class="muted">{esc(DB.name)}</p><h1>{esc(title)}</h1>{body}</body></html>')
    return status, "text/html; charset=utf-8", doc.encode("utf-8")


def viewer_sees(req, profile_id):
    prof = DB.profiles.get(profile_id)
    return bool(prof) and (prof["visibility"] == "public" or profile_id == req.profile_id
                           or (prof["visibility"] == "league" and req.account is not None))


def page_media(req):
    data = DB.images.get(req.query.get("id", "")) if req.query.get("typ") == "team" else None
    if data is None:
        raise ApiError(404, "Dieses Bild gibt es nicht.")
    if data.startswith(b"\x89PNG\r\n\x1a\n"):
        ctype = "image/png"
    elif data.startswith(b"\xff\xd8\xff"):
        ctype = "image/jpeg"
    elif data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        ctype = "image/webp"
    else:
        ctype = "application/octet-stream"
    return 200, ctype, data


def page_team(req):
    st = DB.season_teams.get(req.query.get("saisonteam", ""))
    if not st:
        raise ApiError(404, "Dieses Team gibt es nicht.")
    same_team = req.team == st["team"]
    parts = []
    if st.get("logo_id"):
        parts.append(f'<img src="medienbild.php?typ=team&amp;id={esc(st["logo_id"])}" alt="Logo" width="96" height="96">')
    parts.append(f'<p>Saison: {esc(DB.seasons[st["season"]]["name"])}</p>')
    if st["venue_publication"] != "hidden" and st["public_venue"]:
        parts.append(f'<p>Heimspielort: {esc(st["public_venue"])}</p>')
    names = []
    for m in st["members"]:
        prof = DB.profiles[m["profile"]]
        hidden = prof["visibility"] == "private" and not same_team
        label = " (Captain)" if m["role"] == "captain" else " (Co-Captain)" if m["role"] == "co_captain" else ""
        names.append(f'<li>{"Anonym" if hidden else esc(prof["name"])}{label}</li>')
    parts.append("<h2>Kader</h2>" + (f'<ul>{"".join(names)}</ul>' if names else "<p>Noch keine Spieler.</p>"))
    row = DB.table(st["season"]).get(st["id"])
    parts.append(f'<p>Punkte: {row["points"]} · Spiele: {row["played"]} · Doppel {row["doubles_won"]}:{row["doubles_lost"]}'
                 f' · Tore {row["goals"]}:{row["against"]}</p>')
    return page(st["name"], "".join(parts))


def page_player(req):
    pid = req.query.get("spieler", "")
    if not viewer_sees(req, pid):
        raise ApiError(404, "Dieses Profil ist nicht sichtbar.")
    season = DB.seasons.get(req.query.get("saison") or DB.current_season_id())
    if not season:
        raise ApiError(404, MSG_NO_SEASON)
    prof = DB.profiles[pid]
    stats, _ = DB.player_stats(season["id"])
    s = stats.get(pid)
    parts = [f'<div class="avatar">{profile_svg(pid)}</div><p>{esc(season["name"])}</p>']
    if not s:
        parts.append("<p>In dieser Saison noch keine bestätigten Doppel.</p>")
    else:
        parts.append('<table><tr><th>Einsätze</th><th>Siege</th><th>Niederlagen</th><th>Tore</th><th>Gegentore</th></tr>'
                     f'<tr><td>{s["games"]}</td><td>{s["wins"]}</td><td>{s["losses"]}</td><td>{s["goals"]}</td>'
                     f'<td>{s["against"]}</td></tr></table>')
        if prof["history_shared"]:
            def who(p):
                shown = not p.get("profile") or viewer_sees(req, p["profile"])
                return esc(DB.player_name(p)) if shown else "Anonym"
            rows = []
            for f, g, side in s["doubles"]:
                other = "b" if side == "a" else "a"
                result = "Sieg" if g[side + "_goals"] > g[other + "_goals"] else "Niederlage"
                rows.append(f'<tr><td>{esc(f["played_on"])}</td><td>{" &amp; ".join(who(p) for p in g[side])}</td>'
                            f'<td>{" &amp; ".join(who(p) for p in g[other])}</td>'
                            f'<td>{g[side + "_goals"]}:{g[other + "_goals"]}</td><td>{result}</td></tr>')
            parts.append('<h2>Doppel</h2><table><tr><th>Datum</th><th>Mit</th><th>Gegen</th><th>Tore</th><th></th></tr>'
                         + "".join(rows) + "</table>")
    return page(prof["name"], "".join(parts))


def page_rules(req):
    season = DB.seasons.get(req.query.get("saison") or DB.current_season_id())
    if not season:
        raise ApiError(404, MSG_NO_SEASON)
    body = (f'<h2>{esc(season["name"])}</h2><ul>'
            f'<li>Doppel pro Partie: höchstens {season["games_per_fixture"]}</li>'
            f'<li>Tore zum Sieg eines Doppels: {season["goals_to_win"]}</li>'
            f'<li>Einsätze pro Person und Partie: höchstens {season["max_player_appearances"]}</li></ul>'
            f'<p>{esc(season.get("rules", ""))}</p>')
    return page("Regeln", body)


def page_liga(req):
    tab = req.query.get("tab")
    if tab == "spieler":
        return page_player(req)
    if tab == "regeln":
        return page_rules(req)
    raise ApiError(404, "Diese Seite gibt es nicht.")


# ---------------------------------------------------------------- HTTP

ROUTES = {
    "api/v1/login.php": {"POST": api_login},
    "api/v1/context.php": {"GET": api_context},
    "api/v1/pending.php": {"GET": api_pending},
    "api/v1/write.php": {"POST": api_write},
    "api/v1/standings.php": {"GET": api_standings},
    "api/v1/players.php": {"GET": api_players_get, "POST": api_players_post},
    "api/v1/avatar.php": {"GET": api_avatar_get, "POST": api_avatar_post},
    "api/v1/team_image.php": {"POST": api_team_image},
    "medienbild.php": {"GET": page_media},
    "teamprofil.php": {"GET": page_team},
    "liga.php": {"GET": page_liga},
}


class Handler(BaseHTTPRequestHandler):
    server_version = "LigaStandIn/1.0"
    protocol_version = "HTTP/1.1"
    timeout = 60

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            raise ApiError(413, "Die Anfrage ist zu groß.")
        return self.rfile.read(length) if length > 0 else b""

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.lstrip("/")
        is_api = path.startswith("api/")
        try:
            body = self.read_body()
            query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            route = ROUTES.get(path)
            if not route:
                raise ApiError(404, "Diese Adresse gibt es nicht.")
            if method not in route:
                raise ApiError(405, "Diese Methode ist hier nicht erlaubt.")
            with LOCK:
                req = Request(method, path, query, self.headers, body, self.server.server_address[1])
                result = route[method](req)
            if isinstance(result, tuple):
                status, ctype, data = result
            else:
                status, ctype, data = 200, "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False).encode()
        except ApiError as error:
            if is_api:
                status, ctype = error.status, "application/json; charset=utf-8"
                data = json.dumps({"message": error.message}, ensure_ascii=False).encode()
            else:
                status, ctype, data = page("Nicht gefunden" if error.status == 404 else "Fehler",
                                           f"<p>{esc(error.message)}</p>", error.status)
            if error.status == 413:
                self.close_connection = True
        except Exception:
            traceback.print_exc()
            status, ctype = 500, "application/json; charset=utf-8"
            data = json.dumps({"message": "Interner Fehler des Servers."}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        if status == 405:
            self.send_header("Allow", ", ".join(ROUTES.get(path, {})))
        self.end_headers()
        self.wfile.write(data)


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True
    ssl_context = None

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the request's own thread, so a slow client can't block accept().
        request.settimeout(60)
        try:
            conn = self.ssl_context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as error:
            sys.stderr.write(f"TLS handshake with {client_address[0]} failed: {error}\n")
            return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            try:
                conn.close()
            except OSError:
                pass


def exit_on_eof():
    while sys.stdin.buffer.read(65536):
        pass
    os._exit(0)


def main():
    parser = argparse.ArgumentParser(description="Stand-in league server (HTTPS, in-memory state).")
    parser.add_argument("--port", type=int, default=8443, help="0 picks a free port")
    parser.add_argument("--exit-on-eof", action="store_true", help="exit when stdin reaches EOF")
    args = parser.parse_args()
    global DB
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as handle:
        DB = League(json.load(handle))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server = TLSServer(("127.0.0.1", args.port), Handler)
    server.ssl_context = context
    if args.exit_on_eof:
        threading.Thread(target=exit_on_eof, daemon=True).start()
    print(f"LISTENING {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
