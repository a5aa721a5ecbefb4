#!/usr/bin/env python3
"""Which built files use a class, object or imported function that only left-out files declare: the files that the
compiler would fail next. fixpoint.py leaves them out in the same round, so that it needs fewer compiler runs."""
import os, re

DECL = re.compile(r'^(?:(?:public|internal|open|abstract|sealed|data|enum|annotation|inline|const|lateinit|suspend|'
                  r'infix|operator|tailrec|external)\s+)*(class|interface|object|fun|val|var|typealias)\s+'
                  r'(?:<[^>]*>\s*)?(?:[\w.<>?, *]+\.)?`?(\w+)', re.M)
JAVA_DECL = re.compile(r'^public\s+(?:final\s+|abstract\s+)*(?:class|interface|enum|@interface)\s+(\w+)', re.M)
IMPORT = re.compile(r'^import\s+([\w.]+?)(\.\*)?(?:\s+as\s+\w+)?\s*;?\s*$', re.M)
PACKAGE = re.compile(r'^package\s+([\w.]+)', re.M)
WORD = re.compile(r'\b[A-Za-z_]\w*\b')


def scan(root, paths):
    """paths: repo-relative source files -> info dict."""
    info = {}
    for p in paths:
        text = open(os.path.join(root, p), encoding='utf-8', errors='replace').read()
        pkg = PACKAGE.search(text)
        pkg = pkg.group(1) if pkg else ''
        if p.endswith('.java'):
            names = {(m.group(1), True) for m in JAVA_DECL.finditer(text)}
        else:
            names = {(m.group(2), m.group(1) in ('class', 'interface', 'object', 'typealias'))
                     for m in DECL.finditer(text)}
        imports = [(m.group(1), bool(m.group(2))) for m in IMPORT.finditer(text)]
        body = re.sub(r'^(package|import)\s.*$', '', text, flags=re.M)
        info[p] = dict(pkg=pkg, names=names, imports=imports, words=set(WORD.findall(body)))
    return info


def closure(info, excluded):
    """Files of info (not in excluded) that depend only on excluded declarations, transitively."""
    decl = {}
    for p, i in info.items():
        for name, is_type in i['names']:
            decl.setdefault((i['pkg'], name), []).append((p, is_type))
    out = set(excluded)
    changed = True
    while changed:
        changed = False
        for p, i in info.items():
            if p in out:
                continue
            missing = False
            for full, star in i['imports']:
                if star:
                    continue
                pkg, _, name = full.rpartition('.')
                d = decl.get((pkg, name))
                if d and all(q in out for q, _ in d):
                    missing = True
                    break
            if not missing:
                for w in i['words']:
                    d = decl.get((i['pkg'], w))
                    if d and all(t for _, t in d) and all(q in out for q, _ in d) and p not in (q for q, _ in d):
                        missing = True
                        break
            if missing:
                out.add(p)
                changed = True
    return out - set(excluded)
