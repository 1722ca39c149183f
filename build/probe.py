#!/usr/bin/env python3
"""Finds which sources compile: builds, adds each file with an error to build/left-out.txt with the
first error as its reason, and builds again until the build is green. `--retry` first takes every
file off the list but the duplicates, to see which of them compile now. Run from the project's root: python3 build/probe.py"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.environ.get('LEFT_OUT', os.path.join(ROOT, 'build/left-out.txt'))
TARGET = os.environ.get('PROBE_DIR', os.path.join(ROOT, 'target'))
SUPERTYPES = re.compile(r'^\[ERROR\]\s+class (\S+), unresolved supertypes: (.*)$')
ERROR = re.compile(r'^\[ERROR\] (?:e: )?(?:file://)?' + re.escape(TARGET) + r'/app-src/(\S+?\.(?:kt|java))(?::\[\d+,\d+\]|: \(\d+, \d+\)|:\d+:\d+)?:? (.*)$')


def read_list():
    entries = {}
    if os.path.exists(LIST):
        for line in open(LIST):
            path, _, reason = line.partition('#')
            if path.strip():
                entries[path.strip()] = reason.strip()
    return entries


def write_list(entries):
    with open(LIST, 'w') as f:
        for path in sorted(entries):
            f.write('%s  # %s\n' % (path, entries[path]))


def reason(message):
    m = re.search(r'Unresolved reference: (\S+)', message)
    if m:
        return 'needs ' + m.group(1)
    m = re.search(r'symbol:\s+(?:class|variable|method) (\S+)', message)
    if m:
        return 'needs ' + m.group(1)
    m = re.search(r'package (\S+) does not exist', message)
    if m:
        return 'needs ' + m.group(1)
    return message.strip()[:90]


def main():
    if '--retry' in sys.argv:
        write_list({path: why for path, why in read_list().items() if why.startswith('duplicate')})
    while True:
        out = subprocess.run(['mvn', '-B', 'compile', '-Dbuild.dir=' + TARGET], cwd=ROOT,
                             capture_output=True, text=True).stdout
        lines = out.splitlines()
        found = {}
        for i, line in enumerate(lines):
            m = ERROR.match(line)
            if m and m.group(1) not in found:
                message = m.group(2)
                if message.startswith('cannot find symbol') and i + 1 < len(lines):
                    message += ' ' + lines[i + 1]
                found[m.group(1)] = reason(message)
            m = SUPERTYPES.match(line)
            if m:
                parts = m.group(1).split('.')
                while parts:
                    for ext in ('.java', '.kt'):
                        path = '/'.join(parts) + ext
                        if os.path.exists(os.path.join(TARGET, 'app-src', path)):
                            found.setdefault(path, 'needs ' + m.group(2).strip())
                    parts.pop()
        current = read_list()
        if found and all(path in current for path in found):
            print('still failing, and not in src/main/java: ' + ', '.join(sorted(found)))
            return
        if not found:
            if 'BUILD SUCCESS' in out:
                print('green with %d left out' % len(current))
            else:
                print('\n'.join(lines[-30:]))
            return
        for path, why in found.items():
            current[path] = why
        write_list(current)
        print('%d more left out, %d in all' % (len(found), len(current)), flush=True)


if __name__ == '__main__':
    main()
