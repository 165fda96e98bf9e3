#!/usr/bin/env python3
"""Dev-time helper: resolve an Android (AAR) dependency closure the way Gradle
would (highest version wins, version ranges like [1.2.3] taken as 1.2.3, the
type of an artifact taken from its own POM's <packaging>), reading only POMs
that Maven itself downloads into the local repository. Prints a flat
<dependency> list (each with <exclusions>*</exclusions>) to paste into pom.xml,
so Maven never walks androidx POMs itself (they have exact-range conflicts and
references to -android AARs without <type>aar</type>, which Maven can't resolve).

usage: resolve_deps.py main.txt [test.txt] [--write pom.xml]
  (files: one group:artifact:version a line, a trailing ! forces that version
   over any other request, like a Gradle strict constraint; --write replaces the lines between
   the BEGIN generated / END generated comments in pom.xml)
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
SKIP = re.compile(r"^org\.jetbrains\.kotlin:kotlin-(stdlib-common|test.*)$|:.*-lint$"
                  # JetBrains Compose / lifecycle KMP roots: on Android, Gradle swaps them for the
                  # androidx artifacts (module metadata "available-at"); their POMs lead to
                  # desktop/iOS artifacts (skiko, ui-uikit) instead.
                  r"|^org\.jetbrains\.compose\.(?!components)|^org\.jetbrains\.androidx\.|^org\.jetbrains\.skiko:")

def pom_path(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

def fetch(coords):
    """Download POMs with one Maven run; fall back to one run per POM."""
    coords = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not coords:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in coords)
    d = tempfile.mkdtemp()
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>""")
    r = subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                       capture_output=True, text=True)
    if r.returncode != 0:
        for g, a, v in coords:
            subprocess.run(["mvn", "-B", "-q", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom",
                            "-Dtransitive=false"], capture_output=True, text=True)

def probe(g, a, v):
    """Which file an artifact really has: aar, jar, or none (pom)."""
    for ext in ("aar", "jar"):
        f = pom_path(g, a, v)[:-3] + ext
        if not os.path.exists(f):
            subprocess.run(["mvn", "-B", "-q", "dependency:get", f"-Dartifact={g}:{a}:{v}:{ext}",
                            "-Dtransitive=false"], capture_output=True, text=True)
        if os.path.exists(f):
            return ext
    return "pom"

def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            q = {"alpha": 0, "beta": 0.5, "rc": 0.7}.get(re.sub(r"\d+$", "", p.lower()), 0.8)
            n = re.search(r"(\d+)$", p)
            out.append((1, q, int(n.group(1)) if n else 0))
    return out + [(1.5, 0, 0)]  # release (shorter) > pre-release (longer with qualifier)

def clean(v):
    m = re.match(r"^\[([^,\]]+)(,.*)?[\])]$", v or "")
    return m.group(1) if m else v

_cache = {}
def read_pom(g, a, v):
    key = (g, a, v)
    if key in _cache:
        return _cache[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        _cache[key] = None
        return None
    root = ET.parse(p).getroot()
    packaging = text(root, "packaging") or "jar"
    managed = {}
    dm = root.find(NS + "dependencyManagement")
    boms = []
    if dm is not None:
        for d in dm.iter(NS + "dependency"):
            dg, da, dv = text(d, "groupId"), text(d, "artifactId"), clean(text(d, "version"))
            if text(d, "scope") == "import":
                boms.append((dg, da, dv))
            elif dv:
                managed[(dg, da)] = dv
    deps = []
    ds = root.find(NS + "dependencies")
    if ds is not None:
        for d in ds.findall(NS + "dependency"):
            scope = text(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or text(d, "optional") == "true":
                continue
            dg, da = text(d, "groupId"), text(d, "artifactId")
            dv = clean(text(d, "version")) or managed.get((dg, da))
            if dv in (None, "unspecified"):
                dv = None
            deps.append((dg, da, dv, text(d, "type")))
    # Kotlin-multiplatform root POMs only point at their -android / -jvm artifact
    # (their <packaging> says aar but the file is an empty jar): keep them out.
    if any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _, _ in deps):
        packaging = "pom"
    elif packaging == "pom" and not boms and deps:
        packaging = probe(g, a, v)  # some Gradle-published AARs say <packaging>pom
    _cache[key] = (packaging, deps, boms)
    return _cache[key]

FORCED = {}

def closure(roots):
    selected, unavailable = {}, set()
    for g, a, v in roots:
        selected[(g, a)] = v
    selected.update(FORCED)
    while True:
        requests, types, order, seen = {}, {}, [], set()
        queue = [(g, a) for g, a, _ in roots]
        missing = set()
        while queue:
            ga = queue.pop(0)
            if ga in seen:
                continue
            seen.add(ga)
            order.append(ga)
            info = read_pom(*ga, selected[ga])
            if info is None:
                missing.add((*ga, selected[ga]))
                continue
            packaging, deps, boms = info
            types[ga] = "aar" if packaging == "aar" else ("pom" if packaging == "pom" else "jar")
            for dg, da, dv, dt in deps:
                if SKIP.search(f"{dg}:{da}"):
                    continue
                if dv:
                    requests.setdefault((dg, da), set()).add(dv)
                    cur = selected.get((dg, da))
                    if (dg, da) not in FORCED and (cur is None or vkey(dv) > vkey(cur)):
                        selected[(dg, da)] = dv
                if (dg, da) in selected:
                    queue.append((dg, da))
        missing -= unavailable
        if missing:
            fetch(sorted(missing))
            for m in missing:
                if not os.path.exists(pom_path(*m)):
                    unavailable.add(m)
                _cache.pop(m, None)
            continue
        # androidx groups version together (Gradle module metadata has constraints
        # for that, POMs don't): raise each module to its group's highest version
        # where that version is served.
        raised = False
        groups = {}
        for g, a in order:
            if g.startswith("androidx.") and not g.startswith("androidx.test"):
                groups.setdefault(g, []).append(a)
            elif g == "org.jetbrains.kotlinx" and a.startswith(("kotlinx-coroutines-", "kotlinx-serialization-")):
                groups.setdefault(g + ":" + a.split("-")[1], []).append(a)
            elif g == "io.ktor":
                groups.setdefault(g, []).append(a)
        want = []
        for key, arts in groups.items():
            g = key.split(":")[0]
            avail = [selected[(g, a)] for a in arts if (g, a, selected[(g, a)]) not in unavailable]
            if not avail:
                continue
            top = max(avail, key=vkey)
            for a in arts:
                if (g, a) not in FORCED and vkey(selected[(g, a)]) < vkey(top) and (g, a, top) not in unavailable:
                    want.append((g, a, top))
        if want:
            fetch(want)
            for g, a, v in want:
                if os.path.exists(pom_path(g, a, v)):
                    selected[(g, a)] = v
                    raised = True
                else:
                    unavailable.add((g, a, v))
            if raised:
                continue
        bad = [(*ga, selected[ga]) for ga in order if (*ga, selected[ga]) in unavailable]
        if bad:
            sys.exit(f"POMs not served: {bad}")
        # stable when every reachable node was read at its currently selected version
        if all(read_pom(*ga, selected[ga]) is not None or (*ga, selected[ga]) in unavailable for ga in order):
            return [(g, a, selected[(g, a)], types[(g, a)]) for g, a in order]

def main():
    def load(f):
        out = []
        for l in open(f):
            l = l.strip()
            if not l or l.startswith("#"):
                continue
            g, a, v = l.split(":")
            if v.endswith("!"):
                FORCED[(g, a)] = v[:-1]
            else:
                out.append((g, a, v))
        return out
    args = sys.argv[1:]
    pom = None
    if "--write" in args:
        i = args.index("--write"); pom = args[i + 1]; del args[i:i + 2]
    main_roots = load(args[0])
    test_roots = load(args[1]) if len(args) > 1 else []
    fetch(main_roots + test_roots)
    main_set = closure(main_roots)
    all_set = closure(main_roots + test_roots) if test_roots else main_set
    main_ga = {(g, a) for g, a, _, _ in main_set}
    final = {(g, a): (v, t) for g, a, v, t in all_set}
    out = []
    for g, a, v, t in sorted((g, a, *final[(g, a)]) for g, a in final):
        if t == "pom":
            continue
        scope = "" if (g, a) in main_ga else "<scope>test</scope>"
        typ = "<type>aar</type>" if t == "aar" else ""
        out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"{typ}{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    if pom:
        text = open(pom).read()
        s = text.index("\n", text.index("<!-- BEGIN generated")) + 1
        e = text.rindex("\n", 0, text.index("<!-- END generated")) + 1
        open(pom, "w").write(text[:s] + "\n".join(out) + "\n" + text[e:])
    else:
        print("\n".join(out))
    print(f"<!-- {len(out)} artifacts, {sum('<type>aar' in o for o in out)} AARs -->", file=sys.stderr)

if __name__ == "__main__":
    main()
