#!/usr/bin/env python3
"""Recomputes build/excluded.txt: starts from every first-commit file (less the fixed entries: the lines up to
'# fixed' stay), compiles, leaves out each file with an error, and repeats until the build compiles.
With --keep it starts from the list as it is (it only adds to it).
Run from the project's root; it runs Maven under the team's build lock when one exists."""
import glob, os, re, shutil, subprocess, sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import deps  # noqa: E402

ROOT = os.getcwd()
LIST = os.path.join(ROOT, 'build/excluded.txt')
INCLUDED = os.path.join(ROOT, 'build/app/target/src-included/')
ERR = re.compile(r'^\[ERROR\] (?:e: )?(?:file://)?(/\S+?\.(?:kt|java))(?::\[|: \()')


def fixed_entries():
    lines = open(LIST).read().splitlines() if os.path.exists(LIST) else []
    if '# fixed' in lines:
        return lines[:lines.index('# fixed') + 1]
    return ['# fixed']


def write(fixed, left_out):
    with open(LIST, 'w') as f:
        f.write('\n'.join(fixed + sorted(left_out)) + '\n')


def source_of(path):
    rel = path[len(INCLUDED):] if path.startswith(INCLUDED) else None
    if rel is None:
        return None
    main = 'src/main/java/' + rel
    if os.path.exists(os.path.join(ROOT, main)):
        return main
    for lib in sorted(os.listdir(os.path.join(ROOT, 'stubs'))):
        cand = 'stubs/%s/%s' % (lib, rel)
        if os.path.exists(os.path.join(ROOT, cand)):
            return 'stubs/%s/**' % lib
    return None


def main():
    fixed = fixed_entries()
    left_out = set()
    if '--keep' in sys.argv:
        left_out = set(open(LIST).read().splitlines()[len(fixed):])
    sources = [p for p in glob.glob('src/main/java/**/*', recursive=True) if p.endswith(('.kt', '.java'))]
    info = deps.scan(ROOT, sources)
    lock = ['flock', '/work/notes/build.lock'] if os.path.exists('/work/notes') else []
    for round_no in range(1, 40):
        write(fixed, left_out)
        # Classes left from an earlier round would satisfy what the sources no longer hold.
        shutil.rmtree(os.path.join(ROOT, 'build/app/target/classes'), ignore_errors=True)
        out = subprocess.run(lock + ['mvn', '-B', '-o', '-q', '-pl', 'build/app', '-am', 'compile'],
                             capture_output=True, text=True).stdout
        bad = set()
        for line in out.splitlines():
            m = ERR.match(line)
            if m:
                src = source_of(m.group(1))
                if src:
                    bad.add(src)
        cascade = deps.closure(info, left_out | bad) if bad else set()
        print('round %d: %d files with errors, %d more that use them' % (round_no, len(bad), len(cascade)), flush=True)
        if not bad:
            if 'BUILD FAILURE' in out or '[ERROR]' in out:
                print(out[-3000:])
                sys.exit(1)
            return
        left_out |= bad | cascade


if __name__ == '__main__':
    main()
