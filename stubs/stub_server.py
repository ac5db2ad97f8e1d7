#!/usr/bin/env python3
"""Stand-in for every server outside the app, on loopback only, in one process:
- the power webhook (GET /power-on?node=N) that wakes a node,
- the power-off and reboot endpoints (POST /power-off, POST /reboot, body {"node": N}, header
  X-Secret-Key checked against --key),
- the status endpoint (GET /status?node=N; without node, a "nodes" map of all of them),
- the R2 config JSON (GET /endpoints.json?node=N) naming this server's own endpoints,
- the SysPulse daemon (GET /api/status, GET /api/tasks, POST /api/service, POST /api/tasks/cancel,
  X-Secret-Key checked against --pulse-key): this machine's real CPU, RAM, disks and uptime, an
  in-memory table of services that the operations change, and scheduled operations,
- the two release feeds (GET /releases/primary, GET /releases/fallback) and the APK download.
State lives in memory for as long as the process runs.

usage: python3 stubs/stub_server.py --port 8765 --key s3cret [--pulse-key pulse] [--nodes node1,node2]
       [--release-version 1.4.0] [--reboot-seconds 3]
"""
import argparse, json, os, threading, time, uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

ARGS = None
LOCK = threading.Lock()
NODES = {}      # name -> {"online": bool, "since": epoch, "last_active": epoch}
SERVICES = {}   # name -> {"unit", "active", "enabled", "pid"}
TASKS = {}      # task_id -> task dict (+ "timer")
APK = b""
CPU_LAST = None
NEXT_PID = [1000]


def now_ist(t):
    return datetime.utcfromtimestamp(t + 19800).strftime("%Y-%m-%d %H:%M:%S IST")


def ago(seconds):
    seconds = int(seconds)
    return "%dh %dm" % (seconds // 3600, seconds % 3600 // 60) if seconds >= 60 else "%ds" % seconds


def node_status(name):
    n = NODES[name]
    t = time.time()
    if n["online"]:
        n["last_active"] = t
    return {"online": n["online"], "status": "online" if n["online"] else "offline", "ip": "127.0.0.1",
            "uptime": ago(t - n["since"]) if n["online"] else None,
            "on_since_ist": now_ist(n["since"]) if n["online"] else None,
            "last_active_ago": ago(t - n["last_active"]), "last_active_ist": now_ist(n["last_active"])}


def set_power(name, online):
    n = NODES.setdefault(name, {"online": False, "since": time.time(), "last_active": time.time()})
    if online and not n["online"]:
        n["since"] = time.time()
    n["online"] = online
    n["last_active"] = time.time()


def reboot(name):
    set_power(name, False)
    threading.Timer(ARGS.reboot_seconds, lambda: set_power(name, True)).start()


# ---- real metrics of this machine ----
def cpu():
    global CPU_LAST
    with open("/proc/stat") as f:
        vals = [int(v) for v in f.readline().split()[1:]]
    idle, total = vals[3] + vals[4], sum(vals)
    last, CPU_LAST = CPU_LAST, (idle, total)
    if last is None or total == last[1]:
        time.sleep(0.1)
        return cpu()
    pct = 100.0 * (1 - (idle - last[0]) / (total - last[1]))
    return {"pct": round(pct, 1), "cores": os.cpu_count(), "load": [round(x, 2) for x in os.getloadavg()]}


def ram():
    info = {}
    with open("/proc/meminfo") as f:
        for line in f:
            k, v = line.split(":")
            info[k] = int(v.split()[0])
    total, avail = info["MemTotal"] // 1024, info["MemAvailable"] // 1024
    return {"used_mb": total - avail, "total_mb": total, "pct": round(100.0 * (total - avail) / total, 1)}


def disks():
    out, seen = [], set()
    with open("/proc/mounts") as f:
        for line in f:
            dev, mount, fs = line.split()[:3]
            if not dev.startswith("/dev/") or dev in seen:
                continue
            seen.add(dev)
            st = os.statvfs(mount)
            total = st.f_blocks * st.f_frsize / 1e9
            used = (st.f_blocks - st.f_bfree) * st.f_frsize / 1e9
            if total > 0:
                out.append({"mount": mount, "used_gb": round(used, 1), "total_gb": round(total, 1), "pct": round(100 * used / total, 1)})
    return out or [{"mount": "/", "used_gb": 0, "total_gb": 0, "pct": 0}]


def uptime():
    with open("/proc/uptime") as f:
        return ago(float(f.read().split()[0]))


def new_pid():
    NEXT_PID[0] += 1
    return NEXT_PID[0]


def operate(name, op):
    s = SERVICES[name]
    if op == "restart" or (op == "start" and not s["active"]):
        s["active"], s["pid"] = True, new_pid()
    elif op == "stop":
        s["active"], s["pid"] = False, None
    elif op in ("enable", "disable"):
        s["enabled"] = op == "enable"


def service_list():
    return [{"name": k, "unit": v["unit"], "active": v["active"], "enabled": v["enabled"],
             "state": "running" if v["active"] else "stopped", "pid": v["pid"]} for k, v in SERVICES.items()]


def run_task(task_id):
    with LOCK:
        task = TASKS.pop(task_id, None)
        if task and task["status"] == "pending":
            operate(task["service_name"], task["operation"])


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        pass

    def reply(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def base(self):
        return "http://127.0.0.1:%d" % ARGS.port

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        node = q.get("node", ARGS.nodes[0])
        with LOCK:
            if url.path == "/power-on":
                set_power(node, True)
                return self.reply(200, "Wake signal sent to %s" % node, "text/plain")
            if url.path == "/status":
                if "node" in q:
                    return self.reply(200, node_status(node) if node in NODES else {"nodes": {}})
                return self.reply(200, {"nodes": {n: node_status(n) for n in NODES}})
            if url.path == "/endpoints.json":
                b = self.base()
                return self.reply(200, {"power_on": "%s/power-on?node=%s" % (b, node), "power_off": b + "/power-off",
                                        "reboot": b + "/reboot", "status": "%s/status?node=%s" % (b, node),
                                        "syspulse": b, "syspulse_secret": ARGS.pulse_key})
            if url.path in ("/releases/primary", "/releases/fallback"):
                b = self.base()
                return self.reply(200, [{"tag_name": "v" + ARGS.release_version, "name": "Release " + ARGS.release_version,
                                         "body": "Stub release", "draft": False,
                                         "assets": [{"name": "app-release.apk", "size": len(APK), "url": b + "/download/app-release.apk",
                                                     "browser_download_url": b + "/download/app-release.apk"}]}])
            if url.path == "/download/app-release.apk":
                return self.reply(200, APK, "application/vnd.android.package-archive")
            if url.path.startswith("/api/"):
                if self.headers.get("X-Secret-Key") != ARGS.pulse_key:
                    return self.reply(401, {"success": False, "message": "bad secret"})
                if url.path == "/api/status":
                    return self.reply(200, {"success": True, "uptime": uptime(), "cpu": cpu(), "ram": ram(),
                                            "disk": disks(), "services": service_list()})
                if url.path == "/api/tasks":
                    tasks = [{k: v for k, v in t.items() if k != "timer"} for t in TASKS.values()]
                    return self.reply(200, {"success": True, "count": len(tasks), "tasks": tasks})
        self.reply(404, {"success": False, "message": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        data = self.body()
        with LOCK:
            if url.path in ("/power-off", "/reboot"):
                if self.headers.get("X-Secret-Key") != ARGS.key:
                    return self.reply(403, "Forbidden: bad secret key", "text/plain")
                node = data.get("node")
                if node not in NODES:
                    return self.reply(404, "Unknown node", "text/plain")
                if url.path == "/reboot":
                    reboot(node)
                else:
                    set_power(node, False)
                return self.reply(200, "%s accepted for %s" % (url.path[1:], node), "text/plain")
            if url.path.startswith("/api/") and self.headers.get("X-Secret-Key") != ARGS.pulse_key:
                return self.reply(401, {"success": False, "message": "bad secret"})
            if url.path == "/api/service":
                name, op, delay = data.get("service"), data.get("operation"), int(data.get("delay_seconds") or 0)
                if name not in SERVICES or op not in ("start", "stop", "restart", "enable", "disable"):
                    return self.reply(400, {"success": False, "message": "unknown service or operation"})
                if delay <= 0:
                    operate(name, op)
                    return self.reply(200, {"success": True, "message": "%s %s done" % (op, name)})
                task_id = uuid.uuid4().hex[:8]
                timer = threading.Timer(delay, run_task, [task_id])
                TASKS[task_id] = {"task_id": task_id, "service_name": name, "operation": op, "delay_seconds": delay,
                                  "created_at": now_ist(time.time()), "execute_at": now_ist(time.time() + delay),
                                  "status": "pending", "timer": timer}
                timer.start()
                return self.reply(200, {"success": True, "message": "%s %s scheduled in %ds" % (op, name, delay), "task_id": task_id})
            if url.path == "/api/tasks/cancel":
                task = TASKS.pop(data.get("task_id"), None)
                if task is None:
                    return self.reply(404, {"success": False, "message": "no such task"})
                task["timer"].cancel()
                return self.reply(200, {"success": True, "message": "task %s cancelled" % task["task_id"]})
        self.reply(404, {"success": False, "message": "not found"})


def main():
    global ARGS, APK
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--key", default="s3cret")
    p.add_argument("--pulse-key", default="pulse")
    p.add_argument("--nodes", default="node1")
    p.add_argument("--release-version", default="1.4.0")
    p.add_argument("--reboot-seconds", type=float, default=3)
    ARGS = p.parse_args()
    ARGS.nodes = ARGS.nodes.split(",")
    for n in ARGS.nodes:
        set_power(n, True)
    for name, active, enabled in (("nginx", True, True), ("docker", True, True), ("jellyfin", False, False), ("ssh", True, True)):
        SERVICES[name] = {"unit": name + ".service", "active": active, "enabled": enabled, "pid": new_pid() if active else None}
    APK = bytes(i % 251 for i in range(256 * 1024))
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("stub server on http://127.0.0.1:%d" % ARGS.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
