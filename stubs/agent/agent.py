#!/usr/bin/env python3
"""Stand-in for the host agent, the program that runs on every managed host (standard library only).

Start:  python3 stubs/agent/agent.py --home DIR --mgr-port P --mon-port Q --username U --password W
                [--address A] [--auth-type BASIC|DIGEST] [--version V]

It serves the agent HTTP API of the executor module on both ports of address A (all addresses by default; an
install passes its host's address): POST /api/v1/<AgentExecutor method name>
with the request as JSON, and the async tasks POST /api/v1/task/{downloadFile,installPackage,extractPackage}
(keyed by taskToken) polled with POST /api/v1/task/status. Answers are {"successful", "data", "error"}.
Every answer is worked out on this machine (/proc, /sys, the file system); installed packages are recorded in
DIR/packages.json. The process id is written to DIR/agent.pid. This one process stands for the agent's three
processes: asked for ocp_agentd, ocp_mgragent or ocp_monagent by name, it reports itself.
"""
import argparse, base64, datetime, hashlib, json, os, pwd, re, secrets, shutil, signal, subprocess
import tarfile, threading, time, traceback, urllib.request, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None
NONCES = set()
TASKS = {}
LOCK = threading.Lock()
SERVICES = ("OCP_AGENTD", "OCP_MGRAGENTD", "OCP_MONAGENTD")


class Fail(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


def read(path, default=None):
    try:
        with open(path) as f:
            return f.read()
    except OSError:
        return default


def in_home(path):
    return os.path.join(ARGS.home, path)  # an absolute path stays as it is


def now():
    return datetime.datetime.now().astimezone().isoformat(timespec="milliseconds")


# ---- processes and ports ----

def listening():
    """{socket inode: port} of the TCP sockets in LISTEN state."""
    socks = {}
    for table in ("/proc/net/tcp", "/proc/net/tcp6"):
        for line in (read(table) or "").splitlines()[1:]:
            f = line.split()
            if f[3] == "0A":
                socks[f[9]] = int(f[1].rsplit(":", 1)[1], 16)
    return socks


def pids():
    return [int(p) for p in os.listdir("/proc") if p.isdigit()]


def cmdline(pid):
    return [a for a in (read(f"/proc/{pid}/cmdline") or "").split("\0") if a]


def named(pid, name):
    args = cmdline(pid)
    comm = (read(f"/proc/{pid}/comm") or "").strip()
    return name in (comm, os.path.basename(args[0]) if args else None)


def ports_of(pid, socks=None):
    socks = listening() if socks is None else socks
    ports = set()
    try:
        fds = os.listdir(f"/proc/{pid}/fd")
    except OSError:
        fds = []
    for fd in fds:
        try:
            m = re.match(r"socket:\[(\d+)\]", os.readlink(f"/proc/{pid}/fd/{fd}"))
        except OSError:
            continue
        if m and m.group(1) in socks:
            ports.add(socks[m.group(1)])
    return sorted(ports)


def user_of(uid):
    return next((p.pw_name for p in pwd.getpwall() if p.pw_uid == uid), str(uid))


def process_infos(name):
    own = {"ocp_agentd": [], "ocp_mgragent": [ARGS.mgr_port], "ocp_monagent": [ARGS.mon_port]}.get(name)
    if own is not None:
        return {"processInfoList": [{"pid": os.getpid(), "name": name, "user": user_of(os.getuid()),
                                     "command": " ".join(cmdline(os.getpid())), "ports": own}]}
    socks, result = listening(), []
    for pid in pids():
        try:
            uid = os.stat(f"/proc/{pid}").st_uid
        except OSError:  # gone meanwhile
            continue
        if named(pid, name):
            result.append({"pid": pid, "name": (read(f"/proc/{pid}/comm") or "").strip(), "user": user_of(uid),
                           "command": " ".join(cmdline(pid)), "ports": ports_of(pid, socks)})
    return {"processInfoList": result}


def pid_on_port(req):
    socks = listening()
    port = req.get("sqlPort")
    for pid in pids():
        if port in ports_of(pid, socks):
            return {"pid": pid}
    raise Fail(f"no process listens on port {port}", 404)


def stop_process(req):
    if req.get("pid"):
        targets = [req["pid"]]
    elif req.get("name"):
        targets = [p for p in pids() if named(p, req["name"]) and p != os.getpid()]
    elif req.get("keyword"):
        targets = [p for p in pids() if req["keyword"] in " ".join(cmdline(p)) and p != os.getpid()]
    else:
        raise Fail("name, keyword or pid is required")
    for pid in targets:
        try:
            os.kill(pid, signal.SIGKILL if req.get("force") else signal.SIGTERM)
        except ProcessLookupError:
            pass
    return None


def set_oom_score_adj(req):
    for pid in [p for p in pids() if named(p, req["name"])]:
        try:
            with open(f"/proc/{pid}/oom_score_adj", "w") as f:
                f.write(str(req["oomScoreAdj"]))
        except FileNotFoundError:  # gone meanwhile
            pass
    return None


def bind_cpu_core_range(req):
    status = read(f"/proc/{req.get('pid')}/status") if req.get("pid") else None
    m = re.search(r"^Cpus_allowed_list:\s*(\S+)", status or "", re.M)
    return {"cpuCoreBindRange": m.group(1)} if m else None


# ---- host ----

def host_info(req):
    cpu = read("/proc/cpuinfo", "")
    model = re.search(r"^model name\s*:\s*(.*)$", cpu, re.M)
    flags = re.search(r"^flags\s*:\s*(.*)$", cpu, re.M)
    mem = {k: int(v) * 1024 for k, v in re.findall(r"^(\w+):\s+(\d+) kB", read("/proc/meminfo", ""), re.M)}
    return {"cpuModelName": model.group(1).strip() if model else None, "cpuCount": os.cpu_count(),
            "onlineCpuCoreRange": (read("/sys/devices/system/cpu/online") or "").strip() or None,
            "cpuFlags": flags.group(1).split() if flags else None,
            "totalMemByBinaryUnit": f"{mem['MemTotal'] / 2 ** 30:.1f}GiB",
            "availableMemoryInGB": round(mem["MemAvailable"] / 2 ** 30, 1)}


def nic_speed(req):
    result = []
    for nic in sorted(os.listdir("/sys/class/net")):
        speed = read(f"/sys/class/net/{nic}/speed")
        if speed is not None:
            result.append({"interfaceName": nic, "speed": int(speed)})
    return {"resultList": result}


def clock_diff(headers):
    """Host clock minus the caller's clock, from the time the caller stamped on the request (epoch millis)."""
    sent = headers.get("X-OCP-Request-Time")
    return int(time.time() * 1000) - int(sent) if sent else None


def disk_usage(req):
    st = os.statvfs(req["path"])
    used, avail = (st.f_blocks - st.f_bfree) * st.f_frsize, st.f_bavail * st.f_frsize
    return {"availableSizeBytes": avail, "usedPercent": round(used * 100.0 / (used + avail), 2) if used + avail else 0.0}


def user_exists(req):
    try:
        return {"exists": pwd.getpwnam(req["userName"]) is not None}
    except KeyError:
        return {"exists": False}


def check_directory_permission(req):
    directory, perm = req["directory"], req["permission"]
    try:
        pw = pwd.getpwnam(req["user"])
    except KeyError:
        return "USER_NOT_EXISTS"
    if not os.path.exists(directory):
        if not req.get("onlyExistingAncestor"):
            return "DIRECTORY_NOT_EXISTS"
        while not os.path.exists(directory):
            directory = os.path.dirname(directory.rstrip("/")) or "/"
    if not os.path.isdir(directory):
        return "NOT_DIRECTORY"
    flag, bit = {"READ": ("r", 4), "WRITE": ("w", 2), "EXECUTE": ("x", 1)}[perm]
    groups = os.getgrouplist(pw.pw_name, pw.pw_gid)
    if os.geteuid() == pw.pw_uid:
        ok = os.access(directory, {4: os.R_OK, 2: os.W_OK, 1: os.X_OK}[bit])
    elif os.geteuid() == 0:  # check as that user
        ok = subprocess.run(["test", "-" + flag, directory], user=pw.pw_uid, group=pw.pw_gid,
                            extra_groups=groups).returncode == 0
    else:  # otherwise judge by the mode bits
        st = os.stat(directory)
        ok = st.st_mode >> (6 if st.st_uid == pw.pw_uid else 3 if st.st_gid in groups else 0) & bit
    return "PASS" if ok else f"NO_{perm}_PERMISSION"


def remove_files(req):
    for path in req.get("pathList") or []:
        if os.path.isdir(path) and not os.path.islink(path):
            shutil.rmtree(path)
        elif os.path.lexists(path):
            os.remove(path)
    return None


# ---- files and packages ----

def download_file(req):
    source = req["source"]
    url = source.get("url") if isinstance(source, dict) else source
    target = in_home(req["target"])
    os.makedirs(os.path.dirname(target) or ".", exist_ok=True)
    algorithm = (req.get("checksumAlgorithm") or "").lower().replace("-", "")
    digest = hashlib.new(algorithm) if algorithm else None
    with urllib.request.urlopen(url) as src, open(target + ".part", "wb") as dst:
        while chunk := src.read(1 << 16):
            dst.write(chunk)
            if digest:
                digest.update(chunk)
    if digest and digest.hexdigest() != req["checksum"].lower():
        os.remove(target + ".part")
        raise Fail(f"checksum mismatch for {url}: expected {req['checksum']}, got {digest.hexdigest()}")
    os.replace(target + ".part", target)
    return {"path": os.path.abspath(target)}


def same(name, member):
    return os.path.normpath(name) == os.path.normpath(member)


def unpack(archive, dest, member=None):
    """Extracts an archive (all of it, or one member) into dest; returns the paths written."""
    os.makedirs(dest, exist_ok=True)
    if tarfile.is_tarfile(archive):
        with tarfile.open(archive) as t:
            names = [m.name for m in t.getmembers() if member is None or same(m.name, member)]
            t.extractall(dest, members=[t.getmember(n) for n in names], filter="data")
    elif zipfile.is_zipfile(archive):
        with zipfile.ZipFile(archive) as z:
            names = [n for n in z.namelist() if member is None or same(n, member)]
            z.extractall(dest, names)
    else:
        raise Fail(f"{archive} is not a tar or zip archive")
    if member is not None and not names:
        raise Fail(f"{member} not found in {archive}", 404)
    return [p for p in (os.path.normpath(os.path.join(dest, n)) for n in names) if p != os.path.normpath(dest)]


def extract_package(req):
    archive, dest = in_home(req["packageFile"]), os.path.abspath(in_home(req["targetPath"]))
    if req.get("extractAll"):
        unpack(archive, dest)
        return {"basePath": dest, "filePath": None}
    return {"basePath": dest, "filePath": unpack(archive, dest, req["fileInPackage"])[0]}


def registry(update=None):
    path = in_home("packages.json")
    if update is not None:
        with open(path + ".tmp", "w") as f:
            json.dump(update, f, indent=1)
        os.replace(path + ".tmp", path)
    return json.loads(read(path) or "{}")


def package_info(entry):
    return {"name": entry["name"], "installPath": entry["installPath"]}


def install_package(req):
    with LOCK:
        packages = registry()
        if req["name"] in packages and not req.get("force"):
            return {"changed": False, "packageInfo": package_info(packages[req["name"]])}
        source = in_home(req["file"])
        dest = req.get("installPath") or in_home(os.path.join("packages", req["name"]))
        if tarfile.is_tarfile(source) or zipfile.is_zipfile(source):
            files = unpack(source, dest)
        else:
            os.makedirs(dest, exist_ok=True)
            files = [shutil.copy(source, dest)]
        packages[req["name"]] = {"name": req["name"], "installPath": dest, "file": os.path.abspath(source),
                                 "installTime": now(), "files": files}
        registry(packages)
        return {"changed": True, "packageInfo": package_info(packages[req["name"]])}


def uninstall_package(req):
    with LOCK:
        packages = registry()
        entry = packages.pop(req["name"], None)
        if entry is None:
            return {"changed": False}
        for path in sorted(entry["files"], reverse=True):
            if os.path.isdir(path) and not os.path.islink(path):
                if not os.listdir(path):
                    os.rmdir(path)
            elif os.path.lexists(path):
                os.remove(path)
        registry(packages)
        return {"changed": True}


def get_package_info(req):
    name = req["packageName"]
    return {"packageInfoList": [package_info(p) for n, p in sorted(registry().items())
                                if n == name or n.startswith(name + "-")]}


# ---- async tasks ----

def submit(work, req):
    token = req.get("taskToken") or ""
    if not token:
        raise Fail("taskToken is required")
    with LOCK:
        if token in TASKS:
            return None
        TASKS[token] = task = {"finished": False, "successful": False, "result": None, "message": None}

    def run():
        try:
            task["result"], task["successful"] = work(req), True
        except Exception as e:
            traceback.print_exc()
            task["message"] = str(e)
        task["finished"] = True
    threading.Thread(target=run, daemon=True).start()
    return None


def task_status(req):
    task = TASKS.get(req.get("taskToken"))
    if task is None:
        raise Fail(f"no task {req.get('taskToken')}", 404)
    return dict(task)


API = {
    "getHostTime": lambda r: now(),
    "getHostTimeWithReadTimeout": lambda r: now(),
    "agentStatus": lambda r: {"state": "RUNNING", "version": ARGS.version,
                              "services": {s: {"state": "RUNNING"} for s in SERVICES}},
    "getClockDiffMillis": clock_diff,
    "getRemoteHostInfo": host_info,
    "getNicSpeedInfo": nic_speed,
    "checkPortOccupied": lambda r: {"resultList": [{"port": p, "occupied": p in set(listening().values())}
                                                   for p in r.get("portList") or []]},
    "commandExists": lambda r: shutil.which(r["commandName"]) is not None,
    "userExists": user_exists,
    "processExists": lambda r: any(named(p, r["processName"]) for p in pids()),
    "getProcessInfoByName": lambda r: process_infos(r["processName"]),
    "getObProcessInfo": pid_on_port,
    "getObproxyProcessInfo": pid_on_port,
    "getBindCpuCoreRange": bind_cpu_core_range,
    "stopProcess": stop_process,
    "setProcessOomScoreAdjByName": set_oom_score_adj,
    "checkDirectoryPermission": check_directory_permission,
    "uninstallPackage": uninstall_package,
    "getPackageInfo": get_package_info,
    "getDiskUsage": disk_usage,
    "getRealPath": lambda r: {"path": os.path.realpath(r["symbolicLink"]), "exists": os.path.exists(r["symbolicLink"])},
    "getFileExists": lambda r: {"exists": os.path.exists(r["filePath"])},
    "getObShellFileExists": lambda r: {"exists": os.path.isfile(os.path.join(r["installPath"], "bin", "obshell"))},
    "removeFiles": remove_files,
    "task/downloadFile": lambda r: submit(download_file, r),
    "task/installPackage": lambda r: submit(install_package, r),
    "task/extractPackage": lambda r: submit(extract_package, r),
    "task/status": task_status,
}


# ---- HTTP ----

def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


class Handler(BaseHTTPRequestHandler):
    def authorized(self):
        auth = self.headers.get("Authorization") or ""
        if ARGS.auth_type == "BASIC":
            return auth == "Basic " + base64.b64encode(f"{ARGS.username}:{ARGS.password}".encode()).decode()
        if not auth.startswith("Digest "):
            return False
        p = {m[1]: m[2] if m[2] is not None else m[3] for m in re.finditer(r'(\w+)=(?:"([^"]*)"|([^,\s]*))', auth)}
        if p.get("username") != ARGS.username or p.get("nonce") not in NONCES:
            return False
        ha1 = md5(f"{ARGS.username}:{p.get('realm')}:{ARGS.password}")
        ha2 = md5(f"{self.command}:{p.get('uri')}")
        if p.get("qop"):
            expected = md5(f"{ha1}:{p['nonce']}:{p.get('nc')}:{p.get('cnonce')}:{p['qop']}:{ha2}")
        else:
            expected = md5(f"{ha1}:{p['nonce']}:{ha2}")
        return secrets.compare_digest(expected, p.get("response") or "")

    def answer(self, status, data=None, error=None, headers=()):
        body = json.dumps({"successful": error is None, "data": data,
                           "error": None if error is None else {"code": status, "message": error}}).encode()
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.authorized():
            if ARGS.auth_type == "BASIC":
                challenge = 'Basic realm="agent"'
            else:
                nonce = secrets.token_hex(16)
                NONCES.add(nonce)
                challenge = f'Digest realm="agent", qop="auth", algorithm=MD5, nonce="{nonce}"'
            return self.answer(401, error="unauthorized", headers=[("WWW-Authenticate", challenge)])
        name = self.path.split("?")[0].removeprefix("/api/v1/")
        if name not in API:
            return self.answer(404, error=f"no such api: {self.path}")
        try:
            req = json.loads(raw or b"{}") or {}
            self.answer(200, API[name](self.headers if name == "getClockDiffMillis" else req))
        except Fail as e:
            self.answer(e.status, error=str(e))
        except (KeyError, ValueError, TypeError) as e:
            self.answer(400, error=f"bad request: {e!r}")
        except Exception as e:
            traceback.print_exc()
            self.answer(500, error=f"{type(e).__name__}: {e}")


def main():
    global ARGS
    p = argparse.ArgumentParser(description="stand-in host agent")
    p.add_argument("--home", required=True)
    p.add_argument("--mgr-port", type=int, required=True)
    p.add_argument("--mon-port", type=int, required=True)
    p.add_argument("--username", required=True)
    p.add_argument("--password", required=True)
    p.add_argument("--address", default="0.0.0.0")
    p.add_argument("--auth-type", default="BASIC", type=str.upper, choices=["BASIC", "DIGEST"])
    p.add_argument("--version", default="1.0.0")
    ARGS = p.parse_args()
    ARGS.home = os.path.abspath(ARGS.home)
    os.makedirs(ARGS.home, exist_ok=True)
    servers = [ThreadingHTTPServer((ARGS.address, port), Handler) for port in (ARGS.mgr_port, ARGS.mon_port)]
    with open(in_home("agent.pid"), "w") as f:
        f.write(str(os.getpid()))
    threading.Thread(target=servers[1].serve_forever, daemon=True).start()
    print(f"agent {ARGS.version} up, home={ARGS.home}, {ARGS.address} ports {ARGS.mgr_port}/{ARGS.mon_port}",
          flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
