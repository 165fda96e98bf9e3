#!/usr/bin/env python3
"""The ratchet: compares the files the compiler reports errors in with .ci/not-compiling.txt.

usage: ratchet.py compile.log not-compiling.txt maven-exit-code [--write]
Fails if a file outside the list has an error, or if a listed file has none (the list is
exact and only shrinks). --write rewrites the list from the log instead.
"""
import os, re, sys

root = os.getcwd()
log, listing, rc = sys.argv[1], sys.argv[2], int(sys.argv[3])
err = re.compile(r"^(?:\[ERROR\] |e: )file://(/\S+?\.(?:kt|java)):\d+:\d+")
failing = set()
for line in open(log, encoding="utf-8", errors="replace"):
    m = err.match(line)
    if m:
        failing.add(os.path.relpath(m.group(1), root))
if "--write" in sys.argv:
    open(listing, "w").write("".join(p + "\n" for p in sorted(failing)))
    print(f"wrote {len(failing)} files to {listing}")
    sys.exit(0)
listed = {l.strip() for l in open(listing) if l.strip()} if os.path.exists(listing) else set()
new = sorted(failing - listed)
fixed = sorted(listed - failing)
if rc != 0 and not failing:
    print("ratchet: the build failed, but not in a source file: see target/compile.log")
    sys.exit(1)
for p in new:
    print(f"ratchet: error in a file outside the list: {p}")
for p in fixed:
    print(f"ratchet: compiles now, delete from the list: {p}")
print(f"ratchet: {len(failing)} files still fail to compile ({len(listed)} listed)")
sys.exit(1 if new or fixed else 0)
