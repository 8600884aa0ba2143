#!/usr/bin/env python3
"""Links the Kotlin sources that the build compiles into target/src-kt: every file under src/main/java
and stubs/, less those named in build/excluded.txt (one path a line, from the repository root; # comments)."""
import os, shutil, sys
base = sys.argv[1]
out = os.path.join(base, 'target', 'src-kt')
skip = set()
for line in open(os.path.join(base, 'build', 'excluded.txt')):
    line = line.split('#', 1)[0].strip()
    if line:
        skip.add(line)
shutil.rmtree(out, ignore_errors=True)
n = 0
for root in ('src/main/java', 'stubs'):
    top = os.path.join(base, root)
    for d, _, files in os.walk(top):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), base)
            if rel in skip:
                continue
            dst = os.path.join(out, root.replace('/', '_'), os.path.relpath(os.path.join(d, f), top))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(base, rel), dst)
            n += 1
print(f"select-sources: {n} files, {len(skip)} excluded")
